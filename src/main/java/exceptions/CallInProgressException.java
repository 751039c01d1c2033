/*
 * A checked exception that carries a fixed message and no cause.
 */
package exceptions;

/**
 * Thrown when a new outgoing call is refused because an incoming call is still waiting to be
 * answered.
 */
public class CallInProgressException extends Exception {
    public CallInProgressException() {
        super("An incoming call is in progress");
    }
}
