/*
 * Converter that reads column values from a ResultSet by index or name with getObject, unchanged,
 * and leaves writing to the base SqlConverter behaviour.
 */
package com.nortetix.database;

import java.sql.ResultSet;
import java.sql.SQLException;

class NoOpConverter extends SqlConverter {
    @Override
    public Object sqlToJava(final ResultSet rs, int columnIndex) throws SQLException {

        return rs.getObject(columnIndex);
    }

    @Override
    public Object sqlToJava(final ResultSet rs, final String name) throws SQLException {

        return rs.getObject(name);
    }

    @Override
    public Object javaToSql(final Object valueToWrite) {

        return super.javaToSql(valueToWrite);
    }
}
