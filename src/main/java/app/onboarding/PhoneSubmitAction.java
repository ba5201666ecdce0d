/*
 * Checks input on the phone sign-in screens before handing work on. Mode 0 normalizes and
 * validates a mobile number, stores it on the activity and starts KeyCheckTask on a new thread.
 * Mode 1 counts the digits of the code and passes it to OnboardingActivity.checkCodeIfComplete.
 * The constructor used fixes the mode and what extra holds.
 */
package app.onboarding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import callbacks.Action;
import il.evlatix.phoneagent.OnboardingActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import refs.Flag;

/**
 * Mode 0 sends an SMS code to the phone number typed, mode 1 is Continue on the code screen.
 */
public final class PhoneSubmitAction implements Action {
  public final int mode;

  public final EditText input;

  public final TextView status;

  public final OnboardingActivity activity;

  /**
   * In mode 0 this holds a Ref.ObjectRef of the send button, and in mode 1 a Flag; execute casts
   * it by mode.
   */
  public final Object extra;

  public PhoneSubmitAction(EditText phoneInput, TextView textView, OnboardingActivity onboardingActivity, Ref.ObjectRef<Button> sendRef) {
    this.mode = 0;
    this.input = phoneInput;
    this.status = textView;
    this.activity = onboardingActivity;
    this.extra = sendRef;
  }

  public PhoneSubmitAction(EditText codeInput, Flag submitted, TextView textView, OnboardingActivity onboardingActivity) {
    this.mode = 1;
    this.input = codeInput;
    this.extra = submitted;
    this.status = textView;
    this.activity = onboardingActivity;
  }

  @Override
  public final Object execute() {
    String text = this.input.getText().toString();
    switch (this.mode) {
      case 0:
        // For example, "+972 50-123-4567" gives 972501234567, then 0501234567, which is ten digits
        // starting with 05 and passes.
        String digits = text.replaceAll("[^0-9]", "");
        // An international form, 972 5X..., becomes the local 05X...
        if (digits.startsWith("972")) {
          digits = "0" + digits.substring(3);
        }
        if (digits.length() != 10 || !digits.startsWith("05")) {
          this.status.setTextColor(-2937041);
          this.status.setText(AgentUtils.localize("מקלידים מספר נייד של 10 ספרות שמתחיל ב-05.", "Type a 10-digit mobile number starting with 05.", "Введите мобильный номер из 10 цифр, начинающийся с 05."));
          return Unit.INSTANCE;
        }
        Ref.ObjectRef<Button> sendRef = (Ref.ObjectRef<Button>) this.extra;
        // The number is stored before the request so that the later code check in VerifyResultTask
        // posts the same number.
        this.activity.loginPhone = digits;
        // KeyCheckTask enables the button again whatever the answer.
        sendRef.element.setEnabled(false);
        this.status.setTextColor(-10592935);
        this.status.setText(AgentUtils.localize("שולחים…", "Sending…", "Отправляем…"));
        new Thread(new KeyCheckTask(digits, this.activity, sendRef, this.status)).start();
        return Unit.INSTANCE;
      default:
        // Only digits are counted, so spaces or dashes around six digits still pass, and more than
        // six digits also reach checkCodeIfComplete.
        if (text.replaceAll("[^0-9]", "").length() < 6) {
          this.status.setTextColor(-2937041);
          this.status.setText(AgentUtils.localize("מקלידים את כל 6 הספרות.", "Type all 6 digits.", "Введите все 6 цифр."));
          return Unit.INSTANCE;
        }
        // The Flag is passed through; VerifyResultTask clears it after a failed check so that a
        // new check can start.
        OnboardingActivity.checkCodeIfComplete(this.input, (Flag) this.extra, this.status, this.activity);
        return Unit.INSTANCE;
    }
  }
}
