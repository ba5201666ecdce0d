/*
 * Tests the floating bubble service's touch handling on its face view. A small tap toggles
 * listening. A drag moves the window and adds a second window showing a cross. A release snaps the
 * bubble to a screen side and sets its layout direction. A drop on the cross hides the bubble and
 * stops the service.
 */
package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.onboarding.AgentController;
import app.onboarding.AgentUtils;
import app.onboarding.AssistantState;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class BubbleTest extends AppTestBase {
    OverlayBubbleService service;
    AgentBubbleView face;

    @Before
    public void startBubble() {
        service = Robolectric.buildService(OverlayBubbleService.class).create().startCommand(0, 1).get();
        // The face is the first child of the bubble's root view, and touches are sent straight to
        // it.
        face = (AgentBubbleView) ((ViewGroup) service.bubbleView).getChildAt(0);
    }

    List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews(); }

    void touch(int action, float x, float y) {
        // Every event carries time zero, so only the action and the position differ.
        face.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void tapTogglesListeningEvenOverTheDismissZone() throws Exception {
        assertEquals(List.of(service.bubbleView), windows());
        assertEquals(View.GONE, service.stateLabel.getVisibility());
        touch(MotionEvent.ACTION_DOWN, 160, 350);
        // A move of 8 px on each axis still counts as a tap, even though it ends on the spot where
        // the cross hides the bubble in the drag test.
        touch(MotionEvent.ACTION_MOVE, 168, 342);
        touch(MotionEvent.ACTION_UP, 168, 342);
        settle(50);
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertEquals(AssistantState.LISTENING, face.state);
        assertEquals("Listening", service.stateLabel.getText().toString());
        assertEquals(View.VISIBLE, service.stateLabel.getVisibility());
        assertFalse(AgentUtils.prefs.getBoolean("bubble_hidden", false));
    }

    @Test
    public void dragMovesSnapsToASideAndDropOnCrossHides() {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) service.bubbleView.getLayoutParams();
        // Screen 320 x 470 px at density 1, face 64 px.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // The window follows the finger: 200 px right and 30 px down take it from 12,160 to
        // 212,190.
        touch(MotionEvent.ACTION_MOVE, 250, 80);
        assertEquals(212, p.x);
        assertEquals(190, p.y);
        assertEquals("✕", ((TextView) service.labelView).getText().toString());
        assertEquals(2, windows().size());
        touch(MotionEvent.ACTION_UP, 250, 80);
        // Released at x 250 on the 320 px screen, it snaps right: 320 − 64 − 28 = 228. The layout
        // turns right to left, and the cross window goes away.
        assertEquals(320 - 64 - 28, p.x);
        assertEquals(View.LAYOUT_DIRECTION_RTL, service.bubbleView.getLayoutDirection());
        assertNull(service.labelView);
        assertEquals(1, windows().size());
        assertEquals(AssistantState.IDLE, AgentController.state);

        touch(MotionEvent.ACTION_DOWN, 250, 80);
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        // Dropped back on the left, it snaps to x 12 and the layout turns left to right.
        assertEquals(12, p.x);
        assertEquals(View.LAYOUT_DIRECTION_LTR, service.bubbleView.getLayoutDirection());

        touch(MotionEvent.ACTION_DOWN, 50, 50);
        // A drop at 160,350 lands on the cross: the hidden preference is set and the service stops
        // itself.
        touch(MotionEvent.ACTION_MOVE, 160, 350);
        touch(MotionEvent.ACTION_UP, 160, 350);
        assertTrue(AgentUtils.prefs.getBoolean("bubble_hidden", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(AssistantState.IDLE, AgentController.state);
    }
}
