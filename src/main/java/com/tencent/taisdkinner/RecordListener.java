/*
 * Callback contract for receiving audio frames, volume changes and the end-of-speech signal.
 */
package com.tencent.taisdkinner;

public interface RecordListener {
    void onEndOfSpeech();

    void onResult(AudioFrame frame);

    void onVolumeChanged(int volume);
}
