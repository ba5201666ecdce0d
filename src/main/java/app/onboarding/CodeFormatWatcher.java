/*
 * Reformats a code field as the user types. Each edit is normalized to the allowed characters, at
 * most 12, and regrouped into dash-separated blocks of four. The text is replaced only when it
 * differs.
 */
package app.onboarding;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.internal.Intrinsics;

public final class CodeFormatWatcher implements TextWatcher {
    /**
     * Guards against re-entry: s.replace fires afterTextChanged again, and this flag makes that
     * nested call return at once.
     */
    public boolean fixing;

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
        if (this.fixing) {
            return;
        }
        this.fixing = true;
        String formatted = AgentUtils.formatKey(AgentUtils.normalizeCode(s.toString()));
        if (!Intrinsics.areEqual(formatted, s.toString())) {
            s.replace(0, s.length(), formatted);
        }
        this.fixing = false;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int i, int i2, int i3) {
    }
}
