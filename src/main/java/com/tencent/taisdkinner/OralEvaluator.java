/*
 * Runs a spoken-evaluation session against the soe cloud service. start validates the parameters
 * and starts an AudioRecorder; uploadChunk sends each recorded frame as a signed
 * TransmitOralProcessWithInit request carrying Base64 audio, and the frame is also appended to
 * evalParam.audioPath. uploadChunk parses each reply into a TAIOralEvaluationRet, hands it or an
 * error to the listener through notifyResult, and sends every reply to LogReporter. If the final
 * chunk's reply says the server is still evaluating or timed out, pollQuery sends query requests;
 * QueryCallback handles their replies and QueryRetryTask repeats them. evalParam and listener are
 * read on the recorder and HTTP threads when each event fires, so setters or a new start affect
 * frames and replies still to come.
 */
package com.tencent.taisdkinner;

import android.util.Base64;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIManager;
import com.tencent.taisdk.TAIOralEvaluationCallback;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationPhoneInfo;
import com.tencent.taisdk.TAIOralEvaluationRet;
import com.tencent.taisdk.TAIOralEvaluationSentenceInfo;
import com.tencent.taisdk.TAIOralEvaluationWord;
import com.tencent.taisdk.TAIRecorderParam;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OralEvaluator {

    /**
     * Parameters of the latest validated start; each recorded frame is uploaded with whatever this
     * holds when the frame arrives.
     */
    private TAIOralEvaluationParam evalParam;
    private TAIOralEvaluationListener listener;
    /**
     * One recorder for the evaluator's lifetime, reused across sessions.
     */
    private AudioRecorder recorder = new AudioRecorder();
    /**
     * Zero keeps TAIRecorderParam's own fragment size.
     */
    private int fragSize;
    /**
     * When set, this replaces the recorder parameters that start would otherwise build.
     */
    private TAIRecorderParam recorderParam;

    // Asks the server for the result of a finished session; gives up after 10 queries
    void pollQuery(final TAIOralEvaluationParam param, final TAIOralEvaluationData data, final int queryTimes) {
        // Callers start at 1 and each retry adds one, so queries 1 through 10 are sent and the
        // eleventh call fails. With the 2-second pause before each retry, at least 20 seconds of
        // waiting pass before this timeout.
        if (queryTimes > 10) {
            this.notifyResult(data, null, TAIError.error(4, "async query timerout", null));
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            // IsQuery 1, with empty audio, SeqId 0 and IsEnd 0, asks for the session's stored
            // result rather than submitting audio; the other fields mirror uploadChunk so the
            // request names the same session.
            jsonObject.put("IsQuery", 1);
            jsonObject.put("SoeAppId", param.soeAppId);
            jsonObject.put("SeqId", 0);
            jsonObject.put("IsEnd", 0);
            jsonObject.put("VoiceFileType", param.fileType);

            jsonObject.put("VoiceEncodeType", 1);
            jsonObject.put("UserVoiceData", "");

            jsonObject.put("SessionId", param.sessionId);
            jsonObject.put("RefText", param.refText);
            jsonObject.put("WorkMode", param.workMode);
            jsonObject.put("EvalMode", param.evalMode);
            jsonObject.put("ScoreCoeff", param.scoreCoeff);
            jsonObject.put("StorageMode", param.storageMode);
            jsonObject.put("ServerType", param.serverType);
            jsonObject.put("TextMode", param.textMode);
            jsonObject.put("SentenceInfoEnabled", param.sentenceInfoEnabled ? 1 : 0);

            CloudRequest request = CloudSigner.buildRequest(
                    jsonObject,
                    "soe.tencentcloudapi.com",
                    "soe",
                    "TransmitOralProcessWithInit",
                    param.signature,
                    param.secretId,
                    param.secretKey,
                    param.token,
                    param.timestamp,
                    param.timeout,
                    param.retryTimes,
                    "2018-07-24");

            // Start of this query's own round trip, for the report QueryCallback sends.
            long startTime = System.currentTimeMillis();

            QueryCallback callback = new QueryCallback(this, data, param, queryTimes, startTime);

            HttpClient.send(request, callback);

        } catch (Exception ex) {
            // A failure to build or send the query reaches the listener the same way as running
            // out of attempts.
            this.notifyResult(data, null, TAIError.error(4, "async query timerout", null));
        }
    }

    void notifyResult(final TAIOralEvaluationData data, final TAIOralEvaluationRet result, final TAIError error) {
        // Reads the listener once, so a concurrent setListener(null) cannot slip in between the
        // check and the call; this runs on HTTP and retry threads.
        TAIOralEvaluationListener target = this.listener;
        if (target != null)
            target.onEvaluationData(data, result, error);
    }

    /**
     * Every field is read with a throwing getter, so a reply missing any key, SentenceInfoSet
     * included, throws JSONException, which the callers turn into an error with code 2.
     */
    TAIOralEvaluationRet parseResult(JSONObject body) {
        TAIOralEvaluationRet ret = new TAIOralEvaluationRet();
        ret.sessionId = body.getString("SessionId");
        ret.pronAccuracy = body.getDouble("PronAccuracy");
        ret.pronFluency = body.getDouble("PronFluency");
        ret.pronCompletion = body.getDouble("PronCompletion");
        ret.audioUrl = body.getString("AudioUrl");
        ret.suggestedScore = body.getDouble("SuggestedScore");
        ret.words = parseWords(body.getJSONArray("Words"));

        List<TAIOralEvaluationSentenceInfo> sentenceInfos = new ArrayList<TAIOralEvaluationSentenceInfo>();

        // Each sentence carries its own word list, parsed the same way as the top-level Words.
        JSONArray sentenceArray = body.getJSONArray("SentenceInfoSet");
        for (int i = 0; i < sentenceArray.length(); i++) {
            JSONObject jsonObjectTmpSentence = sentenceArray.getJSONObject(i);
            TAIOralEvaluationSentenceInfo sentence = new TAIOralEvaluationSentenceInfo();
            sentence.sentenceId = jsonObjectTmpSentence.getInt("SentenceId");
            sentence.pronAccuracy = jsonObjectTmpSentence.getDouble("PronAccuracy");
            sentence.pronFluency = jsonObjectTmpSentence.getDouble("PronFluency");
            sentence.pronCompletion = jsonObjectTmpSentence.getDouble("PronCompletion");
            sentence.suggestedScore = jsonObjectTmpSentence.getDouble("SuggestedScore");
            sentence.words = parseWords(jsonObjectTmpSentence.getJSONArray("Words"));

            sentenceInfos.add(sentence);
        }

        ret.sentenceInfoSet = sentenceInfos;

        return ret;
    }

    private List<TAIOralEvaluationWord> parseWords(JSONArray array) {
        List<TAIOralEvaluationWord> words = new ArrayList<TAIOralEvaluationWord>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObjectTmpWord = array.getJSONObject(i);
            TAIOralEvaluationWord word = new TAIOralEvaluationWord();

            word.pronAccuracy = jsonObjectTmpWord.getDouble("PronAccuracy");
            word.pronFluency = jsonObjectTmpWord.getDouble("PronFluency");
            // The server's MemBeginTime and MemEndTime become beginTime and endTime, here for
            // words and below for phones.
            word.beginTime = jsonObjectTmpWord.getInt("MemBeginTime");
            word.endTime = jsonObjectTmpWord.getInt("MemEndTime");
            word.matchTag = jsonObjectTmpWord.getInt("MatchTag");
            word.word = jsonObjectTmpWord.getString("Word");
            word.referenceWord = jsonObjectTmpWord.getString("ReferenceWord");

            JSONArray phoneInfos = jsonObjectTmpWord.getJSONArray("PhoneInfos");

            List<TAIOralEvaluationPhoneInfo> pInfos = new ArrayList<TAIOralEvaluationPhoneInfo>();
            for (int j = 0; j < phoneInfos.length(); j++) {
                JSONObject jsonObjectTmpPhoneInfo = phoneInfos.getJSONObject(j);

                TAIOralEvaluationPhoneInfo pinfo = new TAIOralEvaluationPhoneInfo();

                pinfo.beginTime = jsonObjectTmpPhoneInfo.getInt("MemBeginTime");
                pinfo.endTime = jsonObjectTmpPhoneInfo.getInt("MemEndTime");
                pinfo.pronAccuracy = jsonObjectTmpPhoneInfo.getDouble("PronAccuracy");
                pinfo.detectedStress = jsonObjectTmpPhoneInfo.getBoolean("DetectedStress");
                pinfo.phone = jsonObjectTmpPhoneInfo.getString("Phone");
                pinfo.stress = jsonObjectTmpPhoneInfo.getBoolean("Stress");
                pinfo.referencePhone = jsonObjectTmpPhoneInfo.getString("ReferencePhone");

                pInfos.add(pinfo);
            }

            word.phoneInfos = pInfos;
            words.add(word);
        }

        return words;
    }

    /**
     * Checks run in order and the first failure comes back with code 1; success is code 0 with no
     * message.
     */
    private TAIError validateParam(final TAIOralEvaluationParam param) {
        if (param.appId == null) {
            return TAIError.error(1, "appId invalid", null);
        }
        if (param.context == null) {
            return TAIError.error(1, "context invalid", null);
        }
        if (param.appId == null) {
            return TAIError.error(1, "appId invalid", null);
        }
        if (param.secretId == null) {
            return TAIError.error(1, "secretId invalid", null);
        }
        // Passes when at least one of signature, a non-zero timestamp or secretKey is given.
        if (param.signature == null && param.timestamp == 0 && param.secretKey == null) {
            return TAIError.error(1, "signature/timestamp invalid or secretKey invalid", null);
        }
        if (param.sessionId == null) {
            return TAIError.error(1, "sessionId invalid", null);
        }
        // Only evalMode 3 may omit the reference text.
        if (param.refText == null && param.evalMode != 3) {
            return TAIError.error(1, "refText invalid", null);
        }
        return TAIError.error(0, null, null);
    }

    /**
     * Static and synchronized, so appends from overlapping upload callbacks are written one after
     * another; a null or empty path turns dumping off.
     */
    public static synchronized void appendToFile(byte[] data, String path) {
        if (path == null || path.length() == 0) {
            return;
        }

        File file = new File(path);

        RandomAccessFile dumpFile = null;
        try {
            dumpFile = new RandomAccessFile(file, "rw");
            // Seeking to the current length appends instead of overwriting from the start.
            dumpFile.seek(file.length());
            dumpFile.write(data);
        } catch (IOException ex) {
            // I/O errors are printed and swallowed, so a failed dump never stops the upload.
            ex.printStackTrace();
        } finally {
            if (dumpFile != null) {
                try {
                    dumpFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Signs for the same soe host and service that the requests use.
     */
    public String buildAuthorization(long timestamp) {
        return CloudSigner.buildAuthorization("soe.tencentcloudapi.com", "soe", timestamp);
    }

    public void setListener(TAIOralEvaluationListener listener) {
        this.listener = listener;
    }

    /**
     * callback runs synchronously with only the validation result: code 0 means the recorder was
     * started, not that any upload worked; server results come through the listener.
     */
    public void start(final TAIOralEvaluationParam param, final TAIOralEvaluationCallback callback) {
        TAIError result = this.validateParam(param);

        if (result.code == 0) {
            this.evalParam = param;

            // WorkMode 0 streams fragments while recording; any other mode sends all the audio in
            // the one final frame.
            boolean fragment = param.workMode == 0;

            TAIRecorderParam recorderParam = new TAIRecorderParam();
            recorderParam.fragEnable = fragment;

            if (this.fragSize != 0)
                recorderParam.fragSize = this.fragSize;

            // A param from setRecorderParam wins outright, and the fragEnable and fragSize set
            // above are then ignored.
            TAIRecorderParam usedParam = this.recorderParam == null ? recorderParam : this.recorderParam;

            // If the recorder is already recording, its start ignores this listener and param.
            // evalParam has still been replaced, so later chunks are uploaded with the new param.
            this.recorder.start(usedParam, new RecordListener() {
                @Override
                public void onVolumeChanged(int volume) {
                    // listener is read each time an event fires, so setListener can change the
                    // target mid-session.
                    TAIOralEvaluationListener target = listener;
                    if (target != null)
                        target.onVolumeChanged(volume);
                }

                @Override
                public void onEndOfSpeech() {
                    TAIOralEvaluationListener target = listener;
                    if (target != null)
                        target.onEndOfSpeech();
                }

                @Override
                public void onResult(final AudioFrame packet) {
                    TAIOralEvaluationData data = new TAIOralEvaluationData();
                    // Sequence numbers start at 1.
                    data.seqId = packet.seqId;
                    data.bEnd = packet.finished;
                    data.audio = packet.data;
                    data.length = packet.length;

                    // The empty callback only ever sees validation or request-building errors;
                    // server outcomes go to the listener.
                    OralEvaluator.this.uploadChunk(
                            OralEvaluator.this.evalParam,
                            data,
                            new TAIOralEvaluationCallback() {
                                @Override
                                public void onResult(final TAIError result) {

                                }
                            });

                    // The dump uses the same evalParam, so a null audioPath skips it.
                    OralEvaluator.appendToFile(packet.data, OralEvaluator.this.evalParam.audioPath);
                }
            });
        }
        callback.onResult(result);
    }

    /**
     * Only asks the recorder to stop; the final frame and its upload follow on the recorder
     * thread, so success here does not mean the session has ended.
     */
    public void stop(final TAIOralEvaluationCallback callback) {
        TAIError result = TAIError.error(0, null, null);

        this.recorder.stop();

        callback.onResult(result);
    }

    public boolean isRecording() {
        return this.recorder.isRecording();
    }

    /**
     * Takes effect at the next start.
     */
    public void setFragSize(int size) {
        this.fragSize = size;
    }

    public void setRecorderParam(TAIRecorderParam param) {
        this.recorderParam = param;
    }

    /**
     * callback is called only for failures before the request goes out; once HttpClient.send is
     * reached, every outcome goes to the listener through notifyResult and to the report.
     */
    public void uploadChunk(final TAIOralEvaluationParam param, final TAIOralEvaluationData data, final TAIOralEvaluationCallback callback) {
        final TAIError result = this.validateParam(param);
        if (result.code != 0) {
            callback.onResult(result);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("SoeAppId", param.soeAppId);
            jsonObject.put("SeqId", data.seqId);
            jsonObject.put("IsEnd", data.bEnd ? 1 : 0);
            jsonObject.put("VoiceFileType", param.fileType);

            jsonObject.put("VoiceEncodeType", 1);
            // NO_WRAP keeps the Base64 text on one line inside the JSON string.
            jsonObject.put("UserVoiceData", Base64.encodeToString(data.audio, Base64.NO_WRAP));

            jsonObject.put("SessionId", param.sessionId);
            jsonObject.put("RefText", param.refText);
            jsonObject.put("WorkMode", param.workMode);
            jsonObject.put("EvalMode", param.evalMode);
            jsonObject.put("ScoreCoeff", param.scoreCoeff);
            jsonObject.put("StorageMode", param.storageMode);
            jsonObject.put("ServerType", param.serverType);
            jsonObject.put("TextMode", param.textMode);
            jsonObject.put("SentenceInfoEnabled", param.sentenceInfoEnabled ? 1 : 0);

            CloudRequest request = CloudSigner.buildRequest(
                    jsonObject,
                    "soe.tencentcloudapi.com",
                    "soe",
                    "TransmitOralProcessWithInit",
                    param.signature,
                    param.secretId,
                    param.secretKey,
                    param.token,
                    param.timestamp,
                    param.timeout,
                    param.retryTimes,
                    "2018-07-24");

            final long startTime = System.currentTimeMillis();

            HttpClient.send(request, new HttpCallback() {
                @Override
                public void onResponse(int statusCode, String statusError, int hasTryTimes, String body) {
                    String reqId = "";

                    // A non-zero statusCode is a transport failure; stopping the recorder moves
                    // the session to its final frame instead of streaming more fragments.
                    if (statusCode != 0) {
                        OralEvaluator.this.notifyResult(data, null, TAIError.error(statusCode, statusError, null));
                        if (OralEvaluator.this.recorder.isRecording()) {
                            OralEvaluator.this.recorder.stop();
                        }
                    } else {
                        try {
                            JSONObject jsonObjectTmpResponse = new JSONObject(body).getJSONObject("Response");

                            reqId = jsonObjectTmpResponse.getString("RequestId");

                            if (jsonObjectTmpResponse.has("Error")) {
                                JSONObject jsonObjectTmpError = jsonObjectTmpResponse.getJSONObject("Error");

                                String msg = jsonObjectTmpError.getString("Message");
                                String code = jsonObjectTmpError.getString("Code");

                                // Overwritten only so that the report below records the service
                                // error as code 4 with its "Code/Message" text.
                                statusError = String.format("%s/%s", code, msg);
                                statusCode = 4;

                                // On the final chunk a service timeout is treated as the result
                                // still being computed, and it is polled for; on any other chunk
                                // it ends the session.
                                if (code.equals("InternalError.ServiceTimeout") && data.bEnd) {
                                    OralEvaluator.this.pollQuery(param, data, 1);
                                }else {
                                    OralEvaluator.this.notifyResult(data, null, TAIError.error(4, msg, reqId));
                                    if (OralEvaluator.this.recorder.isRecording()) {
                                        OralEvaluator.this.recorder.stop();
                                    }
                                }
                            } else {

                                String status = jsonObjectTmpResponse.getString("Status");
                                // Only the final chunk can be left Evaluating and polled; replies
                                // to earlier chunks are parsed and delivered directly, so the
                                // listener can get a result for every chunk.
                                if (data.bEnd && status.equals("Evaluating")) {
                                    OralEvaluator.this.pollQuery(param, data, 1);
                                }else {
                                    TAIOralEvaluationRet ret = OralEvaluator.this.parseResult(jsonObjectTmpResponse);
                                    OralEvaluator.this.notifyResult(data, ret, TAIError.error(0, statusError, reqId));
                                }
                            }
                        } catch (Exception ex) {
                            // Covers malformed JSON and missing fields, reported as code 2 with no
                            // request id.
                            OralEvaluator.this.notifyResult(data, null, TAIError.error(2, ex.getMessage(), null));
                        }
                    }

                    // Sent for every reply, including failures and those that went on to polling;
                    // reqId stays empty when the reply never yielded one.
                    ReportData report = new ReportData();
                    report.appId = param.appId;
                    report.code = statusCode;
                    report.message = statusError;
                    report.type = 3;
                    report.costMillis = System.currentTimeMillis() - startTime;
                    report.sdkVersion = TAIManager.getVersion();
                    report.secretId = param.secretId;

                    report.detail = String.format("requestId:%s,sessionId:%s,seq:%d,end:%d,timeout:%d,retryTimes:%d,hasTryTimes:%d",
                            reqId, param.sessionId, data.seqId, data.bEnd ? 1 : 0, param.timeout, param.retryTimes, hasTryTimes);

                    LogReporter.report(param.context, report);
                }
            });
        } catch (Exception ex) {
            callback.onResult(TAIError.error(2, ex.getMessage(), null));
        }
    }
}
