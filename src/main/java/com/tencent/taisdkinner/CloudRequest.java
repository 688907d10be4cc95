package com.tencent.taisdkinner;

import java.util.Map;

public class CloudRequest {
    public String url;
    public String method;
    public Map<String, String> headers;
    public byte[] body;
    // Seconds for connecting and for reading the answer; 0 waits without limit
    public int timeout;
    public int retryTimes;
}
