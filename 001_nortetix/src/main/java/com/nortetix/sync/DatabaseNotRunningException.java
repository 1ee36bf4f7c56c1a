package com.nortetix.sync;

/**
 * Exception thrown when you try to connect to the database but it is not running.
 */
public class DatabaseNotRunningException extends DatabaseException {
    /**
     * Only a message is kept; this class takes no cause.
     */
    public DatabaseNotRunningException(String message) {
        super(message);
    }
}
