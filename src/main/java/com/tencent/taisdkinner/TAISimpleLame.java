package com.tencent.taisdkinner;

/**
 * The MP3 encoder in liblamemp3, which AudioRecorder loads. The library keeps one encoder, which
 * init replaces.
 */
public class TAISimpleLame {
    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);

    // Returns the number of bytes written to mp3buf, or a negative LAME error code
    public static native int encode(short[] left, short[] right, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);
}
