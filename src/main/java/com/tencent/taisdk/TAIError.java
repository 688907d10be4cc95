/*
 * An outcome passed to callbacks: code 0 on success; otherwise a code with desc and, from the
 * cloud, its requestId.
 */
package com.tencent.taisdk;

public class TAIError {
    public int code;
    public String desc;
    public String requestId;

    public static TAIError error(int code, String desc, String requestId) {
        TAIError error = new TAIError();
        error.code = code;
        error.desc = desc;
        error.requestId = requestId;
        return error;
    }
}
