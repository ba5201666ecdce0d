/*
 * Watches a code entry field. Once it holds exactly six characters, it hands the field, the
 * completion flag, the status view and the activity to OnboardingActivity.checkCodeIfComplete.
 */
package app.onboarding;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import refs.Flag;
import il.evlatix.phoneagent.OnboardingActivity;

public final class SmsCodeWatcher implements TextWatcher {
    public final EditText field;
    public final Flag completeRef;
    public final TextView hint;
    public final OnboardingActivity onb;

    public SmsCodeWatcher(EditText editText, Flag complete, TextView statusView, OnboardingActivity activity) {
        this.field = editText;
        this.completeRef = complete;
        this.hint = statusView;
        this.onb = activity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // Only a length of exactly 6 triggers the check; pasting longer text, or deleting below
        // six, does nothing here.
        if (s.length() == 6) {
            OnboardingActivity.checkCodeIfComplete(this.field, this.completeRef, this.hint, this.onb);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int i, int i2, int i3) {
    }
}
