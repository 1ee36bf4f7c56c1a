package com.nortetix.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * A DatabaseManager that hands out an already existing connection and never closes it.
 */
public final class ExistingConnectionDatabaseManager extends DatabaseManager {

    /**
     * Every thread that calls openConnection gets this same connection.
     */
    private final Connection connection;
    private final String username;

    /**
     * Creates a new DatabaseManager with no user name
     */
    public ExistingConnectionDatabaseManager(final Connection connection) {
        this(connection, null);
    }

    public ExistingConnectionDatabaseManager(final Connection connection, @Nullable final String username) {
        this.connection = connection;
        // username may be null, and getUsername then returns null.
        this.username = username;
    }

    @Override
    protected Connection _openConnection() throws SQLException, ClassNotFoundException {
        // If this connection is closed elsewhere, openConnection returns it still closed, and
        // getConnection then throws.
        return connection;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * No-op; the existing connection doesn't get closed by this class.
     */
    @Override
    protected void _closeConnection(Connection connection) throws SQLException {
        // No-op
    }
}
