package parcel.writer;

import android.util.ArrayMap;

/** Keyed entries in a parcel: a writer opens an entry by key, a reader finds one by key. */
public abstract class ParcelWriterBase {
    public final ArrayMap sublog;
    public final ArrayMap offsetsKeys;
    public final ArrayMap tags;

    public ParcelWriterBase(ArrayMap sublog, ArrayMap offsetsKeys, ArrayMap tags) {
        this.sublog = sublog;
        this.offsetsKeys = offsetsKeys;
        this.tags = tags;
    }

    /** A reader over the entry just found, sharing this one's caches. */
    public abstract ParcelWriterBase beginNested();

    /** Moves to the value of the entry with this key; false when there is none. */
    public abstract boolean findKey(int key);

    /** Starts a new entry with this key; the value is written after it. */
    public abstract void writeKey(int key);
}
