/*
 * Activity action chosen by mode: mode 0 leaves the main activity by launching a home screen and
 * then finishing, and any other mode reports the activity as fully drawn.
 */
package app.onboarding;

import android.app.Activity;
import android.content.Intent;

import activity.BaseActivity;
import callbacks.Action;
import il.evlatix.phoneagent.MainActivity;
import kotlin.Unit;
import util.IntentUtils;

public final class HomeNavigationAction implements Action {
  public final int mode;

  public final Activity activity;

  public HomeNavigationAction(Activity activity, int i) {
    this.mode = i;
    this.activity = activity;
  }

  @Override
  public final Object execute() {
    int i = this.mode;
    Activity activity = this.activity;
    switch (i) {
      case 0:
        // Mode 0 expects a MainActivity and the default mode a BaseActivity; any other type fails
        // the cast.
        MainActivity mainActivity = (MainActivity) activity;
        // Try each home launcher in turn until one starts.
        for (Intent intent :
            IntentUtils.candidateIntents(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"))) {
          try {
            // The first start that does not throw ends the loop.
            mainActivity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            break;
          } catch (Exception unused) {
          }
        }
        // The activity finishes even when none of the candidates could be started.
        mainActivity.finish();
        return Unit.INSTANCE;
      // This branch returns null, unlike mode 0, which returns Unit.INSTANCE.
      default:
        ((BaseActivity) activity).reportFullyDrawn();
        return null;
    }
  }
}
