package tuples;

/** A key and its value, for building the app's small maps. */
public final class MascotEntry<K, V> {
    public final K first;
    public final V second;

    public MascotEntry(K first, V second) {
        this.first = first;
        this.second = second;
    }
}
