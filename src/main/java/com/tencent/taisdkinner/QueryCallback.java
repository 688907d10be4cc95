/*
 * Handles the reply to one status query sent by pollQuery and keeps the evaluator, chunk,
 * parameters, attempt number and send time that handling needs. A Finished status is parsed and
 * delivered as a result. Failed, or a service error, becomes a code-4 error. Evaluating hands the
 * callback to a QueryRetryTask thread, which queries again two seconds later.
 */
package com.tencent.taisdkinner;

import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIManager;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;

import org.json.JSONObject;

class QueryCallback implements HttpCallback {
    final OralEvaluator owner;
    final TAIOralEvaluationData data;
    final TAIOralEvaluationParam param;
    final int queryTimes;
    final long startTime;

    QueryCallback(OralEvaluator owner, final TAIOralEvaluationData data, final TAIOralEvaluationParam param, final int queryTimes, final long startTime) {
        this.owner = owner;
        this.data = data;
        this.param = param;
        this.queryTimes = queryTimes;
        this.startTime = startTime;
    }

    @Override
    public void onResponse(int statusCode, String statusError, int hasTryTimes, String body) {
        String reqId = "";
        // A transport failure ends polling at once and sends no report.
        if (statusCode != 0) {
            this.owner.notifyResult(this.data, null, TAIError.error(statusCode, statusError, null));
        } else {
            try {
                JSONObject jsonObjectTmpResponse = new JSONObject(body).getJSONObject("Response");

                reqId = jsonObjectTmpResponse.getString("RequestId");

                if (jsonObjectTmpResponse.has("Error")) {
                    JSONObject jsonObjectTmpError = jsonObjectTmpResponse.getJSONObject("Error");
                    String error = jsonObjectTmpError.getString("Message");
                    this.owner.notifyResult(this.data, null, TAIError.error(4, error, reqId));
                }else {
                    String status = jsonObjectTmpResponse.getString("Status");
                    if (status.equals("Failed")) {
                        this.owner.notifyResult(this.data, null, TAIError.error(4, "async query failed", null));
                    } else if (status.equals("Finished")) {
                        TAIOralEvaluationRet ret = this.owner.parseResult(jsonObjectTmpResponse);
                        this.owner.notifyResult(this.data, ret, TAIError.error(0, null, reqId));
                    }else if (status.equals("Evaluating")) {
                        // A new thread does the 2-second wait, so this callback returns at once.
                        QueryRetryTask task = new QueryRetryTask(this);
                        new Thread(task).start();
                    }

                }
            } catch (Exception ex) {
                this.owner.notifyResult(this.data, null, TAIError.error(2, ex.getMessage(), null));
            }

            // Unlike uploadChunk's handler, this reports only replies with statusCode 0, and it
            // adds the query attempt number.
            ReportData report = new ReportData();
            report.appId = this.param.appId;
            report.code = statusCode;
            report.message = statusError;
            report.type = 3;
            // startTime was taken just before this query was sent, so costMillis covers only this
            // round trip.
            report.costMillis = System.currentTimeMillis() - this.startTime;
            report.sdkVersion = TAIManager.getVersion();
            report.secretId = this.param.secretId;

            report.detail = String.format("requestId:%s,sessionId:%s,seq:%d,end:%d,timeout:%d,retryTimes:%d,hasTryTimes:%d,hasQueryTimes:%d",
                    reqId, this.param.sessionId, this.data.seqId, this.data.bEnd ? 1 : 0, this.param.timeout, this.param.retryTimes, hasTryTimes, this.queryTimes);

            LogReporter.report(this.param.context, report);
        }
    }
}
