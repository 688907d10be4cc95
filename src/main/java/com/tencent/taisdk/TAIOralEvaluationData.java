/*
 * One audio chunk: its sequence number from 1, whether it is last, and bytes.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationData {
    public int seqId;
    public boolean bEnd;
    public byte[] audio;
    public long length;
}
