/*
 * Feeds speech recognizer events for one listening session into AgentController. Partial and final
 * hypotheses become the published text, and the sound level becomes rms. A final result or an
 * error completes any stop waiting in pendingCallback. An error while still listening with nothing
 * heard ends the session with a retry message.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class RecognitionCallbacks implements RecognitionListener {
  public final Context context;

  public RecognitionCallbacks(Context context) {
    this.context = context;
  }

  @Override
  public final void onBeginningOfSpeech() {}

  @Override
  public final void onBufferReceived(byte[] bArr) {}

  @Override
  public final void onEndOfSpeech() {}

  @Override
  public final void onError(int i) {
    Log.w("Agent", "STT error " + i);
    OnceResultHandler onceResultHandler = AgentController.pendingCallback;
    // A stop is waiting, so the error still completes it, using whatever partial text was
    // published last.
    if (onceResultHandler != null) {
      AgentController.pendingCallback = null;
      onceResultHandler.onText(AgentController.lastText);
      return;
    }
    // Only an error while listening with blank text resets the session; an error after partial
    // text arrived is ignored.
    if (AgentController.state == AssistantState.LISTENING && StringsKt.isBlank(AgentController.lastText)) {
      SpeechRecognizer speechRecognizer = AgentController.recognizer;
      if (speechRecognizer != null) {
        speechRecognizer.destroy();
      }
      AgentController.recognizer = null;
      Context context = this.context;
      AgentController.setState(context, AssistantState.IDLE);
      String localize =
          AgentUtils.localize(
              "לא שמעתי. לוחצים ומדברים שוב.",
              "I didn't catch that. Tap and talk again.",
              "Я не расслышал. Нажмите и скажите ещё раз.");
      AgentController.publishText(localize);
      // The retry message is cleared after 4 seconds if the assistant is still idle.
      AgentController.mainHandler.postDelayed(new IdleResetTask(2), 4000L);
    }
  }

  @Override
  public final void onEvent(int i, Bundle bundle) {}

  @Override
  public final void onPartialResults(Bundle bundle) {
    ArrayList<String> stringArrayList;
    if (bundle == null
        || (stringArrayList = bundle.getStringArrayList("results_recognition")) == null) {
      return;
    }
    String str = CollectionsKt.firstOrNull(stringArrayList);
    // Blank hypotheses are dropped so they do not erase earlier partial text.
    if (str == null || StringsKt.isBlank(str)) {
      return;
    }
    AgentController.publishText(str);
  }

  @Override
  public final void onReadyForSpeech(Bundle bundle) {}

  @Override
  public final void onResults(Bundle bundle) {
    ArrayList<String> stringArrayList;
    String str =
        (bundle == null
            || (stringArrayList = bundle.getStringArrayList("results_recognition")) == null)
            ? null
            : CollectionsKt.firstOrNull(stringArrayList);
    // Without a result list, the last published partial text stands in as the final answer.
    if (str == null) {
      AssistantState assistantState = AgentController.state;
      str = AgentController.lastText;
    }
    AgentController.publishText(str);
    OnceResultHandler onceResultHandler = AgentController.pendingCallback;
    if (onceResultHandler != null) {
      onceResultHandler.onText(str);
    }
    // Cleared even when no stop was waiting, so a later error falls to the listening check instead
    // of delivering again.
    AgentController.pendingCallback = null;
  }

  @Override
  public final void onRmsChanged(float f) {
    AssistantState assistantState = AgentController.state;
    // The level maps linearly and is then clamped: -2 gives 0, 4 gives 0.5, and 10 or more gives
    // 1.
    AgentController.rms = RangesKt.coerceIn((f + 2.0f) / 12.0f, 0.0f, 1.0f);
  }
}
