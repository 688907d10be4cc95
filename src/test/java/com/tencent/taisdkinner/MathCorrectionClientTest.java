/*
 * Runs MathCorrectionClient against the CloudStub that OralEvaluatorTest starts, passing plain
 * text with one sum per line as the image data. correct waits up to 10 seconds for the callback,
 * and report finds the log report the cloud received for a session. The tests cover a checked
 * result, signing by the app's server, refusals before and by the cloud, and the fields reported
 * for both oral and math calls.
 */
package com.tencent.taisdkinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Build;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIManager;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;
import com.tencent.taisdk.TAIOralEvaluationParam;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudStub;

@RunWith(RobolectricTestRunner.class)
public class MathCorrectionClientTest {
    @BeforeClass
    public static void startCloud() throws Exception {
        // Reusing that class's cloud lets OralEvaluatorTest.param, upload and cloud.reports work
        // here too.
        OralEvaluatorTest.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        OralEvaluatorTest.stopCloud();
    }

    /**
     * Callbacks come on another thread; countDown before await returns makes the stored field
     * visible to the test thread.
     */
    static class Callback implements TAIMathCorrectionCallback {
        TAIMathCorrectionRet result;
        TAIError error;
        final CountDownLatch done = new CountDownLatch(1);

        public void onSuccess(TAIMathCorrectionRet result) {
            this.result = result;
            done.countDown();
        }

        public void onError(TAIError error) {
            this.error = error;
            done.countDown();
        }
    }

    /**
     * Same id and key as the cloud, and a fresh session id for each call, so each call's report
     * can be found.
     */
    static TAIMathCorrectionParam param(String sums) {
        TAIMathCorrectionParam param = new TAIMathCorrectionParam();
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "app";
        param.hcmAppId = "hcm-app";
        param.secretId = "test-id";
        param.secretKey = "test-key";
        param.sessionId = UUID.randomUUID().toString();
        param.imageData = sums.getBytes(StandardCharsets.UTF_8);
        param.timeout = 10;
        return param;
    }

    static Callback correct(TAIMathCorrectionParam param) throws InterruptedException {
        Callback callback = new Callback();
        new MathCorrectionClient().correctMath(param, callback);
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        return callback;
    }

    // Waits for the report whose ext names the session, and splits its kv_str into fields
    static Map<String, String> report(String sessionId) throws InterruptedException {
        // Reports can arrive after the callback, so cloud.reports is scanned every 100 ms, for
        // about 10 seconds in all.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (String kv : OralEvaluatorTest.cloud.reports) {
                // Commas on both sides keep one session id from matching as part of a longer
                // value.
                if (kv.contains(",sessionId:" + sessionId + ",")) {
                    Map<String, String> fields = new HashMap<String, String>();
                    // Fields are joined by &, and the limit of 2 keeps any later = inside the
                    // value.
                    for (String field : kv.split("&"))
                        fields.put(field.split("=", 2)[0], field.split("=", 2)[1]);
                    return fields;
                }
            }
        }
        throw new AssertionError("no report for " + sessionId);
    }

    @Test
    public void correctMathChecksEachSum() throws Exception {
        // 3*4-2 is 10, so the second line is wrong and its answer is 10, while the first, 12+7=19,
        // is right.
        TAIMathCorrectionParam param = param("12+7=19\n3*4-2=11\n");
        Callback callback = correct(param);
        List<TAIMathCorrectionItem> items = callback.result.items;
        assertEquals(param.sessionId, callback.result.sessionId);
        assertEquals(2, items.size());
        assertTrue(items.get(0).result);
        assertFalse(items.get(1).result);
        assertEquals("3*4-2=11", items.get(1).formula);
        assertEquals("10", items.get(1).answer);
        assertEquals(new Rect(0, 40, 160, 80), items.get(1).rect);
    }

    @Test
    public void signatureModeTakesTheAppServersSignature() throws Exception {
        TAIMathCorrectionParam param = param("1+1=2");
        param.secretKey = null;
        // Without secretKey, this timestamp and cloud.sign's signature over buildAuthorization of
        // the same timestamp are sent as they are, the way an app's server would supply them.
        param.timestamp = System.currentTimeMillis() / 1000;
        param.signature = OralEvaluatorTest.cloud.sign(new MathCorrectionClient().buildAuthorization(param.timestamp));
        assertTrue(correct(param).result.items.get(0).result);
    }

    @Test
    public void mistakesReachOnError() throws Exception {
        TAIMathCorrectionParam param = param("1+1=2");
        // A null session id is refused with code 1.
        param.sessionId = null;
        TAIError error = correct(param).error;
        assertEquals(1, error.code);
        assertEquals("sessionId invalid", error.desc);

        // An empty image reaches the cloud, whose error keeps code 4, its own text and a
        // 36-character request id, the length of a UUID string.
        error = correct(param("")).error;
        assertEquals(4, error.code);
        assertEquals(CloudStub.NO_IMAGE, error.desc);
        assertEquals(36, error.requestId.length());
    }

    @Test
    public void eachCallIsReported() throws Exception {
        TAIOralEvaluationParam oral = OralEvaluatorTest.param();
        // Even a successful chunk's TAIError carries the request id that the oral report must
        // repeat.
        String oralRequestId = OralEvaluatorTest.upload(oral, new byte[4800]).errors.get(0).requestId;
        TAIMathCorrectionParam math = param("1+1=2");
        correct(math);

        Map<String, String> oralReport = report(oral.sessionId);
        Map<String, String> mathReport = report(math.sessionId);
        // The two kinds of call report different event ids: 3 for oral and 2 for math.
        assertEquals("3", oralReport.get("event_id"));
        assertEquals("2", mathReport.get("event_id"));
        assertTrue(oralReport.get("ext").startsWith("requestId:" + oralRequestId + ",sessionId:" + oral.sessionId + ","));
        assertTrue(mathReport.get("ext").matches("requestId:[0-9a-f-]{36},sessionId:" + math.sessionId + ",.*"));
        for (Map<String, String> report : new Map[] {oralReport, mathReport}) {
            assertEquals("0", report.get("error_code"));
            assertTrue(report.get("time_cost").matches("\\d+"));
            assertEquals(TAIManager.getVersion(), report.get("version"));
            assertEquals(Build.MODEL, report.get("dev_type"));
            // \d+ rejects a negative value such as -1, so net_type must be zero or more.
            assertTrue(report.get("net_type").matches("\\d+"));
        }
    }
}
