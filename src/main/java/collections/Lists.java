package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Lists {
    /** A copy, so the source may change while the copy is iterated. */
    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }

    public static <T> T firstOrNull(List<T> items) {
        return items.isEmpty() ? null : items.get(0);
    }
}
