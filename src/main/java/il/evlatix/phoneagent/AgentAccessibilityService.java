package il.evlatix.phoneagent;

import tasks.KeepAliveTask;

import app.onboarding.AccessibilityTrigger;
import app.onboarding.AgentController;
import app.onboarding.AgentUtils;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Optional accessibility service. It registers the accessibility-button
 * trigger and brings the floating bubble ({@link OverlayBubbleService}) up
 * once connected. It does not read the screen or perform UI actions.
 */
public final class AgentAccessibilityService extends AccessibilityService {

    /**
     * Posts and removals of the keep-alive task go through this main-looper handler, so
     * removeCallbacks can cancel what postDelayed queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final KeepAliveTask keepAlive = new KeepAliveTask(1, this);

    /** The connected service, or null while it is not connected. */
    public static volatile AgentAccessibilityService instance;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // Without recorded consent, send the user to the onboarding step
        // and switch the service off again.
        if (!AgentUtils.prefs.getBoolean("a11y_consent", false)) {
            Intent consent = new Intent(this, OnboardingActivity.class)
                    .putExtra("step", "A11Y")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(consent);
            // Returns before instance is set, so a service without consent is never published as
            // connected.
            disableSelf();
            return;
        }
        // Set only after consent passes; the bubble checks below read it.
        instance = this;
        // Rebuild a bubble that is already shown; otherwise start the bubble
        // service when the app is set up and the bubble is not hidden.
        OverlayBubbleService overlay = OverlayBubbleService.instance;
        if (overlay != null) {
            View bubble = overlay.bubbleView;
            if (bubble != null) {
                // Detach the old bubble's listeners before dropping its view, so the rebuilt
                // bubble does not leave the previous ones registered.
                AgentController.removeListener(overlay.stateCallback);
                AgentController.pendingListeners.remove(overlay.bubbleListener);
                try {
                    overlay.windowManager.removeView(bubble);
                } catch (Throwable ignored) {}
                overlay.bubbleView = null;
                overlay.showBubble();
                overlay.updateLabel();
            }
        } else {
            String key = AgentUtils.prefs.getString("key", "");
            // A null or empty key counts as not set up, so no bubble is started.
            if ((key != null ? key : "").length() > 0
                    && !AgentUtils.prefs.getBoolean("bubble_hidden", false)
                    && (Settings.canDrawOverlays(this) || instance != null)) {
                try {
                    startForegroundService(
                        new Intent(this, OverlayBubbleService.class));
                } catch (Exception e) {
                    // A failed start is only logged, so the button trigger below is still
                    // registered.
                    Log.w("Setup", "bubble", e);
                }
            }
        }
        getAccessibilityButtonController().registerAccessibilityButtonCallback(
            new AccessibilityTrigger(this));
        // Re-arm the keep-alive task, 6 hours out.
        handler.removeCallbacks(keepAlive);
        handler.postDelayed(keepAlive, 21_600_000L);
    }

    @Override public void onDestroy() {
        // Drop the pending keep-alive so it cannot run after the service is gone.
        handler.removeCallbacks(keepAlive);
        instance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
