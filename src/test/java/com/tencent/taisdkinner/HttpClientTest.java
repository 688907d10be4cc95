/*
 * Checks that HttpClient tries a failed request retryTimes more times and then calls back once
 * with code 3, both for an HTTP error and for a stopped server.
 */
package com.tencent.taisdkinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stub.CloudStub;

public class HttpClientTest {
    @Test
    public void failuresAreTriedAgainThenCalledBackOnce() throws Exception {
        CloudStub cloud = new CloudStub("test-id", "test-key");
        HttpClient.baseUrl = cloud.url();
        CloudRequest request = new CloudRequest();
        // CloudStub answers this wrong sign with 403, which HttpClient treats like a lost
        // connection and tries again.
        request.url = "https://log.example/log/report?sign=wrong";
        request.method = "POST";
        request.headers = new HashMap<String, String>();
        request.body = "{}".getBytes();
        request.retryTimes = 2;
        final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        HttpCallback callback = new HttpCallback() {
            public void onResponse(int code, String message, int hasTryTimes, String body) {
                answers.add(code + " " + hasTryTimes + " " + message);
            }
        };

        HttpClient.send(request, callback);
        // With retryTimes 2, tries 1 and 2 fail and go again, and try 3 exceeds 2, so hasTryTimes
        // is 3.
        assertEquals("3 3 java.io.IOException: HTTP 403 Forbidden", answers.poll(10, TimeUnit.SECONDS));
        cloud.stop();
        HttpClient.send(request, callback);
        assertTrue(answers.poll(10, TimeUnit.SECONDS).startsWith("3 3 java.net.ConnectException"));
        // Nothing more arrives within a second, so each request was called back only once.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }
}
