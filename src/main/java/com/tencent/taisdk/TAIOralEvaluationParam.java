/*
 * Input to an oral evaluation: credentials, a session id, the required refText and options.
 * secretKey may be null when signature and its timestamp are given; audioPath, when set, receives
 * the uploaded audio.
 */
package com.tencent.taisdk;

import android.content.Context;

public class TAIOralEvaluationParam {
    public Context context;
    public String appId;
    public String soeAppId;
    public String secretId;
    public String secretKey;
    public String token;
    public String signature;
    public long timestamp;
    public String sessionId;
    public String refText;
    public int workMode;
    public int evalMode;
    public int fileType;
    public double scoreCoeff;
    public int storageMode;
    public int serverType;
    public int textMode;
    public boolean sentenceInfoEnabled;
    public int timeout;
    public int retryTimes;
    public String audioPath;
}
