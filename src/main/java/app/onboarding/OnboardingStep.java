package app.onboarding;

import kotlin.collections.AbstractList;

/**
 * The onboarding screens in the order they are shown. OnboardingActivity walks STEPS by ordinal,
 * so the declaration order is the walk order and READY must stay last.
 */
public enum OnboardingStep {
  WELCOME,
  KEY,
  MIC,
  A11Y,
  UPDATES,
  READY;

  public static final AbstractList<OnboardingStep> STEPS = new AbstractList<OnboardingStep>() {
    @Override
    public int getSize() {
      return OnboardingStep.values().length;
    }

    @Override
    public OnboardingStep get(int index) {
      return OnboardingStep.values()[index];
    }
  };
}
