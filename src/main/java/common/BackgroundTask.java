package common;

import java.util.HashMap;

/** A keyed cache that a parcel reader and its nested readers share. */
public final class BackgroundTask extends HashMap<Object, Object> {
    public BackgroundTask(int capacity) {
        super(capacity);
    }
}
