/*
 * The three assistant states; AgentUtils and StateCallback switch on their ordinals, so their
 * order matters.
 */
package app.onboarding;

public enum AssistantState {
    IDLE,
    LISTENING,
    SENDING
}
