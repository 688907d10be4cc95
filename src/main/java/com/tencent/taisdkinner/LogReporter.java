/*
 * Builds a telemetry event from a ReportData and the device's details, flattens it into one
 * ampersand-joined key=value string inside a JSON body, and posts it through HttpClient with an
 * MD5 signature in the URL. Exceptions raised while building or sending the request are caught and
 * discarded, and the response is ignored, so reporting is fire-and-forget.
 */
package com.tencent.taisdkinner;

import android.content.Context;

import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class LogReporter {
    public static void report(final Context context, final ReportData event) {
        final String systemVersion = DeviceInfo.getSystemVersion();
        final String deviceId = DeviceInfo.getDeviceId(context);
        final String deviceType = DeviceInfo.getDeviceType();
        final int networkType = DeviceInfo.getNetworkType(context);
        // Each value is formatted into one key=value string, and null strings become empty. The
        // timestamp is in whole seconds, so 5999 ms gives 5, and platform is always 2.
        final String kvStr = String.format("%s=%s&%s=%s&%s=%s&%s=%d&%s=%d&%s=%s&%s=%d&%s=%d&%s=%d&%s=%s&%s=%s&%s=%d&%s=%s&%s=%s", "app_id", event.appId != null ? event.appId : "", "secret_id", event.secretId != null ? event.secretId : "", "version", event.sdkVersion != null ? event.sdkVersion : "", "event_id", event.type, "error_code", event.code, "error_desc", event.message != null ? event.message : "", "time_cost", event.costMillis, "timestamp", System.currentTimeMillis() / 1000, "platform", 2, "dev_id", deviceId != null ? deviceId : "", "dev_type", deviceType != null ? deviceType : "", "net_type", networkType, "system_version", systemVersion != null ? systemVersion : "", "ext", event.detail != null ? event.detail : "");
        try {
            final JSONObject json = new JSONObject();
            json.put("business", "taisdk");
            json.put("dcid", "YOUR_DCID");
            json.put("kv_str", kvStr);
            json.put("version", 0);
            // The request is signed with the MD5 hex digest of its JSON body
            final String sign = new String(Hex.encodeHex(DigestUtils.md5(json.toString())));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            CloudRequest cloudRequest = new CloudRequest();
            cloudRequest.url = String.format("https://log.example/log/report?sign=%s", sign);
            cloudRequest.method = "POST";
            // The body bytes come from the same json.toString() that was signed, so the signature
            // matches the body as long as the JSON is not changed between the two calls.
            cloudRequest.body = json.toString().getBytes();
            cloudRequest.headers = headers;
            // The callback ignores the status and body, so the caller never learns whether the
            // report arrived.
            HttpClient.send(cloudRequest, new HttpCallback() {
                @Override
                public void onResponse(int code, String message, int hasTryTimes, String body) {
                }
            });
        } catch (Exception e) {
        }
    }
}
