package refs;

/** A mutable boolean shared between callbacks, so that work runs only once. */
public final class Flag {
    public boolean value;
}
