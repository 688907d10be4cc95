/*
 * Gives the library version that each call's report sends as version.
 */
package com.tencent.taisdk;

public class TAIManager {
    public static String getVersion() {
        return "1.0.0";
    }
}
