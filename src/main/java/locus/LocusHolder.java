package locus;

import android.content.LocusId;

/** The locus of the one conversation the app has; it shares the id of its shortcut, "agent". */
public final class LocusHolder {
    public final LocusId id = new LocusId("agent");
}
