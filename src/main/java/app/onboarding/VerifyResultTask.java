/*
 * Finishes the two sign-in checks of onboarding. A key check's verdict either saves the key and
 * advances, or shows why it failed. An SMS check posts the phone and code to /pay/sms/verify, and
 * on success saves the key the server returns. Both paths store the key under the "key" preference
 * and then call advanceStep. The constructor decides the fields' meaning: text is the key or the
 * code, and extra is the verdict or the submitted flag.
 */
package app.onboarding;

import android.widget.EditText;
import android.widget.TextView;

import il.evlatix.phoneagent.OnboardingActivity;
import refs.Flag;

import java.util.Map;

import org.json.JSONObject;

/**
 * Mode 0 shows the verdict of a key check and runs on the UI thread. Mode 1 checks an SMS code:
 * it blocks on the request, so it runs on a background thread and shows the result on the UI
 * thread.
 */
public final class VerifyResultTask implements Runnable {
  public final int mode;

  public final OnboardingActivity activity;

  public final String text;

  public final TextView status;

  public final EditText input;

  public final Object extra;

  public VerifyResultTask(ServerStatus verdict, String key, TextView textView, OnboardingActivity onboardingActivity, EditText editText) {
    this.mode = 0;
    this.extra = verdict;
    this.text = key;
    this.status = textView;
    this.activity = onboardingActivity;
    this.input = editText;
  }

  public VerifyResultTask(OnboardingActivity onboardingActivity, String code, Flag submitted, TextView textView, EditText codeInput) {
    this.mode = 1;
    this.activity = onboardingActivity;
    this.text = code;
    this.extra = submitted;
    this.status = textView;
    this.input = codeInput;
  }

  @Override
  public final void run() {
    OnboardingActivity activity = this.activity;
    TextView status = this.status;
    switch (this.mode) {
      case 0:
        // OK and BAD are handled by name; any other verdict shows the offline text.
        switch ((ServerStatus) this.extra) {
          case OK:
            // The key is stored only once the server has accepted it, so a rejected key is never
            // saved here.
            AgentUtils.prefs.edit().putString("key", this.text).apply();
            activity.advanceStep();
            return;
          case BAD:
            status.setTextColor(-2937041);
            status.setText(AgentUtils.localize("הקוד הזה לא מוכר לנו. בודקים אותו ומנסים שוב.", "This key wasn't recognized. Check it and try again.", "Этот ключ не распознан. Проверьте его и попробуйте ещё раз."));
            return;
          default:
            status.setTextColor(-2937041);
            status.setText(BrainClient.offlineText());
            return;
        }
      default:
        Flag submitted = (Flag) this.extra;
        EditText codeInput = this.input;
        // A null response is treated as no connection further on.
        JSONObject resp = BrainClient.postPublic("/pay/sms/verify", new JSONObject(Map.of("phone", activity.loginPhone, "code", this.text)));
        activity.runOnUiThread(() -> {
          if (resp != null && resp.optBoolean("ok")) {
            // The returned key goes through the same normalizeCode that KeySubmitAction applies to
            // a typed key.
            AgentUtils.prefs.edit().putString("key", AgentUtils.normalizeCode(resp.optString("key"))).apply();
            activity.advanceStep();
            return;
          }
          // Cleared so that typing or Continue can start a new check.
          submitted.value = false;
          status.setTextColor(-2937041);
          // When offline, the typed code is kept so the user can retry it; a rejected code is
          // cleared below.
          if (resp == null) {
            status.setText(BrainClient.offlineText());
            return;
          }
          // Emptying the field lets SmsCodeWatcher check again once six new characters are typed.
          codeInput.setText("");
          status.setText(AgentUtils.localize("הקוד לא נכון. בודקים את ה-SMS ומקלידים אותו שוב.", "That code isn't right. Check the text message and type it again.", "Код неверный. Проверьте SMS и введите его ещё раз."));
        });
        return;
    }
  }
}
