package il.evlatix.phoneagent;

import app.onboarding.AgentUtils;
import app.onboarding.BrainClient;
import app.onboarding.SpeechResultHandler;
import app.onboarding.TaskRunnable;
import app.onboarding.UpdateInfo;

import android.app.Application;
import android.content.Context;

/**
 * Application start: opens the preferences, hands the application context
 * to {@link BrainClient} and runs the update check at most once per hour,
 * reusing the stored result in between.
 */
public final class ChewyApp extends Application {

    @Override public void onCreate() {
        super.onCreate();
        // Keeps preferences that were already opened instead of replacing them.
        if (AgentUtils.prefs == null)
            AgentUtils.prefs = getApplicationContext().getSharedPreferences("chewy", MODE_PRIVATE);
        BrainClient.appContext = getApplicationContext();
        Context appContext = getApplicationContext();
        SpeechResultHandler handler = new SpeechResultHandler(appContext, 1);
        // 3,600,000 ms is one hour. A lastCheckTime of 0 gives a huge difference, so the check
        // runs.
        if (System.currentTimeMillis() - AgentUtils.lastCheckTime < 3_600_000) {
            // Checked within the last hour: only report a stored newer version.
            UpdateInfo info = AgentUtils.updateInfo;
            if (info == null || info.versionCode <= 17)
                info = null;
            if (info != null)
                handler.onText(info);
            return;
        }
        appContext.getApplicationContext();
        // The check runs on its own thread, so onCreate returns without waiting for it.
        new Thread(new TaskRunnable(1, handler)).start();
    }
}
