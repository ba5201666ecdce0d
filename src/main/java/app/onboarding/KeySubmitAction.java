/*
 * Handles Continue on the key screen by normalizing the typed key, checking its length and then
 * handing it to a background KeyCheckTask. The status line shows either the length message or a
 * progress text.
 */
package app.onboarding;

import android.widget.EditText;
import android.widget.TextView;

import callbacks.Action;
import il.evlatix.phoneagent.OnboardingActivity;
import kotlin.Unit;

/**
 * Continue on the key screen: a full 12-character key is checked against the server by
 * KeyCheckTask, anything shorter only gets a message.
 */
public final class KeySubmitAction implements Action {
  public final EditText keyInput;

  public final TextView status;

  public final OnboardingActivity activity;

  public KeySubmitAction(EditText editText, TextView textView, OnboardingActivity onboardingActivity) {
    this.keyInput = editText;
    this.status = textView;
    this.activity = onboardingActivity;
  }

  @Override
  public final Object execute() {
    // The length is checked after normalizeCode, so the 12-character rule applies to the
    // normalized key rather than to the raw text.
    String key = AgentUtils.normalizeCode(this.keyInput.getText().toString());
    // Any other length, including an empty field, only sets the message, and no thread is started.
    if (key.length() != 12) {
      this.status.setTextColor(-2937041);
      this.status.setText(AgentUtils.localize("לקוד החשבון יש 12 תווים. בודקים אותו ומנסים שוב.", "An account key has 12 characters. Check it and try again.", "Ключ аккаунта состоит из 12 символов. Проверьте его и попробуйте ещё раз."));
      return Unit.INSTANCE;
    }
    this.status.setTextColor(-10592935);
    this.status.setText(AgentUtils.localize("בודקים…", "Checking…", "Проверяем…"));
    // The server check runs off the UI thread, and KeyCheckTask is handed the status and input
    // views along with the key.
    new Thread(new KeyCheckTask(key, this.activity, this.status, this.keyInput)).start();
    return Unit.INSTANCE;
  }
}
