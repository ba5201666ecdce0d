package callbacks;

/** A deferred piece of work, such as a button's click handler. */
public interface Action {
    Object execute();
}
