package app.onboarding;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import il.evlatix.phoneagent.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The assistant's server: JSON requests, and playback of the speech it returns. One reply plays
 * at a time; a newer one waits in pendingSpeech. The server's address is the string resource
 * server_url.
 */
public abstract class BrainClient {
    public static Context appContext;
    public static final Object lock = new Object();
    public static MediaPlayer player;
    public static String pendingSpeech;
    /** The address of the speech that is playing. */
    public static String pendingPath;
    /** The request in flight, so that release() can cut it off. */
    public static volatile HttpURLConnection active;

    public static String getServer() {
        return appContext.getString(R.string.server_url);
    }

    /** What the user reads when the server can't be reached. */
    public static String offlineText() {
        return AgentUtils.localize("אין חיבור לאינטרנט כרגע. בודקים את החיבור ומנסים שוב.", "No internet right now. Check the connection and try again.", "Сейчас нет интернета. Проверьте подключение и попробуйте ещё раз.");
    }

    /** Posts without the account key; null when the server can't be reached or answers no JSON. */
    public static JSONObject postPublic(String path, JSONObject body) {
        try {
            return post(getServer() + path, body, Collections.emptyMap());
        } catch (Exception e) {
            Log.w("Brain", path, e);
            return null;
        }
    }

    /** Posts with the stored key's headers, trying twice more when the connection fails. */
    public static JSONObject postWithRetry(String url, JSONObject body) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return post(url, body, AgentUtils.authHeaders());
            } catch (IOException e) {
                if (attempt == 3) throw e;
                Thread.sleep(500L * attempt);
            }
        }
    }

    /** Any answer with a JSON body is returned, an error status included. */
    public static JSONObject post(String url, JSONObject body, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        active = c;
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> h : headers.entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
            active = null;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Call with lock held. */
    public static void playSpeech(String url) {
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        pendingPath = url;
        mp.setOnPreparedListener(new PlayerStartListener());
        mp.setOnCompletionListener(new PlayerCompletionListener());
        mp.setOnErrorListener(new PlayerErrorListener());
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w("Brain", "tts " + url, e);
            onPlayerDone(mp);
        }
    }

    /** Plays the waiting reply, if any; else the answer is over and SENDING ends. */
    public static void onPlayerDone(MediaPlayer mp) {
        synchronized (lock) {
            mp.release();
            // A player that stopSpeaking already dropped ends nothing.
            if (player != mp) return;
            player = null;
            pendingPath = null;
            String next = pendingSpeech;
            pendingSpeech = null;
            if (next != null) {
                playSpeech(next);
                return;
            }
        }
        if (AgentController.state == AssistantState.SENDING) AgentController.setState(appContext, AssistantState.IDLE);
    }

    /** Stops the reply that is playing and drops the one waiting; SENDING ends. */
    public static void stopSpeaking() {
        synchronized (lock) {
            pendingSpeech = null;
            pendingPath = null;
            MediaPlayer mp = player;
            player = null;
            if (mp != null) {
                try { mp.stop(); } catch (IllegalStateException ignored) {}
                mp.release();
            }
        }
        if (AgentController.state == AssistantState.SENDING) AgentController.setState(appContext, AssistantState.IDLE);
    }

    /** Gives up what SENDING holds: the request in flight and the speech. */
    public static void release() {
        HttpURLConnection c = active;
        if (c != null) c.disconnect();
        stopSpeaking();
    }
}
