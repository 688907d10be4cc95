/*
 * One checked sum: whether it is right, its formula, the correct answer and its box.
 */
package com.tencent.taisdk;

import android.graphics.Rect;

public class TAIMathCorrectionItem {
    public boolean result;
    public String formula;
    public String answer;
    public String expressionType;
    public float itemConf;
    public Rect rect;
}
