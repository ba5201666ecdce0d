/*
 * Creates a platform MessagingStyle for the given user and sets whether it is a group
 * conversation, with each call passed straight to the platform.
 */
package messaging;

import android.app.Notification;
import android.app.Person;

public final class MessagingStyleCompat {

    public static Notification.MessagingStyle create(Person user) {
        return new Notification.MessagingStyle(user);
    }

    public static void setGroupConversation(Notification.MessagingStyle style, boolean isGroupConversation) {
        style.setGroupConversation(isGroupConversation);
    }
}
