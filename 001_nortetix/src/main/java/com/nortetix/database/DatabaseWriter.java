/*
 * Builds and runs a single INSERT, INSERT IGNORE, REPLACE, UPDATE or DELETE as a JDBC
 * PreparedStatement from column values and WHERE criteria set one call at a time. Each typed
 * setter wraps its value in a StatementValue and files it under the column key in either the
 * values map or the whereClauses map. The first _applyValues call generates the SQL from whatever
 * keys are present and prepares the statement. Every later call binds values first and WHERE
 * criteria second, in insertion order, to the ? markers. In FileMaker XML mode the values are
 * written into the SQL as literals instead of markers; execute runs the statement as one update or
 * as a batch, and close releases it.
 */
package com.nortetix.database;

import com.nortetix.data.MultiMap;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>A class for writing out to a database using a prepared statemnt</p>
 */
@SuppressWarnings("CanBeFinal")
public class DatabaseWriter implements AutoCloseable {

    private static final Logger log = Logger.getLogger(DatabaseWriter.class.getName());

    private final String table;
    /**
     * Pending SET or VALUES entries, keyed by column name plus an optional "[n]" repetition
     * suffix; the LinkedHashMap keeps insertion order, which fixes both the column order in the
     * generated SQL and the parameter indexes, and only the first value stored under a key is ever
     * used.
     */
    private final com.nortetix.data.MultiMap<String, StatementValue> values;
    /**
     * Pending WHERE criteria: values stored under the same key are joined with OR, different keys
     * with AND, and they are bound after every entry of values.
     */
    private final com.nortetix.data.MultiMap<String, StatementValue> whereClauses;
    private final String schema;
    /**
     * Set by execute: either the executeUpdate result or, after a batch, the sum of the positive
     * per-entry counts.
     */
    private int updateCount;

    private String quoteCharacter;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private DateFormat timestampFormat;
    private String operationDescription;
    /**
     * When true, insertPlaceholderOrValue and appendWhereClauses write getValueAsString literals
     * into the SQL instead of ? markers.
     */
    private final boolean isFileMakerXML;
    /**
     * Selects the FileMaker JDBC handling: the manual date shift in setDate, an empty string for
     * null LONGVARBINARY, and "? AS 'filename'" for BlobAndMetaData2 values.
     */
    private boolean isFileMakerJDBC;

    /**
     * SQL produced by the most recent generateSql; the statement is prepared from it once and
     * reused until close or cancelCurrentBatch clears the statement.
     */
    private String lastSqlString;
    private OperationType operationType;
    private String[] columnsToReturn;
    /**
     * Null until the first _applyValues; because the SQL is generated only at that moment, later
     * rows or batch entries must set the same columns in the same order as the first.
     */
    private PreparedStatement statement;
    /**
     * Number of addBatch entries queued since the last executeBatch; execute uses zero versus
     * non-zero to choose between executeUpdate and executeBatch.
     */
    private int batchCount;
    /**
     * Extra condition for UPDATE and DELETE, merged into the WHERE clause by appendWhereClauses.
     */
    private String filter;
    private String tableAlias;


    public int getUpdateCount() {
        return updateCount;
    }

    public DatabaseWriter setDouble(String columnName, double value) {
        return setDouble(columnName, value, false, null);
    }

    public DatabaseWriter setDate(String columnName, Date value) {
        return setDate(columnName, value, false, null);
    }

    public DatabaseWriter setDate(String columnName, LocalDate value) {
        return setDate(columnName, value == null ? null : Date.valueOf(value), false, null);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getTable() {
        return table;
    }

    /**
     * Discards the prepared statement together with anything queued on it, plus pending values, so
     * the next apply regenerates SQL from the columns set after this call.
     */
    public void cancelCurrentBatch() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
        values.clear();
        whereClauses.clear();
    }

    /**
     * <p>Convenience method--use it if you only need a data writer for the duration of a method.</p>
     * <p> Typical usage:
     * <pre>{@code
     *  try (DatabaseWriter w = DatabaseWriter.createInsertWriterFromMetadata(connection.getMetaData(),"table_name")) {
     *  	w.setString("column1","abc")
     *  	 .setInt("column2",42)
     *  	 .execute(connection);
     *  }
     *  }</pre></p>
     */
    @NotNull
    private static DatabaseWriter _createWriterOfTypeFromMetadata(DatabaseMetaData metaData, DatabaseWriter.OperationType operationType, String tableName, String[] columnsToReturn) throws SQLException {
        // Both checks are case-insensitive substring tests on the names reported by the driver's
        // metadata.
        boolean filemaker = metaData.getDatabaseProductName().toLowerCase().contains("filemaker");
        boolean jdbc = metaData.getDriverName().toLowerCase().contains("jdbc");
        String identifierQuoteString = metaData.getIdentifierQuoteString();
        boolean filemakerJdbc = filemaker && jdbc;
        // The FileMaker product flag is passed as isFileMakerXML, so writers built from FileMaker
        // metadata inline values as literals; schema is always null here.
        return new DatabaseWriter(identifierQuoteString, operationType, null, tableName, filemaker, filemakerJdbc, columnsToReturn);
    }

    /**
     * An empty columnsToReturn varargs array counts as none, and _getStatement then prepares with
     * NO_GENERATED_KEYS.
     */
    public static DatabaseWriter createInsertWriterFromMetadata(DatabaseMetaData metaData, final String tableName, final String... columnsToReturn) throws SQLException {
        return _createWriterOfTypeFromMetadata(metaData, DatabaseWriter.OperationType.Insert, tableName, columnsToReturn);
    }

    public static DatabaseWriter createInsertIgnoreWriterFromMetadata(DatabaseMetaData metaData, final String tableName, final String... columnsToReturn) throws SQLException {
        return _createWriterOfTypeFromMetadata(metaData, DatabaseWriter.OperationType.Insert_Ignore, tableName, columnsToReturn);
    }

    public static DatabaseWriter createReplaceWriterFromMetadata(DatabaseMetaData metaData, final String tableName, final String... columnsToReturn) throws SQLException {
        return _createWriterOfTypeFromMetadata(metaData, DatabaseWriter.OperationType.Replace, tableName, columnsToReturn);
    }

    /**
     * Update writers never request returned columns.
     */
    public static DatabaseWriter createUpdateWriterFromMetadata(DatabaseMetaData metaData, String tableName) throws SQLException {
        return _createWriterOfTypeFromMetadata(metaData, DatabaseWriter.OperationType.Update, tableName, null);
    }


    /**
     * The date, time and timestamp formatters use fixed patterns and the default zone until a
     * setter with a Calendar replaces their calendar.
     */
    public DatabaseWriter(@org.jetbrains.annotations.NotNull final String quoteCharacter, @org.jetbrains.annotations.NotNull final OperationType operationType, @Nullable String schema, final String tableName, boolean isFileMakerXML, boolean isFileMakerJDBC, @Nullable String[] columnsToReturn) {
        values = new com.nortetix.data.MultiMap<>(new LinkedHashMap<>());
        whereClauses = new com.nortetix.data.MultiMap<>(new LinkedHashMap<>());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        timeFormat = new SimpleDateFormat(("HH:mm:ss"));
        timestampFormat = new SimpleDateFormat(("yyyy-MM-dd HH:mm:ss"));
        operationDescription = null;
        batchCount = 0;

        this.operationType = operationType;
        this.quoteCharacter = quoteCharacter;
        this.schema = schema;
        this.table = tableName;
        this.isFileMakerXML = isFileMakerXML;
        this.isFileMakerJDBC = isFileMakerJDBC;
        this.columnsToReturn = columnsToReturn;
    }

    /**
     * FileMaker JDBC handling is off; it can still be turned on later with setFileMakerJDBC.
     */
    public DatabaseWriter(@org.jetbrains.annotations.NotNull final String quoteCharacter, @org.jetbrains.annotations.NotNull final OperationType operationType, String schema, final String tableName, boolean isFileMakerXML, @Nullable String[] columnsToReturn) {
        this(quoteCharacter, operationType, schema, tableName, isFileMakerXML, false, columnsToReturn);
    }

    /**
     * canInsert decides which operations reject WHERE criteria in the setters and in
     * generateInsertSql.
     */
    public enum OperationType {Update, Insert, Replace, Delete, Insert_Ignore;

        public boolean canInsert() {
            return this == Insert || this == Replace || this== Insert_Ignore;
        }

        public String toSqlString() {
            // For example, Insert_Ignore becomes "Insert Ignore", which generateInsertSql places
            // before " INTO ".
            return name().replace('_', ' ');
        }
    }

    public DatabaseWriter(final String quoteCharacter, final OperationType operationType, String schema, final String table, @Nullable String[] columnsToReturn) {
        this(quoteCharacter, operationType, schema, table, false, columnsToReturn);
    }


    /**
     * Overridable hook; every table and column name in the generated SQL passes through it.
     */
    protected String quoteIdentifier( @org.jetbrains.annotations.NotNull String quoteString, @Nullable String schema, @Nullable String tableName, @Nullable String fieldName) {
        return JDBCUtils.quoteIdentifier(quoteString, schema, tableName, fieldName);
    }

    public void setFileMakerJDBC(boolean isFileMakerJDBC) {
        this.isFileMakerJDBC = isFileMakerJDBC;
    }

    @SuppressWarnings("UnnecessaryUnboxing")
    public DatabaseWriter setObject(final String columnName, final Object value, final boolean isWhereCriteria, int sqlDataType) {
        // INSERT, INSERT IGNORE and REPLACE have no WHERE clause, so criteria are refused before
        // anything is stored.
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        boolean hasRepetitions = false;
        Object[] valuesToWrite;
        if (value instanceof Object[]) {
            valuesToWrite = (Object[]) value;
            hasRepetitions = true;
        } else if (value instanceof List) {
            valuesToWrite = ((List)value).toArray();
            hasRepetitions = true;
        } else {
            valuesToWrite = new Object[] { value };
        }
        // Stays null for scalar values, so the map key and SQL column carry no "[n]" suffix.
        Integer repetition = null;
        for (Object eachValue : valuesToWrite) {
            if (hasRepetitions) {
                if (repetition == null) {
                    repetition = 0;
                }
                repetition++;
            }
            if (sqlDataType == Types.CHAR || sqlDataType == Types.VARCHAR || sqlDataType == Types.LONGVARCHAR) {
                // Non-null values of any class are converted with String.valueOf for character
                // columns.
                setString(columnName, eachValue == null ? null : String.valueOf(eachValue), isWhereCriteria, repetition);
            } else if (sqlDataType == Types.TIMESTAMP) {
                Object valueToWrite = eachValue;
                // A java.sql.Date is widened to a Timestamp with the same epoch millis; any other
                // non-Timestamp value is rejected.
                if (valueToWrite instanceof Date) {
                    valueToWrite = new Timestamp(((Date)valueToWrite).getTime());
                }
                if (valueToWrite != null && (!(valueToWrite instanceof Timestamp))) {
                    throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Timestamp for column '" + columnName + "'");
                }
                setTimestamp(columnName, (Timestamp) valueToWrite, isWhereCriteria, repetition);
            } else if (sqlDataType == Types.DATE) {
                Date valueToWrite = null;
                if (eachValue instanceof Date) {
                    valueToWrite = (Date) eachValue;
                } else if (eachValue instanceof Timestamp) {
                    // A Timestamp is narrowed to a java.sql.Date holding the same millis.
                    valueToWrite = new Date(((Timestamp) eachValue).getTime());
                } else if (eachValue != null) {
                    throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Date for column '" + columnName + "'");
                }
                setDate(columnName, valueToWrite, isWhereCriteria, repetition);
            } else if (sqlDataType == Types.TIME) {
                // Only java.sql.Time or null is accepted for TIME columns; there is no conversion.
                if (eachValue != null && (!(eachValue instanceof Time))) {
                    throw new IllegalArgumentException("Cannot convert object '" + eachValue + "' of type " + eachValue.getClass() + " to java.sql.Time for column '" + columnName + "'");
                }
                setTime(columnName, (Time) eachValue, isWhereCriteria, repetition);
            } else {
                // All other type codes keep the raw object and defer conversion to
                // StatementValueSetObject at bind time.
                String mapKey = columnNameWithRep(columnName, repetition);
                whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, eachValue, sqlDataType, repetition));
            }
        }
        return this;
    }

    private com.nortetix.data.MultiMap<String, StatementValue> whichMap(final boolean isWhereCriteria) {
        return isWhereCriteria ? whereClauses : values;
    }


    public String getLastSqlString() {
        return lastSqlString;
    }

    public DatabaseWriter setString(final String columnName, final String value) {
        return setString(columnName, value, false, null);
    }

    public void setString(String key, String value, boolean isWhereClause) {
        setString(key, value, isWhereClause, null);
    }

    /**
     * Adds a string entry: null is bound as a VARCHAR null, and as a literal it becomes an empty
     * quoted string.
     */
    public DatabaseWriter setString(final String columnName, final String value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                if (value == null) {
                    ps.setNull(i, Types.VARCHAR);
                } else {
                    ps.setString(i, value);
                }
            }

            String getValueAsString() {
                if (value == null) {
                    return "''";
                } else {
                    // Single quotes are doubled for the SQL literal, so O'Brien becomes
                    // 'O''Brien'.
                    return "'" + value.replaceAll("'", "''") + "'";
                }
            }
        });
        return this;
    }

    public DatabaseWriter setDate(final String columnName, final Date value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        // Dates default to no calendar, like setTime and setTimestamp, and so use the driver's
        // default zone.
        return setDate(columnName, value, null, isWhereCriteria, repetition);
    }

    /**
     * Adds a date entry whose Calendar, when given, controls the zone used to bind and to format
     * the value.
     */
    public DatabaseWriter setDate(final String columnName, final Date value, @Nullable final Calendar cal, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                if (value == null) {
                    ps.setNull(i, Types.DATE);
                } else if (cal == null) {
                    // Without a calendar the driver applies its own default zone.
                    ps.setDate(i, value);
                } else if (isFileMakerJDBC) {
                    // shift the date by hand instead of passing the calendar to the driver
                    long time = value.getTime();
                    // The FileMaker JDBC path moves the instant by the difference between the two
                    // zones instead of handing the calendar to the driver. Example: with the
                    // calendar at UTC+2 (7,200,000 ms) and the default zone at UTC-5 (-18,000,000
                    // ms), the time grows by 25,200,000 ms, which is 7 hours.
                    TimeZone tz = cal.getTimeZone();

                    // Get the tz offset for the given date
                    int desiredOffset = tz.getOffset(time);

                    // Get the tz offset for the default timezone
                    int localOffset = TimeZone.getDefault().getOffset(time);

                    // Add the desired offset
                    time += desiredOffset;

                    // Subtract the localOffset from the date
                    time -= localOffset;
                    Date adjustedValue = new Date(time);
                    ps.setDate(i, adjustedValue);
                } else {
                    ps.setDate(i, value, cal);
                }
            }

            String getValueAsString() {
                if (value == null) {
                    return "''";
                } else {
                    if (cal!= null) {
                        // The calendar stays set on the shared formatter, so later literals from
                        // this writer format in that zone too.
                        dateFormat.setCalendar(cal);
                    }
                    return "DATE '" + dateFormat.format(value) + "'";
                }
            }
        });
        return this;
    }


    public DatabaseWriter setTime(final String columnName, final Time value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        return setTime(columnName, value, null, isWhereCriteria, repetition);
    }

    public DatabaseWriter setTime(final String columnName, final LocalTime value) {
        return setTime(columnName, value == null ? null : Time.valueOf(value), false, null);
    }

    /**
     * Same binding and literal rules as setDate, with no FileMaker shift.
     */
    public DatabaseWriter setTime(final String columnName, final Time value, @Nullable final Calendar cal, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                if (value == null) {
                    ps.setNull(i, Types.TIME);
                } else if (cal == null) {
                    ps.setTime(i, value);
                } else {
                    ps.setTime(i, value, cal);
                }
            }

            String getValueAsString() {
                if (value == null) {
                    return "''";
                } else {
                    if (cal!= null) {
                        timeFormat.setCalendar(cal);
                    }
                    return "TIME '" + timeFormat.format(value) + "'";
                }
            }
        });
        return this;
    }

    public DatabaseWriter setTimestamp(final String columnName, final Timestamp value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        return setTimestamp(columnName, value, null, isWhereCriteria, repetition);
    }


    /**
     * Same binding and literal rules as setDate, with no FileMaker shift.
     */
    public DatabaseWriter setTimestamp(final String columnName, final Timestamp value, @Nullable final Calendar cal, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            @Override
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                if (value == null) {
                    ps.setNull(i, Types.TIMESTAMP);
                } else if (cal == null) {
                    ps.setTimestamp(i, value);
                } else {
                    ps.setTimestamp(i, value, cal);
                }
            }

            String getValueAsString() {
                if (value == null) {
                    return "''";
                } else {
                    if (cal!= null) {
                        timestampFormat.setCalendar(cal);
                    }
                    return "TIMESTAMP '" + timestampFormat.format(value) + "'";
                }
            }
        });
        return this;
    }

    /**
     * The value is primitive, so there is no null branch; use setNull or setObject for a null.
     */
    public DatabaseWriter setDouble(final String columnName, final double value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setDouble(i, value);
            }

            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    public DatabaseWriter setFloat(final String columnName, final float value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setFloat(i, value);
            }

            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    /**
     * Stored as an int, 1 or 0, rather than as a JDBC boolean.
     */
    public DatabaseWriter setBoolean(final String columnName, final boolean value) {
        return setInt(columnName, value ? 1 : 0);
    }

    public DatabaseWriter setInt(final String columnName, final int value) {
        return setInt(columnName, value, false, null);
    }

    public DatabaseWriter setInt(final String columnName, final int value, @Nullable Integer repetition) {
        return setInt(columnName, value, false, repetition);
    }

    public DatabaseWriter setInt(final String columnName, final int value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setInt(i, value);
            }

            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    public DatabaseWriter setLong(final String columnName, final long value, final boolean isWhereCriteria, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValue(columnName, repetition) {
            void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException {
                ps.setLong(i, value);
            }

            String getValueAsString() {
                return String.valueOf(value);
            }
        });
        return this;
    }

    /**
     * Stored as StatementValueSetObject with a null value, so FileMaker JDBC LONGVARBINARY columns
     * receive an empty string instead of SQL NULL.
     */
    public void setNull(final String columnName, final boolean isWhereCriteria, int sqlDataType, @Nullable Integer repetition) {
        if (operationType.canInsert() && isWhereCriteria) {
            throw new IllegalArgumentException("You cannot specify WHERE clauses in an INSERT statement");
        }
        String mapKey = columnNameWithRep(columnName, repetition);
        whichMap(isWhereCriteria).addValue(mapKey, new StatementValueSetObject(columnName, null, sqlDataType, repetition));
    }


    /**
     * For example, ("phone", 2) gives "phone[2]" and ("phone", null) gives "phone".
     */
    private String columnNameWithRep(String columnName, Integer repetition) {
        String mapKey = columnName;
        if (repetition != null) {
            mapKey = mapKey + "[" + repetition + "]";
        }
        return mapKey;
    }

    /**
     * Binds the pending values as one batch entry and then clears them so the next row can be set;
     * execute later sends the whole batch.
     */
    public void addBatch(Connection conn) throws SQLException {
        _applyValues(conn, true);
        values.clear();
        whereClauses.clear();
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    /**
     * Boolean.getBoolean reads a system property, so SQL is logged at INFO only when that property
     * is "true", and otherwise at FINE.
     */
    private final static Level SQL_LOG_LEVEL = java.lang.Boolean.getBoolean("com.nortetix.misc.db.DatabaseWriter.LogSql") ? Level.INFO: Level.FINE;


    public Statement execute(final Connection connection) throws SQLException {
        return execute(connection, null);
    }

    public Statement execute(final Connection connection, @Nullable DebugTimer dt) throws SQLException {
        return execute(connection, null, dt);
    }
    /**
     * Runs the pending statement. With no queued batch it binds and calls executeUpdate. Otherwise
     * it adds any pending row to the batch and calls executeBatch. The pending maps are cleared in
     * every case, including failure. The return value is always null; the statement stays
     * reachable through getStatement.
     */
    public Statement execute(final Connection connection, @Nullable Level logLevelOverride, @Nullable DebugTimer dt) throws SQLException {
        //noinspection UnusedAssignment
        try {
            long startTime = System.currentTimeMillis();
            if (batchCount == 0) {
                // This first apply also prepares the statement, so a writer with nothing set fails
                // inside SQL generation rather than here.
                _applyValues(connection, false);
                if (dt != null) {
                    dt.markTime("Calling statement.executeUpdate");
                }
                updateCount = statement.executeUpdate();
            } else {
                // If no row is pending, _applyValues returns without adding an entry, so only rows
                // already given to addBatch are sent.
                _applyValues(connection, true);
                if (dt != null) {
                    dt.markTime("Calling statement.executeUpdate");
                }
                int[] updateCounts = statement.executeBatch();
                // Reset before the counts are summed so the next execute goes back to
                // single-statement mode.
                batchCount = 0;
                updateCount = 0;
                // In batch mode updateCount is the sum of the per-entry counts, skipping negative
                // markers.
                for (int i : updateCounts) {
                    // For example, counts {1, 1, -2} add up to 2; -2 is Statement.SUCCESS_NO_INFO.
                    if (i > 0) {
                        updateCount += i;
                    }
                }
            }

            if (dt != null) {
                dt.markTime("statement.executeUpdate finished");
            }

            if (logLevelOverride == null) {
                logLevelOverride = SQL_LOG_LEVEL;
            }
            if (log.isLoggable(logLevelOverride)) {
                long duration = System.currentTimeMillis() - startTime;
                MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<>());
                allParams.putAll(values);
                allParams.putAll(whereClauses);
                String description = operationDescription;
                if (description == null) {
                    description = "Executed SQL";
                }
                // The text comes from the driver's toString, so whether it shows bound values
                // depends on the driver.
                String sqlDump = statement.toString();
                log.log(logLevelOverride, description + " for table " + table + " in " + duration + " milliseconds: " + sqlDump + " on connection " + connection);
            }
            return null;
        } catch (RuntimeException | SQLException e) {
            // Logged here, before the finally block clears the maps, so the message still lists
            // the parameters that failed.
            logSqlFailure(e);
            throw e;
        } finally {
            values.clear();
            whereClauses.clear();
        }
    }

    /**
     * Logs the last generated SQL, the pending values and criteria, and the exception at INFO,
     * with carriage returns in the values replaced by spaces.
     */
    private void logSqlFailure(Exception e) {
        MultiMap<String, StatementValue> allParams = new MultiMap<>(new LinkedHashMap<>());
        allParams.putAll(values);
        allParams.putAll(whereClauses);
        log.log(Level.INFO, "SQL execution failed. SQL command: " + lastSqlString + "\nParams: " + allParams.values().toString().replace("\r", " ") + "\nError message: " + e.toString());
    }

    public int getBatchCount() {
        return batchCount;
    }

    /**
     * Ensures a prepared statement exists, then binds parameters from index 1. Values come first,
     * then every criterion under every WHERE key, which matches the order in which generateSql
     * writes the markers. When addBatch is set, the bound row is queued.
     */
    private void _applyValues(Connection conn, boolean addBatch) throws SQLException {
        _getStatement(conn);
        // Nothing is pending, so no parameters are bound and no batch entry is added; this is what
        // stops an empty trailing row from reaching executeBatch.
        if (values.isEmpty() && whereClauses.isEmpty()) {
            //noinspection UnnecessaryReturnStatement
            return;
        } else {
            int i = 1;
            for (Collection<StatementValue> columnValues : values.values()) {
                // A key that was set twice keeps only its first value, just as generateInsertSql
                // and generateUpdateSql emit one column per key.
                StatementValue statementValue = columnValues.iterator().next(); // just take the 1st element
                try {
                    statementValue.setValueInStatement(statement, i++);
                } catch (SQLException e) {
                    logSqlFailure(e);
                    throw e;
                }
            }

            try {
                for (Collection<StatementValue> wheres : whereClauses.values()) {
                    // Unlike values, every criterion stored under a key is bound, one per OR
                    // alternative.
                    for (StatementValue statementValue : wheres) {
                        statementValue.setValueInStatement(statement, i++);
                    }
                }
                if (addBatch) {
                    statement.addBatch();
                    batchCount++;
                }
            } catch (SQLException e) {
                logSqlFailure(e);
                throw e;
            }
        }
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    /**
     * Prepares only when no statement exists, so the SQL reflects the keys present at the first
     * bind. FileMaker connections, recognised by class name, get RETURN_GENERATED_KEYS. Other
     * drivers receive the column names to return.
     */
    private void _getStatement(final Connection connection) throws SQLException {
        if (statement == null) {
            generateSql();
            if (operationType.canInsert() || operationType == OperationType.Update) {
                if (columnsToReturn != null && columnsToReturn.length != 0) {
                    // Checks the connection's class name, not the metadata flags set on this
                    // writer.
                    if (connection.getClass().getName().startsWith("com.filemaker")) {
                        statement = connection.prepareStatement(lastSqlString, Statement.RETURN_GENERATED_KEYS);
                    } else {
                        statement = connection.prepareStatement(lastSqlString, columnsToReturn);
                    }
                } else {
                    statement = connection.prepareStatement(lastSqlString, Statement.NO_GENERATED_KEYS);
                }
            } else {
                // Only Delete reaches this branch.
                statement = connection.prepareStatement(lastSqlString);
            }
        }
    }

    /**
     * Fills lastSqlString for the current operation; the switch's default branch covers any enum
     * constant without a case.
     */
    private String generateSql() {
        switch (operationType) {
            case Insert:
            case Insert_Ignore:
            case Replace:
                generateInsertSql();
                break;
            case Update:
                generateUpdateSql();
                break;
            case Delete:
                generateDeleteSql();
                break;
            default:
                throw new IllegalStateException(String.valueOf(operationType));
        }
        return lastSqlString;
    }

    /**
     * Builds "<op> INTO table (cols) VALUES (markers)" from the first value under each key in
     * insertion order. For example, firstName and DOB give two quoted columns and "VALUES (?, ?)".
     * When no value is set, it appends getNoFieldsInsertSql instead.
     */
    private void generateInsertSql() {
        if (!whereClauses.isEmpty()) {
            throw new IllegalArgumentException("WHERE clauses not supported for " + operationType + " operations");
        }
        final StringBuilder sql = new StringBuilder(100);
        sql.append(operationType.toSqlString()).append(" INTO ").append(quoteIdentifier(quoteCharacter, schema, table, null));
        if (values.size() > 0) {
            sql.append(" (");
            String delim = "";
            for (Collection<StatementValue> columnValues : values.values()) {
                StatementValue statementValue = columnValues.iterator().next(); // just take the 1st element
                sql.append(delim).append(quoteIdentifier(quoteCharacter, schema, null, statementValue.columnName));
                // The repetition is written after the quoted name, for example phone[2].
                if (statementValue.repetition != null) {
                    sql.append('[').append(statementValue.repetition).append(']');
                }
                delim = ", ";
            }
            sql.append(") VALUES (");
            delim = "";
            for (Collection<StatementValue> columnValues : values.values()) {
                sql.append(delim);
                delim = ", ";
                StatementValue statementValue = columnValues.iterator().next(); // just take the 1st element
                // This is a ? marker or, in FileMaker XML mode, the literal.
                sql.append(statementValue.insertPlaceholderOrValue());
            }
            sql.append(")");
        } else {
            sql.append(getNoFieldsInsertSql());
        }
        lastSqlString = sql.toString();
    }

    /**
     * Subclasses can return syntax for inserting a row with no columns; here it adds nothing.
     */
    protected String getNoFieldsInsertSql() {
        return "";
    }

    /**
     * Builds "UPDATE table SET col=?, ..." followed by the WHERE clause. At least one criterion
     * and one value are required, and either is checked before any SQL is built.
     */
    private void generateUpdateSql() {
        if (whereClauses.isEmpty()) {
            throw new IllegalStateException("You must call where before doing an update or delete");
        }
        if (values.isEmpty()) {
            throw new IllegalStateException("UPDATE was called with no values for table " + table);
        }

        final StringBuilder sql = new StringBuilder(100);
        sql.append("UPDATE ").append(quoteIdentifier(quoteCharacter, this.schema, this.table, null)).append(" SET ");
        String delim = "";
        for (Collection<StatementValue> columnValues : values.values()) {
            StatementValue statementValue = columnValues.iterator().next(); // just take the 1st element
            // Unlike the table, SET columns are quoted without schema or table qualification.
            sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
            if (statementValue.repetition != null) {
                sql.append('[').append(statementValue.repetition).append(']');
            }
            sql.append('=').append(statementValue.insertPlaceholderOrValue());
            delim = ", ";
        }
        appendWhereClauses(sql);
        lastSqlString = sql.toString();
    }

    /**
     * Appends the WHERE clause: keys joined with AND, several criteria under one key grouped as
     * (a=? OR a=?). The repetition suffix is not written here, so a List passed to where yields
     * one AND-ed term per element under the bare column name.
     */
    private void appendWhereClauses(final StringBuilder sql) {
        String delim;
        boolean useExists = false;
        String whereQualifier = " WHERE ";
        // The filter applies only to UPDATE and DELETE, and a blank filter is ignored.
        if ((operationType == OperationType.Update  || operationType == OperationType.Delete) && filter != null && filter.trim().length() > 0) {
            // A filter that begins with "where" in any case becomes the clause's start and the
            // criteria follow after AND. For example, "WHERE x>1" gives " WHERE x>1 AND col=?".
            if (filter.trim().toLowerCase().startsWith("where")) {
                whereQualifier = " AND ";
                sql.append(this.filter);
            } else {
                // Any other filter text is placed after FROM in an EXISTS subquery over the same
                // table and is AND-ed after the criteria.
                useExists = true;
            }
        }
        sql.append(whereQualifier);
        delim = "";
        for (Collection<StatementValue> whereCollection : whereClauses.values()) {
            sql.append(delim);
            delim = "";
            // Brackets are added only when one key holds several criteria, so the OR stays inside
            // its group.
            if (whereCollection.size() > 1) {
                sql.append('(');
            }
            for (StatementValue statementValue : whereCollection) {
                sql.append(delim).append(quoteIdentifier(quoteCharacter, null, null, statementValue.columnName));
                if (isFileMakerXML) {
                    sql.append( "=" + statementValue.getValueAsString());
                } else {
                    sql.append( "=?");
                }
                delim = " OR ";
            }
            if (whereCollection.size() > 1) {
                sql.append(')');
            }
            delim = " AND ";
        }
        // delim is " AND " by now, because generateUpdateSql and generateDeleteSql require at
        // least one criterion.
        if (useExists) {
            sql.append(delim);
            sql.append("EXISTS (SELECT * FROM " + quoteIdentifier(quoteCharacter, null, this.table, null) + " " + this.filter + ")");
        }
    }

    /**
     * Adds an equality criterion through setObject with isWhereCriteria set; calling it twice with
     * the same scalar column ORs the two values.
     */
    public DatabaseWriter where(final String column, final Object value, int sqlDataType) {
        setObject(column, value, true, sqlDataType);
        return this;
    }

    /**
     * Builds "DELETE FROM table" plus the WHERE clause; it needs at least one criterion and
     * refuses values.
     */
    private void generateDeleteSql() {
        if (whereClauses.isEmpty()) {
            throw new IllegalStateException("You must call where before doing an update or delete");
        }
        if (!values.isEmpty()) {
            throw new IllegalArgumentException("VALUE clauses not supported for " + operationType + " operations");
        }

        final StringBuilder sql = new StringBuilder("DELETE FROM " + quoteIdentifier(quoteCharacter, schema, table, null));
        appendWhereClauses(sql);
        lastSqlString = sql.toString();
    }

    /**
     * One bound value: setValueInStatement binds it at a given parameter index, and
     * getValueAsString renders it as an SQL literal for FileMaker XML mode and for logging.
     */
    private abstract class StatementValue {
        private final String columnName;
        @Nullable private final Integer repetition;

        public StatementValue(final String columnName, @Nullable Integer repetition) {
            this.columnName = columnName;
            this.repetition = repetition;
        }

        abstract void setValueInStatement(final PreparedStatement ps, final int i) throws SQLException;

        abstract String getValueAsString();

        @Override
        public String toString() {
            return columnName + "=" + getValueAsString();
        }

        /**
         * Chooses between the literal and the ? marker from the writer's isFileMakerXML flag.
         */
        public String insertPlaceholderOrValue() {
            if (isFileMakerXML) {
                return getValueAsString();
            } else {
                return "?";
            }
        }
    }

    /**
     * Holds an untyped value with its JDBC type code and converts it at bind time according to its
     * runtime class.
     */
    private final class StatementValueSetObject extends StatementValue {
        private final Object value;
        private final int sqlDataType;

        public StatementValueSetObject(final String column, final Object value, int sqlDataType, @Nullable Integer repetition) {
            super(column, repetition);
            this.value = value;
            this.sqlDataType = sqlDataType;
        }

        /**
         * Binds according to the value's class: LOBs and Readers as streams, Booleans as booleans,
         * Doubles on one driver as whole ints, and anything else through setObject. Any failure
         * during conversion nulls the parameter and is rethrown as an SQLException naming this
         * column and value.
         */
        void setValueInStatement(final PreparedStatement ps, final int columnIndex) throws SQLException {
            Object convertedValue = value;
            if (convertedValue == null) {
                // FileMaker JDBC receives an empty string instead of SQL NULL for a null
                // LONGVARBINARY.
                if (isFileMakerJDBC && sqlDataType == Types.LONGVARBINARY) {
                    ps.setString(columnIndex, "");
                } else {
                    ps.setNull(columnIndex, sqlDataType);
                }
            } else if (convertedValue instanceof Blob && ((Blob) convertedValue).length() == 0) {
                // A blob of length 0 would trigger a JDK bug, so it is written as null
                log.finest("Ignored a zero-length blob, because a bug in the JDK will cause that to fail");
                ps.setObject(columnIndex, null, sqlDataType);
            }  else {
                try {
                    // For Oracle connections, detected by class name, the bytes are copied in
                    // 8192-byte chunks into a Blob created by that connection before binding.
                    if (convertedValue instanceof Blob && ps.getConnection().getClass().getName().contains("oracle")) { // Oracle: copy into a blob created by the connection
                        Blob blob = ps.getConnection().createBlob();
                        try (OutputStream outputStream = blob.setBinaryStream(1)) {
                            try (InputStream inputStream = ((Blob) convertedValue).getBinaryStream()) {
                                IOUtils.writeInputToOutput(inputStream, outputStream, 8192);
                            }
                        }
                        ps.setBlob(columnIndex, blob);
                    } else if (convertedValue instanceof Blob && sqlDataType == Types.VARBINARY) {
                        // VARBINARY passes the blob length as a long; the general Blob branch
                        // below casts it to int.
                        ps.setBinaryStream(columnIndex, ((Blob)convertedValue).getBinaryStream(), ((Blob)convertedValue).length());
                    } else if (convertedValue instanceof Blob) {
                        //noinspection CastToConcreteClass
                        ps.setBinaryStream(columnIndex, ((Blob)convertedValue).getBinaryStream(), (int) ((Blob)convertedValue).length());
                    } else if (convertedValue instanceof Clob) {
                        //noinspection CastToConcreteClass
                        ps.setCharacterStream(columnIndex, ((Clob)convertedValue).getCharacterStream(), ((Clob)convertedValue).length());
                    } else if (convertedValue instanceof Reader) {
                        // fall back to a plain string if the driver can't take a Reader
                        try {
                            // On any Throwable the Reader is read as a String instead, so the
                            // stream has to be readable after a failed setCharacterStream.
                            ps.setCharacterStream(columnIndex, (Reader) convertedValue);
                        } catch (Throwable t) {
                            String valueAsString = IOUtils.readerAsString((Reader) convertedValue, null);
                            ps.setString(columnIndex, valueAsString);
                        }
                    } else if (convertedValue instanceof Boolean) {
                        ps.setBoolean(columnIndex, (Boolean) convertedValue);
                    } else if (convertedValue instanceof Double && ps.getConnection().getClass().getName().endsWith("J3Connection")) {
                        // whole numbers are written as ints for this driver
                        Double doubleValue = (Double) convertedValue;
                        // For example, 3.0 binds as int 3 and 3.5 as double 3.5.
                        if (doubleValue.intValue() == doubleValue) {
                            ps.setInt(columnIndex , doubleValue.intValue());
                        } else {
                            ps.setDouble(columnIndex , (double) doubleValue);
                        }
                    } else {
                        ps.setObject(columnIndex, convertedValue, sqlDataType);
                    }
                } catch (Exception e) {
                    // The parameter is nulled before rethrowing, and the message includes
                    // toString, which is column=literal.
                    ps.setNull(columnIndex, sqlDataType);
                    throw new SQLException("Could not set " + this + "; " + e.getMessage(), e);
                }
            }
        }

        /**
         * Numbers and Booleans render bare, null renders as '' and anything else renders as a
         * quoted string with its single quotes doubled.
         */
        String getValueAsString() {
            if (value == null) {
                return "''";
            } else if (value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            } else {
                return "'" + String.valueOf(value).replace("'", "''") + "'";
            }
        }

        @Override
        public String insertPlaceholderOrValue() {
            // On FileMaker JDBC a BlobAndMetaData2 becomes a marker with the file name attached.
            // Single quotes in the name are doubled and double quotes get a backslash, so
            // a'b"c.pdf becomes ? AS 'a''b\"c.pdf'.
            if (value instanceof BlobAndMetaData2 && isFileMakerJDBC) {
                String filenameForSql = ((BlobAndMetaData2) value).getFilename();
                filenameForSql = filenameForSql.replace("'", "''").replace("\"", "\\\"");
                return "? AS '" + filenameForSql + "'";
            }
            return super.insertPlaceholderOrValue();
        }
    }

    /**
     * Closes and forgets the statement, so a later execute prepares again with freshly generated
     * SQL.
     */
    @Override
    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }

    /**
     * <p>Sample usage; never called.</p>
     */
    private void sampleUsage() throws Exception {
        Connection connection = null;
        // Update writer with a backtick quote, no schema and no FileMaker modes.
        DatabaseWriter dbWriter = new DatabaseWriter("`", DatabaseWriter.OperationType.Update, null, "PERSON", false, null);
        // Four SET markers are bound first, then id and active as two AND-ed WHERE markers.
        dbWriter.setString("firstName", "Jane")
                .setString("lastName","Doe")
                .setDate("DOB", new Date(123L))
                .setInt("numberOfChildren",2)
                .where("id",42, Types.INTEGER)
                .where("active",1, Types.INTEGER)
                .execute(connection);
        // execute returns null, so the prepared statement is reached through getStatement.
        dbWriter.getStatement().close();
    }
}
