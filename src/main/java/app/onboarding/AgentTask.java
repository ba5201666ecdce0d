/*
 * AgentTask is a Runnable that carries one job of the assistant's speech turn or the self-update,
 * with mode picking the branch in run and source cast back to whatever that branch's constructor
 * stored. The branches share AgentController's static state, lastText and mainHandler, and
 * BrainClient's lock and player. Each speech branch checks the current state before acting, so a
 * stop that happens while a request runs throws its result away. The update branch calls install
 * and then the done callback.
 */
package app.onboarding;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Base64;
import android.util.Log;

import il.evlatix.phoneagent.UpdateReceiver;
import kotlin.jvm.functions.Function0;
import refs.Flag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Mode 0 is the fallback after a stop: while the answer is still awaited (SENDING), it hands
 * lastText to the handler unless the recognizer's result already went through the shared flag.
 * Mode 1 has the server transcribe a recording. Mode 2 asks the server with a transcript, publishes
 * the reply and speaks it. Mode 3 downloads an update, checks its sha256 and installs it.
 */
public final class AgentTask implements Runnable {
    /**
     * Picks the branch in run. Any value other than 0, 1 or 2 takes the install branch.
     */
    public final int mode;
    /**
     * Holds a Flag in mode 0, the recording File in mode 1, and a Context in mode 2 and in
     * install. run casts it without checking its type.
     */
    public final Object source;
    public final SpeechResultHandler handler;
    public final String text;
    public final UpdateInfo info;
    /**
     * Only the update constructor sets this. run calls it after install returns, whether or not
     * the install worked.
     */
    public final Function0 done;

    public AgentTask(Flag flag, int i, SpeechResultHandler speechResultHandler) {
        this(i, flag, speechResultHandler, null, null, null);
    }

    public AgentTask(File file, int i, SpeechResultHandler speechResultHandler) {
        this(i, file, speechResultHandler, null, null, null);
    }

    public AgentTask(Context context, int i, String str) {
        this(i, context, null, str, null, null);
    }

    /**
     * The mode is fixed at 3 here, and the PermissionCallback is kept as done.
     */
    public AgentTask(Context context, UpdateInfo updateInfo, PermissionCallback permissionCallback) {
        this(3, context, null, null, updateInfo, permissionCallback);
    }

    private AgentTask(int mode, Object source, SpeechResultHandler handler, String text, UpdateInfo info, Function0 done) {
        this.mode = mode;
        this.source = source;
        this.handler = handler;
        this.text = text;
        this.info = info;
        this.done = done;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Flag flag = (Flag) this.source;
                // The flag is read and set before onText, so only the first of this fallback and
                // the recognizer's result to set it is delivered. A state other than SENDING means
                // the turn already ended, so nothing is sent.
                if (!flag.value && AgentController.state == AssistantState.SENDING) {
                    flag.value = true;
                    this.handler.onText(AgentController.lastText);
                }
                return;
            }
            case 1: {
                File file = (File) this.source;
                String heard = "";
                try {
                    // The whole recording is read into memory and Base64-encoded without line
                    // breaks.
                    JSONObject body = new JSONObject()
                            .put("audio", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP))
                            .put("format", "m4a");
                    // optString gives "" when text is missing. Any exception also leaves heard as
                    // "", so failures reach the handler as empty text and not as an error.
                    heard = BrainClient.postWithRetry(BrainClient.getServer() + "/transcribe", body).optString("text");
                } catch (Exception e) {
                    Log.w("Brain", "transcribe", e);
                }
                // The recording is deleted on success and on failure alike, so each file is sent
                // at most once.
                file.delete();
                // Nothing heard, or no server, gives the handler's retry prompt.
                String transcript = heard;
                // The lambda needs an effectively final value and heard is reassigned, so it
                // captures transcript. onText runs on mainHandler's thread, not on the thread that
                // runs this task.
                AgentController.mainHandler.post(() -> this.handler.onText(transcript));
                return;
            }
            case 2: {
                Context context = (Context) this.source;
                String reply;
                try {
                    // A reply with no reply field gives "", which is still published and spoken
                    // below.
                    reply = BrainClient.postWithRetry(BrainClient.getServer() + "/ask", new JSONObject().put("text", this.text)).optString("reply");
                } catch (Exception e) {
                    Log.w("Brain", "ask", e);
                    // On failure the offline text is shown and the state goes straight to IDLE,
                    // with no speech.
                    AgentController.publishText(BrainClient.offlineText());
                    AgentController.setState(context, AssistantState.IDLE);
                    return;
                }
                // A tap while waiting stopped this answer.
                if (AgentController.state != AssistantState.SENDING) return;
                AgentController.publishText(reply);
                new SpeechJob(reply, 1).run();
                // With no speech playing the answer is over; otherwise the player ends SENDING.
                synchronized (BrainClient.lock) {
                    if (BrainClient.player != null) return;
                }
                if (AgentController.state == AssistantState.SENDING) AgentController.setState(context, AssistantState.IDLE);
                return;
            }
            default:
                install((Context) this.source, this.info);
                this.done.invoke();
        }
    }

    /** Failures end the update, so a later offer may try again. */
    public static void install(Context context, UpdateInfo info) {
        // The cache path is fixed. The finally block removes the file whatever the outcome.
        File apk = new File(context.getCacheDir(), "update.apk");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            HttpURLConnection c = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                // Hashing and writing share one pass over the stream, so the digest covers exactly
                // the bytes saved.
                for (int n; (n = in.read(buf)) > 0; ) {
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            } finally {
                c.disconnect();
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so 0x0a gives "0a" and the
            // 32-byte digest gives 64 characters. The comparison ignores case, so an uppercase
            // expected value also matches.
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(info.sha256))
                throw new SecurityException("sha256 " + hex + " is not " + info.sha256);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("chewy.apk", 0, apk.length())) {
                    // readAll loads the whole APK into memory, and the length passed to openWrite
                    // is the file's size.
                    out.write(BrainClient.readAll(in));
                    // The written bytes are flushed to storage before the session is committed.
                    session.fsync(out);
                }
                // The installer fills in the status, so the intent must stay mutable.
                PendingIntent status = PendingIntent.getBroadcast(context, id, new Intent(context, UpdateReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // After commit the result is delivered later to UpdateReceiver. This method clears
                // updating only on failure, so it stays set after a successful commit.
                session.commit(status.getIntentSender());
            }
        } catch (Exception e) {
            Log.w("Updater", "install " + info, e);
            AgentUtils.updating = false;
        } finally {
            apk.delete();
        }
    }
}
