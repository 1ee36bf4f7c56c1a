package com.nortetix.database;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Manages one database connection per thread.
 * <p>
 * Subclasses only need to implement the methods to supply connections for a particular environment.
 */
public abstract class DatabaseManager implements AutoCloseable {
    /**
     * Each thread gets its own connection. Other threads never see it, so every thread must open
     * and close its own.
     */
    private final ThreadLocal<Connection> connectionThreadLocal = new ThreadLocal<Connection>();

    /**
     * Opens a connection. If a connection is already in use by the current thread, that connection is returned,
     * otherwise a new connection is opened.
     *
     * @return - a database Connection available for the current thread
     */
    public final Connection openConnection() throws SQLException {
        Connection threadConnection = connectionThreadLocal.get();

        // A connection that has been closed is replaced, so openConnection can be called again
        // after the connection is closed directly.
        if (threadConnection == null || threadConnection.isClosed()) {
            try {
                threadConnection = _openConnection();
                connectionThreadLocal.set(threadConnection);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        return threadConnection;
    }

    /**
     * Opens a new connection for the current thread.
     */
    protected abstract Connection _openConnection() throws SQLException, ClassNotFoundException;

    /**
     * The user name of the person creating/updating database content using the resulting connection.
     */
    public abstract String getUsername();

    /**
     * Returns the connection in use by the current thread. The only way to open a connection
     * is to call openConnection().
     *
     * @throws IllegalStateException if no connection is open
     * @return - the current connection.
     */
    public final Connection getConnection() throws IllegalStateException {
        Connection threadConnection = connectionThreadLocal.get();
        if (threadConnection == null) {
            throw new IllegalStateException("A connection has never been opened; you must call openConnection() first.");
        }
        try {
            // Unlike openConnection, this never reopens a closed connection.
            if (threadConnection.isClosed()) {
                throw new IllegalStateException("A connection exists, but it has been closed.");
            }
            return threadConnection;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes and releases system resources for an open connection.
     */
    public final void closeConnection() throws SQLException {
        Connection threadConnection = connectionThreadLocal.get();
        // The thread-local entry is removed only after _closeConnection returns. If closing
        // throws, the entry stays and openConnection may hand the same connection out again.
        if (threadConnection != null && !threadConnection.isClosed()) {
            _closeConnection(threadConnection);
            connectionThreadLocal.remove();
        }
    }

    /**
     * Closes the given connection, in the context of having to possibly do other uncommitting of resources,
     * un-JNDI-ing an object, or removing an object from a local threadpool.
     */
    protected void _closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    /**
     * Closes the current thread's open connection.
     */
    public void close() throws IOException {
        // Lets try-with-resources close only the current thread's connection.
        try {
            closeConnection();
        } catch (SQLException e) {
            throw new IOException("Could not close connection in " + this, e);
        }
    }

}
