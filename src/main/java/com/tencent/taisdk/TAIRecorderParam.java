/*
 * Recorder options: packets of fragSize bytes, and voice detection with its interval.
 */
package com.tencent.taisdk;

public class TAIRecorderParam {
    public boolean fragEnable;
    public int fragSize = 1024;
    public boolean vadEnable;
    public int vadInterval;
}
