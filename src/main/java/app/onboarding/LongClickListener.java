/*
 * Uses the held MainActivity both as the Context of the explicit Intent and as the activity that
 * starts DevActivity.
 */
package app.onboarding;

import android.content.Intent;
import android.view.View;

import il.evlatix.phoneagent.DevActivity;
import il.evlatix.phoneagent.MainActivity;

/** A long press on the version line opens the developer screen. */
public final class LongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public LongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.activity.startActivity(new Intent(this.activity, DevActivity.class));
        // Returning true consumes the long press, so releasing the finger does not also count as a
        // click.
        return true;
    }
}
