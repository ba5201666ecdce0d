package il.evlatix.phoneagent;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import app.onboarding.AgentController;
import app.onboarding.AgentNotifications;
import app.onboarding.AgentUtils;
import app.onboarding.AssistantState;
import app.onboarding.BrainClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.BrainServer;

/**
 * Each test starts from a new install: the app's static state is reset (it lives as long as the
 * test JVM) and a server stand-in listens where server_url points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public Application app;
    public BrainServer server;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AgentUtils.prefs = app.getSharedPreferences("chewy", 0);
        AgentUtils.updateInfo = null;
        AgentUtils.lastCheckTime = 0;
        AgentUtils.updating = false;
        AgentController.state = AssistantState.IDLE;
        AgentController.lastText = "";
        AgentController.listeners.clear();
        AgentController.pendingListeners.clear();
        AgentController.recognizer = null;
        AgentController.recorder = null;
        AgentController.pendingCallback = null;
        AgentNotifications.notificationShown = false;
        AgentNotifications.bubbleShown = false;
        BrainClient.player = null;
        BrainClient.pendingSpeech = null;
        OverlayBubbleService.instance = null;
        AgentAccessibilityService.instance = null;
        server = new BrainServer(Uri.parse(app.getString(R.string.server_url)).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A key stored as if sign-in had passed: tests begin behind the licence check. */
    public void signIn() {
        AgentUtils.prefs.edit().putString("key", "ABCD2345EFGH").apply();
    }

    /** Runs main-thread work until background threads have nothing left to post. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }
}
