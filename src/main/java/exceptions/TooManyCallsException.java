/*
 * A checked exception that carries a fixed message and no cause.
 */
package exceptions;

/**
 * Thrown when a call is refused because the number of concurrent calls has reached the limit.
 */
public class TooManyCallsException extends Exception {
    public TooManyCallsException() {
        super("Too many concurrent calls");
    }
}
