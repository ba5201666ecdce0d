/*
 * Click listener that runs its stored Action each time the view is clicked.
 */
package app.onboarding;

import android.view.View;

import callbacks.Action;
import il.evlatix.phoneagent.DevActivity;

/**
 * Every mode runs the action on click.
 */
public final class ActionClickListener implements View.OnClickListener {
  public final int mode;

  public final Action action;

  public ActionClickListener(int i, Action action) {
    this.mode = i;
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    // The value returned by execute() is discarded, and the clicked view is not used.
    switch (this.mode) {
      case 0:
        this.action.execute();
        return;
      case 1:
        this.action.execute();
        return;
      default:
        this.action.execute();
        return;
    }
  }
}
