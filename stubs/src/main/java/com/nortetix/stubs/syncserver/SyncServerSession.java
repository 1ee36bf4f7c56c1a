/*
 * Serves one logged-in account as a MirrorConfigServer, passing configuration, schedule, sync, log
 * and licence calls to the shared SyncServerStore and naming the session's e-mail in each line it
 * records. The wizard's database questions go to a StandInDatabases built from the store's
 * settings and a lookup that finds a configuration by name. getServerStatus blocks in the store
 * until the status version passes the one this session last saw, starting from -1, and then keeps
 * the new version, so each call waits for a newer status. Download-link calls clone the
 * configuration and change the clone before putting it back in the store. pauseAllSync,
 * clearConfigurationCaches and repairSyncData only record a log line. Some calls throw a
 * RemoteException saying the feature is not supported, and close leaves the session usable.
 */
package com.nortetix.stubs.syncserver;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.io.ZipCreator;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.DatabaseDownloadInfo;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.HostedDatabaseOrFolder;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.LicenseInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.ServerStatus;
import com.nortetix.mirror.model.ServerUnavailableException;
import com.nortetix.mirror.model.SetupState;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.SyncAlreadyRunningException;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.mirror.model.dbtypes.GenericSQL;
import com.nortetix.mirror.model.dbtypes.GoogleCloud;
import com.nortetix.mirror.model.dbtypes.MSSQLServer;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.mirror.model.dbtypes.Oracle;
import com.nortetix.mirrorsync.imap.IMAP;
import com.nortetix.redshift.RedShift;
import com.nortetix.security.LoginFailedException;
import com.nortetix.sforce.Salesforce;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;
import com.nortetix.sync.dynamodb.DynamoDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * STAND-IN for a logged-in session of the sync server (see {@link SyncServerStandIn}). It works on the
 * shared {@link SyncServerStore}: configurations, schedules, sync requests, maintenance requests, database
 * downloads from a folder and download links. The wizard's database questions are answered through JDBC by
 * {@link StandInDatabases}.
 * <p>
 * {@link #close()} leaves the session usable: the client's wizard closes the session it shares with the
 * main window, which keeps using it afterwards.
 */
public class SyncServerSession implements MirrorConfigServer {

    private final SyncServerStore store;
    private final String email;
    private long seenVersion = -1;
    private final StandInDatabases databases;

    SyncServerSession(final SyncServerStore store, final String email) {
        this.store = store;
        this.email = email;
        databases = new StandInDatabases(store.getSettings(),
                name -> store.getConfigurations().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null));
    }

    private static RemoteException notSupported(final String what) {
        return new RemoteException(what + " is not supported by the stand-in");
    }

    private MirrorConfig config(final String id) throws MissingConfigurationException {
        return store.getConfig(UUID.fromString(id));
    }

    // ---- status and syncs

    @Override
    public ServerStatus getServerStatus() throws RemoteException {
        final long[] version = new long[1];
        try {
            final ServerStatus status = store.waitForStatus(seenVersion, version);
            seenVersion = version[0];
            return status;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("Interrupted while waiting for a status change", e);
        }
    }

    @Override
    public @NotNull Map<UUID, Integer> getSchedules() {
        return store.getSchedules();
    }

    @Override
    public void setSchedule(final UUID configId, final int intervalMillis) throws MissingConfigurationException {
        store.setSchedule(store.getConfig(configId), intervalMillis, email);
    }

    @Override
    public void removeScheduledSync(final UUID configId) throws RemoteException {
        final MirrorConfig config;
        try {
            config = store.getConfig(configId);
        } catch (MissingConfigurationException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        if (store.removeSchedule(configId)) {
            store.record(config, "Auto-sync turned off by " + email);
        }
    }

    @Override
    public void previewSync(final MirrorConfig mirrorConfig) throws SyncAlreadyRunningException {
        store.requestSync(mirrorConfig, email, null, true);
    }

    @Override
    public void doSync(@NotNull final String configId, final InitialSyncMode initialSyncMode, final Object data) throws MissingConfigurationException {
        store.requestSync(config(configId), email, initialSyncMode, false);
    }

    @Override
    public void pauseAllSync(final boolean pause) {
        for (final MirrorConfig config : store.getConfigurations()) {
            store.record(config, (pause ? "All syncs paused" : "All syncs resumed") + " by " + email);
        }
    }

    @Override
    public void startAllSync() {
        for (final MirrorConfig config : store.getConfigurations()) {
            store.requestSync(config, email, null, false);
        }
    }

    @Override
    public void cancelCurrentSyncs() {
        store.cancelSyncs();
    }

    // ---- configurations

    @Override
    public List<MirrorConfig> getConfigurations() {
        return store.getConfigurations();
    }

    @Override
    public void addConfig(final MirrorConfig mirrorConfig, final boolean skipMd5CheckOnHub) throws InvalidLicenseException {
        store.checkLicense();
        store.putConfig(mirrorConfig, null);
    }

    @Override
    public void removeConfig(final UUID configId) throws MissingConfigurationException {
        store.removeConfig(configId);
    }

    @Override
    public void validateAdditionalSolutionAllowed(@Nullable final MirrorConfig mirrorConfig) throws InvalidLicenseException {
        store.checkLicense();
    }

    // ---- maintenance

    @Override
    public String invalidDataCheck(final UUID configId) throws MissingConfigurationException, MirrorSyncException {
        final MirrorConfig config = store.getConfig(configId);
        final String invalid = databases.invalidData(config);
        store.record(config, "Scanned for invalid data by " + email + (invalid.isEmpty() ? ": none found" : ": " + invalid.split("\r").length + " table(s) with invalid records"));
        return invalid;
    }

    @Override
    public void removeSyncData(final UUID configId) throws MissingConfigurationException {
        final MirrorConfig config = store.getConfig(configId);
        store.clearRewoundTables(configId);
        store.record(config, "SyncData reset by " + email);
    }

    @Override
    public void removeAuditLog(final UUID configId) throws MissingConfigurationException {
        final MirrorConfig config = store.getConfig(configId);
        store.clearLog(configId);
        store.record(config, "Audit log reset by " + email);
    }

    @Override
    public void clearConfigurationCaches(final MirrorConfig mirrorConfig) throws MirrorSyncException {
        try {
            store.record(store.getConfig(mirrorConfig.getId()), "Table and field caches cleared by " + email);
        } catch (MissingConfigurationException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @Override
    public void repairSyncData(final UUID configId) throws MirrorSyncException {
        try {
            final MirrorConfig config = store.getConfig(configId);
            store.record(config, "SyncData repaired by " + email + ": " + store.getRewoundTables(configId).size() + " rewound table(s) kept");
        } catch (MissingConfigurationException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @Override
    public void compactSyncData(final UUID configId) throws MissingConfigurationException {
        final MirrorConfig config = store.getConfig(configId);
        final int removed = store.trimLog(configId, 10);
        store.record(config, "SyncData compacted by " + email + ": " + removed + " old log line(s) removed");
    }

    @Override
    public void rewindSyncTime(final MirrorConfig mirrorConfig, final Date from, final Collection<String> tables) throws MirrorSyncException {
        try {
            final MirrorConfig config = store.getConfig(mirrorConfig.getId());
            final Map<String, Date> rewound = store.getRewoundTables(config.getId());
            for (final String table : tables) {
                rewound.put(table, from);
            }
            store.record(config, "Records changed since " + (from == null ? "the beginning" : DateFormat.getDateTimeInstance().format(from))
                    + " will be synced again in " + tables + " (asked by " + email + ")");
        } catch (MissingConfigurationException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
    }

    @Override
    public void rebuildSyncData(final MirrorConfig mirrorConfig, final Date from) throws RemoteException {
        try {
            store.clearRewoundTables(mirrorConfig.getId());
            store.record(store.getConfig(mirrorConfig.getId()), "SyncData rebuilt from " + from + " by " + email);
        } catch (MissingConfigurationException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    // ---- downloads

    /**
     * Zips the files of the folder named by the downloadFolder setting.
     */
    @Override
    public InputStreamInfo downloadDatabases(final MirrorConfig config) throws IOException, MirrorSyncException {
        final String folderName = store.getSettings().getProperty("downloadFolder");
        if (folderName == null || !new File(folderName).isDirectory()) {
            throw new MirrorSyncException("The stand-in has no download folder: set downloadFolder to an existing folder");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            new ZipCreator().createZip(new File(folderName), zip);
        }
        try {
            store.record(store.getConfig(config.getId()), "Database downloaded by " + email + " (" + bytes.size() + " bytes)");
        } catch (MissingConfigurationException e) {
            throw new MirrorSyncException(e.getMessage(), e);
        }
        return new InputStreamInfo(bytes.toByteArray(), config.getName() + ".zip", "application/zip", System.currentTimeMillis());
    }

    /**
     * The client passes the configuration id, whether the link gives an empty clone, and whether the copy
     * is made on the server.
     */
    @Override
    public DatabaseDownloadInfo createDownloadURL(final String configId, final boolean emptyClone, final boolean syncOnServer)
            throws MissingConfigurationException {
        final MirrorConfig config = config(configId).clone();
        final String uuid = UUID.randomUUID().toString();
        config.setDownloadData(uuid, emptyClone, syncOnServer);
        store.putConfig(config, "Download link " + uuid + " created by " + email + " (" + (emptyClone ? "empty clone" : "with data")
                + ", copy made " + (syncOnServer ? "on the server" : "by the client") + ")");
        return new DatabaseDownloadInfo(config, uuid);
    }

    @Override
    public MirrorConfig revokeDownloadURL(final String configId) throws MissingConfigurationException {
        final MirrorConfig config = config(configId).clone();
        config.revokeAllDownloadURLs();
        store.putConfig(config, "Download links disabled by " + email);
        return config;
    }

    @Override
    public void validateFmsAdminCredentials(@NotNull final MirrorConfig config, final String fmAdminUsername, final String fmAdminPassword,
                                            @Nullable final DatabaseProperties databaseProperties) throws IOException, LoginFailedException, ServerUnavailableException {
        throw notSupported("Checking the database server's administrator account");
    }

    @Override
    public boolean isDownloadPasswordRequired() {
        return false;
    }

    // ---- licence

    @Override
    public LicenseInfo setRegistration(final String registeredToEmail, final String productKey) throws InvalidLicenseException {
        store.refuseRegistration(registeredToEmail, productKey);
        return store.getLicenseInfo();
    }

    @Override
    public LicenseInfo getLicenseInfo(final boolean showInfoDialogIfNecessary, final boolean ignoreCache) {
        return store.getLicenseInfo();
    }

    @Override
    public LicenseInfo removeDevices(final List<Integer> deviceIds) {
        store.removeDevices(deviceIds);
        return store.getLicenseInfo();
    }

    // ---- server facts

    @Override
    public String getContextName() {
        return store.getContextName();
    }

    @Override
    public DeploymentInfo getVersionInfo() {
        return DeploymentInfo.getApplicationInstance();
    }

    @Override
    public Collection<IDatabaseType> getDatabaseTypes() {
        return List.of(new FileMakerServerV6(), new FileMakerGoV6(), new MySQL(), new MSSQLServer(), new Oracle(), new GoogleCloud(), new GenericSQL(),
                new RedShift(), new Salesforce(), new IMAP(), new DynamoDB());
    }

    @Override
    public void close() {
        // Kept usable on purpose; see the class comment.
    }

    // ---- database questions of the wizard, answered through JDBC by StandInDatabases

    @Override
    public List<DatabaseInfo> getDatabases(final DatabaseProperties params) throws MirrorSyncException {
        return databases.getDatabases(params);
    }

    @Override
    public List<String> getSchemas(final DatabaseProperties params) throws MirrorSyncException {
        return databases.getSchemas(params);
    }

    @Override
    public @NotNull Collection<String> getTableNames(final DatabaseProperties params) throws MirrorSyncException, NoSuchDatabaseException {
        return databases.getTableNames(params);
    }

    @Override
    public TableInfo getTableDetailInfo(final DatabaseProperties params, final String tableName) throws MirrorSyncException, NoSuchTableException {
        return databases.getTableDetailInfo(params, tableName);
    }

    @Override
    public Collection<TableInfo> getTableDetailInfos(final DatabaseProperties params, final Collection<String> tableNames) throws MirrorSyncException, NoSuchTableException {
        return databases.getTableDetailInfos(params, tableNames);
    }

    /**
     * The client passes the account and password the sync will use.
     */
    @Override
    public void createDatabase(final DatabaseProperties databaseProperties, final String username, final String password) throws MirrorSyncException {
        databases.createDatabase(databaseProperties, username, password);
    }

    /**
     * The client passes the table, the column and whether it is a modification timestamp.
     */
    @Override
    public void createTimestamp(final DatabaseProperties databaseProperties, final String table, final String column, final boolean modification)
            throws MirrorSyncException, NoSuchDatabaseException {
        databases.createTimestamp(databaseProperties, table, column, modification);
    }

    /**
     * The client passes the table, the key's name and whether it holds UUIDs.
     */
    @Override
    public void createPrimaryKey(final DatabaseProperties databaseProperties, final String table, final String column, final boolean uuid)
            throws MirrorSyncException, NoSuchDatabaseException {
        databases.createPrimaryKey(databaseProperties, table, column, uuid);
    }

    @Override
    public String createTableSQL(final DatabaseProperties databaseProperties, @Nullable final DatabaseProperties hubDatabaseProperties, final List<TableConfig> requestedTables)
            throws MirrorSyncException, NoSuchDatabaseException {
        return databases.createTableSQL(databaseProperties, requestedTables);
    }

    @Override
    public void executeSql(final DatabaseProperties databaseProperties, final String sql) throws MirrorSyncException, NoSuchDatabaseException {
        databases.executeSql(databaseProperties, sql);
    }

    @Override
    public SetupState getSetupState(final String configName, final DatabaseProperties properties, final SetupState previousState, final boolean forceRevalidation)
            throws MirrorSyncException, NoSuchDatabaseException {
        return databases.getSetupState(configName, properties, previousState);
    }

    /**
     * The client passes its web port, then whether to check the hub, the spoke, and whether a missing spoke database is acceptable.
     */
    @Override
    public MirrorConfig validateSyncConfiguration(final MirrorConfig mirrorConfig, @Nullable final EnumSet<ValidationParam> additionalValidationParams, final int webPort,
                                                  final boolean validateHub, final boolean validateSpoke, final boolean ignoreMissingSpokeDatabase) throws MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
        if (additionalValidationParams != null && additionalValidationParams.contains(ValidationParam.CHECK_LICENSE)) {
            store.checkLicense();
        }
        return databases.validateSyncConfiguration(mirrorConfig, additionalValidationParams, validateHub, validateSpoke, ignoreMissingSpokeDatabase);
    }

    @Override
    public Serializable getDatabaseMetaData(final DatabaseProperties properties) throws RemoteException {
        throw notSupported("Reading database metadata");
    }

    @Override
    public void cacheDatabaseForProperties(final DatabaseProperties params) throws MirrorSyncException, NoSuchDatabaseException {
        databases.cacheDatabaseForProperties(params);
    }

    @Override
    public HostedDatabaseOrFolder getDbStructure(final MirrorConfig mirrorConfig, final FMServerPropertiesV6 serverProperties) throws MirrorSyncException {
        return databases.getDbStructure(serverProperties);
    }

    @Override
    public void testConnectionTo(final SqlProperties properties) throws MirrorSyncException {
        databases.testConnectionTo(properties);
    }

    @Override
    public Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys(final DatabaseProperties params, final List<TableConfig> requestedTableConfigs,
                                                                 final Collection<TableInfo> requestedTableInfos, final String currentSchema) throws MirrorSyncException {
        return databases.autoDetectForeignKeys(params, requestedTableConfigs);
    }

    @Override
    public String generateSetupScriptsXml(final Integer platformId, final Locale locale, final String userCodeFilePath) throws RemoteException {
        throw notSupported("Writing setup scripts");
    }

    @Override
    public boolean isSpokeSchemaNeeded(final MirrorConfig mirrorConfig) throws RemoteException {
        try {
            return databases.isSpokeSchemaNeeded(mirrorConfig);
        } catch (MirrorSyncException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * The client passes the example user name and user token.
     */
    @Override
    public int runExampleQuery(final MirrorConfig mirrorConfig, final TableConfig tableConfig, final boolean byHub, final String username,
                               final String userToken, final Date since) throws MirrorSyncException {
        return databases.runExampleQuery(mirrorConfig, tableConfig, byHub, username, userToken, since);
    }

    @Override
    public TableConfig duplicateTableConfiguration(final DatabaseProperties databaseProperties, final MirrorConfig mirrorConfig, final TableConfig table) {
        return databases.duplicateTableConfiguration(databaseProperties, table);
    }

    @Override
    public List<TableInfo> duplicateTableInfos(@NotNull final DatabaseProperties databaseProperties, final List<TableInfo> tables) {
        return databases.duplicateTableInfos(databaseProperties, tables);
    }

    @Override
    public List<TableConfig> postProcessTableConfiguration(final DatabaseProperties databaseProperties, final MirrorConfig mirrorConfig, final List<TableConfig> tables)
            throws MirrorSyncException, NoSuchDatabaseException {
        return databases.postProcessTableConfiguration(databaseProperties, tables);
    }

    @Override
    public void enableXmlWebPublishing(final String hostname, final String adminUsername, final String adminPassword) throws RemoteException {
        throw notSupported("Enabling XML web publishing");
    }
}
