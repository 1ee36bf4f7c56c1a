/*
 * Static JDBC helpers: quiet closing that logs instead of throwing, binding positional arguments,
 * quoting identifiers, dumping result sets as tab-separated text, and mapping values to and from
 * java.sql.Types codes. The largest path, insertEmptyRecord, reads a table's index and column
 * metadata to find NOT NULL columns that no default, remark or unique index fills. It gives each
 * of them a placeholder from randomValueForType and runs the insert asking for generated keys.
 * fetchFullRowAfterUpdate turns a result whose first column is a row id into the full row by
 * selecting on that id. No state is kept apart from the logger.
 */
package com.nortetix.database;

import com.nortetix.data.BasicTypeConverter;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCUtils {
    private static final Logger log = Logger.getLogger(JDBCUtils.class.getName());

    public static
    void closeQuietly(final PreparedStatement ps) {
        // A null statement fails inside the try and is logged like any other close failure,
        // because every Throwable is caught.
        try { ps.close(); } catch (Throwable e) { log.log(Level.WARNING, "Unable to close " + ps, e); }
    }

    public static
    void closeQuietly(final Connection connection) {
        // Null is ignored; only SQLException is caught, so any runtime exception from close still
        // propagates.
        if (connection != null) {
            try { connection.close(); } catch (SQLException e) { log.log(Level.WARNING, "Unable to close " + connection, e); }
        }
    }

    public static
    void closeQuietly(final ResultSet rs) {
        if (rs != null) {
            try { rs.close(); } catch (SQLException e) { log.log(Level.WARNING, "Unable to close " + rs, e); }
        }
    }

    public static
    void populateArgs(final PreparedStatement ps, final Object[] args) throws SQLException {
        // A null array binds nothing and leaves existing parameter values as they were.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, so args[0] binds to parameter 1; setObject leaves
                // the SQL type choice to the driver based on the Java type.
                ps.setObject(i+1, args[i]);
            }
        }
    }

    public static
    String quoteIdentifier(@NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {
        // Builds schema.table.field with each non-empty part wrapped in quoteString. With quote "
        // , schema s, table a"b and field c the result is "s"."a""b"."c"; with only a field it is
        // "c"; an empty table drops the schema too, and all parts empty give an empty string.
        StringBuilder sb = new StringBuilder();

        if (!StringUtils.isEmpty(tableName)) {
            // Embedded quote characters are doubled.
            tableName = tableName.replace(quoteString, quoteString + quoteString);

            sb.append(quoteString);
            // The schema is emitted only together with a table; its closing quote, the dot and the
            // table's opening quote are appended here so the table name follows directly.
            if (!StringUtils.isEmpty(schema)) {
                schema = schema.replace(quoteString, quoteString + quoteString);
                sb.append(schema).append(quoteString).append('.').append(quoteString);
            }
            sb.append(tableName).append(quoteString);

            // The dot separator is added only when a field follows.
            if (!StringUtils.isEmpty(fieldName)) {
                sb.append('.');
            }
        }

        if (!StringUtils.isEmpty(fieldName)) {
            fieldName = fieldName.replace(quoteString, quoteString + quoteString);

            sb.append(quoteString).append(fieldName).append(quoteString);
        }

        return sb.toString();
    }

    /**
     * Dump a result set to the given output, or to the log if no output is given.
     * @param rewindOneRow Whether to print the current row before advancing.
     */
    public static void dumpResultSet(ResultSet rs, @Nullable Appendable output, boolean rewindOneRow) throws SQLException {
        try {
            final ResultSetMetaData meta = rs.getMetaData();

            final Appendable _output;
            // Without an output, the text collects in a StringBuilder and is logged at INFO once
            // the loop ends.
            if (output == null) {
                _output = new StringBuilder();
            } else {
                _output = output;
            }

            // Header row: each column name followed by a tab, so columns id and name give id, tab,
            // name, tab, including the trailing tab.
            for (int n=0; n<meta.getColumnCount(); n++) {
                _output.append(meta.getColumnName(n+1)).append("\t");
            }

            boolean skipRow = rewindOneRow;
            // With rewindOneRow the first pass skips next() and prints the row the cursor already
            // sits on; every later row is reached by next(), each on a new line, and the cursor
            // ends after the last row.
            while (skipRow || rs.next()) {
                _output.append("\n");
                dumpRow(rs, meta, _output);
                skipRow = false;
            }

            if (output == null) {
                log.info(_output.toString());
            }
        } catch (IOException e) {
            // Appendable declares IOException; it is rethrown unchecked so callers only have to
            // handle SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats only the current row without moving the cursor, so it can be used inside a caller's
     * own next() loop.
     */
    public static String dumpRow(ResultSet rs) throws SQLException {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            dumpRow(rs, rs.getMetaData(), stringBuilder);
            return stringBuilder.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void dumpRow(ResultSet rs, ResultSetMetaData meta, Appendable _output) throws SQLException, IOException {
        for (int n=0; n<meta.getColumnCount(); n++) {
            Object value = rs.getObject(n+1);
            // String.valueOf turns SQL NULL into the text null, and every value, the last
            // included, is followed by a tab.
            String stringValue = String.valueOf(value);
            _output.append(stringValue).append("\t");
        }
    }

    /**
     * Starts from the next row, never the current one, and returns the text instead of logging it.
     */
    public static String dumpResultSet(ResultSet rs) throws SQLException {
        StringBuilder sb = new StringBuilder();
        dumpResultSet(rs, sb, false);
        return sb.toString();
    }

    /**
     * Uses column labels, so SQL aliases appear instead of underlying column names; order follows
     * the result set's columns.
     */
    public static Collection<? extends String> columnLabelsFor(final ResultSet currentRow) throws SQLException {
        final ResultSetMetaData metaData = currentRow.getMetaData();
        final int columnCount = metaData.getColumnCount();
        final ArrayList<String> result = new ArrayList<String>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            result.add(metaData.getColumnLabel(i+1));
        }
        return result;
    }

    public static Object convertStringToDataType(String text, int dataType) throws InconvertibleValueException {
        // Always treats the value as nullable.
        return convertObjectToDataType(text, dataType, true);
    }

    /**
     * Dispatches on a java.sql.Types code to the matching BasicTypeConverter method. Only
     * NumberFormatException is wrapped as InconvertibleValueException; a code not listed, such as
     * VARBINARY, BLOB or NCHAR, throws IllegalArgumentException instead.
     */
    public static Object convertObjectToDataType(@Nullable Object input, int dataType, boolean nullable) throws InconvertibleValueException {
        try {
            switch (dataType) {
                case Types.BIT:
                case Types.BOOLEAN:
                    return BasicTypeConverter.convertObjectToBoolean(input, nullable);
                case Types.TINYINT:
                    return BasicTypeConverter.convertObjectToByte(input, nullable);
                case Types.SMALLINT:
                    return BasicTypeConverter.convertObjectToShort(input, nullable);
                case Types.INTEGER:
                    return BasicTypeConverter.convertObjectToInteger(input, nullable);
                case Types.BIGINT:
                    return BasicTypeConverter.convertObjectToLong(input, nullable);
                case Types.FLOAT:
                case Types.REAL:
                    return BasicTypeConverter.convertObjectToFloat(input, nullable);
                case Types.DOUBLE:
                    return BasicTypeConverter.convertObjectToDouble(input, nullable);
                case Types.DATE:
                    return BasicTypeConverter.convertObjectToSqlDate(input, nullable);
                case Types.TIME:
                    return BasicTypeConverter.convertObjectToTime(input, nullable);
                case Types.TIMESTAMP:
                    return BasicTypeConverter.convertObjectToTimestamp(input, nullable);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return BasicTypeConverter.convertObjectToBigDecimal(input, nullable);

                // Only BINARY is handled as a stream here; VARBINARY and LONGVARBINARY go to the
                // default branch.
                case Types.BINARY:
                    return BasicTypeConverter.convertObjectToBinaryStream(input, nullable);

                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.LONGNVARCHAR:
                case Types.NVARCHAR:
                    return BasicTypeConverter.convertObjectToString(input, nullable);
                default:
                    throw new IllegalArgumentException("Unsupported conversion to SQL type " + dataType + "; will return null for input " + input);
            }
        } catch (NumberFormatException e) {
            throw new InconvertibleValueException("Could not convert '" + input + "' to desired SQL data type " + dataType, input, e);
        }
    }

    /**
     * Pure membership test; ARRAY and both CLOB types count as text, so randomValueForType gives
     * them a UUID string.
     */
    public static boolean isText(int dataType) {
        return dataType == Types.CHAR || dataType == Types.LONGVARCHAR
            || dataType == Types.VARCHAR || dataType == Types.CLOB
            || dataType == Types.NCLOB || dataType == Types.ARRAY
            || dataType == Types.NVARCHAR || dataType == Types.NCHAR;
    }

    /**
     * BIT and BOOLEAN count as numbers; DATE, TIME and TIMESTAMP do not.
     */
    public static boolean isNumber(int dataType) {
        return dataType == Types.DECIMAL
            || dataType == Types.DOUBLE
            || dataType == Types.INTEGER
            || dataType == Types.FLOAT
            || dataType == Types.REAL
            || dataType == Types.BIGINT
            || dataType == Types.BIT
            || dataType == Types.TINYINT
            || dataType == Types.SMALLINT
            || dataType == Types.NUMERIC
            || dataType == Types.BOOLEAN;
    }

    /**
     * Reads a column with the getter that matches the given Types code rather than the driver's
     * default mapping. Primitive getters are boxed, so SQL NULL in the numeric and boolean cases
     * comes back as 0, 0.0 or false instead of null. NUMERIC is not listed and goes through
     * getObject.
     */
    public static Object getObject(ResultSet rs, int columnIndex, int dataType) throws SQLException {
        switch (dataType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return rs.getBoolean(columnIndex);
            case Types.TINYINT:
                return rs.getByte(columnIndex);
            case Types.SMALLINT:
                return rs.getShort(columnIndex);
            case Types.INTEGER:
                return rs.getInt(columnIndex);
            case Types.BIGINT:
                return rs.getLong(columnIndex);
            case Types.FLOAT:
                return rs.getFloat(columnIndex);
            case Types.DOUBLE:
                return rs.getDouble(columnIndex);
            case Types.DATE:
                return rs.getDate(columnIndex);
            case Types.TIME:
                return rs.getTime(columnIndex);
            case Types.TIMESTAMP:
                return rs.getTimestamp(columnIndex);
            case Types.DECIMAL:
                return rs.getBigDecimal(columnIndex);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return rs.getString(columnIndex);

            case Types.BLOB:
                // length() serves as a probe: a Blob whose length cannot be read is returned as
                // null, while a null Blob passes through unchanged.
                final Blob blob = rs.getBlob(columnIndex);
                try {
                    if (blob != null) blob.length();
                } catch (SQLException e) {
                    return null;
                }
                return blob;

            case Types.CLOB:
            case Types.NCLOB:
                return rs.getClob(columnIndex);

            case Types.ARRAY:
                return rs.getArray(columnIndex);

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                // All three binary types come back as an InputStream, not a byte array.
                return rs.getBinaryStream(columnIndex);

            default:
                return rs.getObject(columnIndex);
        }
    }

    /**
     * Maps a Types code to its constant's name; an unknown code comes back as its decimal digits,
     * e.g. 9999 gives the string 9999.
     */
    public static String getDataTypeName(int dataType) {
        switch (dataType) {
            case Types.ARRAY:
                return "ARRAY";
            case Types.BIGINT:
                return "BIGINT";
            case Types.BINARY:
                return "BINARY";
            case Types.BIT:
                return "BIT";
            case Types.BLOB:
                return "BLOB";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.CHAR:
                return "CHAR";
            case Types.CLOB:
                return "CLOB";
            case Types.DATALINK:
                return "DATALINK";
            case Types.DATE:
                return "DATE";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.DISTINCT:
                return "DISTINCT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.FLOAT:
                return "FLOAT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.JAVA_OBJECT:
                return "JAVA_OBJECT";
            case Types.LONGNVARCHAR:
                return "LONGNVARCHAR";
            case Types.LONGVARBINARY:
                return "LONGVARBINARY";
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.NCHAR:
                return "NCHAR";
            case Types.NCLOB:
                return "NCLOB";
            case Types.NULL:
                return "NULL";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.NVARCHAR:
                return "NVARCHAR";
            case Types.OTHER:
                return "OTHER";
            case Types.REAL:
                return "REAL";
            case Types.REF:
                return "REF";
            case Types.ROWID:
                return "ROWID";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.SQLXML:
                return "SQLXML";
            case Types.STRUCT:
                return "STRUCT";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TINYINT:
                return "TINYINT";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.REF_CURSOR:
                return "REF_CURSOR";
            case Types.TIME_WITH_TIMEZONE:
                return "TIME_WITH_TIMEZONE";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP_WITH_TIMEZONE";
            default:
                return String.valueOf(dataType);
        }
    }

    public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName) throws SQLException {
        insertEmptyRecord(stmt, catalog, tableName, null);
    }
    /**
     * Inserts one row into tableName, naming only the columns that would otherwise reject it.
     * Columns are listed with the given catalog, unique-index columns without one. When
     * requiredNonAutoEntryFields is given, the required names are added to it before any
     * driver-specific column is appended below.
     */
    public static void insertEmptyRecord(Statement stmt, @Nullable String catalog, String tableName, @Nullable Set<String> requiredNonAutoEntryFields) throws SQLException {
        final DatabaseMetaData metaData = stmt.getConnection().getMetaData();

        final String quoteString = metaData.getIdentifierQuoteString();

        final List<String> requiredColumns = new LinkedList<String>();
        final Set<String> uniqueColumnNames = new HashSet<String>();

        {
            // Only unique indexes are requested; in the JDBC index-info layout column 4 is
            // NON_UNIQUE and column 9 COLUMN_NAME. Columns found here count as filled
            // automatically below.
            ResultSet columns = metaData.getIndexInfo(null, null, tableName, true, true);
            while (columns.next()) {
                if (columns.getInt(4) == 0) { //NON_UNIQUE is false
                    uniqueColumnNames.add(columns.getString(9));
                }
            }
            columns.close();
        }

        final Map<String, Integer> columnNameToDataType = new HashMap<String, Integer>();
        // JDBC column layout used below: 4 COLUMN_NAME, 5 DATA_TYPE, 11 NULLABLE, 12 REMARKS, 13
        // COLUMN_DEF.
        ResultSet columns = metaData.getColumns(catalog, null, tableName, null);
        while (columns.next()) {
            final String columName = columns.getString(4);

            if (columName.contains("::")) continue; //ignore qualified field names

            columnNameToDataType.put(columName, columns.getInt(5));

            final boolean requiredValue = columns.getInt(11) == DatabaseMetaData.columnNoNulls;
            final String fieldComment = columns.getString(12);
            // A column is filled without us if its remarks mention autoEnter, it has a default
            // value, or it sits in a unique index; only NOT NULL columns not filled that way
            // become required.
            boolean autoEnter = (fieldComment != null && fieldComment.contains("autoEnter")) || !StringUtils.isEmpty(columns.getString(13));
            if (uniqueColumnNames.contains(columName)) autoEnter = true;
            if (requiredValue && !autoEnter) {
                requiredColumns.add(columName);
            }
        }
        columns.close();
        if (requiredNonAutoEntryFields != null) requiredNonAutoEntryFields.addAll(requiredColumns);

        StringBuilder sql = new StringBuilder(256);
        sql.append("INSERT INTO " + quoteString + tableName + quoteString);

        // Snapshot of the bare INSERT INTO with no column list, kept for the retry below.
        final String plainSql = sql.toString();

        // The driver is recognised only by the connection class name containing J3Connection.
        final boolean isNativeFileMakerJdbc = stmt.getConnection().getClass().getName().contains("J3Connection");

        //native FileMaker JDBC driver: use the first column that allows INSERT
        if (requiredColumns.size() == 0 && isNativeFileMakerJdbc) {
            // With nothing required on that driver, the first column reported with the INSERT
            // privilege (column 7 PRIVILEGE, column 4 COLUMN_NAME) is added so the statement names
            // at least one column.
            ResultSet privileges = metaData.getColumnPrivileges(null, null, tableName, null);
            while (privileges.next()) {
                if ("INSERT".equals(privileges.getString(7))) {
                    requiredColumns.add(privileges.getString(4));
                    break;
                }
            }
            privileges.close();
        }

        // Example: required columns name (VARCHAR) and qty (INTEGER) with quote " give INSERT INTO
        // "T"("name","qty") VALUES('com.nortetix.jdbc.JDBCUtils test <uuid>',1294817777). With no
        // required columns the statement stays a bare INSERT INTO "T".
        if (requiredColumns.size() > 0) {
            sql.append('(');
            String delim = "";
            for (String column : requiredColumns) {
                final String quotedIdentifier = quoteString + column + quoteString;
                sql.append(delim + quotedIdentifier);
                delim = ",";
            }
            sql.append(") VALUES(");
            delim = "";
            for (String column : requiredColumns) {
                Object value = randomValueForType(columnNameToDataType.get(column));
                // Strings, the date and time placeholders included, are wrapped in single quotes;
                // other values are appended by concatenation, so a BLOB column gets the literal
                // null.
                if (value instanceof String) { //todo: use PreparedStatement to guarantee data type is passed exactly right
                    sql.append(delim + "'" + value + "'");
                } else {
                    sql.append(delim + value);
                }
                delim = ",";
            }
            sql.append(")");
        }

        try {
            // Generated keys are requested so the caller can read the new row's id from the
            // statement afterwards.
            stmt.executeUpdate(sql.toString(), Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException e) {
            // Code 201 triggers one retry with plainSql, and a failure of that retry propagates.
            // Code 303 is replaced by a new SQLException keeping the SQL state and code but not
            // the original as cause; every other code is rethrown as is.
            if (e.getErrorCode() == 201) {
                //retry without a column list
                stmt.executeUpdate(plainSql, Statement.RETURN_GENERATED_KEYS);
            } else if (e.getErrorCode() == 303) {
                throw new SQLException("You or somebody else on the network has the database field definitions window open. This must be closed before proceeding.", e.getSQLState(), 303);
            } else if (e.getErrorCode() == 504) {
                throw e;
            } else {
                throw e;
            }
        }
    }

    /**
     * Placeholder values. Date and time types get fixed strings, which the insert quotes. Text
     * gets a new UUID on each call, BLOB gets null, TINYINT, SMALLINT, BIT and BOOLEAN get 1,
     * and everything else gets one fixed integer.
     */
    public static Object randomValueForType(int dataType) {
        final Object result;
        if (dataType == Types.DATE) {
            result = "1/1/2000";
        } else if (dataType == Types.TIMESTAMP) {
            result = "1/1/2000 11:08am";
        } else if (dataType == Types.TIME) {
            result = "11:07am";
        } else if (dataType == Types.BLOB) {
            result = null;
        } else if (dataType == Types.TINYINT || dataType == Types.SMALLINT || dataType == Types.BIT || dataType == Types.BOOLEAN) {
            result = 1;
        } else {
            if (isText(dataType)) {
                result = "com.nortetix.jdbc.JDBCUtils test " + UUID.randomUUID().toString();
            } else {
                result = 1294817777;
            }
        }
        return result;
    }

    /**
     * Returns the column of a unique index only when exactly one such column is NOT NULL; none, or
     * two or more, yields null. Example: unique NOT NULL columns id and code give a count of 2 and
     * so null.
     */
    public static String guessPrimaryKey(DatabaseMetaData metaData, String databaseName, String schema, String jdbcTableName) throws SQLException {
        ResultSet indexes = metaData.getIndexInfo(databaseName, null, jdbcTableName, true, true);
        String pkColumn = null;
        int indexCount = 0;
        while (indexes.next()) {
            if (indexes.getInt(4) == 0) { //NON_UNIQUE is false
                String uniqueColumn = indexes.getString(9);
                ResultSet columnInfo = metaData.getColumns(databaseName, null, jdbcTableName, uniqueColumn);
                // Reads NULLABLE (column 11) from the first matching column row.
                columnInfo.next();
                if (columnInfo.getInt(11) == DatabaseMetaData.columnNoNulls) {
                    indexCount += 1;
                    pkColumn = uniqueColumn;
                }
                columnInfo.close();

                // Stopping at two is enough, since any count other than one ends in null.
                if (indexCount > 1) break;
            }
        }
        indexes.close();
        if (indexCount != 1) pkColumn = null;
        return pkColumn;
    }

    /**
     * Use for RETURN_GENERATED_KEYS
     * @param currentRow will be closed
     */
    public static ResultSet fetchFullRowAfterUpdate(ResultSet currentRow, String tableName, String idQuote) throws SQLException {
        // Column 1's value and name, and the Statement, are all read before closing, since JDBC
        // does not allow getStatement on a closed ResultSet.
        final Object recid = currentRow.getObject(1); //all bets are off if the rec id is not the first column
        final Object recIdName = currentRow.getMetaData().getColumnName(1);

        Statement statement = currentRow.getStatement();

        currentRow.close();

        // Name and id are concatenated unquoted: column id with value 42 on table T and quote "
        // gives SELECT * FROM "T" WHERE id=42. The returned ResultSet is already positioned on
        // that row and runs on the same Statement.
        final ResultSet result = statement.executeQuery("SELECT * FROM " + idQuote + tableName + idQuote + " WHERE " + recIdName + "=" + recid);

        if (!result.next()) throw new SQLException("Inserted dummy row with " + recIdName + "=" + recid + ", but could not query it after creating it.");

        return result;
    }
}
