package shortcuts;

import android.content.Context;
import android.content.pm.ShortcutManager;

import java.util.Collections;
import java.util.List;

public final class ShortcutRegistry {

    /** Found once a process, on the first published shortcut. */
    public static ShortcutSaver saver;

    /** Listeners for shortcut changes. The app registers none, so the list is empty. */
    public static List<Object> getListeners(Context ctx) {
        return Collections.emptyList();
    }

    public static void reportShortcutUsed(Context ctx) {
        ctx.getSystemService(ShortcutManager.class).reportShortcutUsed("agent");
    }
}
