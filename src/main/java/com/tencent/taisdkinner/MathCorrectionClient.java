/*
 * Sends an image or URL to a cloud arithmetic-correction service and hands the outcome to a
 * callback. correctMath first checks the credentials and session fields, builds a JSON request
 * body, signs it through CloudSigner and sends it with HttpClient. The asynchronous response is
 * parsed into per-item results with bounding rectangles, and a timing and outcome record is then
 * passed to LogReporter.
 */
package com.tencent.taisdkinner;

import android.graphics.Rect;
import android.util.Base64;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIManager;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数学解题类
 */

public class MathCorrectionClient {

    /**
     * Checks fields in a fixed order and returns the first failure as code 1; a code 0 error
     * object means every check passed.
     */
    private TAIError validateParams(TAIMathCorrectionParam param) {
        if (param.context == null) {
            return TAIError.error(1, "context invalid", null);
        }

        if (param.appId == null) {
            return TAIError.error(1, "appId invalid", null);
        }

        if (param.secretId == null) {
            return TAIError.error(1, "secretId invalid", null);
        }

        // Fails only when all three are missing, so any one of a signature, a non-zero timestamp
        // or a secretKey is enough; for example a null signature with timestamp 0 still passes if
        // secretKey is set.
        if (param.signature == null && param.timestamp == 0L && param.secretKey == null) {
            return TAIError.error(1, "signature/timestamp invalid or secretKey invalid", null);
        }

        if (param.sessionId == null) {
            return TAIError.error(1, "sessionId invalid", null);
        }

        return TAIError.error(0, null, null);
    }

    /**
     * Uses the same host and service as correctMath, so the signature fits requests built there.
     */
    public String buildAuthorization(long timestamp) {
        //内部获取签名的方法
        return CloudSigner.buildAuthorization("hcm.tencentcloudapi.com", "hcm", timestamp);
    }

    /**
     * 智能批改/题目数据
     *
     * @param param    输入参数
     * @param callback 输出回调
     */
    public void correctMath(final TAIMathCorrectionParam param, final TAIMathCorrectionCallback callback) {
        // These constants feed CloudSigner.buildRequest and must match the service the request is
        // signed for.
        final String service = "hcm";
        final String host = "hcm.tencentcloudapi.com";
        final String version = "2018-11-06";
        final String action = "Evaluation";

        // Invalid input is reported through the callback before anything is encoded or sent, and
        // nothing is logged for it.
        TAIError error = validateParams(param);
        if (error.code != 0) {
            callback.onError(error);
            return;
        }

        // Any exception while encoding, building the body or signing is reported as code 2.
        try {
            String image = Base64.encodeToString(param.imageData, Base64.NO_WRAP);
            // 组装请求包体
            JSONObject object = new JSONObject();
            object.put("HcmAppid", param.hcmAppId);
            object.put("SessionId", param.sessionId);
            // Base64 of an empty byte array is an empty string, so an image key is sent only when
            // there are image bytes.
            if (image.length() != 0) {
                object.put("Image", image);
            }
            if (param.url.length() != 0) {
                object.put("Url", param.url);
            }
            object.put("SupportHorizontalImage", param.supportHorizontalImage);
            object.put("RejectNonArithmeticImage", param.rejectNonArithmeticImage);
            object.put("EnableDispRelatedVertical", param.enableDispRelatedVertical);
            object.put("EnableDispMidresult", param.enableDispMidresult);
            object.put("EnablePdfRecognize", param.enablePdfRecognize);
            object.put("PdfPageIndex", param.pdfPageIndex);
            object.put("LaTex", param.laTex);

            // 构造请求报文
            CloudRequest request = CloudSigner.buildRequest(object, host, service,
                    action, param.signature, param.secretId, param.secretKey, param.token,
                    param.timestamp, param.timeout, param.retryTimes, version);

            // Taken before sending, so costMillis below includes network time and any retries.
            final long startMillis = System.currentTimeMillis();
            HttpClient.send(request, new HttpCallback() {
                @Override
                public void onResponse(int code, String message, int hasTryTimes, String content) {
                    String requestId = "";
                    // Code 0 from HttpClient means a body was received; the service can still
                    // report its own error inside that body.
                    if (code == 0) {
                        try {
                            JSONObject root = new JSONObject(content);
                            JSONObject response = root.getJSONObject("Response");
                            // Read before the Error check so a service error can carry the request
                            // id.
                            requestId = response.getString("RequestId");

                            if (response.has("Error")) {
                                String errmsg = response.getJSONObject("Error").getString("Message");
                                callback.onError(TAIError.error(4, errmsg, requestId));
                                return;
                            }

                            // SessionId, Items, Item, ItemString, Answer and ItemCoord are
                            // required; if one is missing getString or getJSONObject throws and
                            // the outer catch reports code 2.
                            String sessionId = response.getString("SessionId");
                            List<TAIMathCorrectionItem> items = new ArrayList<>();
                            JSONArray array = response.getJSONArray("Items");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                TAIMathCorrectionItem item = new TAIMathCorrectionItem();
                                // An item counts as correct only when the service returns exactly
                                // "YES"; any other value gives false.
                                item.result = object.getString("Item").equals("YES");
                                item.formula = object.getString("ItemString");
                                item.answer = object.getString("Answer");
                                // ExpressionType and ItemConf are optional and fall back to an
                                // empty string and 0.
                                try {
                                    item.expressionType = object.getString("ExpressionType");
                                } catch (Exception ignore) {
                                    item.expressionType = "";
                                }
                                try {
                                    item.itemConf = (float) object.getDouble("ItemConf");
                                } catch (Exception ignore) {
                                    item.itemConf = 0.0f;
                                }

                                JSONObject coord = object.getJSONObject("ItemCoord");
                                int x = coord.getInt("X");
                                int y = coord.getInt("Y");
                                int w = coord.getInt("Width");
                                int h = coord.getInt("Height");
                                // Converts origin plus size into edges; X=10, Y=20, Width=30,
                                // Height=40 gives Rect(10, 20, 40, 60).
                                item.rect = new Rect(x, y, x + w, y + h);
                                items.add(item);
                            }

                            TAIMathCorrectionRet ret = new TAIMathCorrectionRet();
                            ret.sessionId = sessionId;
                            ret.items = items;
                            callback.onSuccess(ret);
                        } catch (Exception e) {
                            callback.onError(TAIError.error(2, e.getMessage(), null));
                        }
                    } else {
                        // A non-zero transport code and message are passed through unchanged.
                        callback.onError(TAIError.error(code, message, requestId));
                    }

                    // Runs after the success, parse-failure and transport-error branches; type 2
                    // tags this record as a math-correction call.
                    ReportData reportData = new ReportData();
                    reportData.appId = param.appId;
                    reportData.code = code;
                    reportData.message = message;
                    reportData.type = 2;
                    reportData.costMillis = System.currentTimeMillis() - startMillis;
                    reportData.sdkVersion = TAIManager.getVersion();
                    reportData.secretId = param.secretId;
                    reportData.detail = String.format("requestId:%s,sessionId:%s,timeout:%d,retryTimes:%d,hasTryTimes:%d",
                            requestId,param.sessionId, param.timeout, param.retryTimes, hasTryTimes);
                    LogReporter.report(param.context, reportData);
                }
            });

        } catch (Exception e) {
            // Exceptions thrown before the asynchronous callback is registered end up here.
            callback.onError(TAIError.error(2, e.getMessage(), null));
        }
    }
}
