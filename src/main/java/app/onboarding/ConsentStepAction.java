/*
 * ConsentStepAction holds the actions behind onboarding steps, where mode picks the branch in
 * execute and target holds what that branch needs: a button reference, a layout or another Action.
 * Each branch returns Unit.INSTANCE. Mode 1 runs its network claim on a new thread and comes back
 * through runOnUiThread. There it either stores the key and advances, or re-enables the button and
 * shows a toast.
 */
package app.onboarding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import callbacks.Action;
import il.evlatix.phoneagent.OnboardingActivity;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;

import java.util.Map;

import org.json.JSONObject;

/**
 * Mode 1 claims the plan found for the install token, mode 2 records the accessibility consent
 * and mode 0 (the updates step) runs the action it wraps.
 */
public final class ConsentStepAction implements Action {
  public final int mode;

  public final OnboardingActivity activity;

  /**
   * Its type depends on the constructor. execute casts it by mode and reads it only in modes 0 and
   * 1.
   */
  public final Object target;

  /**
   * This constructor always gives mode 1.
   */
  public ConsentStepAction(Ref.ObjectRef<Button> buttonRef, OnboardingActivity onboardingActivity) {
    this.mode = 1;
    this.target = buttonRef;
    this.activity = onboardingActivity;
  }

  public ConsentStepAction(OnboardingActivity onboardingActivity, LinearLayout root, int i) {
    this.mode = i;
    this.activity = onboardingActivity;
    this.target = root;
  }

  public ConsentStepAction(OnboardingActivity onboardingActivity, Action wrapped, int i) {
    this.mode = i;
    this.activity = onboardingActivity;
    this.target = wrapped;
  }

  @Override
  public final Object execute() {
    OnboardingActivity activity = this.activity;
    switch (this.mode) {
      case 0:
        ((Action) this.target).execute();
        return Unit.INSTANCE;
      case 1:
        // The ObjectRef is read when execute runs, so its element must be set by then.
        Button button = ((Ref.ObjectRef<Button>) this.target).element;
        // Disabled while the claim runs, so a second tap cannot claim twice.
        button.setEnabled(false);
        String token = AgentUtils.prefs.getString("install_token", "");
        new Thread(() -> {
          // A null token becomes "", because Map.of rejects null values. postPublic returns null
          // when the server can't be reached.
          JSONObject resp = BrainClient.postPublic("/pay/claim", new JSONObject(Map.of("token", token == null ? "" : token)));
          activity.runOnUiThread(() -> {
            if (resp != null && resp.optBoolean("ok")) {
              // The returned key is normalized before it is stored, and the install token is
              // removed in the same edit.
              AgentUtils.prefs.edit().putString("key", AgentUtils.normalizeCode(resp.optString("key"))).remove("install_token").apply();
              activity.advanceStep();
              return;
            }
            button.setEnabled(true);
            // A null response means no server was reached, so the offline text is shown. Any other
            // answer without ok set to true is treated as a plan that wasn't found.
            Toast.makeText(activity, resp == null
                ? BrainClient.offlineText()
                : AgentUtils.localize("לא מצאנו את המנוי הזה. אפשר להיכנס עם מספר טלפון או עם קוד חשבון.", "We couldn't find this plan. You can sign in with a phone number or an account key.", "Мы не нашли эту подписку. Можно войти по номеру телефона или с ключом аккаунта."),
                Toast.LENGTH_LONG).show();
          });
        }).start();
        return Unit.INSTANCE;
      // Every mode other than 0 and 1 records the consent here.
      default:
        AgentUtils.prefs.edit().putBoolean("a11y_consent", true).apply();
        // With the setting restricted, renderStep now shows the unlock screen instead of the
        // consent screen.
        if (AgentUtils.needsAccessibilityUnlock(activity)) {
          activity.renderStep();
          return Unit.INSTANCE;
        }
        // pendingStep is set to A11Y before the settings screen opens. If none of the settings
        // intents can start, nothing else happens.
        activity.pendingStep = OnboardingStep.A11Y;
        AgentUtils.startFirstActivity(activity, AgentUtils.accessibilityIntents(activity));
        return Unit.INSTANCE;
    }
  }
}
