/*
 * Provides one shared exception instance with an empty stack trace, so throwing it repeatedly
 * allocates no new exception.
 */
package unnamed;

public final class SharedStacklessException extends StacklessException {
    public static final SharedStacklessException INSTANCE;

    static {
        SharedStacklessException sharedStacklessException = new SharedStacklessException();
        INSTANCE = sharedStacklessException;
        sharedStacklessException.setStackTrace(StacklessException.EMPTY_STACK);
    }
}
