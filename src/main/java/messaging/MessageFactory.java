/*
 * Builds one platform MessagingStyle message, passing the text, timestamp and sender unchanged.
 */
package messaging;

import android.app.Notification;
import android.app.Person;

public final class MessageFactory {

    public static Notification.MessagingStyle.Message create(CharSequence text, long timestamp, Person sender) {
        return new Notification.MessagingStyle.Message(text, timestamp, sender);
    }
}
