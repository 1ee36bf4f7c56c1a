/*
 * A serializable value object for one database name, with equality and display both based on that
 * name.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One database (or hosted file) that the server lists for a connection.
 */
public class DatabaseInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String dbName;

  public DatabaseInfo(final String dbName) {
    this.dbName = dbName;
  }

  public String getDbName() {
    return dbName;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Two instances are equal when their names match, and a null name counts as equal to another
    // null name.
    return Objects.equals(dbName, ((DatabaseInfo) o).dbName);
  }

  @Override
  public int hashCode() {
    // Uses the same name as equals, so equal objects hash alike.
    return Objects.hashCode(dbName);
  }

  @Override
  public String toString() {
    // Returns the bare name, so lists and combo boxes show it directly.
    return dbName;
  }
}
