/*
 * Receives a request's outcome: a code, a failure message, the tries made and the body.
 */
package com.tencent.taisdkinner;

public interface HttpCallback {
    void onResponse(int code, String message, int hasTryTimes, String body);
}
