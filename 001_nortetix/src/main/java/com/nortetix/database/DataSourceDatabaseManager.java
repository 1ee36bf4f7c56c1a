/*
 * Obtains each thread's connection from a DataSource and reports a fixed user name given at
 * construction; closing uses the inherited default.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceDatabaseManager extends DatabaseManager {

    private final DataSource dataSource;
    private final String username;

    public DataSourceDatabaseManager(final DataSource dataSource, final String username) {
        this.dataSource = dataSource;
        this.username = username;

    }

    @Override
    protected Connection _openConnection() throws SQLException, ClassNotFoundException {
        // Called only when the current thread has no open connection; the DataSource decides
        // whether this is new or pooled.
        return dataSource.getConnection();
    }

    @Override
    public String getUsername() {
        return username;
    }
}
