/*
 * Opens JDBC connections for the DatabaseManager base class from a driver class name, URL and
 * credentials set at construction; _openConnection asks DriverManager for a new connection on each
 * call.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SimpleDatabaseManager extends DatabaseManager {
	private String dbUsername;
	private String dbPassword;
	private String dbUrl;
	private String driverClassname;

	public SimpleDatabaseManager(String driverClassname, String dbUrl, String dbUsername, String dbPassword) {
		this.driverClassname = driverClassname;
		this.dbUrl = dbUrl;
		this.dbUsername = dbUsername;
		this.dbPassword = dbPassword;
	}

	@Override
	protected Connection _openConnection() throws SQLException, ClassNotFoundException {
		// A null driver name skips explicit loading and relies on drivers DriverManager already
		// knows.
		if (driverClassname != null) {
			Class.forName(driverClassname);
		}
		return DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
	}

	@Override
	public String getUsername() {
		return dbUsername;
	}

}
