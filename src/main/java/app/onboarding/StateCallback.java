/*
 * A single ResultListener that serves five unrelated roles, chosen by which, each casting target
 * and the payload to the types its role expects. Role 0 maps a ResolveInfo to its lower-cased
 * label. Roles 1 to 4 react to an AssistantState by updating the bubble view's animation, the
 * voice session's status text and visibility, the bubble activity's label, or a developer screen's
 * state line. Any other value renders a collection element as text. A which/target pair that does
 * not match fails with ClassCastException.
 */
package app.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import il.evlatix.phoneagent.AgentBubbleView;
import il.evlatix.phoneagent.BubbleActivity;
import il.evlatix.phoneagent.DevActivity;
import il.evlatix.phoneagent.R;
import app.startup.UnreachableStateException;
import callbacks.ResultListener;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public final class StateCallback implements ResultListener {
    public final int which;
    public final Object target;

    public StateCallback(int i, Object obj) {
        this.which = i;
        this.target = obj;
    }

    @Override
    public final Object onText(Object state) {
        int i = this.which;
        // IDLE is the reference state: leaving it starts the animation or marks the session shown,
        // and returning to it stops or hides them.
        AssistantState agentState = AssistantState.IDLE;
        Object obj = this.target;
        switch (i) {
            case 0:
                PackageManager packageManager = (PackageManager) obj;
                ResolveInfo r2 = (ResolveInfo) state;
                Intrinsics.checkNotNullParameter(r2, "r");
                // Locale.ROOT keeps the lower-casing independent of the device language.
                String lowerCase = r2.loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 1:
                AgentBubbleView agentBubbleView = (AgentBubbleView) obj;
                AssistantState s = (AssistantState) state;
                Intrinsics.checkNotNullParameter(s, "s");
                agentBubbleView.state = s;
                ValueAnimator valueAnimator = agentBubbleView.animator;
                // The animation runs in every non-idle state; the isRunning check avoids
                // restarting it on a LISTENING to SENDING change.
                if (s == agentState) {
                    valueAnimator.cancel();
                } else if (!valueAnimator.isRunning()) {
                    valueAnimator.start();
                }
                agentBubbleView.invalidate();
                return Unit.INSTANCE;
            case 2:
                AgentVoiceSession agentVoiceSession = (AgentVoiceSession) obj;
                AssistantState s2 = (AssistantState) state;
                Intrinsics.checkNotNullParameter(s2, "s");
                TextView textView = agentVoiceSession.transcriptView;
                Context context = agentVoiceSession.service;
                String string = null;
                // The status text is set only when the session has a view; the visibility
                // bookkeeping below runs either way.
                if (textView != null) {
                    int ordinal = s2.ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                // Reached only if AssistantState gains a fourth constant.
                                throw new UnreachableStateException();
                            }
                            string = context.getString(R.string.sending);
                        } else {
                            string = context.getString(R.string.listening);
                        }
                    } else {
                        string = context.getString(R.string.tap_to_talk);
                    }
                    textView.setText(string);
                }
                // hide runs only on the change into IDLE while shown, so repeated IDLE updates do
                // not hide twice; any non-idle state marks the session shown again.
                if (s2 == agentState && agentVoiceSession.shown) {
                    agentVoiceSession.shown = false;
                    agentVoiceSession.hide();
                } else if (s2 != agentState) {
                    agentVoiceSession.shown = true;
                }
                return Unit.INSTANCE;
            case 3:
                BubbleActivity bubbleActivity = (BubbleActivity) obj;
                AssistantState s3 = (AssistantState) state;
                Intrinsics.checkNotNullParameter(s3, "s");
                TextView textView2 = bubbleActivity.findViewById(R.id.label);
                int ordinal2 = s3.ordinal();
                if (ordinal2 != 0) {
                    if (ordinal2 != 1) {
                        if (ordinal2 != 2) {
                            throw new UnreachableStateException();
                        }
                        string = bubbleActivity.getString(R.string.sending);
                    } else {
                        string = bubbleActivity.getString(R.string.listening);
                    }
                } else {
                    string = bubbleActivity.getString(R.string.tap_to_talk);
                }
                textView2.setText(string);
                return Unit.INSTANCE;
            case 4:
                DevActivity devActivity = (DevActivity) obj;
                AssistantState s4 = (AssistantState) state;
                Intrinsics.checkNotNullParameter(s4, "s");
                ((TextView) devActivity.findViewById(R.id.dev_state)).setText("state: " + s4);
                return Unit.INSTANCE;
            default:
                // Renders one element of a collection; an element that is the collection itself
                // prints as a placeholder instead of recursing.
                return state == ((kotlin.collections.AbstractCollection) obj) ? "(this Collection)" : String.valueOf(state);
        }
    }
}
