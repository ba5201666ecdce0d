package messaging;

import android.app.PendingIntent;

import androidx.core.graphics.drawable.IconCompat;

/** What a bubble shows and opens. Flag 1 expands the bubble on post, flag 2 hides its notification. */
public final class BubbleSpec {
    public PendingIntent intent;
    public IconCompat icon;
    public int desiredHeight;
    public int flags;
}
