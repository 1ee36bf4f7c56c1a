package com.nortetix.core;

/**
 * A checked exception whose message is meant to be shown to the user as it is.
 */
public class FeedbackException extends Exception {

    public FeedbackException(final String message) {
        super(message);
    }

    public FeedbackException(final Throwable cause) {
        super(cause);
    }

    public FeedbackException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
