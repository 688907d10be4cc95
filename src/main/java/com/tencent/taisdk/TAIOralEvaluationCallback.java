/*
 * Tells the outcome of start, stop or uploadChunk; code 0 means success.
 */
package com.tencent.taisdk;

public interface TAIOralEvaluationCallback {
    void onResult(TAIError error);
}
