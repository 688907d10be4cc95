package com.tencent.taisdkinner;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric's microphone at 16 kHz in real time: it plays the given samples, then silence until
 * recording stops. played opens when the samples have been read.
 */
public class PcmSource implements ShadowAudioRecord.AudioRecordSource {
    final CountDownLatch played = new CountDownLatch(1);
    private final short[] pcm;
    private int position;

    public PcmSource(short[] pcm) {
        this.pcm = pcm;
    }

    // A 440 Hz sine of the given amplitude
    static short[] tone(int samples, int amplitude) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++)
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000));
        return pcm;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        try {
            Thread.sleep(size * 1000L / 16000);
        } catch (InterruptedException ignore) {
        }
        int n = Math.max(0, Math.min(size, pcm.length - position));
        System.arraycopy(pcm, position, buffer, offset, n);
        Arrays.fill(buffer, offset + n, offset + size, (short) 0);
        position += n;
        if (position >= pcm.length)
            played.countDown();
        return size;
    }
}
