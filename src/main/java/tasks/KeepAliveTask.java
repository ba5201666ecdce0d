package tasks;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import app.onboarding.AgentUtils;
import il.evlatix.phoneagent.AgentAccessibilityService;
import il.evlatix.phoneagent.OverlayBubbleService;

/**
 * Mode 1 is the accessibility service's keep-alive: every 6 hours it starts the bubble again if
 * the system stopped it, on the same conditions as the service's own start, and re-arms itself.
 */
public final class KeepAliveTask implements Runnable {
    public final int mode;
    public final AgentAccessibilityService service;

    public KeepAliveTask(int i, AgentAccessibilityService agentAccessibilityService) {
        this.mode = i;
        this.service = agentAccessibilityService;
    }

    @Override
    public final void run() {
        AgentAccessibilityService service = this.service;
        String key = AgentUtils.prefs.getString("key", "");
        if (OverlayBubbleService.instance == null && (key != null ? key : "").length() > 0
                && !AgentUtils.prefs.getBoolean("bubble_hidden", false)
                && (Settings.canDrawOverlays(service) || AgentAccessibilityService.instance != null)) {
            try {
                service.startForegroundService(new Intent(service, OverlayBubbleService.class));
            } catch (Exception e) {
                Log.w("Setup", "bubble", e);
            }
        }
        service.handler.postDelayed(this, 21_600_000L);
    }
}
