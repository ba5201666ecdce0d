/*
 * Robolectric tests for the accessibility service, the overlay bubble it manages and the voice
 * interaction session. Without the a11y_consent preference, the accessibility service only
 * redirects to onboarding. With it, the service registers itself in a static instance, rebuilds
 * the bubble as an accessibility overlay, restarts the bubble service when it is gone, and toggles
 * listening from the accessibility button.
 */
package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.onboarding.AgentController;
import app.onboarding.AgentUtils;
import app.onboarding.AgentVoiceSession;
import app.onboarding.AssistantState;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ServicesTest extends AppTestBase {
    @Test
    public void accessibilityWithoutConsentSendsToOnboarding() {
        signIn();
        ShadowSettings.setCanDrawOverlays(true);
        // No consent has been stored, so connecting must open onboarding at the A11Y step and must
        // neither register the instance nor start the bubble.
        Robolectric.setupService(AgentAccessibilityService.class).onServiceConnected();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("A11Y", i.getStringExtra("step"));
        assertNull(AgentAccessibilityService.instance);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void accessibilityRebuildsBubbleTogglesAndKeepsItAlive() {
        signIn();
        AgentUtils.prefs.edit().putBoolean("a11y_consent", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        // The bubble is already running before the accessibility service connects; its first view
        // is kept to prove that it gets replaced.
        ServiceController<OverlayBubbleService> bubble = Robolectric.buildService(OverlayBubbleService.class).create().startCommand(0, 1);
        View old = bubble.get().bubbleView;
        AgentAccessibilityService a = Robolectric.setupService(AgentAccessibilityService.class);
        a.onServiceConnected();
        assertSame(a, AgentAccessibilityService.instance);
        // Exactly one window remains, a new view typed TYPE_ACCESSIBILITY_OVERLAY, so the old view
        // was removed rather than left beside it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(bubble.get().windowManager)).getViews();
        assertEquals(List.of(bubble.get().bubbleView), windows);
        assertNotSame(old, windows.get(0));
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) windows.get(0).getLayoutParams()).type);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(a.getAccessibilityButtonController()).performAccessibilityButtonClick();
        assertEquals(AssistantState.LISTENING, AgentController.state);

        // Once the bubble service is destroyed, reconnecting starts it again. Each
        // getNextStartedService call consumes one record, so the read after six hours of idle
        // main-looper time proves a second, later start.
        bubble.destroy();
        a.onServiceConnected();
        assertEquals(OverlayBubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        assertEquals(OverlayBubbleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void voiceSessionStartsListeningAndShowsTheState() throws Exception {
        // onNewSession is called directly, and the session is created through its shadow and then
        // shown, the steps the system would take.
        AgentVoiceSession session = (AgentVoiceSession) Robolectric.setupService(AgentVoiceSessionService.class).onNewSession(null);
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        settle(50);
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertEquals("Listening…", session.transcriptView.getText().toString());
    }
}
