package app.startup;

/** Thrown where a state was reached that the code does not handle, or an initializer failed. */
public final class UnreachableStateException extends RuntimeException {
    public UnreachableStateException() {
    }

    public UnreachableStateException(Throwable cause) {
        super(cause);
    }
}
