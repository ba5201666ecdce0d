/*
 * Turns each press of the system accessibility button into a call to AgentController's listening
 * toggle, with the owning accessibility service as the Context.
 */
package app.onboarding;

import android.accessibilityservice.AccessibilityButtonController;

import il.evlatix.phoneagent.AgentAccessibilityService;

public final class AccessibilityTrigger extends AccessibilityButtonController.AccessibilityButtonCallback {
  public final AgentAccessibilityService service;

  public AccessibilityTrigger(AgentAccessibilityService agentAccessibilityService) {
    this.service = agentAccessibilityService;
  }

  @Override
  public final void onClicked(AccessibilityButtonController accessibilityButtonController) {
    AssistantState assistantState = AgentController.state;
    // Each press goes through the same toggle that the voice session and bubble clicks use.
    AgentController.toggleListening(this.service);
  }
}
