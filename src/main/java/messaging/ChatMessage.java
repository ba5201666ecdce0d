/*
 * Holds one message of a conversation and converts lists of messages into the bundle array that
 * notification extras carry.
 */
package messaging;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.List;

public final class ChatMessage {
    public final CharSequence text;
    public final long timestamp;
    public final MessageSender sender;

    public ChatMessage(CharSequence text, long timestamp, MessageSender sender) {
        this.text = text;
        this.timestamp = timestamp;
        this.sender = sender;
    }

    /** One bundle a message, under the keys that the platform's MessagingStyle reads back. */
    public static Parcelable[] toParcelables(List<ChatMessage> messages) {
        // The array keeps the list's size and order, and an empty list gives an empty array.
        Parcelable[] bundles = new Parcelable[messages.size()];
        for (int i = 0; i < bundles.length; i++) {
            ChatMessage message = messages.get(i);
            Bundle bundle = new Bundle();
            // A null text or a null sender leaves its keys out instead of storing nulls, while the
            // time is always written.
            if (message.text != null) {
                bundle.putCharSequence("text", message.text);
            }
            bundle.putLong("time", message.timestamp);
            if (message.sender != null) {
                bundle.putCharSequence("sender", message.sender.name);
                // The sender is written twice, once as its name in plain text and once as a full
                // Person.
                bundle.putParcelable("sender_person", message.sender.toPerson());
            }
            bundles[i] = bundle;
        }
        return bundles;
    }
}
