package shortcuts;

import android.content.Context;
import android.content.Intent;

import androidx.core.graphics.drawable.IconCompat;

import locus.LocusHolder;
import messaging.MessageSender;

/** A shortcut before it is built: who it talks to, how it looks and what it opens. */
public final class ShortcutSpec {
    public Context context;
    public String label;
    public MessageSender[] persons;
    public IconCompat icon;
    public LocusHolder locusId;
    public Intent[] intents;
}
