/*
 * One word's time span and scores, the reference word it matched, a match tag and its phones.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIOralEvaluationWord {
    public int beginTime;
    public int endTime;
    public double pronAccuracy;
    public double pronFluency;
    public String word;
    public String referenceWord;
    public int matchTag;
    public List<TAIOralEvaluationPhoneInfo> phoneInfos;
}
