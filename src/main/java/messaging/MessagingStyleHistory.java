/*
 * Adds a message to a platform MessagingStyle as a historic message, not a current one.
 */
package messaging;

import android.app.Notification;

public final class MessagingStyleHistory {

    public static void addHistoricMessage(Notification.MessagingStyle style, Notification.MessagingStyle.Message message) {
        style.addHistoricMessage(message);
    }
}
