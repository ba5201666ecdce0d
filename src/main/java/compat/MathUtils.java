package compat;

import android.os.Trace;

public final class MathUtils {
    public static void beginSection(String name) {
        Trace.beginSection(name);
    }
}
