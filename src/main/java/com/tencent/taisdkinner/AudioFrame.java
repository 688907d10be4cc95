package com.tencent.taisdkinner;

public class AudioFrame {
    public byte[] data;
    public boolean finished = false;
    public int status = 1;
    public long timestamp;
}
