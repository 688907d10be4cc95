/*
 * Scores for one sentence of the reference text, with the words it contains.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIOralEvaluationSentenceInfo {
    public int sentenceId;
    public double pronAccuracy;
    public double pronFluency;
    public double pronCompletion;
    public double suggestedScore;
    public List<TAIOralEvaluationWord> words;
}
