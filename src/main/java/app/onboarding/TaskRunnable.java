package app.onboarding;

import android.util.Log;

import callbacks.ResultListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Mode 0 hands a new state to every listener, on the main thread. Mode 1 is the update check: it
 * asks the server for the newest release, stores it, and offers one newer than this build (17)
 * to the handler on the main thread.
 */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object arg;

    public TaskRunnable(int i, Object obj) {
        this.mode = i;
        this.arg = obj;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A copy, so a listener may remove itself while it is called.
                for (ResultListener l : new ArrayList<>(AgentController.listeners)) l.onText(this.arg);
                return;
            default:
                SpeechResultHandler handler = (SpeechResultHandler) this.arg;
                JSONObject json = BrainClient.postPublic("/update", new JSONObject());
                // Offline: nothing is stored, so the next start checks again.
                if (json == null) return;
                UpdateInfo info = null;
                try {
                    if (json.has("versionCode")) {
                        String url = json.getString("url");
                        if (url.startsWith("/")) url = BrainClient.getServer() + url;
                        info = new UpdateInfo(json.getInt("versionCode"), json.getString("versionName"), url, json.getString("sha256"));
                    }
                } catch (Exception e) {
                    Log.w("Updater", "check", e);
                    return;
                }
                AgentUtils.updateInfo = info;
                AgentUtils.lastCheckTime = System.currentTimeMillis();
                if (info != null && info.versionCode > 17) {
                    UpdateInfo offer = info;
                    AgentController.mainHandler.post(() -> handler.onText(offer));
                }
        }
    }
}
