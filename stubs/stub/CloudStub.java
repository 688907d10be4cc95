/*
 * Runs a local HTTP server that answers the library's cloud calls. handle parses each JSON body,
 * answer checks the Authorization header and then dispatches on X-TC-Action to transmit or
 * evaluation, and each reply from handle, errors included, goes back wrapped in a Response object
 * with HTTP 200. Sessions, reports and evaluatingQueries are public fields that a test reads or
 * sets while the server's threads write them.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud API that the library calls, on a free loopback port (HttpClient.baseUrl
 * points the library at url()). It checks each request's TC3-HMAC-SHA256 Authorization against its
 * own secretId and secretKey. TransmitOralProcessWithInit keeps each session's audio and answers
 * with scores computed from how much audio came for the reference text: nothing here hears speech.
 * Evaluation (math correction) reads the Image as text, one sum a line, as nothing here reads a
 * photo. POST /log/report keeps the kv_str of each report signed with the MD5 hex of its body.
 */
public class CloudStub {
    public static final String SIGNATURE_FAILURE = "The provided credentials could not be validated.";
    public static final String NO_IMAGE = "Image is required: this stand-in fetches no Url.";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "TC3-HMAC-SHA256 Credential=(.*)/(.*)/(.*)/tc3_request, SignedHeaders=content-type;host, Signature=(\\w+)");

    public static class Session {
        public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        public int chunks;
        public int queries;
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    // From 0 up: the final chunk and that many queries after it are answered Evaluating
    public volatile int evaluatingQueries = -1;
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    private final String secretId;
    private final String secretKey;
    private final HttpServer server;

    public CloudStub(String secretId, String secretKey) throws IOException {
        this.secretId = secretId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/log/report", this::log);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs a string to sign with the secret key, as an app's own server does. */
    public String sign(String stringToSign) {
        String[] scope = stringToSign.split("\n")[2].split("/");
        byte[] key = hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), scope[0]);
        key = hmac(hmac(key, scope[1]), "tc3_request");
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(stringToSign);
    }

    private static byte[] hmac(byte[] key, String data) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmac(data);
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject response;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            response = answer(exchange.getRequestHeaders(), new JSONObject(body));
        } catch (Exception ex) {
            response = error("InternalError", ex.toString());
        }
        response.put("RequestId", UUID.randomUUID().toString());
        byte[] out = new JSONObject().put("Response", response).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private void log(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean signed = ("sign=" + DigestUtils.md5Hex(body)).equals(exchange.getRequestURI().getQuery());
        if (signed)
            reports.add(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("kv_str"));
        exchange.sendResponseHeaders(signed ? 200 : 403, -1);
        exchange.close();
    }

    // The Host header names this address, so the signed host is rebuilt from the credential's service
    private boolean authorized(Headers headers) {
        Matcher m = AUTHORIZATION.matcher(String.valueOf(headers.getFirst("Authorization")));
        // Only requests that send UNSIGNED-PAYLOAD and sign exactly content-type;host pass here,
        // while the public TC3-HMAC-SHA256 scheme also accepts a hex SHA-256 of the body and other
        // signed header lists.
        if (!m.matches() || !m.group(1).equals(secretId) || !"UNSIGNED-PAYLOAD".equals(headers.getFirst("X-TC-Content-SHA256")))
            return false;
        // The age of X-TC-Timestamp is never checked here, whereas the public API rejects a
        // timestamp too far from its own clock.
        String timestamp = headers.getFirst("X-TC-Timestamp");
        String date = DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochSecond(Long.parseLong(timestamp)).atZone(ZoneOffset.UTC));
        String canonicalRequest = "POST\n/\n\ncontent-type:" + headers.getFirst("Content-Type") + "\nhost:" + m.group(3)
                + ".tencentcloudapi.com\n\ncontent-type;host\nUNSIGNED-PAYLOAD";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + date + "/" + m.group(3) + "/tc3_request\n"
                + DigestUtils.sha256Hex(canonicalRequest);
        return m.group(2).equals(date) && m.group(4).equals(sign(stringToSign));
    }

    private JSONObject answer(Headers headers, JSONObject request) {
        if (!authorized(headers))
            return error("AuthFailure.SignatureFailure", SIGNATURE_FAILURE);
        String action = headers.getFirst("X-TC-Action");
        if ("TransmitOralProcessWithInit".equals(action))
            return transmit(request);
        if ("Evaluation".equals(action))
            return evaluation(request);
        return error("InvalidAction", "no action " + action);
    }

    private JSONObject transmit(JSONObject request) {
        Session session = sessions.computeIfAbsent(request.getString("SessionId"), id -> new Session());
        String status;
        if (request.optInt("IsQuery") == 1) {
            session.queries++;
            status = session.queries <= evaluatingQueries ? "Evaluating" : "Finished";
        } else {
            if (request.getInt("SeqId") != session.chunks + 1)
                return error("InvalidParameter.SeqIdError", "SeqId " + request.getInt("SeqId") + " after " + session.chunks);
            session.chunks++;
            session.audio.writeBytes(Base64.getDecoder().decode(request.getString("UserVoiceData")));
            status = request.getInt("IsEnd") == 1 && evaluatingQueries < 0 ? "Finished" : "Evaluating";
        }

        // 32 kbit/s MP3 comes at 4000 bytes a second; each reference word takes 400 ms of it
        String text = request.optString("RefText").trim();
        String[] refWords = text.isEmpty() ? new String[0] : text.split("\\s+");
        double heardMillis = session.audio.size() / 4.0;
        double completion = Math.min(1, heardMillis / (400.0 * Math.max(1, refWords.length)));
        JSONArray words = new JSONArray();
        for (int i = 0; i < refWords.length; i++) {
            boolean heard = 400 * (i + 1) <= heardMillis;
            JSONObject phone = new JSONObject().put("MemBeginTime", 400 * i).put("MemEndTime", 400 * (i + 1))
                    .put("PronAccuracy", heard ? 100 : 0).put("DetectedStress", false).put("Stress", false)
                    .put("Phone", refWords[i].toLowerCase()).put("ReferencePhone", refWords[i].toLowerCase());
            words.put(new JSONObject().put("MemBeginTime", 400 * i).put("MemEndTime", 400 * (i + 1))
                    .put("PronAccuracy", heard ? 100 : 0).put("PronFluency", heard ? 1 : 0)
                    .put("MatchTag", heard ? 0 : 2).put("Word", refWords[i]).put("ReferenceWord", refWords[i])
                    .put("PhoneInfos", new JSONArray().put(phone)));
        }
        JSONObject result = new JSONObject().put("PronAccuracy", 100 * completion).put("PronFluency", completion)
                .put("PronCompletion", completion).put("SuggestedScore", 100 * completion).put("Words", words);
        JSONArray sentences = new JSONArray();
        if (request.getInt("SentenceInfoEnabled") == 1)
            sentences.put(new JSONObject(result.toString()).put("SentenceId", 0));
        return result.put("SessionId", request.getString("SessionId")).put("AudioUrl", "")
                .put("SentenceInfoSet", sentences).put("Status", status);
    }

    // Each line such as 12+7=19 is an item, YES when the left side computes to the right
    private JSONObject evaluation(JSONObject request) {
        if (!request.has("Image"))
            return error("InvalidParameter.ImageEmpty", NO_IMAGE);
        String image = new String(Base64.getDecoder().decode(request.getString("Image")), StandardCharsets.UTF_8);
        String[] lines = image.split("\n");
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty())
                continue;
            String[] sides = line.split("=");
            String answer = String.valueOf(compute(sides[0]));
            items.put(new JSONObject().put("Item", sides.length == 2 && sides[1].trim().equals(answer) ? "YES" : "NO")
                    .put("ItemString", line).put("Answer", answer).put("ExpressionType", "1").put("ItemConf", 1.0)
                    .put("ItemCoord", new JSONObject().put("X", 0).put("Y", 40 * i).put("Width", 20 * line.length()).put("Height", 40)));
        }
        return new JSONObject().put("SessionId", request.getString("SessionId")).put("Items", items);
    }

    // Whole numbers with + - * / (or x and ÷), products before sums
    static long compute(String expression) {
        long sum = 0;
        Matcher terms = Pattern.compile("([+-]?)([^+-]+)").matcher(expression.replace(" ", ""));
        while (terms.find()) {
            long term = 1;
            Matcher factors = Pattern.compile("([*x/\u00f7]?)(\\d+)").matcher(terms.group(2));
            while (factors.find()) {
                long factor = Long.parseLong(factors.group(2));
                term = factors.group(1).equals("/") || factors.group(1).equals("\u00f7") ? term / factor : term * factor;
            }
            sum += terms.group(1).equals("-") ? -term : term;
        }
        return sum;
    }
}
