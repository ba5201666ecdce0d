package app.onboarding;

import il.evlatix.phoneagent.OnboardingActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Mode 2 looks up the plan bought for the install token of the deep link. A plan found is offered
 * for confirmation ("found"); no token, no plan or no connection leads to phone sign-in.
 */
public final class InstallClaimTask implements Runnable {
  public final OnboardingActivity activity;

  public final int mode;

  public InstallClaimTask(OnboardingActivity onboardingActivity, int i) {
    this.activity = onboardingActivity;
    this.mode = i;
  }

  @Override
  public final void run() {
    OnboardingActivity activity = this.activity;
    String token = AgentUtils.prefs.getString("install_token", "");
    JSONObject resp = token == null || token.isEmpty() ? null : BrainClient.postPublic("/pay/claim/lookup", new JSONObject(Map.of("token", token)));
    boolean found = resp != null && resp.optBoolean("found");
    activity.runOnUiThread(() -> {
      // A user who has meanwhile chosen another way to sign in keeps that screen.
      if (activity.step != OnboardingStep.KEY || !"lookup".equals(activity.loginMode)) {
        return;
      }
      if (found) {
        activity.planName = resp.optString("name");
      }
      activity.loginMode = found ? "found" : "phone";
      activity.renderStep();
    });
  }
}
