/*
 * Robolectric tests for the quick-settings tile, the home-screen widget and the notifications,
 * each of which toggles and mirrors the shared AgentController.state. Two taps move the state from
 * idle to listening to thinking, and each surface's label, icon and background must follow. The
 * bubble notification test then checks its channel, shortcut, intent and conversation template.
 */
package il.evlatix.phoneagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.onboarding.AgentController;
import app.onboarding.AgentNotifications;
import app.onboarding.AssistantState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class SurfacesTest extends AppTestBase {
    /**
     * The label stays chewy in every state; only the state, the subtitle and the icon resource id
     * vary.
     */
    void assertTile(Tile t, int state, String subtitle, int icon) {
        assertEquals(state, t.getState());
        assertEquals("chewy", t.getLabel());
        assertEquals(subtitle, t.getSubtitle());
        assertEquals(icon, t.getIcon().getResId());
    }

    @Test
    public void tileClickTogglesAndShowsEachState() {
        AgentTileService tile = Robolectric.setupService(AgentTileService.class);
        tile.onStartListening();
        assertTile(tile.getQsTile(), Tile.STATE_INACTIVE, "Tap to talk", R.drawable.stock_ears_off);
        tile.onClick();
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertTile(tile.getQsTile(), Tile.STATE_ACTIVE, "Listening…", R.drawable.stock_ears_on);
        // The second click keeps the tile active but switches to the ears-off icon while thinking.
        tile.onClick();
        assertTile(tile.getQsTile(), Tile.STATE_ACTIVE, "Thinking…", R.drawable.stock_ears_off);
    }

    /**
     * Drawables are matched by the resource id they were created from, read through Robolectric's
     * drawable shadow; the background belongs to the widget's root view.
     */
    void assertWidget(View root, String label, int icon, int background) {
        assertEquals(label, ((TextView) root.findViewById(R.id.widget_label)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) root.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(background, shadowOf(root.getBackground()).getCreatedFromResId());
    }

    @Test
    public void widgetClickReachesTheToggleAndShowsEachState() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget inflates R.layout.widget and gives its first look before any click.
        int id = widgets.createWidget(AgentWidget.class, R.layout.widget);
        assertWidget(widgets.getViewFor(id), "Tap to talk", R.drawable.ic_state_idle, R.drawable.bg_widget);
        // The view is looked up anew after every click, and the click lands on its root.
        widgets.getViewFor(id).performClick();
        settle(50);
        assertEquals(AssistantState.LISTENING, AgentController.state);
        assertWidget(widgets.getViewFor(id), "Listening…", R.drawable.ic_state_listening, R.drawable.bg_widget_listening);
        widgets.getViewFor(id).performClick();
        settle(50);
        assertWidget(widgets.getViewFor(id), "Thinking…", R.drawable.ic_state_sending, R.drawable.bg_widget);
    }

    @Test
    public void ongoingActionTogglesAndBubbleNotificationIsAConversation() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        AgentNotifications.showOngoingNotification(app);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("▶ Talk", n.actions[0].title.toString());
        // Sending the action's PendingIntent does what a tap on the notification button would do.
        n.actions[0].actionIntent.send();
        settle(50);
        assertEquals(AssistantState.LISTENING, AgentController.state);
        // The notification reposted under id 1 is read again from the manager to check its new
        // title and icon.
        n = shadowOf(nm).getNotification(1);
        assertEquals("▶ Listening", n.actions[0].title.toString());
        assertEquals(R.drawable.ic_mic_on, n.getSmallIcon().getResId());

        // The bubble notification goes under id 2; its text reads Listening because the state set
        // above still holds.
        AgentNotifications.showBubble(app);
        n = shadowOf(nm).getNotification(2);
        assertEquals("agent_bubble", n.getChannelId());
        assertEquals("agent", n.getShortcutId());
        assertEquals(480, n.getBubbleMetadata().getDesiredHeight());
        assertEquals(BubbleActivity.class.getName(),
                shadowOf(n.getBubbleMetadata().getIntent()).getSavedIntent().getComponent().getClassName());
        assertEquals(Notification.MessagingStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Listening", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
