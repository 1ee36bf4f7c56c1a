package com.nortetix.sync;

/**
 * This is thrown when a database is not available: it doesn't exist, or is closed, or the Data API extended privilege is not enabled.
 */
public class NoSuchDatabaseException extends DatabaseException {
    /**
     * E.g. host "srv" and database "Sales" gives "The database 'Sales' is not available on server
     * 'srv'...".
     */
    public NoSuchDatabaseException(String hostname, String databaseName) {
        this("The database '" + databaseName + "' is not available on server '" + hostname +
                "'. Either it does not exist, or it's closed, or the Data API extended privilege is not enabled.");
    }

    public NoSuchDatabaseException(String message) {
        super(message);
    }
}
