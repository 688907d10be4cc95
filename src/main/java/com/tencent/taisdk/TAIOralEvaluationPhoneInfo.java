/*
 * Scores for one phone inside a word, with its time span and stress.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationPhoneInfo {
    public int beginTime;
    public int endTime;
    public double pronAccuracy;
    public boolean detectedStress;
    public String phone;
    public String referencePhone;
    public boolean stress;
}
