/*
 * Stand-in for chewy's real server, for local runs and tests only. It listens on loopback
 * (127.0.0.1) and speaks JSON (UTF-8); the app reaches it through the server_url setting.
 *
 *   GET  .../account         licence server stand-in: always refuses (401), under any path prefix.
 *   POST /pay/claim/lookup   billing stand-in: the buyer's name for an install token, else 404.
 *   POST /pay/claim          billing stand-in: the buyer's key for an install token, else 404.
 *   POST /pay/sms/start      billing stand-in: "sends" a random 6-digit code to a buyer's phone
 *                            (kept in an outbox, read by lastCode); 429 after 3 codes to one phone.
 *   POST /pay/sms/verify     billing stand-in: the right code for that phone gives the buyer's key.
 *   POST /ask                a short reply computed from the text (the time, the date, or an echo).
 *   POST /speak              makes a quiet tone WAV whose length follows the text -> {"audio": path}.
 *   GET  /audio/<id>.wav     serves that WAV.
 *   POST /transcribe         cannot recognize speech: answers the bytes as text when they are
 *                            printable UTF-8 (tests send a text file), else "(N bytes of audio)".
 *   POST /update             describes the release file it was pointed at (real sha256), else 404.
 *   GET  /release/chewy.apk  serves that file.
 *   GET  /buy                a small buying page.
 *
 * Billing answers unpaid (not found) unless a test registered a paid buyer through the in-process
 * API (registerBuyer), which is never reachable over HTTP. No key is made here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class BrainServer {
    private static final String JSON = "application/json; charset=utf-8";

    private record Buyer(String name, String phone, String installToken, String key) {}

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Buyer> buyers = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, Integer> codesSent = new ConcurrentHashMap<>();
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    private volatile File release;
    private volatile int releaseCode;
    private volatile String releaseName;

    public BrainServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }

    public void registerBuyer(String name, String phone, String installToken, String key) {
        buyers.put(installToken, new Buyer(name, digits(phone), installToken, key));
    }

    public String lastCode(String phone) { return outbox.get(digits(phone)); }

    public void setRelease(File apk, int versionCode, String versionName) {
        release = apk;
        releaseCode = versionCode;
        releaseName = versionName;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JSONException e) {
            send(ex, 400, JSON, "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String route = ex.getRequestMethod() + " " + path;
        if (route.startsWith("GET ") && path.endsWith("/account")) {
            json(ex, 401, new JSONObject().put("error", "unauthorized"));
        } else if (route.equals("GET /buy")) {
            send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><html><body><h1>Buy chewy</h1>"
                    + "<p>Local stand-in: no payments are taken here.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (route.startsWith("GET /audio/") && audio.containsKey(path.substring(7))) {
            send(ex, 200, "audio/wav", audio.get(path.substring(7)));
        } else if (route.equals("GET /release/chewy.apk") && release != null && release.isFile()) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(release.toPath()));
        } else if (ex.getRequestMethod().equals("POST")) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            post(ex, path, new JSONObject(text.isBlank() ? "{}" : text));
        } else {
            json(ex, 404, new JSONObject().put("error", "not_found"));
        }
    }

    private void post(HttpExchange ex, String path, JSONObject in) throws IOException, JSONException {
        Buyer byToken = buyers.get(in.optString("token"));
        Buyer byPhone = buyerByPhone(in.optString("phone"));
        JSONObject notFound = new JSONObject().put("ok", false).put("error", "not_found");
        switch (path) {
            case "/pay/claim/lookup" -> json(ex, byToken == null ? 404 : 200, byToken == null
                    ? new JSONObject().put("found", false) : new JSONObject().put("found", true).put("name", byToken.name()));
            case "/pay/claim" -> json(ex, byToken == null ? 404 : 200, byToken == null
                    ? notFound : new JSONObject().put("ok", true).put("key", byToken.key()));
            case "/pay/sms/start" -> {
                if (byPhone == null) {
                    json(ex, 404, notFound);
                } else if (codesSent.merge(byPhone.phone(), 1, Integer::sum) > 3) {
                    json(ex, 429, new JSONObject().put("ok", false).put("error", "rate"));
                } else {
                    outbox.put(byPhone.phone(), String.format("%06d", random.nextInt(1_000_000)));
                    json(ex, 200, new JSONObject().put("ok", true));
                }
            }
            case "/pay/sms/verify" -> {
                String sent = byPhone == null ? null : outbox.get(byPhone.phone());
                boolean good = sent != null && sent.equals(digits(in.optString("code")));
                json(ex, good ? 200 : 400, good ? new JSONObject().put("ok", true).put("key", byPhone.key())
                        : new JSONObject().put("ok", false).put("error", "bad_code"));
            }
            case "/ask" -> json(ex, 200, new JSONObject().put("reply", reply(in.optString("text").trim())));
            case "/speak" -> {
                String id = UUID.randomUUID() + ".wav";
                audio.put(id, wav(Math.min(3000, 60 * Math.max(1, in.optString("text").length()))));
                json(ex, 200, new JSONObject().put("audio", "/audio/" + id));
            }
            case "/transcribe" -> {
                byte[] bytes = Base64.getMimeDecoder().decode(in.optString("audio"));
                json(ex, 200, new JSONObject().put("text", transcribe(bytes)));
            }
            case "/update" -> {
                File apk = release;
                if (apk == null || !apk.isFile()) {
                    json(ex, 404, new JSONObject());
                    return;
                }
                byte[] sha;
                try {
                    sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                json(ex, 200, new JSONObject().put("versionCode", releaseCode).put("versionName", releaseName)
                        .put("url", "/release/chewy.apk").put("sha256", HexFormat.of().formatHex(sha)));
            }
            default -> json(ex, 404, new JSONObject().put("error", "not_found"));
        }
    }

    private Buyer buyerByPhone(String phone) {
        String d = digits(phone);
        return d.isEmpty() ? null : buyers.values().stream().filter(b -> b.phone().equals(d)).findFirst().orElse(null);
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static String reply(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("time")) {
            return "It's " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + ".";
        }
        if (lower.contains("date") || lower.contains("day")) {
            return "Today is " + LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)) + ".";
        }
        return text.isEmpty() ? "I didn't hear anything." : "You said: " + text;
    }

    static String transcribe(byte[] bytes) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().trim();
            if (!text.isEmpty() && text.chars().allMatch(c -> !Character.isISOControl(c) || Character.isWhitespace(c))) {
                return text;
            }
        } catch (CharacterCodingException e) {
            // not text: fall through
        }
        return "(" + bytes.length + " bytes of audio)";
    }

    /** A 16 kHz mono 16-bit PCM WAV holding a quiet 440 Hz tone of the given length. */
    static byte[] wav(int millis) {
        int samples = 16 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (800 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        return b.array();
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
