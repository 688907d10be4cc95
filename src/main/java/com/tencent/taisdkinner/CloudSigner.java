package com.tencent.taisdkinner;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds cloud API v3 requests, authorized in the TC3-HMAC-SHA256 scheme over an unsigned
 * payload, so the string to sign depends only on host, service and timestamp.
 */
class CloudSigner {
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private static String date(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp * 1000));
    }

    private static byte[] hmac(byte[] key, String data) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmac(data);
    }

    /**
     * The string to sign for a host, service and timestamp in seconds. An app's own server signs
     * it with its secret key, and the app passes that signature and timestamp instead of a key.
     */
    static String buildAuthorization(String host, String service, long timestamp) {
        String canonicalRequest = "POST\n/\n\ncontent-type:" + CONTENT_TYPE + "\nhost:" + host
                + "\n\ncontent-type;host\nUNSIGNED-PAYLOAD";
        return "TC3-HMAC-SHA256\n" + timestamp + "\n" + date(timestamp) + "/" + service + "/tc3_request\n"
                + DigestUtils.sha256Hex(canonicalRequest);
    }

    /**
     * With a secretKey the request is signed at the current time; without one it carries the
     * caller's signature and timestamp.
     */
    static CloudRequest buildRequest(JSONObject body, String host, String service, String action, String signature,
                                     String secretId, String secretKey, String token, long timestamp,
                                     int timeout, int retryTimes, String version) {
        if (secretKey != null) {
            timestamp = System.currentTimeMillis() / 1000;
            byte[] key = hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date(timestamp));
            key = hmac(hmac(key, service), "tc3_request");
            signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(buildAuthorization(host, service, timestamp));
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("X-TC-Action", action);
        headers.put("X-TC-Version", version);
        headers.put("X-TC-Timestamp", String.valueOf(timestamp));
        headers.put("X-TC-Content-SHA256", "UNSIGNED-PAYLOAD");
        if (token != null)
            headers.put("X-TC-Token", token);
        headers.put("Authorization", "TC3-HMAC-SHA256 Credential=" + secretId + "/" + date(timestamp) + "/" + service
                + "/tc3_request, SignedHeaders=content-type;host, Signature=" + signature);

        CloudRequest request = new CloudRequest();
        request.url = "https://" + host + "/";
        request.method = "POST";
        request.headers = headers;
        request.body = body.toString().getBytes(StandardCharsets.UTF_8);
        request.timeout = timeout;
        request.retryTimes = retryTimes;
        return request;
    }
}
