/*
 * Receives a math correction: the parsed result, or otherwise a TAIError.
 */
package com.tencent.taisdk;

public interface TAIMathCorrectionCallback {
    void onSuccess(TAIMathCorrectionRet result);

    void onError(TAIError error);
}
