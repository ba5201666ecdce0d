package il.evlatix.phoneagent;

import app.onboarding.AgentController;
import app.onboarding.AssistantState;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick-Settings tile: the same toggle-listening entry point as
 * {@link OverlayBubbleService}'s bubble, routed through
 * {@link AgentController}.
 */
public final class AgentTileService extends TileService {

    /** Updates the tile's state, label, subtitle and icon from the agent state. */
    public final void refreshTile() {
        // No tile is bound outside the listening window, so there is nothing to update.
        Tile t = getQsTile(); if (t == null) return;
        t.setState(AgentController.state == AssistantState.IDLE
            ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        t.setLabel(getString(R.string.tile_label));
        // Any state other than IDLE or LISTENING shows the busy subtitle.
        t.setSubtitle(getString(AgentController.state == AssistantState.IDLE
            ? R.string.tile_sub_resting
            : AgentController.state == AssistantState.LISTENING
                ? R.string.tile_sub_listening
                : R.string.tile_sub_busy));
        // Only LISTENING shows the ears-on icon; SENDING uses the off icon.
        t.setIcon(Icon.createWithResource(this, AgentController.state == AssistantState.LISTENING
            ? R.drawable.stock_ears_on : R.drawable.stock_ears_off));
        // Changes made above are not shown until updateTile pushes them.
        t.updateTile();
    }

    @Override public void onStartListening() { refreshTile(); }

    @Override public void onClick() {
        AgentController.toggleListening(this);
        // Reads AgentController.state, so the tile shows whatever state toggleListening left.
        refreshTile();
    }
}
