package com.tencent.taisdkinner;

/**
 * One call's report, which LogReporter sends. type is the event id.
 */
public class ReportData {
    public String appId;
    public String secretId;
    public String sdkVersion;
    public int type;
    public int code;
    public String message;
    public long costMillis;
    public String detail;
}
