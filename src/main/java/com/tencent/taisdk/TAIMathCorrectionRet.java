/*
 * Echoes the request's session id and holds one item per checked sum.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIMathCorrectionRet {
    public String sessionId;
    public List<TAIMathCorrectionItem> items;
}
