/*
 * Adds a current message to a platform MessagingStyle or sets its conversation title, calling the
 * style directly.
 */
package messaging;

import android.app.Notification;

public final class MessagingStyleEditor {

    public static void addMessage(Notification.MessagingStyle style, Notification.MessagingStyle.Message message) {
        style.addMessage(message);
    }

    public static void setConversationTitle(Notification.MessagingStyle style, CharSequence title) {
        style.setConversationTitle(title);
    }
}
