package messaging;

import android.app.Person;

import androidx.core.graphics.drawable.IconCompat;

/** The person who sends a conversation's messages: a name and an icon. */
public final class MessageSender {
    public CharSequence name;
    public IconCompat icon;

    public Person toPerson() {
        return new Person.Builder().setName(name).setIcon(icon == null ? null : icon.toIcon()).build();
    }
}
