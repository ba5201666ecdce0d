/*
 * Delayed cleanup that blanks the shown text only if the assistant is still idle when it runs;
 * every mode behaves the same.
 */
package app.onboarding;

public final class IdleResetTask implements Runnable {
  public final int mode;

  public IdleResetTask(int i) {
    this.mode = i;
  }

  @Override
  public final void run() {
    int i = this.mode;
    switch (i) {
      case 0:
        // The idle check keeps a session started during the delay from losing its text.
        if (AgentController.state == AssistantState.IDLE) {
          AgentController.publishText("");
        }
        return;
      case 1:
        if (AgentController.state == AssistantState.IDLE) {
          AgentController.publishText("");
        }
        return;
      default:
        if (AgentController.state == AssistantState.IDLE) {
          AgentController.publishText("");
        }
        return;
    }
  }
}
