/*
 * Checked exception for a cancellation; the no-argument constructor supplies the message
 * "Canceled".
 */
package com.nortetix.exception;

/**
 * Thrown when the user cancels an operation.
 */
public class UserCanceledException extends Exception {

    public UserCanceledException() {
        super("Canceled");
    }

    public UserCanceledException(final String message) {
        super(message);
    }

    public UserCanceledException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
