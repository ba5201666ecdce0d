package tracing;

import android.os.Trace;

public final class TraceFlags {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
