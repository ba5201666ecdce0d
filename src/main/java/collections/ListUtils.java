package collections;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {
    /** A fixed-size list backed by the array, in array order. */
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
