package messaging;

import java.util.ArrayList;

/** A conversation as the user sees it: current and historic messages, and whether it is a group. */
public final class ConversationSpec {
    public final MessageSender user;
    public final ArrayList<ChatMessage> messages = new ArrayList<>();
    public final ArrayList<ChatMessage> historicMessages = new ArrayList<>();
    public Boolean groupConversation;
    /** The notification this conversation is the style of; set by NotifyParams.setConversation. */
    public NotifyParams params;

    public ConversationSpec(MessageSender user) {
        this.user = user;
    }
}
