package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.MascotEntry;

public final class MapUtils {
    /** A HashMap capacity that holds the given number of entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }

    /** Puts every entry into the map, in array order. */
    public static <K, V> void putAll(MascotEntry<K, V>[] entries, Map<K, V> map) {
        for (MascotEntry<K, V> entry : entries)
            map.put(entry.first, entry.second);
    }

    /** An insertion-ordered map of the entries; a later entry replaces an earlier one with the same key. */
    public static <K, V> Map<K, V> mapOf(MascotEntry<K, V>[] entries) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>(mapCapacity(entries.length));
        putAll(entries, map);
        return map;
    }
}
