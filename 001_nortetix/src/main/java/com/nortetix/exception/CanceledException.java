package com.nortetix.exception;

/**
 * Thrown when an operation is canceled, by the user or by the program.
 */
public class CanceledException extends UserCanceledException {

    public CanceledException() {
        super();
    }

    public CanceledException(final String message) {
        super(message);
    }

    public CanceledException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
