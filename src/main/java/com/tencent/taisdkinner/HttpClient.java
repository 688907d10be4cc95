package com.tencent.taisdkinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on one background thread, so they go out in the order they were sent and every
 * callback runs on that thread.
 */
public class HttpClient {
    /**
     * Unset by default. When set, every request goes to this base address (such as
     * http://127.0.0.1:8080) instead of its own scheme and host, keeping path and query.
     */
    public static volatile String baseUrl;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Tries again after a transport failure, up to request.retryTimes more times, then calls back
     * once: code 0 with the body, or code 3 with a message when no try got an HTTP 200 answer.
     */
    public static void send(final CloudRequest request, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int tries = 1; ; tries++) {
                    try {
                        String body = post(request);
                        callback.onResponse(0, null, tries, body);
                        return;
                    } catch (IOException ex) {
                        if (tries > request.retryTimes) {
                            callback.onResponse(3, ex.toString(), tries, null);
                            return;
                        }
                    }
                }
            }
        });
    }

    private static String post(CloudRequest request) throws IOException {
        URL url = new URL(request.url);
        if (baseUrl != null)
            url = new URL(baseUrl + url.getFile());

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.timeout * 1000);
            connection.setReadTimeout(request.timeout * 1000);
            for (Map.Entry<String, String> header : request.headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(request.body);
            out.close();

            int code = connection.getResponseCode();
            if (code != 200)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
