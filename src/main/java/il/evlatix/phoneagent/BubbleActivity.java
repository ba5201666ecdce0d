package il.evlatix.phoneagent;

import app.onboarding.AgentController;
import app.onboarding.AssistantState;
import app.onboarding.ClickRouter;
import app.onboarding.StateCallback;

import android.os.Bundle;

import activity.BaseActivity;

/**
 * Small "tap the bubble to talk" screen, drawn by {@link AgentBubbleView}.
 * Opening it starts listening when the agent is idle.
 */
public final class BubbleActivity extends BaseActivity {

    private final StateCallback stateCallback = new StateCallback(3, this);

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_bubble);
        ((AgentBubbleView) findViewById(R.id.abv)).setOnClickListener(new ClickRouter(1, this));
        // Registered before toggling, so the state change from toggleListening reaches this
        // screen.
        AgentController.addListener(stateCallback);
        // Only an idle agent starts a new capture.
        if (AgentController.state == AssistantState.IDLE)
            AgentController.toggleListening(this);
    }

    @Override public void onDestroy() {
        // Unregister so AgentController no longer calls back into a destroyed activity.
        AgentController.removeListener(stateCallback);
        super.onDestroy();
    }
}
