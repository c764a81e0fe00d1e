/*
 * Base class for exceptions that skip stack capture. fillInStackTrace records nothing, and
 * EMPTY_STACK gives subclasses an empty trace to set explicitly.
 */
package unnamed;

public abstract class StacklessException extends Exception {
    public static final boolean isSurefireRun = System.getProperty("surefire.test.class.path") != null;
    public static final StackTraceElement[] EMPTY_STACK = new StackTraceElement[0];

    public StacklessException() {
    }

    @Override // java.lang.Throwable
    public final Throwable fillInStackTrace() {
        synchronized (this) {
        }
        return null;
    }

    public StacklessException(Throwable cause) {
        super(cause);
    }
}
