package tb.sccengine.scc.exception;

/**
 * Thrown by MainThreadGuard when an engine call is made off the main thread.
 */
public class MainThreadException extends RuntimeException {

    public MainThreadException() {
        super("SccEngine must be called on the main thread");
    }
}
