/*
 * Writes and scans keyed entries in an Android Parcel. Each entry is an int size, an int key and
 * then the value bytes. writeKey back-patches the previous entry's size when the next key starts,
 * and records where each key's entry begins. findKey walks forward from position, jumping by each
 * entry's size. beginNested creates a child over the same parcel and shared maps, with a deeper
 * prefix.
 */
package parcel.writer;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.SparseIntArray;

/**
 * Parcel-backed entries: each entry is its size, its key and then its value.
 * The size of an entry is filled in when the next key is written.
 */
public final class ParcelWriter extends ParcelWriterBase {

    /**
     * Maps each written key to the parcel offset of its size slot.
     */
    public final SparseIntArray offsets = new SparseIntArray();

    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;

    public final String prefix;

    /**
     * The last key read by findKey; it is -1 before any entry has been read.
     */
    public int readKey = -1;

    public int position;
    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
            new ArrayMap(0), new ArrayMap(0), new ArrayMap(0));
    }

    @Override
    public final ParcelWriter beginNested() {
        Parcel parcel = this.parcel;
        int position = parcel.dataPosition();
        int endPosition = this.position;
        // If nothing has been read yet, the child is bounded by this writer's end; otherwise it is
        // bounded by the position reached.
        if (endPosition == startPosition)
            endPosition = this.endPosition;  // else the last read end
        return new ParcelWriter(parcel, position, endPosition, prefix + "  ",
                sublog, offsetsKeys, tags);
    }

    public int openKey = -1;

    public ParcelWriter(Parcel parcel,
                        int startPosition, int endPosition, String prefix,
                        ArrayMap sublog, ArrayMap offsetsKeys, ArrayMap tags) {
        super(sublog, offsetsKeys, tags);

        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;

        this.prefix = prefix;
    }

    @Override
    public final boolean findKey(int keyWanted) {
        while (position < endPosition) {
            int key = readKey;
            if (key == keyWanted)
                return true;
            // Keys are ordered as decimal strings. For a wanted key of 10 and a current key of 9,
            // "9" sorts after "10", so the search stops. For a wanted key of 9 and a current key
            // of 10, it keeps scanning.
            if (String.valueOf(key).compareTo(String.valueOf(keyWanted)) > 0)
                return false;

            int currentPosition = position;
            parcel.setDataPosition(currentPosition);

            // The size counts from the size slot itself, so position plus size lands on the next
            // entry's size slot.
            int entrySize = parcel.readInt();
            readKey = parcel.readInt();

            position = currentPosition + entrySize;
        }
        // Covers the entry read in the last loop pass, whose key was never compared inside the
        // loop.
        return readKey == keyWanted;
    }

    @Override
    public final void writeKey(int key) {
        // openKey is -1 before the first key, so nothing is patched then.
        if (openKey >= 0) {
            int offsetOfOpen = offsets.get(openKey);

            int currentPosition = parcel.dataPosition();
            parcel.setDataPosition(offsetOfOpen);
            // Example: an entry starts at offset 100 and the next key begins at 112, so 12 is
            // written (size int, key int and a 4-byte value).
            parcel.writeInt(currentPosition - offsetOfOpen);
            parcel.setDataPosition(currentPosition);
        }

        openKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);  // size placeholder, filled in when the next key is written
        parcel.writeInt(key);
    }
}
