/*
 * Plays a WAV file into Robolectric's ShadowAudioRecord as the microphone and streams an oral
 * evaluation of it to a local CloudStub that HttpClient is pointed at. It then sends a text file
 * of sums for math correction and prints each verdict. The library calls back on other threads, so
 * each phase blocks on a CountDownLatch that its callbacks open, and the cloud stops only after
 * both phases.
 */
package com.tencent.taisdkinner;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIMathCorrectionCallback;
import com.tencent.taisdk.TAIMathCorrectionItem;
import com.tencent.taisdk.TAIMathCorrectionParam;
import com.tencent.taisdk.TAIMathCorrectionRet;
import com.tencent.taisdk.TAIOralEvaluationCallback;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.tencent.taisdk.TAIOralEvaluationWord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stub.CloudStub;

/**
 * What an app does with the library, under Robolectric against the stand-in cloud: it evaluates
 * the WAV file -Dwav read against -DrefText, then checks the sums in the text file -Dsums.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Shared by start, stop and the listener; it prints only a nonzero code, so a step that
     * succeeds stays silent.
     */
    static final TAIOralEvaluationCallback PRINT_ERROR = new TAIOralEvaluationCallback() {
        public void onResult(TAIError error) {
            if (error.code != 0)
                System.out.println("error " + error.code + ": " + error.desc);
        }
    };

    @Test
    public void run() throws Exception {
        // Its id and key match the secretId and secretKey put into both params below, which the
        // library signs requests with.
        CloudStub cloud = new CloudStub("example-id", "example-key");
        // baseUrl is static, so every later request from HttpClient in this JVM goes to the local
        // cloud.
        HttpClient.baseUrl = cloud.url();

        // The microphone plays the WAV file
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
        AudioFormat format = wav.getFormat();
        // The bytes become samples below with no resampling or channel mixing, so any other format
        // is refused here.
        if (format.getSampleRate() != 16000 || format.getChannels() != 1 || format.getSampleSizeInBits() != 16)
            throw new IllegalArgumentException("the WAV file must be 16 kHz mono 16-bit, not " + format);
        // asShortBuffer pairs bytes in the file's own order and drops an odd trailing byte; for
        // example, 32000 data bytes give 16000 samples, one second at 16 kHz.
        ShortBuffer samples = ByteBuffer.wrap(wav.readAllBytes())
                .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] pcm = new short[samples.remaining()];
        samples.get(pcm);
        PcmSource microphone = new PcmSource(pcm);
        ShadowAudioRecord.setSource(microphone);

        TAIOralEvaluationParam param = new TAIOralEvaluationParam();
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "example-app";
        param.soeAppId = "example-soe-app";
        param.secretId = "example-id";
        param.secretKey = "example-key";
        param.sessionId = UUID.randomUUID().toString();
        param.refText = System.getProperty("refText");
        param.fileType = 3;
        param.timeout = 30;

        // Opened by the chunk marked bEnd, whether that chunk brought a result or an error.
        final CountDownLatch evaluated = new CountDownLatch(1);
        OralEvaluator evaluator = new OralEvaluator();
        evaluator.setListener(new TAIOralEvaluationListener() {
            public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error) {
                PRINT_ERROR.onResult(error);
                // A failed chunk comes with a null result, so only its error is printed.
                if (result != null) {
                    StringBuilder words = new StringBuilder();
                    for (TAIOralEvaluationWord word : result.words)
                        words.append(' ').append(word.word).append(word.matchTag == 0 ? "" : "(missing)");
                    // With refText how are you, a final line might read: seq 6 bEnd true: accuracy
                    // 91.3 fluency 0.95 completion 1.00 score 90.0, words: how are you, since
                    // words already starts with a space.
                    System.out.printf("seq %d bEnd %b: accuracy %.1f fluency %.2f completion %.2f score %.1f, words:%s%n",
                            data.seqId, data.bEnd, result.pronAccuracy, result.pronFluency, result.pronCompletion,
                            result.suggestedScore, words);
                }
                if (data.bEnd)
                    evaluated.countDown();
            }

            public void onVolumeChanged(int volume) {
            }

            public void onEndOfSpeech() {
            }
        });
        // Stop comes only after the source is drained, so the last packet holds the end of the
        // file; the 60-second wait's outcome is not checked, so a late final chunk lets the run go
        // on to the math phase.
        evaluator.start(param, PRINT_ERROR);
        microphone.played.await();
        evaluator.stop(PRINT_ERROR);
        evaluated.await(60, TimeUnit.SECONDS);

        TAIMathCorrectionParam math = new TAIMathCorrectionParam();
        math.context = RuntimeEnvironment.getApplication();
        math.appId = "example-app";
        math.hcmAppId = "example-hcm-app";
        math.secretId = "example-id";
        math.secretKey = "example-key";
        math.sessionId = UUID.randomUUID().toString();
        // imageData holds the file's raw bytes, which CloudStub reads as one sum per line.
        math.imageData = Files.readAllBytes(Paths.get(System.getProperty("sums")));
        math.timeout = 30;
        final CountDownLatch corrected = new CountDownLatch(1);
        // Both onSuccess and onError open the latch, so either outcome ends the 30-second wait.
        new MathCorrectionClient().correctMath(math, new TAIMathCorrectionCallback() {
            public void onSuccess(TAIMathCorrectionRet result) {
                // For a wrong sum 3*4-2=11 boxed at Rect(0,40,160,80), this prints: wrong 3*4-2=11
                // answer 10  at [0,40][160,80].
                for (TAIMathCorrectionItem item : result.items)
                    System.out.printf("%-5s %s  answer %s  at %s%n", item.result ? "right" : "wrong", item.formula,
                            item.answer, item.rect.toShortString());
                corrected.countDown();
            }

            public void onError(TAIError error) {
                PRINT_ERROR.onResult(error);
                corrected.countDown();
            }
        });
        corrected.await(30, TimeUnit.SECONDS);
        cloud.stop();
    }
}
