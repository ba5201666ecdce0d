package il.evlatix.phoneagent;

import app.onboarding.AgentController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Triggers: toggle and the developer harness actions.
public final class TriggerReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(final Context ctx, final Intent intent) {
		final String action = intent.getAction();
		// Broadcasts without an action, and actions not listed below, fall through and are
		// ignored.
		if (action == null) return;
		switch (action) {
		case "il.evlatix.phoneagent.TOGGLE": AgentController.toggleListening(ctx); break;
		// The developer harness actions are accepted but do nothing here.
		case "il.evlatix.phoneagent.DEMO_ARM":
		case "il.evlatix.phoneagent.SAY":
		case "il.evlatix.phoneagent.DEV_SETUP":
		case "il.evlatix.phoneagent.DEV_RESET":
		case "il.evlatix.phoneagent.DEV_LOCALE": break;
		}
	}
}
