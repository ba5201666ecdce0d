/*
 * Handles two kinds of results, chosen by mode. Mode 0 takes the final text after a stop: it frees
 * the recognizer and shows what was heard. It then either returns to idle with a retry message or
 * hands the text to a background AgentTask. Any other mode takes an UpdateInfo and acts only while
 * the assistant is idle and no update is running. In that case it either posts an update
 * notification or starts the update on a worker thread.
 */
package app.onboarding;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.speech.SpeechRecognizer;

import callbacks.ResultListener;
import il.evlatix.phoneagent.MainActivity;
import kotlin.Unit;
import strings.Format;
import kotlin.text.StringsKt;

public final class SpeechResultHandler implements ResultListener {
  public final int mode;

  public final Context context;

  public SpeechResultHandler(Context context, int i) {
    this.mode = i;
    this.context = context;
  }

  @Override
  public final Object onText(Object obj) {
    int i = this.mode;
    Context context = this.context;
    switch (i) {
      case 0:
        String str = (String) obj;
        SpeechRecognizer speechRecognizer = AgentController.recognizer;
        // The recognizer is destroyed whether or not any text arrived.
        if (speechRecognizer != null) {
          speechRecognizer.destroy();
        }
        int i2 = 0;
        AgentController.recognizer = null;
        String localize =
            StringsKt.isBlank(str)
                ? AgentUtils.localize("חושב…", "Thinking…", "Думаю…")
                : AgentUtils.localize(
                    Format.join("חושב על: \"", str, "\""), "\"" + str + "\"", null);
        AgentController.publishText(localize);
        // Blank speech replaces the thinking text with the retry message and clears it 4 seconds
        // later if the assistant is still idle.
        if (StringsKt.isBlank(str)) {
          String localize2 =
              AgentUtils.localize(
                  "לא שמעתי. לוחצים ומדברים שוב.",
                  "I didn't catch that. Tap and talk again.",
                  "Я не расслышал. Нажмите и скажите ещё раз.");
          AgentController.publishText(localize2);
          AgentController.setState(context, AssistantState.IDLE);
          AgentController.mainHandler.postDelayed(new IdleResetTask(i2), 4000L);
        } else {
          new Thread(new AgentTask(context, 2, str)).start();
        }
        return Unit.INSTANCE;
      default:
        UpdateInfo updateInfo = (UpdateInfo) obj;
        if (AgentController.state == AssistantState.IDLE && !AgentUtils.updating) {
          // Without permission to install packages, the update is offered as a notification that
          // opens MainActivity, using request code 7.
          if (!context.getPackageManager().canRequestPackageInstalls()) {
            PendingIntent activity =
                PendingIntent.getActivity(
                    context, 7, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AgentUtils.showUpdateNotification(context, activity);
          } else {
            PermissionCallback unitProvider = new PermissionCallback();
            // updating is set before the thread starts, so a later call cannot launch a second
            // update.
            if (!AgentUtils.updating) {
              AgentUtils.updating = true;
              new Thread(new AgentTask(context.getApplicationContext(), updateInfo, unitProvider))
                  .start();
            }
          }
        }
        return Unit.INSTANCE;
    }
  }
}
