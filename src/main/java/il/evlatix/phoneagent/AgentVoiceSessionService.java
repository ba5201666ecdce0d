package il.evlatix.phoneagent;

import app.onboarding.AgentVoiceSession;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * Session service of {@link AgentVoiceInteractionService}; each new
 * assistant session is an {@link AgentVoiceSession}.
 */
public final class AgentVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        // A new session object is created for every request; none is reused.
        return new AgentVoiceSession(this);
    }
}
