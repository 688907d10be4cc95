/*
 * Receives each chunk's result or error, volume levels and the detected end of speech.
 */
package com.tencent.taisdk;

public interface TAIOralEvaluationListener {
    void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error);

    void onVolumeChanged(int volume);

    void onEndOfSpeech();
}
