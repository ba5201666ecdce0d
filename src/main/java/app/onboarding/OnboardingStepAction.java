package app.onboarding;

import android.content.Intent;
import android.net.Uri;

import callbacks.Action;
import il.evlatix.phoneagent.MainActivity;
import il.evlatix.phoneagent.OnboardingActivity;
import kotlin.Unit;

import java.util.Collections;

/**
 * The buttons of the onboarding screens, by mode as renderStep creates them: 0 and 12 move on,
 * 1 to 3 unlock the accessibility service, 4, 5 and 11 go to the phone screen, 6 asks for the
 * permissions, 8 opens the buying page, 9 the install-sources setting and 10 the main screen.
 */
public final class OnboardingStepAction implements Action {
  public final OnboardingActivity activity;

  public final int mode;

  public OnboardingStepAction(OnboardingActivity onboardingActivity, int i) {
    this.activity = onboardingActivity;
    this.mode = i;
  }

  @Override
  public final Object execute() {
    OnboardingActivity activity = this.activity;
    switch (this.mode) {
      case 0:
        activity.advanceStep();
        return Unit.INSTANCE;
      case 1:
      case 3:
        // resumeState 1 turns the screen into the retry variant, shown when the user comes back
        // from the app's details page, where the restricted setting is allowed.
        activity.resumeState = 1;
        activity.renderStep();
        AgentUtils.startFirstActivity(activity, Collections.singletonList(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()))));
        return Unit.INSTANCE;
      case 2:
        // On return, onResume sees resumeState 2 and reopens the accessibility settings once.
        activity.resumeState = 2;
        activity.pendingStep = OnboardingStep.A11Y;
        AgentUtils.startFirstActivity(activity, Collections.singletonList(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()))));
        return Unit.INSTANCE;
      case 4:
      case 5:
      case 11:
        activity.loginMode = "phone";
        activity.renderStep();
        return Unit.INSTANCE;
      case 6:
        // onRequestPermissionsResult moves on once the microphone is granted.
        activity.requestPermissions(AgentUtils.REQUIRED_PERMISSIONS, 1);
        return Unit.INSTANCE;
      case 8:
        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(BrainClient.getServer() + "/buy")));
        return Unit.INSTANCE;
      case 9:
        // onResume checks canRequestPackageInstalls when the user comes back.
        activity.pendingStep = OnboardingStep.UPDATES;
        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
        return Unit.INSTANCE;
      case 10:
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
        return Unit.INSTANCE;
      default:
        // 12: "Not now" on the accessibility step.
        activity.advanceStep();
        return Unit.INSTANCE;
    }
  }
}
