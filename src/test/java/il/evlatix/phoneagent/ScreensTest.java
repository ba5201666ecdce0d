/*
 * Robolectric tests drive the bubble, developer and permission screens and check what each one
 * shows, starts, requests or posts. Several checks read the static AgentController.state, so an
 * action on one screen is seen by the next assertion without anything being passed between them. A
 * shadow of StatusBarManager, registered for the whole class, replaces the system UI's tile-add
 * dialog: it records the requested component in a static field and replies through the caller's
 * executor.
 */
package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.widget.TextView;

import app.onboarding.AgentController;
import app.onboarding.AssistantState;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ScreensTest.SystemUi.class)
public class ScreensTest extends AppTestBase {
    /** The system UI answers a tile request with "added". */
    @Implements(StatusBarManager.class)
    public static class SystemUi {
        /**
         * Holds the last component passed to requestAddTileService; it is static and never cleared
         * here, so it survives from one test to the next in the same JVM.
         */
        static ComponentName asked;

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor, Consumer<Integer> result) {
            asked = tile;
            // The reply goes through the supplied executor, as the platform call does, so the
            // app's callback runs on whatever thread that executor picks; the developer test
            // expects the toast "tile result 2", which is this constant's value.
            executor.execute(() -> result.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
        }
    }

    @Test
    public void bubbleScreenStartsListeningAndFollowsTheState() throws Exception {
        BubbleActivity screen = Robolectric.buildActivity(BubbleActivity.class).setup().get();
        settle(50);
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertEquals("Listening…", ((TextView) screen.findViewById(R.id.label)).getText().toString());
        // A second launch of the screen must keep the state at LISTENING instead of toggling it
        // back off.
        Robolectric.buildActivity(BubbleActivity.class).setup();
        assertEquals(AssistantState.LISTENING, AgentController.state);
        // Tapping abv advances the state, and the first screen's label follows it to Thinking….
        screen.findViewById(R.id.abv).performClick();
        settle(50);
        assertEquals("Thinking…", ((TextView) screen.findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void developerButtonsEachDoTheirAction() throws Exception {
        DevActivity dev = Robolectric.buildActivity(DevActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(dev);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Creating the developer screen by itself starts no service.
        assertNull(shadow.getNextStartedService());
        AgentController.toggleListening(dev);
        settle(20);
        assertEquals("state: LISTENING", ((TextView) dev.findViewById(R.id.dev_state)).getText().toString());

        dev.findViewById(R.id.dev_btn_state_sync).performClick();
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Drains any activity already recorded, so the next read belongs to the click that
        // follows.
        shadow.getNextStartedActivity();
        // Without overlay permission this button opens a settings page for this package; once
        // setCanDrawOverlays(true) holds, the same button starts OverlayBubbleService instead.
        dev.findViewById(R.id.dev_btn_intent_action).performClick();
        assertEquals("package:il.evlatix.phoneagent", shadow.getNextStartedActivity().getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        dev.findViewById(R.id.dev_btn_intent_action).performClick();
        assertEquals(OverlayBubbleService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        dev.findViewById(R.id.dev_btn_card_preview).performClick();
        assertNotNull(shadowOf(nm).getNotification(2));
        // The shadow above answers the tile request at once, so the toast carries the added
        // result.
        dev.findViewById(R.id.dev_btn_wire_compat).performClick();
        settle(20);
        assertEquals(AgentTileService.class.getName(), SystemUi.asked.getClassName());
        assertEquals("tile result 2", ShadowToast.getTextOfLatestToast());
        dev.findViewById(R.id.dev_btn_pip_entry).performClick();
        assertNotNull(shadowOf(nm).getNotification(1));
        // Under Robolectric this button ends in the not-supported toast rather than a pin request.
        dev.findViewById(R.id.dev_btn_lazy_layout).performClick();
        assertEquals("pin not supported; add from launcher", ShadowToast.getTextOfLatestToast());
        dev.findViewById(R.id.dev_btn_write_to_page).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadow.getNextStartedActivity().getAction());
        dev.findViewById(R.id.dev_db_query).performClick();
        assertEquals("android.settings.VOICE_INPUT_SETTINGS", shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void permissionScreenAsksThenCloses() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.CALL_PHONE"},
                request.requestedPermissions);
        assertFalse(screen.isFinishing());
        // Every permission is answered with -1 (PERMISSION_DENIED), and the screen still finishes,
        // so closing does not wait for a grant.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1, -1});
        assertTrue(screen.isFinishing());
    }
}
