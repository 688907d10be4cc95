/*
 * Input to a math correction: credentials, a session id and the image bytes. Either secretKey is
 * set, or it is null and signature comes with the timestamp it was made for.
 */
package com.tencent.taisdk;

import android.content.Context;

public class TAIMathCorrectionParam {
    public Context context;
    public String appId;
    public String hcmAppId;
    public String secretId;
    public String secretKey;
    public String token;
    public String signature;
    public long timestamp;
    public String sessionId;
    public byte[] imageData;
    public String url = "";
    public boolean supportHorizontalImage;
    public boolean rejectNonArithmeticImage;
    public boolean enableDispRelatedVertical;
    public boolean enableDispMidresult;
    public boolean enablePdfRecognize;
    public int pdfPageIndex;
    public int laTex;
    public int timeout;
    public int retryTimes;
}
