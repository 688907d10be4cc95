/*
 * Carries one chunk of audio bytes, its sequence number, length and end flag.
 */
package com.tencent.taisdkinner;

public class AudioFrame {
    public byte[] data;
    public boolean finished = false;
    public int seqId = 1;
    public long length;
}
