package messaging;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import locus.LocusHolder;

/** The parts of a notification that are set before its builder is filled. */
public final class NotifyParams {
    public Context context;
    public ArrayList<MessageSender> people;
    public boolean allowSystemGeneratedActions;
    public String shortcutId;
    public LocusHolder locusId;
    public CharSequence contentTitle;
    public BubbleSpec bubbleMetadata;
    public String category;
    public Bundle extras;
    public ConversationSpec style;

    public void setConversation(ConversationSpec spec) {
        this.style = spec;
        spec.params = this;
    }
}
