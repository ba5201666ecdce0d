package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.onboarding.AgentUtils;
import app.onboarding.BrainClient;
import app.onboarding.SpeechResultHandler;
import app.onboarding.UpdateInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateTest extends AppTestBase {
    File apk;
    ShadowNotificationManager notifications;
    PackageInstaller installer;

    @Before
    public void release() throws Exception {
        // The check that the test's own start fired has ended; each test starts unchecked.
        settle(200);
        AgentUtils.lastCheckTime = 0;
        AgentUtils.updateInfo = null;
        apk = File.createTempFile("chewy", ".apk");
        apk.deleteOnExit();
        Files.writeString(apk.toPath(), "chewy 1.1.6");
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        installer = app.getPackageManager().getPackageInstaller();
    }

    @Test
    public void startChecksHourlyAndOffersANewerRelease() throws Exception {
        // Without the permission to install, a newer release is offered in a notification
        // (set here: Robolectric keeps it from an earlier test).
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AgentUtils.prefs = null;
        BrainClient.appContext = null;
        server.setRelease(apk, 17, "1.1.5");
        app.onCreate();
        assertSame(app.getSharedPreferences("chewy", 0), AgentUtils.prefs);
        assertSame(app, BrainClient.appContext);
        AssistantTest.until(() -> AgentUtils.lastCheckTime != 0);
        assertEquals(17, AgentUtils.updateInfo.versionCode);
        settle(100);
        assertNull(notifications.getNotification(7));
        // Over an hour later the server is asked again, and a newer release is offered.
        AgentUtils.lastCheckTime = System.currentTimeMillis() - 3_700_000;
        server.setRelease(apk, 18, "1.1.6");
        app.onCreate();
        AssistantTest.until(() -> notifications.getNotification(7) != null);
        assertEquals(18, AgentUtils.updateInfo.versionCode);
        // Within the hour the stored result is offered again without asking.
        app.getSystemService(NotificationManager.class).cancelAll();
        server.setRelease(apk, 19, "1.1.7");
        app.onCreate();
        assertNotNull(notifications.getNotification(7));
        settle(200);
        assertEquals(18, AgentUtils.updateInfo.versionCode);
    }

    @Test
    public void updateIsDownloadedVerifiedAndInstalled() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        server.setRelease(apk, 18, "1.1.6");
        app.onCreate();
        // Robolectric's installer answers a commit at once, through the status receiver.
        AssistantTest.until(() -> !installer.getAllSessions().isEmpty() && !AgentUtils.updating);
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> new ComponentName(app, UpdateReceiver.class).equals(i.getComponent())));
        assertNull(notifications.getNotification(7));

        // A status that needs the user's confirmation shows it and offers it in a notification.
        AgentUtils.updating = true;
        Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
        new UpdateReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertFalse(AgentUtils.updating);
        assertNotNull(notifications.getNotification(7));
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongSha256IsRefused() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        server.setRelease(apk, 18, "1.1.6");
        new SpeechResultHandler(app, 1).onText(new UpdateInfo(18, "1.1.6",
                BrainClient.getServer() + "/release/chewy.apk", "0".repeat(64)));
        assertTrue(AgentUtils.updating);
        AssistantTest.until(() -> !AgentUtils.updating);
        assertTrue(installer.getAllSessions().isEmpty());
    }
}
