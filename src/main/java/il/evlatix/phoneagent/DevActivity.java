/*
 * Developer screen that wires each button to a DevActionRunner chosen by an index from 0 to 7.
 * When overlay permission is granted, it also starts the bubble as a foreground service. A state
 * listener is added in onCreate and removed in onDestroy, so the controller keeps no reference
 * once the activity is gone.
 */
package il.evlatix.phoneagent;

import app.onboarding.ActionClickListener;
import app.onboarding.AgentController;
import app.onboarding.DevActionRunner;
import app.onboarding.StateCallback;

import callbacks.Action;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import activity.BaseActivity;

/**
 * Developer testing screen: a row of buttons, each running one
 * {@link DevActionRunner} action. Also starts the floating bubble when
 * overlays are allowed.
 */
public final class DevActivity extends BaseActivity {

    private final StateCallback stateCallback = new StateCallback(4, this);

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_dev);

        AgentController.addListener(stateCallback);

        bindButton(R.id.dev_btn_state_sync, new DevActionRunner(this, 0));
        bindButton(R.id.dev_btn_intent_action, new DevActionRunner(this, 1));
        // Without overlay permission the bubble service is skipped, but the buttons after this
        // still get bound.
        if (Settings.canDrawOverlays(this))
            startForegroundService(new Intent(this, OverlayBubbleService.class));
        bindButton(R.id.dev_btn_card_preview, new DevActionRunner(this, 2));
        bindButton(R.id.dev_btn_wire_compat, new DevActionRunner(this, 3));
        bindButton(R.id.dev_btn_pip_entry, new DevActionRunner(this, 4));
        bindButton(R.id.dev_btn_lazy_layout, new DevActionRunner(this, 5));
        bindButton(R.id.dev_btn_write_to_page, new DevActionRunner(this, 6));
        bindButton(R.id.dev_db_query, new DevActionRunner(this, 7));
    }

    public final void bindButton(int id, Action action) {
        // findViewById returns null if activity_dev has no view with this id, and the next line
        // would then throw a NullPointerException.
        Button b = findViewById(id);
        b.setOnClickListener(new ActionClickListener(0, action));
    }

    @Override public void onDestroy() {
        AgentController.removeListener(stateCallback);
        super.onDestroy();
    }
}
