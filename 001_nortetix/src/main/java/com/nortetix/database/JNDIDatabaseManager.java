/*
 * Database manager that takes its connections from a DataSource found through JNDI. The
 * constructor resolves the context name, java:/comp/env by default, then looks up the data source
 * inside that context. A naming failure is logged and thrown as IllegalStateException, so
 * construction fails rather than leaving ds unset. Each _openConnection call asks that DataSource
 * for a new connection, and the optional username is only stored and returned.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.jetbrains.annotations.Nullable;

public class JNDIDatabaseManager extends DatabaseManager {
    private static final Logger log = Logger.getLogger(JNDIDatabaseManager.class.getName());
    private String username;
    private DataSource ds;

    public final DataSource getDataSource() {
        return ds;
    }

    public JNDIDatabaseManager(String dataSourceName) {
        this(dataSourceName, "java:/comp/env");
    }

    public JNDIDatabaseManager(String dataSourceName, String initialContext) {
        this(dataSourceName, initialContext, null);
    }
    public JNDIDatabaseManager(String dataSourceName, String initialContext, @Nullable String username) {
        this.username = username;

        try {
            Context initCtx = new InitialContext();
            // The data source name is resolved relative to this context, not from the root.
            Context envCtx = (Context) initCtx.lookup(initialContext);
            ds = (DataSource) envCtx.lookup(dataSourceName);
        } catch (NamingException e) {
            final String errMsg = "An error occurred while creating a JNDI data source";
            log.log(Level.SEVERE, errMsg, e);
            throw new IllegalStateException(errMsg, e);
        }
    }

    protected Connection _openConnection() throws SQLException {
        return ds.getConnection();
    }

    public String getUsername() {
        return username;
    }
}
