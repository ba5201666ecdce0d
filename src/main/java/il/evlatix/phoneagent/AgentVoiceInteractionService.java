package il.evlatix.phoneagent;

import android.service.voice.VoiceInteractionService;

/**
 * Registers the app as a voice-interaction assistant so
 * {@link AgentVoiceSessionService} can be started.
 */
public final class AgentVoiceInteractionService extends VoiceInteractionService {}
