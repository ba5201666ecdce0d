package apicompat;

import android.content.pm.ShortcutInfo;

/** Builder calls that exist from API 33 on. */
public final class Api33 {

    /** The shortcut shows on every surface, the launcher included. */
    public static void apply(ShortcutInfo.Builder builder) {
        builder.setExcludedFromSurfaces(0);
    }
}
