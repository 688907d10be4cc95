/*
 * Scores for an evaluation so far, the words heard and per-sentence results; completion grows as
 * more audio arrives.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIOralEvaluationRet {
    public String sessionId;
    public double pronAccuracy;
    public double pronFluency;
    public double pronCompletion;
    public double suggestedScore;
    public String audioUrl;
    public List<TAIOralEvaluationWord> words;
    public List<TAIOralEvaluationSentenceInfo> sentenceInfoSet;
}
