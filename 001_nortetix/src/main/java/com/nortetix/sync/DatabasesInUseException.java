package com.nortetix.sync;

/**
 * This is thrown when a sync can't open the database because it's open by someone else.
 */
public class DatabasesInUseException extends AbortException {
    /**
     * Always not client initiated, since another user holds the database.
     */
    public DatabasesInUseException(String message) {
        super(message, false);
    }
}
