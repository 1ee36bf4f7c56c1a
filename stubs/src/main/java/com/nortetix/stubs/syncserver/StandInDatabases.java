/*
 * Most public methods turn the connection properties into a Target through target(), which chooses
 * a JDBC URL, account and schema, and then open a connection through open() or openOrFail(). Those
 * two report a missing database or file as NoSuchDatabaseException or as MirrorSyncException.
 * Answers are read from JDBC metadata, and for H2, MySQL and MariaDB also from the ON UPDATE text
 * in the information schema. The methods that change a schema build their DDL by the product name.
 * Every method opens and closes its own connections, so the only state kept between calls is the
 * settings and the configuration lookup.
 */
package com.nortetix.stubs.syncserver;

import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.CustomJDBCProperties;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.HostedDatabaseOrFolder;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.sync.NoSuchDatabaseException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the sync server's database access, used by {@link SyncServerSession} to answer the
 * configuration wizard's database questions. Every answer comes through JDBC:
 * <ul>
 * <li>An SQL connection is answered from the database it names: a generic JDBC connection by its URL
 * (with the connection's database name put in place of the URL's), the other SQL types by the URL template
 * in the setting {@code jdbc.<type class simple name>}, where {@code {host}} and {@code {database}} are
 * filled in (defaults: MariaDB's driver for MySQL and Google Cloud, PostgreSQL's for RedShift).</li>
 * <li>FileMaker, Salesforce, IMAP and DynamoDB connections are answered from the one JDBC database named by
 * the setting {@code filesJdbcUrl} (with {@code filesUser}, {@code filesPassword}; default an in-memory H2
 * database). A FileMaker file is a schema of that database and its layouts are the schema's tables;
 * Salesforce, IMAP and DynamoDB use the schema named by {@code schema.<classification>} (default PUBLIC).</li>
 * </ul>
 * A FileMaker file counts as set up for a configuration (table, script, sync URL and layout pasted) when
 * its schema holds the table named by {@code fileMakerSetupTable} (default SYNC_SETUP, columns CONFIG_NAME,
 * CONFIG_ID, SYNC_URL, SYNC_URL_EXTERNAL) with a row for the configuration.
 */
public class StandInDatabases {
    private static final Logger log = Logger.getLogger(StandInDatabases.class.getName());
    private static final Pattern USERNAME_TOKEN = Pattern.compile("\\{[A-Z]+_USERNAME\\}");
    private static final Pattern USERTOKEN_TOKEN = Pattern.compile("\\{[A-Z]+_USERTOKEN\\}");
    private static final Pattern STATEMENT_END = Pattern.compile(";\\s*(\\r?\\n|$)");

    private final Properties settings;
    private final Function<String, MirrorConfig> configNamed;

    /**
     * @param settings    the stand-in's settings (see the class comment)
     * @param configNamed finds a stored configuration by name, or null
     */
    public StandInDatabases(final Properties settings, final Function<String, MirrorConfig> configNamed) {
        this.settings = settings;
        this.configNamed = configNamed;
    }

    // ---- where a connection's answers come from

    /**
     * The JDBC database and schema that answer for one set of connection properties.
     */
    private class Target {
        final String url;
        final String user;
        final String password;
        /** The schema the tables live in; null for the connection's default. */
        final String schema;
        /** True when the answers come from the stand-in's own database (FileMaker and the other non-SQL kinds). */
        final boolean files;
        final IDatabaseType type;

        Target(final String url, final String user, final String password, final String schema, final boolean files, final IDatabaseType type) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.schema = schema;
            this.files = files;
            this.type = type;
        }

        Connection connect() throws SQLException {
            final Connection connection = DriverManager.getConnection(url, user, password == null ? "" : password);
            if (files && schema != null && !schemaExists(connection, schema)) {
                connection.close();
                throw new SQLException("There is no file named '" + schema + "' on this server", "3D000");
            }
            return connection;
        }
    }

    private Target target(final DatabaseProperties properties) throws MirrorSyncException {
        if (properties == null) {
            throw new MirrorSyncException("No database connection given");
        }
        final IDatabaseType type = properties.getType();
        final DatabaseClassification classification = type.getDatabaseClassification();
        if (properties instanceof FileMakerPropertiesV6) {
            final FMServerPropertiesV6 server = ((FileMakerPropertiesV6) properties).getServerProperties();
            return filesTarget(server.getDatabase(), type);
        }
        if (classification == DatabaseClassification.fmServer || classification == DatabaseClassification.fmClient) {
            return filesTarget(properties instanceof SqlProperties ? ((SqlProperties) properties).getDatabase() : null, type);
        }
        if (!(properties instanceof SqlProperties)) {
            return filesTarget(settings.getProperty("schema." + classification, "PUBLIC"), type);
        }
        final SqlProperties sql = (SqlProperties) properties;
        final String url;
        if (sql instanceof CustomJDBCProperties && ((CustomJDBCProperties) sql).getJdbcURL() != null) {
            url = withDatabase(((CustomJDBCProperties) sql).getJdbcURL(), sql.getDatabase());
        } else {
            final String template = settings.getProperty("jdbc." + type.getClass().getSimpleName(), defaultTemplate(type));
            if (template == null) {
                throw new MirrorSyncException("The stand-in has no JDBC URL for " + type.getName() + ": set jdbc." + type.getClass().getSimpleName());
            }
            final String host = sql.getHostname() + (sql.getPortNumberOverride() == null || sql.getPortNumberOverride().isEmpty() ? "" : ":" + sql.getPortNumberOverride());
            url = template.replace("{host}", host).replace("{database}", sql.getDatabase() == null ? "" : sql.getDatabase());
        }
        return new Target(url, sql.getUsername(), sql.getPassword(), sql.getSchema(), false, type);
    }

    private Target filesTarget(final String schema, final IDatabaseType type) throws MirrorSyncException {
        if (schema == null || schema.isEmpty()) {
            throw new MirrorSyncException("No file name given for " + type.getName());
        }
        return new Target(settings.getProperty("filesJdbcUrl", "jdbc:h2:mem:stand-in-files;DB_CLOSE_DELAY=-1"),
                settings.getProperty("filesUser", "sa"), settings.getProperty("filesPassword", ""), schema, true, type);
    }

    private static String defaultTemplate(final IDatabaseType type) {
        switch (type.getClass().getSimpleName()) {
            case "MySQL":
            case "GoogleCloud":
                return "jdbc:mariadb://{host}/{database}";
            case "MSSQLServer":
                return "jdbc:sqlserver://{host};databaseName={database}";
            case "Oracle":
                return "jdbc:oracle:thin:@//{host}/{database}";
            default:
                return null;
        }
    }

    /**
     * Puts the database name in place of the one in a URL of the form jdbc:sub://host[:port]/database[;...].
     */
    static String withDatabase(final String url, final String database) {
        if (database == null || database.isEmpty()) {
            return url;
        }
        final int hostStart = url.indexOf("://");
        final int slash = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        if (slash < 0) {
            return url;
        }
        int end = slash + 1;
        while (end < url.length() && url.charAt(end) != ';' && url.charAt(end) != '?') {
            end++;
        }
        return url.substring(0, slash + 1) + database + url.substring(end);
    }

    private Connection open(final Target target) throws MirrorSyncException, NoSuchDatabaseException {
        try {
            return target.connect();
        } catch (SQLException e) {
            if (isMissingDatabase(e)) {
                throw new NoSuchDatabaseException(e.getMessage());
            }
            throw new MirrorSyncException("Could not connect to " + target.url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens a connection where the caller declares no NoSuchDatabaseException.
     */
    private Connection openOrFail(final Target target) throws MirrorSyncException {
        try {
            return open(target);
        } catch (NoSuchDatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    private static boolean isMissingDatabase(final SQLException e) {
        // 3D000: invalid catalog name; H2 90146/90149: database not found; MariaDB 1049: unknown database
        return "3D000".equals(e.getSQLState()) || e.getErrorCode() == 90146 || e.getErrorCode() == 90149 || e.getErrorCode() == 1049;
    }

    private static boolean schemaExists(final Connection connection, final String schema) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getSchemas()) {
            while (rs.next()) {
                if (rs.getString("TABLE_SCHEM").equals(schema)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String schemaOf(final Connection connection, final Target target) throws SQLException {
        return target.schema != null ? target.schema : connection.getSchema();
    }

    private static String quote(final Connection connection, final String identifier) throws SQLException {
        final String q = connection.getMetaData().getIdentifierQuoteString().trim();
        if (q.isEmpty()) {
            return identifier;
        }
        return q + identifier.replace(q, q + q) + q;
    }

    private static String qualified(final Connection connection, final Target target, final String table) throws SQLException {
        return target.schema == null ? quote(connection, table) : quote(connection, target.schema) + "." + quote(connection, table);
    }

    private static String product(final Connection connection) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
    }

    // ---- listing

    public List<DatabaseInfo> getDatabases(final DatabaseProperties properties) throws MirrorSyncException {
        final DatabaseClassification classification = properties.getType().getDatabaseClassification();
        final boolean files = properties instanceof FileMakerPropertiesV6 || !(properties instanceof SqlProperties)
                || classification == DatabaseClassification.fmServer || classification == DatabaseClassification.fmClient;
        final Target target = files ? filesTarget("PUBLIC", properties.getType()) : target(properties);
        final List<DatabaseInfo> result = new ArrayList<>();
        if (files) {
            try (Connection connection = DriverManager.getConnection(target.url, target.user, target.password);
                 ResultSet rs = connection.getMetaData().getSchemas()) {
                while (rs.next()) {
                    final String schema = rs.getString("TABLE_SCHEM");
                    if (!schema.equalsIgnoreCase("INFORMATION_SCHEMA") && !schema.equalsIgnoreCase("PUBLIC")) {
                        result.add(new DatabaseInfo(schema));
                    }
                }
            } catch (SQLException e) {
                throw new MirrorSyncException("Could not list the files: " + e.getMessage(), e);
            }
            return result;
        }
        try (Connection connection = openOrFail(target); ResultSet rs = connection.getMetaData().getCatalogs()) {
            while (rs.next()) {
                result.add(new DatabaseInfo(rs.getString("TABLE_CAT")));
            }
            if (result.isEmpty() && connection.getCatalog() != null) {
                result.add(new DatabaseInfo(connection.getCatalog()));
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not list the databases: " + e.getMessage(), e);
        }
        return result;
    }

    public List<String> getSchemas(final DatabaseProperties properties) throws MirrorSyncException {
        final Target target = target(properties);
        final List<String> result = new ArrayList<>();
        try (Connection connection = openOrFail(target); ResultSet rs = connection.getMetaData().getSchemas()) {
            while (rs.next()) {
                final String schema = rs.getString("TABLE_SCHEM");
                if (!schema.equalsIgnoreCase("INFORMATION_SCHEMA") && !schema.equalsIgnoreCase("pg_catalog")) {
                    result.add(schema);
                }
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not list the schemas: " + e.getMessage(), e);
        }
        return result;
    }

    public Collection<String> getTableNames(final DatabaseProperties properties) throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            return tableNames(connection, target);
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not list the tables: " + e.getMessage(), e);
        }
    }

    private List<String> tableNames(final Connection connection, final Target target) throws SQLException {
        final List<String> result = new ArrayList<>();
        final String[] kinds = target.files ? new String[]{"TABLE", "VIEW", "BASE TABLE"} : new String[]{"TABLE", "BASE TABLE"};
        try (ResultSet rs = connection.getMetaData().getTables(null, schemaOf(connection, target), "%", kinds)) {
            while (rs.next()) {
                final String name = rs.getString("TABLE_NAME");
                if (!(target.files && name.equalsIgnoreCase(setupTableName()))) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    private String setupTableName() {
        return settings.getProperty("fileMakerSetupTable", "SYNC_SETUP");
    }

    // ---- table details

    public TableInfo getTableDetailInfo(final DatabaseProperties properties, final String tableName) throws MirrorSyncException, NoSuchTableException {
        return getTableDetailInfos(properties, List.of(tableName)).iterator().next();
    }

    public Collection<TableInfo> getTableDetailInfos(final DatabaseProperties properties, final Collection<String> tableNames) throws MirrorSyncException, NoSuchTableException {
        final Target target;
        try {
            target = target(properties);
        } catch (MirrorSyncException e) {
            if (properties instanceof FileMakerPropertiesV6) {
                // A FileMaker spoke without a file of its own has no tables; the client then uses the hub's
                throw new NoSuchTableException(e.getMessage(), String.join(", ", tableNames));
            }
            throw e;
        }
        final List<TableInfo> result = new ArrayList<>();
        try (Connection connection = open(target)) {
            for (final String name : tableNames) {
                result.add(tableInfo(connection, target, name));
            }
        } catch (NoSuchDatabaseException e) {
            throw new NoSuchTableException(e.getMessage(), String.join(", ", tableNames));
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not read the table details: " + e.getMessage(), e);
        }
        return result;
    }

    private TableInfo tableInfo(final Connection connection, final Target target, final String table) throws SQLException, NoSuchTableException {
        final DatabaseMetaData md = connection.getMetaData();
        final String schema = schemaOf(connection, target);
        final Set<String> indexed = new LinkedHashSet<>();
        final Map<String, String> onUpdate = onUpdateExpressions(connection, schema, table);
        final List<ColumnInfo> columns = new ArrayList<>();
        final StringBuilder shape = new StringBuilder();
        try (ResultSet rs = md.getIndexInfo(null, schema, table, false, true)) {
            while (rs.next()) {
                if (rs.getString("COLUMN_NAME") != null) {
                    indexed.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        try (ResultSet rs = md.getColumns(null, schema, escape(md, table), "%")) {
            while (rs.next()) {
                if (!table.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                final String name = rs.getString("COLUMN_NAME");
                final int dataType = rs.getInt("DATA_TYPE");
                final Integer size = rs.getObject("COLUMN_SIZE", Integer.class);
                final Integer digits = rs.getObject("DECIMAL_DIGITS", Integer.class);
                final boolean autoIncrement = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
                final boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
                final String typeName = rs.getString("TYPE_NAME");
                final String defaultValue = rs.getString("COLUMN_DEF");
                AutoEnter autoEnter = AutoEnter.None;
                if (autoIncrement) {
                    autoEnter = AutoEnter.Sequential;
                } else if (isTimestampType(dataType) && isCurrentTimestamp(onUpdate.get(name)) && (target.files || target.type.canDetectModificationTimestamp())) {
                    autoEnter = AutoEnter.ModificationTimestamp;
                } else if (isTimestampType(dataType) && isCurrentTimestamp(defaultValue) && (target.files || target.type.canDetectCreationTimestamp())) {
                    autoEnter = AutoEnter.CreationTimestamp;
                }
                columns.add(new ColumnInfo(name, dataType, size, digits, !autoIncrement, indexed.contains(name), autoIncrement, nullable, false, autoEnter, typeName));
                shape.append(name).append(':').append(typeName).append(';');
            }
        }
        if (columns.isEmpty()) {
            throw new NoSuchTableException("There is no table named '" + table + "' in " + (target.files ? "the file '" + target.schema + "'" : target.url), table);
        }
        final TreeMap<Short, String> keys = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) {
                keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        final List<String> keyNames = new ArrayList<>(keys.values());
        final List<ForeignKeyInfo> foreignKeys = new ArrayList<>();
        try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
            while (rs.next()) {
                foreignKeys.add(new ForeignKeyInfo(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME")));
            }
        }
        return new TableInfo(table, table, keyNames.isEmpty() ? null : keyNames.get(0), keyNames.size() < 2 ? null : keyNames.get(1),
                null, null, columns, foreignKeys, Integer.toHexString(shape.toString().hashCode()), null, false);
    }

    private static String escape(final DatabaseMetaData md, final String name) throws SQLException {
        final String esc = md.getSearchStringEscape();
        if (esc == null || esc.isEmpty()) {
            return name;
        }
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    /**
     * The ON UPDATE expressions of a table's columns, where the database keeps them in its information schema.
     */
    private static Map<String, String> onUpdateExpressions(final Connection connection, final String schema, final String table) {
        final Map<String, String> result = new HashMap<>();
        try {
            final String product = product(connection);
            final String sql;
            if (product.contains("h2")) {
                sql = "SELECT COLUMN_NAME, COLUMN_ON_UPDATE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
            } else if (product.contains("mysql") || product.contains("mariadb")) {
                sql = "SELECT COLUMN_NAME, EXTRA FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
            } else {
                return result;
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, schema != null ? schema : connection.getCatalog());
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        final String expression = rs.getString(2);
                        if (expression != null) {
                            result.put(rs.getString(1), expression.toLowerCase(Locale.ROOT).replace("on update", "").trim());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.fine("No ON UPDATE information: " + e);
        }
        return result;
    }

    private static boolean isTimestampType(final int dataType) {
        return dataType == Types.TIMESTAMP || dataType == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    private static boolean isCurrentTimestamp(final String expression) {
        if (expression == null) {
            return false;
        }
        final String e = expression.toLowerCase(Locale.ROOT);
        return e.contains("current_timestamp") || e.contains("localtimestamp") || e.contains("now()");
    }

    // ---- connection checks

    public void testConnectionTo(final SqlProperties properties) throws MirrorSyncException {
        final Target target = target(properties);
        try (Connection connection = DriverManager.getConnection(target.url, target.user, target.password == null ? "" : target.password)) {
            if (target.schema != null && !schemaExists(connection, target.schema)) {
                throw new MirrorSyncException("Connected, but there is no schema named '" + target.schema + "'");
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not connect to " + target.url + ": " + e.getMessage(), e);
        }
    }

    public void cacheDatabaseForProperties(final DatabaseProperties properties) throws MirrorSyncException, NoSuchDatabaseException {
        try (Connection ignored = open(target(properties))) {
            log.fine("Reached " + properties.getDescription());
        } catch (SQLException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    // ---- changes to a database

    /**
     * The client passes the connection (whose database is the new name and whose account is an administrator),
     * then the account and password that the sync will use.
     */
    public void createDatabase(final DatabaseProperties properties, final String username, final String password) throws MirrorSyncException {
        final Target target = target(properties);
        if (target.files) {
            throw new UnsupportedOperationException("Databases of type " + target.type.getName() + " cannot be created from here");
        }
        final String database = ((SqlProperties) properties).getDatabase();
        if (target.url.startsWith("jdbc:h2:")) {
            // H2 makes a database on the first connection to it, with that account as its administrator
            try (Connection connection = DriverManager.getConnection(target.url, username, password)) {
                log.info("Created H2 database " + connection.getCatalog());
            } catch (SQLException e) {
                throw new MirrorSyncException("Could not create database '" + database + "': " + e.getMessage(), e);
            }
            return;
        }
        final String serverUrl = target.url.replace("/" + database, "/");
        try (Connection connection = DriverManager.getConnection(serverUrl, target.user, target.password);
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE DATABASE " + quote(connection, database));
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not create database '" + database + "': " + e.getMessage(), e);
        }
    }

    /**
     * The client passes the table, the new column's name and whether it is a modification (not a creation) timestamp.
     */
    public void createTimestamp(final DatabaseProperties properties, final String table, final String column, final boolean modification)
            throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target); Statement statement = connection.createStatement()) {
            final String product = product(connection);
            if (modification && !(product.contains("h2") || product.contains("mysql") || product.contains("mariadb"))) {
                throw new UnsupportedOperationException("A modification timestamp in " + connection.getMetaData().getDatabaseProductName() + " needs a trigger; add it yourself");
            }
            statement.executeUpdate("ALTER TABLE " + qualified(connection, target, table) + " ADD " + quote(connection, column)
                    + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + (modification ? " ON UPDATE CURRENT_TIMESTAMP" : ""));
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not add the timestamp '" + column + "' to " + table + ": " + e.getMessage(), e);
        }
    }

    /**
     * The client passes the table, the new key's name and whether the key holds UUIDs (otherwise serial numbers).
     * Rows already in the table get values.
     */
    public void createPrimaryKey(final DatabaseProperties properties, final String table, final String column, final boolean uuid)
            throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target); Statement statement = connection.createStatement()) {
            final String product = product(connection);
            final String definition;
            if (uuid) {
                definition = product.contains("postgres") ? "UUID DEFAULT gen_random_uuid()"
                        : product.contains("h2") ? "UUID DEFAULT RANDOM_UUID()" : "VARCHAR(36) DEFAULT (UUID())";
            } else {
                definition = product.contains("postgres") ? "BIGSERIAL"
                        : product.contains("h2") ? "BIGINT GENERATED BY DEFAULT AS IDENTITY" : "BIGINT AUTO_INCREMENT";
            }
            final String tableSql = qualified(connection, target, table);
            final String columnSql = quote(connection, column);
            if (product.contains("mysql") || product.contains("mariadb")) {
                statement.executeUpdate("ALTER TABLE " + tableSql + " ADD " + columnSql + " " + definition + " PRIMARY KEY");
            } else {
                statement.executeUpdate("ALTER TABLE " + tableSql + " ADD " + columnSql + " " + definition + " NOT NULL");
                statement.executeUpdate("ALTER TABLE " + tableSql + " ADD PRIMARY KEY (" + columnSql + ")");
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not add the primary key '" + column + "' to " + table + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes CREATE TABLE statements for the requested tables that are to be created or are missing from the database.
     */
    public String createTableSQL(final DatabaseProperties properties, final List<TableConfig> tables) throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            final Set<String> existing = new LinkedHashSet<>();
            for (final String name : tableNames(connection, target)) {
                existing.add(name.toLowerCase(Locale.ROOT));
            }
            final String product = product(connection);
            final StringBuilder sql = new StringBuilder();
            for (final TableConfig table : tables) {
                if (!table.isCreateSchema() && existing.contains(table.getTableName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                final Map<String, ColumnInfo> columns = new LinkedHashMap<>();
                for (final ColumnInfo column : table.getPrimaryKeys()) {
                    columns.putIfAbsent(column.getName(), column);
                }
                for (final ColumnInfo column : table.getDataColumns()) {
                    columns.putIfAbsent(column.getName(), column);
                }
                for (final ColumnInfo column : new ColumnInfo[]{table.getModTimeColumn(), table.getCreationTimestampColumn(), table.getWriteback()}) {
                    if (column != null) {
                        columns.putIfAbsent(column.getName(), column);
                    }
                }
                sql.append("CREATE TABLE ").append(qualified(connection, target, table.getTableName())).append(" (\n");
                for (final ColumnInfo column : columns.values()) {
                    sql.append("  ").append(quote(connection, column.getName())).append(' ').append(sqlType(column, product));
                    if (column == table.getModTimeColumn() || column.getName().equals(table.getModTimeColumn() == null ? null : table.getModTimeColumn().getName())) {
                        sql.append(" DEFAULT CURRENT_TIMESTAMP");
                        if (!product.contains("postgres")) {
                            sql.append(" ON UPDATE CURRENT_TIMESTAMP");
                        }
                    } else if (table.getCreationTimestampColumn() != null && column.getName().equals(table.getCreationTimestampColumn().getName())) {
                        sql.append(" DEFAULT CURRENT_TIMESTAMP");
                    }
                    if (table.getPrimaryKeys().stream().anyMatch(pk -> pk.getName().equals(column.getName()))) {
                        sql.append(" NOT NULL");
                    }
                    sql.append(",\n");
                }
                if (table.getPrimaryKeys().isEmpty()) {
                    sql.setLength(sql.length() - 2);
                    sql.append('\n');
                } else {
                    sql.append("  PRIMARY KEY (");
                    for (int i = 0; i < table.getPrimaryKeys().size(); i++) {
                        sql.append(i == 0 ? "" : ", ").append(quote(connection, table.getPrimaryKeys().get(i).getName()));
                    }
                    sql.append(")\n");
                }
                sql.append(");\n\n");
            }
            return sql.toString();
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not write the table SQL: " + e.getMessage(), e);
        }
    }

    private static String sqlType(final ColumnInfo column, final String product) {
        final boolean postgres = product.contains("postgres");
        final boolean mysql = product.contains("mysql") || product.contains("mariadb");
        final Integer size = column.getSize();
        switch (column.getDataType()) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
                if (size != null && size > 0 && size <= 4000) {
                    return "VARCHAR(" + size + ")";
                }
                return postgres || mysql ? "TEXT" : "CLOB";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return postgres || mysql ? "TEXT" : "CLOB";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (size != null && size > 0 && size <= 38) {
                    return "DECIMAL(" + size + "," + (column.getPrecision() == null ? 0 : column.getPrecision()) + ")";
                }
                return postgres ? "NUMERIC" : "DECIMAL(38,10)";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "TIME";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return postgres ? "BYTEA" : mysql ? "LONGBLOB" : "BLOB";
            case Types.OTHER:
                if ("UUID".equalsIgnoreCase(column.getTypeName())) {
                    return postgres || product.contains("h2") ? "UUID" : "VARCHAR(36)";
                }
                return postgres || mysql ? "TEXT" : "CLOB";
            default:
                return postgres || mysql ? "TEXT" : "CLOB";
        }
    }

    /**
     * Runs SQL the user has reviewed, one statement per semicolon at a line end, all or nothing.
     */
    public void executeSql(final DatabaseProperties properties, final String sql) throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            if (target.schema != null) {
                connection.setSchema(target.schema);
            }
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                for (final String each : STATEMENT_END.split(sql)) {
                    if (!each.trim().isEmpty()) {
                        statement.execute(each);
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not run the SQL: " + e.getMessage(), e);
        }
    }

    // ---- table configurations

    /**
     * The foreign keys the hub database declares between the requested tables, by table name.
     */
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(final DatabaseProperties properties, final List<TableConfig> tables) throws MirrorSyncException {
        final Target target = target(properties);
        final Map<String, String> requested = new HashMap<>();
        for (final TableConfig table : tables) {
            requested.put(table.getTableName().toLowerCase(Locale.ROOT), table.getTableName());
        }
        final Map<String, Set<ForeignKeyInfo>> result = new HashMap<>();
        try (Connection connection = openOrFail(target)) {
            final String schema = schemaOf(connection, target);
            for (final TableConfig table : tables) {
                final Set<ForeignKeyInfo> keys = new LinkedHashSet<>();
                try (ResultSet rs = connection.getMetaData().getImportedKeys(null, schema, table.getTableName())) {
                    while (rs.next()) {
                        final String toTable = requested.get(rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT));
                        if (toTable != null) {
                            keys.add(new ForeignKeyInfo(rs.getString("FKCOLUMN_NAME"), toTable));
                        }
                    }
                }
                result.put(table.getTableName(), keys);
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not read the foreign keys: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * A copy of a hub table's configuration for a table to be made in the destination, with names the destination takes.
     * It is virtual: until the table is made, its details are the hub table's.
     */
    public TableConfig duplicateTableConfiguration(final DatabaseProperties properties, final TableConfig table) {
        final IDatabaseType type = properties.getType();
        final TableConfig result = table.clone();
        result.setHub(false);
        result.setVirtual(true);
        result.setTableName(type.convertToDatabaseColumnName(table.getTableName()));
        result.setTableOccurrenceName(result.getTableName());
        result.clearDataColumns();
        for (final ColumnInfo column : table.getDataColumns()) {
            type.convertToDatabaseColumn(column.clone(), column.getName()).ifPresent(result::addDataColumn);
        }
        result.setPrimaryKey1(convert(type, table.getPrimaryKey1()));
        result.setPrimaryKey2(convert(type, table.getPrimaryKey2()));
        result.setModTimeColumn(convert(type, table.getModTimeColumn()));
        result.setCreationTimestampColumn(convert(type, table.getCreationTimestampColumn()));
        return result;
    }

    private static ColumnInfo convert(final IDatabaseType type, final ColumnInfo column) {
        return column == null ? null : type.convertToDatabaseColumn(column.clone(), column.getName()).orElse(null);
    }

    /**
     * Table details as they will be once the tables are made in the destination.
     */
    public List<TableInfo> duplicateTableInfos(final DatabaseProperties properties, final List<TableInfo> tables) {
        final IDatabaseType type = properties.getType();
        final List<TableInfo> result = new ArrayList<>();
        for (final TableInfo info : tables) {
            final List<ColumnInfo> columns = new ArrayList<>();
            for (final ColumnInfo column : info.getColumns(false)) {
                type.convertToDatabaseColumn(column.clone(), column.getName()).ifPresent(columns::add);
            }
            final String name = type.convertToDatabaseColumnName(info.getTableName());
            result.add(new TableInfo(name, name,
                    info.getPkColumn1().map(c -> type.convertToDatabaseColumnName(c.getName())).orElse(null),
                    info.getPkColumn2().map(c -> type.convertToDatabaseColumnName(c.getName())).orElse(null),
                    info.getModStampColumn().map(c -> type.convertToDatabaseColumnName(c.getName())).orElse(null),
                    info.getCreationStampColumn().map(c -> type.convertToDatabaseColumnName(c.getName())).orElse(null),
                    columns, new ArrayList<>(info.getForeignKeys()), info.getTableSchemaHash(),
                    info.getWriteback().map(c -> type.convertToDatabaseColumnName(c.getName())).orElse(null), info.isSchemaless()));
        }
        return result;
    }

    /**
     * Fills the key and timestamps of spoke table configurations from the spoke tables that exist and declare them.
     */
    public List<TableConfig> postProcessTableConfiguration(final DatabaseProperties properties, final List<TableConfig> tables) throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            final Set<String> existing = new LinkedHashSet<>(tableNames(connection, target));
            for (final TableConfig table : tables) {
                if (!existing.contains(table.getTableName())) {
                    continue;
                }
                final TableInfo info = tableInfo(connection, target, table.getTableName());
                if (table.getPrimaryKey1() == null) {
                    table.setPrimaryKey1(info.getPkColumn1().orElse(null));
                }
                if (table.getModTimeColumn() == null) {
                    table.setModTimeColumn(info.getModStampColumn().orElse(null));
                }
                if (table.getCreationTimestampColumn() == null) {
                    table.setCreationTimestampColumn(info.getCreationStampColumn().orElse(null));
                }
            }
        } catch (SQLException | NoSuchTableException e) {
            throw new MirrorSyncException("Could not read the spoke tables: " + e.getMessage(), e);
        }
        return tables;
    }

    /**
     * True when a table of the configuration is missing from the first spoke's database.
     */
    public boolean isSpokeSchemaNeeded(final MirrorConfig config) throws MirrorSyncException {
        final DatabaseProperties spoke = config.getFirstSpokeProperties();
        if (spoke == null) {
            return false;
        }
        final Target target = target(spoke);
        try (Connection connection = open(target)) {
            final Set<String> existing = new LinkedHashSet<>();
            for (final String name : tableNames(connection, target)) {
                existing.add(name.toLowerCase(Locale.ROOT));
            }
            for (final TableConfig table : config.getSpokeTables()) {
                if (!existing.contains(table.getTableName().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        } catch (NoSuchDatabaseException e) {
            return true;
        } catch (SQLException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * Counts the rows of the table that the table's custom qualifier picks, with the example user name and token
     * as parameters, and only rows changed since the date when one is given.
     */
    public int runExampleQuery(final MirrorConfig config, final TableConfig table, final boolean hub, final String username, final String usertoken, final Date since)
            throws MirrorSyncException {
        final Target target = target(hub ? config.getHubDatabaseProperties() : config.getFirstSpokeProperties());
        final String clause = table.getCustomWhereClause() == null ? "" : table.getCustomWhereClause().trim();
        final List<String> values = new ArrayList<>();
        final StringBuffer where = new StringBuffer();
        final Matcher matcher = Pattern.compile(USERNAME_TOKEN.pattern() + "|" + USERTOKEN_TOKEN.pattern()).matcher(clause);
        while (matcher.find()) {
            values.add(USERNAME_TOKEN.matcher(matcher.group()).matches() ? username : usertoken);
            matcher.appendReplacement(where, "?");
        }
        matcher.appendTail(where);
        try (Connection connection = openOrFail(target)) {
            final StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(qualified(connection, target, table.getTableName()));
            boolean hasWhere = false;
            if (where.length() > 0) {
                if (TableConfig.containsWhere(where.toString())) {
                    sql.append(' ').append(where);
                } else {
                    sql.append(" WHERE (").append(where).append(')');
                }
                hasWhere = true;
            }
            final ColumnInfo modStamp = table.getModTimeColumn();
            if (since != null && modStamp != null) {
                sql.append(hasWhere ? " AND " : " WHERE ").append(quote(connection, modStamp.getName())).append(" >= ?");
            }
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                int i = 1;
                for (final String value : values) {
                    ps.setString(i++, value);
                }
                if (since != null && modStamp != null) {
                    ps.setTimestamp(i, new java.sql.Timestamp(since.getTime()));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            } catch (SQLException e) {
                throw new MirrorSyncException(e.getMessage() + " SQL command: " + sql, e);
            }
        } catch (SQLException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * For each table of the configuration, on the hub and on the spoke where its database exists, the rows whose
     * primary key or modification timestamp (as the table's configuration names them) is null, which a sync fails on:
     * one line per table with such rows, joined by \r; empty when there are none.
     */
    public String invalidData(final MirrorConfig config) throws MirrorSyncException {
        final List<String> lines = new ArrayList<>();
        try {
            invalidRows(config.getHubDatabaseProperties(), config.getHubTables(), "hub", lines);
        } catch (NoSuchDatabaseException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        if (!config.getSpokesDatabaseProperties().isEmpty() && !config.isFileMakerSpokeDuplicateOfHub()) {
            try {
                invalidRows(config.getFirstSpokeProperties(), config.getSpokeTables(), "spoke", lines);
            } catch (NoSuchDatabaseException e) {
                log.fine("No spoke database to scan: " + e.getMessage());
            }
        }
        return String.join("\r", lines);
    }

    private void invalidRows(final DatabaseProperties properties, final List<TableConfig> tables, final String side, final List<String> lines)
            throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            final List<String> existing = tableNames(connection, target);
            for (final TableConfig table : tables) {
                final List<String> nullTests = new ArrayList<>();
                for (final ColumnInfo column : table.getPrimaryKeys()) {
                    nullTests.add(quote(connection, column.getName()) + " IS NULL");
                }
                if (table.getModTimeColumn() != null) {
                    nullTests.add(quote(connection, table.getModTimeColumn().getName()) + " IS NULL");
                }
                if (nullTests.isEmpty() || !existing.contains(table.getTableName())) {
                    continue;
                }
                try (Statement statement = connection.createStatement();
                     ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + qualified(connection, target, table.getTableName())
                             + " WHERE " + String.join(" OR ", nullTests))) {
                    rs.next();
                    if (rs.getLong(1) > 0) {
                        lines.add("Table '" + table.getTableName() + "' on the " + side + ": " + rs.getLong(1) + " record(s) with an empty primary key or modification timestamp");
                    }
                }
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not scan for invalid data: " + e.getMessage(), e);
        }
    }

    // ---- setup and validation

    public SetupState getSetupState(final String configName, final DatabaseProperties properties, final SetupState previous) throws MirrorSyncException, NoSuchDatabaseException {
        final Target target = target(properties);
        final SetupState state = new SetupState();
        try (Connection connection = open(target)) {
            final List<String> tables = tableNames(connection, target);
            final Set<String> existing = new LinkedHashSet<>();
            for (final String name : tables) {
                existing.add(name.toLowerCase(Locale.ROOT));
            }
            final MirrorConfig config = configNamed.apply(configName);
            Collection<String> wanted = previous == null ? List.of() : previous.getSyncTableNames();
            if (config != null) {
                wanted = new ArrayList<>();
                for (final TableConfig table : properties.equals(config.getHubDatabaseProperties()) ? config.getHubTables() : config.getSpokeTables()) {
                    wanted.add(table.getTableName());
                }
            }
            state.setSyncTableNames(wanted);
            state.setTablesPresent(wanted.stream().allMatch(name -> existing.contains(name.toLowerCase(Locale.ROOT))));
            if (target.files) {
                final boolean setupTable = schemaHasTable(connection, target.schema, setupTableName());
                state.setSyncTableExists(setupTable);
                state.setSyncLayoutIsSetup(setupTable);
                if (!setupTable) {
                    state.setTableWarning(null);
                } else {
                    try (PreparedStatement ps = connection.prepareStatement("SELECT CONFIG_ID, SYNC_URL, SYNC_URL_EXTERNAL FROM "
                            + qualified(connection, target, setupTableName()) + " WHERE CONFIG_NAME = ?")) {
                        ps.setString(1, configName);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                state.setSyncScriptExists(true);
                                state.setSyncScriptVersionOK(true);
                                state.setConfigId(rs.getString(1));
                                state.setSyncUrl(rs.getString(2));
                                state.setSyncUrlExternal(rs.getString(3));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not read the setup state: " + e.getMessage(), e);
        }
        return state;
    }

    private static boolean schemaHasTable(final Connection connection, final String schema, final String table) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getTables(null, schema, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the configuration's databases for the given parameters: that they can be reached, that a FileMaker
     * file is set up for it, and that every table's key and timestamp columns exist.
     */
    public MirrorConfig validateSyncConfiguration(final MirrorConfig config, final EnumSet<ValidationParam> params, final boolean validateHub,
                                                 final boolean validateSpoke, final boolean ignoreMissingSpokeDatabase)
            throws MirrorSyncException, NoSuchDatabaseException {
        final EnumSet<ValidationParam> checks = params == null ? ValidationParam.defaultParams() : params;
        if (validateHub) {
            validateSide(config, config.getHubDatabaseProperties(), config.getHubTables(), checks);
        }
        if (validateSpoke && config.getFirstSpokeProperties() != null) {
            try {
                validateSide(config, config.getFirstSpokeProperties(), config.getSpokeTables(), checks);
            } catch (NoSuchDatabaseException e) {
                if (!ignoreMissingSpokeDatabase) {
                    throw e;
                }
            }
        }
        return config;
    }

    private void validateSide(final MirrorConfig config, final DatabaseProperties properties, final List<TableConfig> tables, final EnumSet<ValidationParam> checks)
            throws MirrorSyncException, NoSuchDatabaseException {
        if (properties instanceof FileMakerPropertiesV6 && config.isFileMakerSpokeDuplicateOfHub() && properties.equals(config.getFirstSpokeProperties())) {
            return;
        }
        final Target target = target(properties);
        try (Connection connection = open(target)) {
            if (target.files && properties instanceof FileMakerPropertiesV6 && (checks.contains(ValidationParam.CHECK_TABLE) || checks.contains(ValidationParam.CHECK_SCRIPT))) {
                final SetupState state = getSetupState(config.getName(), properties, null);
                if (checks.contains(ValidationParam.CHECK_TABLE) && !state.isSyncTableExists()) {
                    throw new MirrorSyncException("The sync table has not been pasted into the file '" + target.schema + "'");
                }
                if (checks.contains(ValidationParam.CHECK_SCRIPT) && !state.isSyncScriptExists()) {
                    throw new MirrorSyncException("The sync script for '" + config.getName() + "' has not been pasted into the file '" + target.schema + "'");
                }
            }
            if (checks.contains(ValidationParam.CHECK_SYNC_FIELDS)) {
                final List<String> problems = new ArrayList<>();
                for (final TableConfig table : tables) {
                    final TableInfo info;
                    try {
                        info = tableInfo(connection, target, table.getTableName());
                    } catch (NoSuchTableException e) {
                        if (!table.isVirtual() && !table.isCreateSchema()) {
                            problems.add(e.getMessage());
                        }
                        continue;
                    }
                    for (final ColumnInfo column : new ColumnInfo[]{table.getPrimaryKey1(), table.getModTimeColumn()}) {
                        if (column != null && !info.getColumnWithName(column.getName(), true).isPresent()) {
                            problems.add("Table '" + table.getTableName() + "' has no field '" + column.getName() + "'");
                        }
                    }
                    if (table.getPrimaryKey1() == null) {
                        problems.add("Table '" + table.getTableName() + "' has no primary key");
                    }
                }
                if (!problems.isEmpty()) {
                    throw new MirrorSyncException(String.join("; ", problems));
                }
            }
        } catch (SQLException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    /**
     * The files on the server a FileMaker connection names, one per schema of the stand-in's database.
     */
    public HostedDatabaseOrFolder getDbStructure(final FMServerPropertiesV6 properties) throws MirrorSyncException {
        final HostedDatabaseOrFolder root = HostedDatabaseOrFolder.createRoot(properties.getHostname() == null ? "" : properties.getHostname());
        final Target target = filesTarget("PUBLIC", properties.getType());
        try (Connection connection = DriverManager.getConnection(target.url, target.user, target.password)) {
            for (final DatabaseInfo file : getDatabases(properties)) {
                long rows = 0;
                for (final String table : tableNames(connection, filesTarget(file.getDbName(), properties.getType()))) {
                    try (Statement statement = connection.createStatement();
                         ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + quote(connection, file.getDbName()) + "." + quote(connection, table))) {
                        rs.next();
                        rows += rs.getLong(1);
                    }
                }
                root.addChild(file.getDbName() + ".fmp12", rows);
            }
        } catch (SQLException e) {
            throw new MirrorSyncException("Could not list the files: " + e.getMessage(), e);
        }
        return root;
    }
}
