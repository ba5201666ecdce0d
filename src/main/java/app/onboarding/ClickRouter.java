/*
 * Shared click listener whose mode picks both the action and the expected target type: mode 0
 * takes a voice session, mode 1 a bubble activity, and any other mode a main activity.
 */
package app.onboarding;

import android.content.Intent;
import android.view.View;

import il.evlatix.phoneagent.BubbleActivity;
import il.evlatix.phoneagent.MainActivity;
import il.evlatix.phoneagent.OnboardingActivity;

public final class ClickRouter implements View.OnClickListener {
  public final int mode;

  public final Object target;

  public ClickRouter(int i, Object obj) {
    this.mode = i;
    this.target = obj;
  }

  @Override
  public final void onClick(View view) {
    int i = this.mode;
    Object obj = this.target;
    switch (i) {
      case 0:
        // A target of the wrong type for its mode throws ClassCastException at click time.
        AgentController.toggleListening(((AgentVoiceSession) obj).getContext());
        return;
      case 1:
        AgentController.toggleListening((BubbleActivity) obj);
        return;
      default:
        MainActivity activity = (MainActivity) obj;
        activity.startActivity(new Intent(activity, OnboardingActivity.class).putExtra("step", "KEY"));
        return;
    }
  }
}
