/*
 * Assistant session shown through the system voice interaction service. While visible, it
 * registers a state listener with AgentController and starts listening if the assistant is idle.
 * Its status view toggles listening when tapped.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import il.evlatix.phoneagent.AgentVoiceSessionService;
import il.evlatix.phoneagent.R;

public final class AgentVoiceSession extends VoiceInteractionSession {
  public final AgentVoiceSessionService service;
  public final StateCallback sessionCallback;
  public TextView transcriptView;
  public boolean shown;

  public AgentVoiceSession(AgentVoiceSessionService agentVoiceSessionService) {
    super((Context) agentVoiceSessionService);
    this.service = agentVoiceSessionService;
    // Created once per session, so onShow and onHide add and remove the same listener object.
    this.sessionCallback = new StateCallback(2, this);
  }

  @Override
  public final View onCreateContentView() {
    View inflate = LayoutInflater.from(getContext()).inflate(R.layout.voice_session, (ViewGroup) null);
    this.transcriptView = (TextView) inflate.findViewById(R.id.transcript);
    // Taps on the status view go through ClickRouter mode 0, which toggles listening with this
    // session's context.
    inflate.findViewById(R.id.status).setOnClickListener(new ClickRouter(0, this));
    return inflate;
  }

  @Override
  public final void onHide() {
    AssistantState assistantState = AgentController.state;
    // This pairs with the registration in onShow; without it, a hidden session would stay in the
    // listener set.
    AgentController.removeListener(this.sessionCallback);
    super.onHide();
  }

  @Override
  public final void onShow(Bundle bundle, int i) {
    super.onShow(bundle, i);
    AssistantState assistantState = AgentController.state;
    AgentController.addListener(this.sessionCallback);
    if (AgentController.state == AssistantState.IDLE) {
      Context context = getContext();
      AgentController.toggleListening(context);
    }
  }
}
