package com.nortetix.sync;

/**
 * A failure reported by, or while talking to, a database.
 */
public class DatabaseException extends Exception {

    public DatabaseException(final String message) {
        super(message);
    }

    public DatabaseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
