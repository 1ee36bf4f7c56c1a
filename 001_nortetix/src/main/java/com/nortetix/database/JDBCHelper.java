/*
 * Runs SQL through JDBC by turning each call into a prepared statement, or a plain one, binding
 * the varargs by position, applying optional limits and feeding result rows to a RowHandler
 * strategy. Each public execute method obtains a connection from the data source and builds its
 * statement through prepareStatement and preparedStatementFor. It then runs the statement, logs
 * the timing at the configurable level and closes everything with try-with-resources. When given a
 * single Connection, NonClosingDataSource hands out one proxy that ignores close, so that same
 * closing sequence leaves it open; the optional statement cache uses the same proxy approach for
 * statements. QueryData holds a column-name array plus row lists and renders them as ASCII, HTML,
 * CSV, maps or a Swing table model.
 */
package com.nortetix.database;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.swing.BoundedRangeModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration fields are mutable and read on every call, so setters affect only later
 * executions; the with* methods return this so calls can be chained.
 */
public class JDBCHelper {
    private static final Logger log = Logger.getLogger(JDBCHelper.class.getName());

    /**
     * Pass this exact value as an argument to skip binding that parameter. It is compared by identity.
     */
    public static final String IGNORED_PARAM = "IGNORED_PARAM";
    /**
     * Queries running longer than this are tagged SLOW in the executeQuery log message, e.g. 1500
     * ms gives 'Executed SLOW query in 1500 milliseconds'; exactly 1000 is not tagged because the
     * test is strictly greater.
     */
    private static final long SLOW_QUERY_THRESHOLD = /* milliseconds */ 1000;
    /**
     * A dataSource from which we will obtain connections. NOTE: If you have
     * only one connection, this class assumes the connection is not closeable
     * and will prevent closing by wrapping the active connection so it will
     * ignore calls to close. If you have a dataSource that supports closing,
     * you should wrap it into a dataSource wrapper that is the one passed to
     * this constructor.
     */
    private final @NotNull DataSource dataSource;
    /**
     * Level used for the timing messages, which are built only when the logger accepts this level;
     * setLogLevel maps null back to FINE.
     */
    private Level logLevel = Level.FINE;
    /**
     * Starting capacity of the list executeQuery allocates when the first non-null row value
     * arrives; it sizes the list only and does not limit how many rows are read.
     */
    private int initialCapacity = 100;
    /**
     * When non-null, statements are looked up by exact SQL text and reused, and callers receive a
     * proxy whose close does nothing, so the cached statement survives each try-with-resources
     * block.
     */
    private @Nullable Map<String, PreparedStatement> preparedStatementCache;
    /**
     * Optional progress model; executeQuery resets it to 0 and then sets it to the number of
     * collected values after each kept row.
     */
    private @Nullable BoundedRangeModel rangeModel;
    /**
     * This and the next two limits stay untouched on the statement while null; prepareStatement
     * applies each one that is non-null.
     */
    private Integer maxRows;
    private Integer queryTimeoutSeconds;
    private Integer maxFieldSize;
    /**
     * When true, prepareStatement creates plain Statements and rejects any non-empty argument
     * array with IllegalArgumentException.
     */
    private boolean disablePreparedStatement;
    /**
     * Applied only when preparedStatementFor creates a new statement, so a statement already in
     * the cache keeps the fetch size it was created with.
     */
    private Integer fetchSize;

    /**
     * Wraps the single connection so the close that every execute method performs leaves it open
     * for the next call.
     */
    public JDBCHelper(final @NotNull Connection connection) {
        this(new NonClosingDataSource(connection));
    }

    public JDBCHelper(final @NotNull DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public final Level getLogLevel() {
        return logLevel;
    }

    public final void setLogLevel(final @Nullable Level logLevel) {
        this.logLevel = logLevel == null ? Level.FINE : logLevel;
    }

    /**
     * Returns the driver's update count. Only an SQLException is rewrapped with the SQL and
     * parameters in its message, keeping SQLState and vendor code; any other throwable is logged
     * as SEVERE and rethrown unchanged.
     */
    public final int executeUpdate(final @Language("SQL") @NotNull String sql, final Object... args) throws SQLException {
        try {
            try (Connection connection = obtainConnection();
                 PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args)
            ) {
                // Timing starts after the connection and statement are ready, so it measures
                // execution alone.
                final long startTime = System.currentTimeMillis();
                final int result = ps.executeUpdate();
                if (log.isLoggable(logLevel)) {
                    final long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed update in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                return result;
            }
        } catch (Throwable e) {
            String msg = "Failed to execute SQL update " + sql;
            // Parameters are appended only when there are any, which keeps the message short for
            // statements without arguments.
            if (args != null && args.length > 0) {
                msg += " with params " + Arrays.asList(args);
            }
            msg += "\nError: " + e;
            if (e instanceof SQLException) {
                throw new SQLException(msg, ((SQLException) e).getSQLState(), ((SQLException) e).getErrorCode(), e);
            } else {
                log.log(Level.SEVERE, msg);
                throw e;
            }
        }
    }

    /**
     * Handles only the first row of the driver's generated keys and does not call the handler's
     * begin; it returns null when the driver reports no keys. preparedStatementFor requests
     * RETURN_GENERATED_KEYS for any SQL not starting with 'select ', which getGeneratedKeys relies
     * on.
     */
    public final <E> E executeUpdateWithGeneratedKeys(final RowHandler<E> generatedKeysHandler, final @Language("SQL") String sql, Object... args) throws SQLException {
        try {
            try (Connection connection = obtainConnection();
                 PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args)
            ) {
                final long startTime = System.currentTimeMillis();
                final int result = ps.executeUpdate();
                if (log.isLoggable(logLevel)) {
                    final long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed update of " + result + " row(s) in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args));
                }
                try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeysHandler.handle(generatedKeys);
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            // An SQLException is rewrapped with context, and an Error is logged and rethrown;
            // other runtime exceptions pass through with neither.
            throw new SQLException("Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) +
                    "\nError: " + e, e);
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) +
                    "\nError: " + e);
            throw e;
        }
    }

    /**
     * Collection form of the varargs overload; the collection's iteration order becomes the
     * parameter order.
     */
    public final <E> List<E> executeQuery(final @NotNull RowHandler<E> rowHandler, final @NotNull @Language("SQL") String sql, final Collection<?> args) throws SQLException {
        return executeQuery(rowHandler, sql, args.toArray(new Object[0]));
    }

    /**
     * Returns every non-null value the handler produces, in row order, and drops rows for which
     * the handler returns null. The result is a mutable list, a new empty one when no row is kept.
     * The handler's begin runs once before the first row, which QueryDataRowHandler needs in order
     * to read the column labels.
     */
    @NotNull
    public final <E> List<E> executeQuery(final @NotNull RowHandler<E> rowHandler, final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException {
        // Timing here starts before the connection is obtained, so the logged duration includes
        // connecting, preparing and executing.
        final long startTime = System.currentTimeMillis();

        try (Connection connection = obtainConnection();
             Statement ps = prepareStatement(connection, sql, args);
             ResultSet resultSet = _executeQuery(ps, sql, args)) {
            // Created lazily on the first kept value, so an empty result never allocates a list of
            // initialCapacity.
            List<E> result = null;
            try {
                // Copied to a local so the whole loop updates the same model even if the field
                // changes meanwhile.
                BoundedRangeModel rangeModelLocal = this.rangeModel;
                if (rangeModelLocal != null) {
                    rangeModelLocal.setValue(0);
                }
                rowHandler.begin(resultSet);
                while (resultSet.next()) {
                    final E handle = rowHandler.handle(resultSet);
                    if (handle != null) {
                        if (result == null) {
                            result = new ArrayList<>(initialCapacity);
                        }
                        result.add(handle);
                        if (rangeModelLocal != null) {
                            // Progress counts kept values, not rows read: a row for which the
                            // handler returns null leaves the value unchanged.
                            rangeModelLocal.setValue(result.size());
                        }
                    }
                }
                if (log.isLoggable(logLevel)) {
                    final long duration = System.currentTimeMillis() - startTime;
                    String speed;
                    if (duration > SLOW_QUERY_THRESHOLD) {
                        speed = "SLOW ";
                    } else {
                        speed = "";
                    }
                    log.log(logLevel, "Executed " + speed + "query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }
                return result == null ? new ArrayList<>(0) : result;
            } catch (SQLException e) {
                throw new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) + " on connection " + connection +
                        "\nError: " + e, e);
            } catch (Error e) {
                log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) +
                        "\nError: " + e);
                throw e;
            }
        }
    }

    /**
     * Chooses how to run by statement kind: a PreparedStatement runs with its bound parameters,
     * while a plain Statement runs the SQL text and is accepted only with no arguments.
     */
    private ResultSet _executeQuery(Statement ps, final @NotNull @Language("SQL") String sql, Object[] args) throws SQLException {
        if (ps instanceof PreparedStatement) {
            return ((PreparedStatement) ps).executeQuery();
        } else if (args == null || args.length == 0) {
            return ps.executeQuery(sql);
        } else {
            throw new IllegalStateException("non-empty args array should have generated a PreparedStatement");
        }
    }

    /**
     * Logs a close failure at WARNING instead of throwing it, and does nothing for null.
     */
    public static void closeQuietly(final PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Unable to close " + ps, e);
            }
        }
    }

    /**
     * @param rowHandler Strategy for converting a single row into an object.
     *                   If you expect null to be returned by rowHandler, this method will return null, which makes
     *                   it ambiguous whether no rows were returned.
     * @param <E>        The type of the single object to return.
     * @return The result of the rowHandler for the first row of the result, or null if no result.
     */
    public final <E> @Nullable E executeQuerySingleRow(RowHandler<E> rowHandler, final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException, IllegalArgumentException {
        // Unlike executeQuery, only the first row is handled; a second row only produces a WARNING
        // and does not change the returned value.
        try (Connection connection = obtainConnection();
             PreparedStatement ps = (PreparedStatement) prepareStatement(connection, sql, args)
        ) {
            final long startTime = System.currentTimeMillis();
            try (ResultSet resultSet = ps.executeQuery()) {
                rowHandler.begin(resultSet);

                if (!resultSet.next()) {
                    // The no-rows message is sent at FINE whenever the configured level is FINE or
                    // more severe, e.g. with INFO it is still sent at FINE, so the logger's own
                    // threshold decides whether it appears.
                    if (logLevel.intValue() >= Level.FINE.intValue()) {
                        log.log(Level.FINE, "No rows returned for " + ps);
                    }
                    return null;
                }

                E result = rowHandler.handle(resultSet);
                if (resultSet.next()) { // should not be another
                    log.log(Level.WARNING, "More than one row returned for " + ps);
                }

                if (log.isLoggable(logLevel)) {
                    final long duration = System.currentTimeMillis() - startTime;
                    log.log(logLevel, "Executed query in " + duration + " milliseconds: " + sql + " with params " + Arrays.asList(args) + " on connection " + connection);
                }
                return result;
            }
        } catch (SQLException e) {
            throw new SQLException("Failed to execute SQL query " + sql + " with params " + Arrays.asList(args) +
                    " via thread " + Thread.currentThread().getName() + "\nError: " + e, e);
        } catch (Error e) {
            log.log(Level.SEVERE, "Failed to execute SQL update " + sql + " with params " + Arrays.asList(args) +
                    "\nError: " + e);
            throw e;
        }
    }

    /**
     * Each execute call obtains its own connection and closes it when done; with
     * NonClosingDataSource that close is absorbed by the proxy.
     */
    private Connection obtainConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Returns the number from the first column in the first row.
     *
     * @throws IllegalArgumentException if no row is returned or the first column is NULL
     */
    public final @NotNull Integer executeQuerySingleInt(final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException, IllegalArgumentException {
        // No row and a NULL first column both arrive here as null from IntegerRowHandler, so they
        // cannot be told apart and produce the same message.
        final Integer result = executeQuerySingleRow(new IntegerRowHandler(), sql, args);
        if (result == null) {
            throw new IllegalArgumentException("Null result for SQL: " + sql + " with args: " + Arrays.asList(args));
        }
        return result;
    }

    /**
     * Returns the number from the first column in the first row, or null if no
     * row returned or the first column is NULL.
     */
    public final @Nullable Integer executeQuerySingleIntNullable(final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException {
        return executeQuerySingleRow(new IntegerRowHandler(), sql, args);
    }

    /**
     * Returns null both for no row and for a NULL first column; LongRowHandler checks wasNull, so
     * a stored 0 still comes back as 0.
     */
    public final @Nullable Long executeQuerySingleLong(final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException {
        return executeQuerySingleRow(new LongRowHandler(), sql, args);
    }

    /**
     * Returns null for no row, and for a NULL column whatever getString yields.
     */
    public final @Nullable String executeQuerySingleString(final @NotNull @Language("SQL") String sql, final Object... args) throws SQLException {
        return executeQuerySingleRow(new StringRowHandler(), sql, args);
    }

    /**
     * The same handler instance must be passed to executeQuery, because its begin call stores the
     * column labels that getColumnNames returns afterwards; QueryData's constructor then checks
     * each row against that count.
     */
    public final QueryData executeQueryRows(final @Language("SQL") @NotNull String sql, Object... args) throws SQLException {
        final QueryDataRowHandler rowHandler = new QueryDataRowHandler();
        List<List<Object>> rows = executeQuery(rowHandler, sql, args);
        return new QueryData(rowHandler.getColumnNames(), rows);
    }

    /**
     * Builds the statement for one call: a plain Statement when prepared statements are disabled,
     * otherwise a prepared one with the args bound. The optional limits are applied after
     * creation, and on any failure the partly built statement is closed before the exception is
     * rethrown.
     */
    private Statement prepareStatement(final Connection connection, final @NotNull @Language("SQL") String sql, final Object[] args) throws SQLException {
        Statement stmt = null;
        try {
            if (disablePreparedStatement) {
                if (args == null || args.length == 0) {
                    stmt = connection.createStatement();
                } else {
                    throw new IllegalArgumentException("Cannot use args when disablePreparedStatement is true");
                }
            } else {
                PreparedStatement preparedStatement = preparedStatementFor(connection, sql);
                if (args != null) {
                    int i = 0;
                    // IGNORED_PARAM entries are skipped without taking a position, so args ('a',
                    // IGNORED_PARAM, 'b') bind 'a' to parameter 1 and 'b' to parameter 2; a null
                    // args array binds nothing.
                    for (Object eachArg : args) {
                        // Identity comparison is intended
                        //noinspection StringEquality
                        if (eachArg != IGNORED_PARAM) {
                            i++;
                            preparedStatement.setObject(i, eachArg);
                        }
                    }
                }
                stmt = preparedStatement;
            }
            // Limits are applied on every call, so a cached statement picks up the current
            // non-null values, while a null field leaves whatever the statement already has.
            if (maxRows != null) {
                stmt.setMaxRows(maxRows);
            }
            if (queryTimeoutSeconds != null) {
                stmt.setQueryTimeout(queryTimeoutSeconds);
            }
            if (maxFieldSize != null) {
                stmt.setMaxFieldSize(maxFieldSize);
            }
            return stmt;
        } catch (SQLException | RuntimeException e) {
            // With a statement cache this close goes to the proxy and does nothing, so the cached
            // statement stays usable.
            if (stmt != null) {
                stmt.close();
            }
            throw e;
        }
    }

    /**
     * Reuses or creates the underlying prepared statement. Generated-key mode depends on the first
     * eight characters, lowercased: 'SELECT id ...' gives 'select i' and NO_GENERATED_KEYS, while
     * ' select' with a leading space, or 'with ...', gets RETURN_GENERATED_KEYS.
     */
    protected PreparedStatement preparedStatementFor(final Connection connection, final @NotNull @Language("SQL") String sql) throws SQLException {
        PreparedStatement result = preparedStatementCache == null ? null : preparedStatementCache.get(sql);
        if (result == null) {
            int returnKeys = sql.substring(0, Math.min(8, sql.length())).toLowerCase().startsWith("select ") ?
                    Statement.NO_GENERATED_KEYS :
                    Statement.RETURN_GENERATED_KEYS;
            result = connection.prepareStatement(sql, returnKeys);
            if (fetchSize != null) {
                result.setFetchSize(fetchSize);
            }
            if (preparedStatementCache != null) {
                preparedStatementCache.put(sql, result);
            }
        }
        // Each call builds a new proxy around the cached statement that swallows close and
        // forwards every other method. When the target method fails, a WARNING is logged, an
        // SQLException cause is rethrown as is, and any other cause is wrapped in
        // RuntimeException.
        if (preparedStatementCache != null) {
            PreparedStatement wrapped = result;
            result = (PreparedStatement) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[]{PreparedStatement.class}, (proxy, method, args) -> {
                if (method.getName().equals("close")) {
                    return null;
                } else {
                    try {
                        return method.invoke(wrapped, args);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                        throw e.getCause() instanceof SQLException ? e.getCause() : new RuntimeException(e.getCause());
                    }
                }
            });
        }
        return result;
    }

    /**
     * begin is called once with the result set before iteration, then handle once per row while
     * the cursor is on that row; a lambda implementing handle alone is enough because begin has an
     * empty default.
     */
    @FunctionalInterface
    public interface RowHandler<E> {
        default void begin(ResultSet resultSet) throws SQLException {
        }

        @Nullable E handle(ResultSet resultSet) throws SQLException;
    }

    /**
     * Passing null turns progress reporting off, because executeQuery skips every update when the
     * model is null.
     */
    public final @NotNull JDBCHelper withRangeModel(BoundedRangeModel rangeModel) {
        this.rangeModel = rangeModel;
        return this;
    }


    public final JDBCHelper withInitialCapacity(final int initialCapacity) {
        this.initialCapacity = initialCapacity;
        return this;
    }

    /**
     * The given map is stored and used directly; entries are keyed by SQL text alone.
     */
    public final JDBCHelper withPreparedStatementCache(final Map<String, PreparedStatement> cache) {
        preparedStatementCache = cache;
        return this;
    }

    /**
     * Null stops the value being applied to later statements, but a cached statement keeps any
     * value already set on it.
     */
    public final void setMaxRows(final Integer maxRows) {
        this.maxRows = maxRows;
    }

    public final void setQueryTimeoutSeconds(final Integer queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public final void setMaxFieldSize(final Integer maxFieldSize) {
        this.maxFieldSize = maxFieldSize;
    }

    public @Nullable Map<String, PreparedStatement> getPreparedStatementCache() {
        return preparedStatementCache;
    }

    public void setFetchSize(final Integer fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Integer getFetchSize() {
        return fetchSize;
    }

    /**
     * Rows are positional: value i of each row belongs to columnNames[i]. The array and lists are
     * kept by reference, and the accessors return them directly, so changes made through them,
     * including RowMap.put, show up in every view.
     */
    public static final class QueryData implements Serializable {

        /**
         * Shared instance that fromMaps returns for an empty input.
         */
        public static final QueryData EMPTY_DATA = new QueryData(new String[0], Collections.emptyList());
        final String[] columnNames;
        final List<List<Object>> rows;

        /**
         * Rejects any row whose length differs from the column count, e.g. two names with a
         * three-value row; an empty rows list always passes.
         */
        public QueryData(final String[] columnNames, final List<List<Object>> rows) {
            for (List<Object> eachRow : rows) {
                if (eachRow.size() != columnNames.length) {
                    throw new IllegalArgumentException("Row contains " + eachRow.size() + " values, but columnNames contains " + columnNames.length + ": " + eachRow);
                }
            }
            this.columnNames = columnNames;
            this.rows = rows;
        }

        /**
         * Column names come from the first map's key order and each row from that map's own
         * values() order; the constructor checks only value counts, not keys.
         */
        public static QueryData fromMaps(final List<Map<String, Object>> maps) {
            if (maps.isEmpty()) {
                return EMPTY_DATA;
            }
            Map<String, Object> first = maps.iterator().next();
            ArrayList<String> columnNames = new ArrayList<>(first.keySet());
            final List<List<Object>> rows = maps.stream().map(stringObjectMap -> new ArrayList<>(stringObjectMap.values())).collect(Collectors.toList());
            return new QueryData(columnNames.toArray(new String[0]), rows);
        }

        /**
         * Reads the first CSV record as headers and every later record as a row of strings, each
         * field passed through StringUtils.nullForEmptyString. A missing header record throws
         * NullPointerException, and a record whose field count differs from the header fails in
         * the constructor.
         */
        public static QueryData fromCsv(final CSVReader csv) throws IOException {
            final String[] headerLine = Objects.requireNonNull(csv.readNext());
            List<List<Object>> rows = new ArrayList<>();
            String[] cur;
            while ((cur = csv.readNext()) != null) {
                // TODO - detect datatypes and optionally convert to numbers, bytes, etc. instead of only strings
                for (int i = 0; i < cur.length; i++) {
                    cur[i] = StringUtils.nullForEmptyString(cur[i]);
                }
                rows.add(Arrays.asList(cur));
            }
            return new QueryData(headerLine, rows);
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public List<List<Object>> getRows() {
            return rows;
        }

        /**
         * The model reads the same lists on each call, so it reflects later changes to them; index
         * errors are rethrown with the row and column in the message.
         */
        public TableModel toTableModel() {
            return new AbstractTableModel() {

                public int getRowCount() {
                    return rows.size();
                }

                public int getColumnCount() {
                    return columnNames.length;
                }

                public Object getValueAt(final int rowIndex, final int columnIndex) {
                    try {
                        return rows.get(rowIndex).get(columnIndex);
                    } catch (Exception e) {
                        throw new RuntimeException("Unable to get row " + rowIndex + ", col " + columnIndex, e);
                    }
                }

                @Override
                public String getColumnName(final int column) {
                    return columnNames[column];
                }
            };
        }

        /**
         * One name-to-index map is shared by all the returned RowMaps, each of which views its row
         * list rather than copying it. With duplicate column names the later index wins, e.g.
         * columns [ID, ID] map ID to 1, and the map then has fewer keys than values.
         */
        public List<Map<String, Object>> toMaps() {
            final LinkedHashMap<String, Integer> indexByName = new LinkedHashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                indexByName.put(columnName, i);
            }

            final ArrayList<Map<String, Object>> result = new ArrayList<>(rows.size());
            for (List<Object> eachRow : rows) {
                result.add(new RowMap(indexByName, eachRow));
            }
            return result;
        }

        /**
         * Returns the data in this object as a plain-text, ascii-art-formatted table, like MySQL
         * shows when you do a SELECT. For example:
         * <pre>
         * +----+-----------------------+
         * | ID | Value                 |
         * +----+-----------------------+
         * | 1  | ABC                   |
         * | 2  | Another value         |
         * +----+-----------------------+
         * </pre>
         *
         * @return A plain-text, ascii-art-formatted table.
         */
        public String toAscii() {
            // Returns the text 'Empty Set' when there are no rows, even if columns are defined.
            if (rows.isEmpty()) {
                return "Empty Set";
            }
            // Each width starts at the header length, at least 1, and grows to the longest
            // toString of any non-null value; for header 'ID' with values 1 and 123 the width
            // becomes 3.
            final int[] widths = new int[columnNames.length];
            final Boolean[] rightAlign = new Boolean[widths.length];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(1, columnNames[i].length());
            }

            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    Object v = i < row.size() ? row.get(i) : null;
                    if (v != null) {
                        widths[i] = Math.max(widths[i], v.toString().length());
                        // Alignment follows the last non-null value seen in the column: a Number
                        // makes it right-aligned and anything else left-aligned, while a column
                        // holding only nulls keeps a null entry and is left-aligned.
                        rightAlign[i] = (v instanceof Number);
                    }
                }

            }
            final StringBuilder sb = new StringBuilder();
            // Each border segment has width plus two dashes, covering the space on either side of
            // the cell text.
            for (int eachWidth : widths) {
                int width = eachWidth + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");
            for (int i = 0; i < widths.length; i++) {
                final int width = widths[i];
                sb.append('|').append(' ');
                // Headers share their column's alignment; a width of 5 gives the format %5s when
                // right-aligned and %-5s otherwise.
                sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", columnNames[i]));
                sb.append(' ');
            }
            sb.append('|').append("\n");
            for (int eachWidth : widths) {
                int width = eachWidth + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            sb.append('+').append("\n");
            for (List<Object> row : rows) {
                for (int i = 0; i < widths.length; i++) {
                    final int width = widths[i];
                    sb.append('|').append(' ');
                    // Rows shorter than the header print blank cells for the missing positions,
                    // and null values print as empty text.
                    Object v = i < row.size() ? row.get(i) : null;
                    v = v == null ? "" : v.toString();
                    sb.append(String.format("%" + (Boolean.TRUE.equals(rightAlign[i]) ? "" : "-") + width + "s", v));
                    sb.append(' ');
                }
                sb.append('|').append("\n");
            }
            for (int eachWidth : widths) {
                int width = eachWidth + 2;
                sb.append('+');
                while (width-- > 0) {
                    sb.append('-');
                }
            }
            // The closing border ends without a newline, unlike the lines before it.
            sb.append('+');
            return sb.toString();
        }

        public String toHtml() {
            return toHtml(null, null);
        }

        /**
         * Column names and cell values are XML-escaped into the builder, with null cells written
         * as empty; id and className are inserted as given, each attribute omitted when
         * StringUtils.isEmpty reports it empty.
         */
        public String toHtml(final @Nullable String id, final @Nullable String className) {
            StringBuilder sb = new StringBuilder();
            sb.append("<table");
            if (!StringUtils.isEmpty(id)) {
                sb.append(" id=\"").append(id).append("\"");
            }
            if (!StringUtils.isEmpty(className)) {
                sb.append(" class=\"").append(className).append("\"");
            }
            sb.append("><thead>\n");
            sb.append("\t<tr>");
            for (String eachName : columnNames) {
                sb.append("<th>");
                StringUtils.escapeXMLString(eachName, sb);
                sb.append("</th>");
            }
            sb.append("</tr>\n");
            sb.append("</thead><tbody>\n");

            for (List<Object> eachRow : rows) {
                sb.append("\t<tr>");

                for (Object eachValue : eachRow) {
                    sb.append("<td>");
                    String s = eachValue == null ? "" : eachValue.toString();
                    StringUtils.escapeXMLString(s, sb);
                    sb.append("</td>");
                }
                sb.append("</tr>\n");
            }
            sb.append("</tbody></table>");
            return sb.toString();
        }

        /**
         * Adds intValue of each numeric cell, so 2.7 counts as 2, and skips nulls; any other value
         * throws. The int total wraps on overflow.
         */
        public int sum(final int columnIndex) {
            int sum = 0;
            for (List<Object> eachRow : rows) {
                final Object o = eachRow.get(columnIndex);
                if (o instanceof Number) {
                    sum += ((Number) o).intValue();
                } else if (o != null) {
                    throw new IllegalArgumentException("Cannot sum non-numeric value '" + o + "' at columnIndex " + columnIndex + " (" + columnNames[columnIndex] + ")");
                }
            }
            return sum;
        }

        /**
         * Writes the header record first and then each row, with null values written as empty
         * fields.
         */
        public String toCSV() throws IOException {
            try (StringWriter writer = new StringWriter()) {
                @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "resource"}) CSVWriter csvWriter = new CSVWriter(writer);
                List<String[]> lines = new ArrayList<>(rows.size() + 1);
                lines.add(columnNames);
                for (List<Object> eachRow : rows) {
                    lines.add(eachRow.stream().map(v -> v == null ? "" : v.toString()).toArray(String[]::new));
                }
                csvWriter.writeAll(lines);
                return writer.toString();
            }
        }

        public String getCSV() throws IOException {
            return toCSV();
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        /**
         * Treats a null rows list as zero rows.
         */
        public int size() {
            return getRows() == null ? 0 : getRows().size();
        }

        /**
         * 0 rows print as [], 1 to 4 rows as the toMaps list, and 5 or more only as the row count
         * and column names.
         */
        @Override
        public String toString() {
            return isEmpty() ? "[]" :
                    size() < 5 ? toMaps().toString() :
                            size() + " rows with keys " + Arrays.toString(columnNames);
        }

        /**
         * Keys come from the shared name-to-index map, and values are read from and written to the
         * row list in place. Keys cannot be added or removed; put only replaces an existing
         * column's value and returns the previous one.
         */
        public static final class RowMap implements Map<String, Object> {
            private final LinkedHashMap<String, Integer> indexByName;
            private final List<Object> values;

            public RowMap(final LinkedHashMap<String, Integer> indexByName, final List<Object> values) {
                this.indexByName = indexByName;
                this.values = values;
            }

            /**
             * The hash uses only the values, while equals also compares the index map, so equal
             * RowMaps still share a hash code.
             */
            public int hashCode() {
                return values.hashCode();
            }

            public void clear() {
                throw new UnsupportedOperationException();
            }

            public Object put(final String key, final Object value) {
                final Integer index = indexByName.get(key);
                if (index == null) {
                    throw new UnsupportedOperationException("You can only replace existing items, not add new ones");
                }
                Object result = values.get(index);
                values.set(index, value);
                return result;
            }

            public Object remove(final Object key) {
                throw new UnsupportedOperationException();
            }

            public void putAll(final Map<? extends String, ?> m) {
                for (Entry<? extends String, ?> entry : m.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }

            /**
             * Counts values, which can exceed the size of keySet when column names repeat.
             */
            public int size() {
                return values.size();
            }

            public @NotNull Collection<Object> values() {
                return values;
            }

            public @NotNull Set<String> keySet() {
                return indexByName.keySet();
            }

            public boolean isEmpty() {
                return size() == 0;
            }

            public boolean containsKey(final Object key) {
                return indexByName.containsKey(key);
            }

            public boolean containsValue(final Object value) {
                return values.contains(value);
            }

            public Object get(final Object key) {
                Integer index = indexByName.get(key);
                return index == null ? null : values.get(index);
            }

            /**
             * Builds a fresh set in column order on each call; its entries reject setValue, so
             * writes must go through put.
             */
            public @NotNull Set<Entry<String, Object>> entrySet() {
                final LinkedHashSet<Map.Entry<String, Object>> result = new LinkedHashSet<>(this.size());
                for (Entry<String, Integer> eachIndexEntry : indexByName.entrySet()) {
                    result.add(new SimpleImmutableEntry(eachIndexEntry.getKey(), values.get(eachIndexEntry.getValue())));
                }
                return result;
            }

            /**
             * Only another RowMap can be equal, and only with an equal name-to-index map and equal
             * values.
             */
            public boolean equals(final Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                final RowMap rowMap = (RowMap) o;

                if (!indexByName.equals(rowMap.indexByName)) {
                    return false;
                }
                return values.equals(rowMap.values);

            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append('{');
                String delim = "";
                for (final Entry<String, Integer> entry : indexByName.entrySet()) {
                    sb.append(delim).append(entry.getKey()).append('=').append(values.get(entry.getValue()));
                    delim = ", ";
                }
                sb.append('}');
                return sb.toString();
            }

            private record SimpleImmutableEntry(String key, Object value) implements Entry<String, Object> {

                @Override
                public String getKey() {
                    return key;
                }

                @Override
                public Object getValue() {
                    return value;
                }

                @Override
                public Object setValue(final Object value) {
                    throw new UnsupportedOperationException();
                }
            }
        }

    }

    /**
     * Every getConnection returns the same lazily created proxy, which ignores close and forwards
     * everything else to the wrapped connection. The credential overload and unwrap throw
     * AbstractMethodError, and the login timeout is fixed at 0.
     */
    public static final class NonClosingDataSource implements DataSource {

        final Connection connection;
        private PrintWriter logWriter;
        /**
         * Created on the first getConnection call and returned on every later call.
         */
        private Connection cachedConnection;

        public NonClosingDataSource(final Connection connection) {
            this.connection = connection;
        }

        public Connection getConnection() throws SQLException {
            if (cachedConnection == null) {
                cachedConnection = (Connection) Proxy.newProxyInstance(
                        JDBCHelper.class.getClassLoader(),
                        new Class[]{Connection.class},
                        new InvocationHandler() {
                            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                                if (method.getName().equals("close")) {
                                    // Ignore, we reuse connection
                                    return null;
                                }
                                try {
                                    return method.invoke(connection, args);
                                } catch (InvocationTargetException e) {
                                    // Rethrow the underlying SQLException or RuntimeException rather than the reflection wrapper
                                    if (e.getCause() instanceof SQLException || e.getCause() instanceof RuntimeException) {
                                        throw e.getCause();
                                    } else {
                                        // A cause that is neither SQLException nor
                                        // RuntimeException, such as an Error, is wrapped in
                                        // RuntimeException along with the reflection exception.
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        });
            }
            return cachedConnection;
        }

        public Connection getConnection(final String username, final String password) throws SQLException {
            throw new AbstractMethodError();
        }

        public int getLoginTimeout() throws SQLException {
            return 0;
        }

        /**
         * Returns this class's own logger as the parent.
         */
        public Logger getParentLogger() {
            return log;
        }

        public PrintWriter getLogWriter() throws SQLException {
            return logWriter;
        }

        public void setLoginTimeout(final int seconds) {
        }

        public void setLogWriter(final PrintWriter out) {
            this.logWriter = out;
        }

        public boolean isWrapperFor(final Class<?> ignored) {
            return false;
        }

        public <T> T unwrap(final Class<T> ignored) {
            throw new AbstractMethodError();
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked to return null instead, while a stored
     * 0 still comes back as 0.
     */
    public static class IntegerRowHandler implements RowHandler<Integer> {

        @Nullable
        public Integer handle(final ResultSet currentRow) throws SQLException {
            int result = currentRow.getInt(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    public static class StringRowHandler implements RowHandler<String> {


        public String handle(final ResultSet currentRow) throws SQLException {
            return currentRow.getString(1);
        }
    }

    /**
     * Read by prepareStatement on every call, so changing it affects only later executions.
     */
    public final boolean isDisablePreparedStatement() {
        return disablePreparedStatement;
    }

    public final void setDisablePreparedStatement(boolean disablePreparedStatement) {
        this.disablePreparedStatement = disablePreparedStatement;
    }

    /**
     * Same wasNull approach as IntegerRowHandler, reading column 1 as a long.
     */
    public static class LongRowHandler implements RowHandler<Long> {


        public Long handle(final ResultSet currentRow) throws SQLException {
            long result = currentRow.getLong(1);
            return currentRow.wasNull() ? null : result;
        }
    }

    /**
     * Returns every column of each row as a list of getObject values. begin must run first,
     * because handle sizes each row from the labels begin stored; executeQuery always calls it
     * before the first row.
     */
    public static class QueryDataRowHandler implements RowHandler<List<Object>> {
        private String[] columnHeaders;

        public List<Object> handle(final ResultSet currentRow) throws SQLException {
            List<Object> row;
            final int columnCount = columnHeaders.length;
            row = new ArrayList<>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                try {
                    row.add(currentRow.getObject(i + 1));
                } catch (SQLException e) {
                    // Adds the 1-based column number to the message while keeping SQLState, vendor
                    // code and the cause.
                    throw new SQLException("Unable to read column " + (i + 1), e.getSQLState(), e.getErrorCode(), e);
                }
            } // for column

            return row;
        }

        public void begin(ResultSet resultSet) throws SQLException {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final int columnCount = metaData.getColumnCount();
            ArrayList<String> headers = new ArrayList<>(columnCount);
            for (int i = 0; i < columnCount; i++) {
                // JDBC columns are numbered from 1, hence i + 1; getColumnLabel gives the alias
                // from an AS clause where one is present.
                headers.add(metaData.getColumnLabel(i + 1));
            }
            this.columnHeaders = headers.toArray(new String[0]);
        }

        public String[] getColumnNames() {
            return columnHeaders;
        }
    }
}
