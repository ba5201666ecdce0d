/*
 * ClickAction is a click listener shared by two onboarding buttons, where mode chooses the
 * behaviour and activity is the screen it acts on. Mode 0 changes the activity's loginMode field
 * and redraws the step. Any other mode opens a localized dialog that can only be dismissed.
 */
package app.onboarding;

import android.app.AlertDialog;
import android.view.View;

import il.evlatix.phoneagent.OnboardingActivity;

/**
 * Mode 0 switches sign-in to the account key screen. Mode 1 tells what is sent, and to whom.
 */
public final class ClickAction implements View.OnClickListener {
  public final OnboardingActivity activity;

  public final int mode;

  public ClickAction(OnboardingActivity onboardingActivity, int i) {
    this.activity = onboardingActivity;
    this.mode = i;
  }

  @Override
  public final void onClick(View view) {
    OnboardingActivity activity = this.activity;
    switch (this.mode) {
      case 0:
        // renderStep is called so that the new loginMode is shown. Setting the field does not
        // redraw anything by itself.
        activity.loginMode = "key";
        activity.renderStep();
        return;
      // Every mode other than 0 lands here, not only 1. The OK button has no listener, so it just
      // closes the dialog.
      default:
        new AlertDialog.Builder(activity)
            .setTitle(AgentUtils.localize("מה בדיוק נשלח, ולמי?", "What exactly is sent, and to whom?", "Что именно отправляется и кому?"))
            .setMessage(AgentUtils.localize("רק המילים שאומרים אחרי לחיצה נשלחות לשרת של צ׳ואי, כדי לענות עליהן. שום דבר אחר לא נשלח.", "Only the words you say after a tap are sent to chewy's server, to be answered. Nothing else is sent.", "Только слова, сказанные после нажатия, отправляются на сервер chewy, чтобы на них ответить. Больше ничего не отправляется."))
            .setPositiveButton(AgentUtils.localize("הבנתי", "OK", "Понятно"), null)
            .show();
        return;
    }
  }
}
