/*
 * Turns a BubbleSpec into platform bubble metadata, reading its flag bits through the platform's
 * own constants.
 */
package messaging;

import android.app.Notification;

public final class BubbleMetadataFactory {

    public static Notification.BubbleMetadata create(BubbleSpec spec) {
        // Each flag is tested on its own, so flags 3 both expands the bubble and suppresses its
        // notification.
        return new Notification.BubbleMetadata.Builder(spec.intent, spec.icon.toIcon())
                .setDesiredHeight(spec.desiredHeight)
                .setAutoExpandBubble((spec.flags & Notification.BubbleMetadata.FLAG_AUTO_EXPAND_BUBBLE) != 0)
                .setSuppressNotification((spec.flags & Notification.BubbleMetadata.FLAG_SUPPRESS_NOTIFICATION) != 0)
                .build();
    }
}
