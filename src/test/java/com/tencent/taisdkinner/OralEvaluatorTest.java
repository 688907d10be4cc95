/*
 * Tests OralEvaluator against a CloudStub started once for the class and shared with
 * MathCorrectionClientTest. Audio reaches the evaluator either from a PcmSource played through the
 * shadowed AudioRecord, through record, or as bytes passed to uploadChunk, through upload; both
 * wait until the chunk marked bEnd reaches the Listener. Each test then compares what the Listener
 * collected with what the cloud kept for that session in cloud.sessions, such as chunk and query
 * counts, received audio and scores.
 */
package com.tencent.taisdkinner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIOralEvaluationCallback;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.tencent.taisdk.TAIOralEvaluationWord;
import com.tencent.taisdk.TAIRecorderParam;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stub.CloudStub;

@RunWith(RobolectricTestRunner.class)
public class OralEvaluatorTest {
    /**
     * Settings changed on this cloud, such as evaluatingQueries, carry over to every later test
     * that uses it.
     */
    static CloudStub cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStub("test-id", "test-key");
        HttpClient.baseUrl = cloud.url();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    // Collects what reaches an app's listener; ended opens with the final chunk's outcome
    static class Listener implements TAIOralEvaluationListener {
        /**
         * The lists stay index-aligned, so entry i of data, results and errors comes from the same
         * callback; they are copy-on-write because callbacks arrive on other threads while the
         * test reads them.
         */
        final List<TAIOralEvaluationData> data = new CopyOnWriteArrayList<TAIOralEvaluationData>();
        final List<TAIOralEvaluationRet> results = new CopyOnWriteArrayList<TAIOralEvaluationRet>();
        final List<TAIError> errors = new CopyOnWriteArrayList<TAIError>();
        final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();
        /**
         * ended opens on the first bEnd chunk and endOfSpeech on the first onEndOfSpeech; later
         * counts do nothing to an open latch.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        final CountDownLatch endOfSpeech = new CountDownLatch(1);

        public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error) {
            this.data.add(data);
            results.add(result);
            errors.add(error);
            if (data.bEnd)
                ended.countDown();
        }

        public void onVolumeChanged(int volume) {
            volumes.add(volume);
        }

        public void onEndOfSpeech() {
            endOfSpeech.countDown();
        }

        /**
         * Returns the latest callback's result, which is null when that chunk failed, as in the
         * polling test.
         */
        TAIOralEvaluationRet last() throws InterruptedException {
            assertTrue(ended.await(40, TimeUnit.SECONDS));
            return results.get(results.size() - 1);
        }
    }

    static final TAIOralEvaluationCallback OK = new TAIOralEvaluationCallback() {
        public void onResult(TAIError error) {
            assertEquals(0, error.code);
        }
    };

    /**
     * Same id and key as the cloud; the fresh session id finds this run in cloud.sessions, and
     * sentenceInfoEnabled is set because the streaming test reads sentenceInfoSet.
     */
    static TAIOralEvaluationParam param() {
        TAIOralEvaluationParam param = new TAIOralEvaluationParam();
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "app";
        param.soeAppId = "soe-app";
        param.secretId = "test-id";
        param.secretKey = "test-key";
        param.sessionId = UUID.randomUUID().toString();
        param.refText = "how are you";
        param.fileType = 3;
        param.sentenceInfoEnabled = true;
        param.timeout = 10;
        return param;
    }

    static List<String> words(List<TAIOralEvaluationWord> list) {
        List<String> words = new ArrayList<String>();
        for (TAIOralEvaluationWord word : list)
            words.add(word.word);
        return words;
    }

    // Records a second of tone, or tone and silence until end of speech, as an app does
    static Listener record(OralEvaluator evaluator, TAIOralEvaluationParam param, boolean untilEndOfSpeech) throws Exception {
        Listener listener = new Listener();
        PcmSource source = new PcmSource(PcmSource.tone(16000, 8000));
        ShadowAudioRecord.setSource(source);
        evaluator.setListener(listener);
        evaluator.start(param, OK);
        // With untilEndOfSpeech the wait is for voice detection rather than for the source to
        // drain; either way stop follows and last waits for the final chunk.
        assertTrue((untilEndOfSpeech ? listener.endOfSpeech : source.played).await(10, TimeUnit.SECONDS));
        evaluator.stop(OK);
        listener.last();
        return listener;
    }

    static Listener upload(TAIOralEvaluationParam param, byte[] audio) throws Exception {
        OralEvaluator evaluator = new OralEvaluator();
        Listener listener = new Listener();
        evaluator.setListener(listener);
        // One chunk with seqId 1 and bEnd true holds all the audio, so it is both the first and
        // the final chunk.
        TAIOralEvaluationData data = new TAIOralEvaluationData();
        data.seqId = 1;
        data.bEnd = true;
        data.audio = audio;
        evaluator.uploadChunk(param, data, OK);
        listener.last();
        return listener;
    }

    @Test
    public void streamingGivesAResultPerChunkOfFragSizeThenTheFinalOne() throws Exception {
        OralEvaluator evaluator = new OralEvaluator();
        // One second of tone fills several 700-byte chunks, so at least three are expected.
        evaluator.setFragSize(700);
        TAIOralEvaluationParam param = param();
        Listener listener = record(evaluator, param, false);

        int chunks = listener.data.size();
        assertTrue(chunks >= 3);
        assertEquals(chunks, cloud.sessions.get(param.sessionId).chunks);
        for (int i = 0; i < chunks; i++) {
            assertEquals(0, listener.errors.get(i).code);
            assertEquals(i + 1, listener.data.get(i).seqId);
            assertEquals(i == chunks - 1, listener.data.get(i).bEnd);
            if (i < chunks - 1)
                assertEquals(700, listener.data.get(i).audio.length);
        }
        TAIOralEvaluationRet last = listener.results.get(chunks - 1);
        // Completion grows as more audio reaches the cloud, so the final result's completion
        // exceeds the first's.
        assertTrue(last.pronCompletion > listener.results.get(0).pronCompletion);
        assertEquals(param.sessionId, last.sessionId);
        // The words come back in reference-text order, the same list appears in the sentence, and
        // each word's phones are parsed too.
        assertEquals(Arrays.asList("how", "are", "you"), words(last.words));
        assertEquals(words(last.words), words(last.sentenceInfoSet.get(0).words));
        assertEquals("how", last.words.get(0).phoneInfos.get(0).phone);
    }

    @Test
    public void onePieceSendsOneFinalChunk() throws Exception {
        TAIOralEvaluationParam param = param();
        // workMode 1 sends the whole recording as a single chunk with seqId 1.
        param.workMode = 1;
        Listener listener = record(new OralEvaluator(), param, false);

        assertEquals(1, listener.data.size());
        assertEquals(1, listener.data.get(0).seqId);
        assertEquals(1, cloud.sessions.get(param.sessionId).chunks);
        assertEquals(Arrays.asList("how", "are", "you"), words(listener.results.get(0).words));
    }

    @Test
    public void pollingFetchesALateResultAndGivesUpAfterTenQueries() throws Exception {
        TAIOralEvaluationParam param = param();
        // The cloud answers its first 2 result queries as still evaluating, so the third query
        // gets the result: 3 queries in all.
        cloud.evaluatingQueries = 2;
        TAIOralEvaluationRet ret = upload(param, new byte[4800]).last();
        assertEquals(3, cloud.sessions.get(param.sessionId).queries);
        assertEquals(words(ret.words), Arrays.asList("how", "are", "you"));

        param = param();
        // 100 pending answers outlast the evaluator's 10 queries, so it gives up with a null
        // result, code 4 and a timeout message.
        cloud.evaluatingQueries = 100;
        Listener listener = upload(param, new byte[4800]);
        // upload has already waited for the final chunk, so the setting is changed at once, before
        // last and any later test.
        cloud.evaluatingQueries = -1;
        assertNull(listener.last());
        assertEquals(4, listener.errors.get(0).code);
        assertEquals("async query timerout", listener.errors.get(0).desc);
        assertEquals(10, cloud.sessions.get(param.sessionId).queries);
    }

    @Test
    public void uploadChunkScoresTheAppsOwnAudio() throws Exception {
        TAIOralEvaluationParam param = param();
        byte[] audio = new byte[2400];
        // 2400 bytes of 7 score completion 0.5, half the 1 that 4800 bytes score in the signature
        // test, and reach the cloud unchanged.
        Arrays.fill(audio, (byte) 7);
        TAIOralEvaluationRet ret = upload(param, audio).last();
        assertArrayEquals(audio, cloud.sessions.get(param.sessionId).audio.toByteArray());
        assertEquals(0.5, ret.pronCompletion, 0.001);
    }

    @Test
    public void signatureModeTakesTheAppServersSignatureAndAWrongOneStopsRecording() throws Exception {
        OralEvaluator evaluator = new OralEvaluator();
        TAIOralEvaluationParam param = param();
        param.secretKey = null;
        // Without secretKey, the evaluator sends this timestamp and the signature that cloud.sign
        // made over buildAuthorization of the same timestamp.
        param.timestamp = System.currentTimeMillis() / 1000;
        param.signature = cloud.sign(evaluator.buildAuthorization(param.timestamp));
        Listener listener = upload(param, new byte[4800]);
        assertEquals(0, listener.errors.get(0).code);
        assertEquals(1, listener.results.get(0).pronCompletion, 0.001);

        param = param();
        param.secretKey = null;
        param.timestamp = System.currentTimeMillis() / 1000;
        // The signature is made for one second earlier than the timestamp sent, so the cloud
        // rejects the first chunk.
        param.signature = cloud.sign(evaluator.buildAuthorization(param.timestamp - 1));
        listener = new Listener();
        // 160000 samples are ten seconds at 16 kHz, so the source is still playing when the
        // rejection arrives; played stays at 1 because the evaluator has stopped recording by
        // itself.
        PcmSource source = new PcmSource(PcmSource.tone(160000, 8000));
        ShadowAudioRecord.setSource(source);
        evaluator.setListener(listener);
        evaluator.start(param, OK);
        assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
        assertEquals(1, source.played.getCount());
        assertFalse(evaluator.isRecording());
        // The first callback already carries code 4 and CloudStub's SIGNATURE_FAILURE text.
        assertEquals(4, listener.errors.get(0).code);
        assertEquals(CloudStub.SIGNATURE_FAILURE, listener.errors.get(0).desc);
    }

    @Test
    public void aMissingRefTextIsRefusedAndNothingRecords() {
        OralEvaluator evaluator = new OralEvaluator();
        TAIOralEvaluationParam param = param();
        param.refText = null;
        final List<TAIError> errors = new ArrayList<TAIError>();
        // The callback has run before start returns, since errors is read right after it.
        evaluator.start(param, new TAIOralEvaluationCallback() {
            public void onResult(TAIError error) {
                errors.add(error);
            }
        });
        assertEquals(1, errors.get(0).code);
        assertEquals("refText invalid", errors.get(0).desc);
        assertFalse(evaluator.isRecording());
    }

    @Test
    public void voiceDetectionReportsVolumeAndEndOfSpeech() throws Exception {
        OralEvaluator evaluator = new OralEvaluator();
        TAIRecorderParam recorderParam = new TAIRecorderParam();
        recorderParam.fragEnable = true;
        recorderParam.vadEnable = true;
        // With vadEnable the evaluator reports volume and end of speech, and record waits for the
        // latter.
        recorderParam.vadInterval = 300;
        evaluator.setRecorderParam(recorderParam);
        // One reading of 93 comes while the tone plays and one of 0 after it.
        Listener listener = record(evaluator, param(), true);
        // A sine of amplitude 8000 averages 5093, which scales to 93
        assertEquals(Arrays.asList(93, 0), listener.volumes);
    }

    @Test
    public void audioPathHoldsTheUploadedBytesInOrder() throws Exception {
        TAIOralEvaluationParam param = param();
        // The temporary file is deleted at once, leaving a fresh path for the evaluator to write.
        param.audioPath = File.createTempFile("evaluation", ".mp3").getPath();
        new File(param.audioPath).delete();
        // The file must equal, byte for byte and in order, all the audio the cloud received for
        // the session.
        record(new OralEvaluator(), param, false);
        assertArrayEquals(cloud.sessions.get(param.sessionId).audio.toByteArray(),
                Files.readAllBytes(new File(param.audioPath).toPath()));
    }
}
