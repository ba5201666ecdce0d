/*
 * Forwards assistant-state and text updates to the overlay bubble so its label is redrawn; the
 * payload is only cast and null-checked, never read.
 */
package app.onboarding;

import callbacks.ResultListener;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import il.evlatix.phoneagent.OverlayBubbleService;

/**
 * Shared by two subscriptions. which 0 receives an AssistantState; any other value receives a
 * String. Both only refresh the bubble label.
 */
public final class BubbleCallback implements ResultListener {
    public final int which;
    public final OverlayBubbleService bubble;

    public BubbleCallback(OverlayBubbleService overlayBubbleService, int i) {
        this.which = i;
        this.bubble = overlayBubbleService;
    }

    @Override
    public final Object onText(Object state) {
        int i = this.which;
        OverlayBubbleService overlayBubbleService = this.bubble;
        switch (i) {
            case 0:
                // A payload of the wrong type for which throws ClassCastException before the
                // refresh, and a null payload fails the not-null check.
                AssistantState agentState = (AssistantState) state;
                Intrinsics.checkNotNullParameter(agentState, "it");
                overlayBubbleService.updateLabel();
                break;
            default:
                String text = (String) state;
                Intrinsics.checkNotNullParameter(text, "it");
                overlayBubbleService.updateLabel();
                break;
        }
        // Unit is returned because the listener contract must produce a value.
        return Unit.INSTANCE;
    }
}
