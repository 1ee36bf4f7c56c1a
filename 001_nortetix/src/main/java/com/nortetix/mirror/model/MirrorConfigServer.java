/*
 * This remote API is obtained from MirrorConfigLogin.login. Through it a client browses databases,
 * manages and schedules sync configurations, runs syncs, handles licensing and prepares database
 * downloads. Database-facing calls take a DatabaseProperties describing the connection.
 * Configuration-level calls name a stored configuration by UUID, or in a few cases by a String id.
 * Every method declares RemoteException or its superclass IOException, so any call can fail in
 * transport as well as with its listed domain exceptions. Because close narrows
 * AutoCloseable.close to RemoteException, the handle fits try-with-resources.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.InputStreamInfo;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.security.LoginFailedException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.MissingConfigurationException;
import com.nortetix.sync.NoSuchDatabaseException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MirrorConfigServer extends Remote, AutoCloseable {

  ServerStatus getServerStatus() throws RemoteException, MirrorSyncException;

  /**
   * Metadata browsing: databases, schemas, table names and table details are each fetched for a
   * DatabaseProperties. getTableDetailInfos is the batch form of getTableDetailInfo and can
   * likewise fail with NoSuchTableException.
   */
  List<DatabaseInfo> getDatabases( DatabaseProperties params) throws RemoteException, MirrorSyncException;

  List<String> getSchemas( DatabaseProperties params ) throws RemoteException, MirrorSyncException;

  /**
   * Declared never null, so a database with no tables comes back as an empty collection; a missing
   * database raises NoSuchDatabaseException instead.
   */
  @NotNull Collection<String> getTableNames( DatabaseProperties params) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  TableInfo getTableDetailInfo( DatabaseProperties params, String tableName ) throws RemoteException, MirrorSyncException, NoSuchTableException;

  Collection<TableInfo> getTableDetailInfos( DatabaseProperties params, Collection<String> tableNames ) throws RemoteException, MirrorSyncException, NoSuchTableException;

  /**
   * Besides transport errors, adding can fail with InvalidLicenseException, CanceledException or
   * MirrorSyncException; the skipMd5CheckOnHub flag is chosen by the caller.
   */
  void addConfig( MirrorConfig mirrorConfig, boolean skipMd5CheckOnHub ) throws RemoteException, IOException, InvalidLicenseException, CanceledException, MirrorSyncException;

  /**
   * removeConfig, removeSyncData and removeAuditLog name the configuration by UUID and can throw
   * MissingConfigurationException. The latter two declare IOException, which also covers
   * RemoteException.
   */
  void removeConfig( UUID configId ) throws RemoteException, MissingConfigurationException, CanceledException;

  void removeSyncData( UUID configId ) throws IOException, MissingConfigurationException, CanceledException;

  void removeAuditLog( UUID configId ) throws IOException, MissingConfigurationException, CanceledException;

  void clearConfigurationCaches(MirrorConfig mirrorConfig) throws MirrorSyncException, RemoteException;

  /**
   * Maps config id to interval in milliseconds; never null.
   */
  @NotNull Map<UUID, Integer> getSchedules() throws RemoteException;

  /**
   * intervalMillis is an int, so the longest interval is 2,147,483,647 ms, about 24.8 days; a
   * 15-minute schedule is 900000. getSchedules reports intervals in milliseconds per config id.
   */
  void setSchedule( UUID configId, int intervalMillis ) throws RemoteException, MissingConfigurationException;

  void removeScheduledSync( UUID configId ) throws RemoteException;

  void previewSync( MirrorConfig mirrorConfig ) throws RemoteException, SyncAlreadyRunningException;

  /**
   * Takes the configuration id as a String, unlike the UUID-keyed methods, and passes an untyped
   * data argument alongside initialSyncMode.
   */
  void doSync( @NotNull String configId, InitialSyncMode initialSyncMode, Object data ) throws RemoteException, MissingConfigurationException;

  void pauseAllSync( boolean pause ) throws RemoteException;

  void startAllSync() throws RemoteException;

  void cancelCurrentSyncs() throws RemoteException;

  /**
   * createDatabase, createTimestamp and executeSql declare the unchecked
   * UnsupportedOperationException, so callers should be ready for it alongside the checked
   * exceptions.
   */
  void createDatabase(DatabaseProperties databaseProperties, String username, String password) throws RemoteException, MirrorSyncException, UnsupportedOperationException;

  void createTimestamp(DatabaseProperties databaseProperties, String table, String column, boolean modification) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException;

  void createPrimaryKey( DatabaseProperties databaseProperties, String table, String column, boolean uuid ) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  /**
   * hubDatabaseProperties may be null. The SQL text is returned to the caller, and running SQL is
   * the separate executeSql call.
   */
  String createTableSQL( DatabaseProperties databaseProperties, @Nullable DatabaseProperties hubDatabaseProperties, List<TableConfig> requestedTables ) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  void executeSql(DatabaseProperties databaseProperties, String sql ) throws RemoteException, MirrorSyncException, UnsupportedOperationException, NoSuchDatabaseException;

  /**
   * The caller passes back the previous SetupState along with a forceRevalidation flag and gets a
   * new SetupState.
   */
  SetupState getSetupState( String configName,
                            DatabaseProperties properties,
                            SetupState previousState,
                            boolean forceRevalidation ) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  /**
   * additionalValidationParams may be null. The caller's web port is passed, then whether to
   * validate the hub and the spoke, and whether a missing spoke database is acceptable.
   */
  MirrorConfig validateSyncConfiguration( MirrorConfig mirrorConfig,
                                          @Nullable EnumSet<ValidationParam> additionalValidationParams,
                                          int webPort,
                                          boolean validateHub,
                                          boolean validateSpoke,
                                          boolean ignoreMissingSpokeDatabase )
      throws RemoteException, MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException;

  InputStreamInfo downloadDatabases( MirrorConfig config )
      throws RemoteException,
             IOException,
             LoginFailedException,
             ServerUnavailableException,
             CanceledException,
             MirrorSyncException;

  /**
   * createDownloadURL and revokeDownloadURL also take the configuration id as a String; revoking
   * returns a MirrorConfig.
   */
  DatabaseDownloadInfo createDownloadURL( String configId, boolean emptyClone, boolean syncOnServer )
      throws RemoteException,
             MissingConfigurationException,
             CanceledException,
             FeedbackException;

  /**
   * databaseProperties may be null; besides IOException, this call declares only login and
   * server-availability failures.
   */
  void validateFmsAdminCredentials( @NotNull MirrorConfig config,
                                    String fmAdminUsername,
                                    String fmAdminPassword,
                                    @Nullable DatabaseProperties databaseProperties ) throws IOException,
      LoginFailedException,
      ServerUnavailableException;

  MirrorConfig revokeDownloadURL( String configId ) throws RemoteException, CanceledException, MissingConfigurationException;

  Serializable getDatabaseMetaData( DatabaseProperties properties ) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  void cacheDatabaseForProperties( DatabaseProperties params ) throws RemoteException, MirrorSyncException, NoSuchDatabaseException;

  List<MirrorConfig> getConfigurations() throws RemoteException;

  /**
   * Only setRegistration declares InvalidLicenseException among the three calls returning
   * LicenseInfo. LicenseInfo.getErrorMessage can be non-null only for an instance built from such
   * an exception.
   */
  LicenseInfo setRegistration( String registeredToEmail, String productKey ) throws RemoteException, InvalidLicenseException;

  LicenseInfo getLicenseInfo( boolean showInfoDialogIfNecessary, boolean ignoreCache ) throws RemoteException, IOException;

  LicenseInfo removeDevices( List<Integer> deviceIds ) throws RemoteException;

  void validateAdditionalSolutionAllowed( @Nullable MirrorConfig mirrorConfig ) throws RemoteException, IOException, InvalidLicenseException;

  HostedDatabaseOrFolder getDbStructure( MirrorConfig mirrorConfig, FMServerPropertiesV6 serverProperties )
      throws RemoteException, MirrorSyncException;

  Collection<IDatabaseType> getDatabaseTypes() throws RemoteException;

  void testConnectionTo( SqlProperties properties ) throws RemoteException, MirrorSyncException;

  Map<String, Set<ForeignKeyInfo>> autoDetectForeignKeys( DatabaseProperties params,
                                                          List<TableConfig> requestedTableConfigs,
                                                          Collection<TableInfo> requestedTableInfos,
                                                          String currentSchema )
      throws RemoteException, MirrorSyncException;

  String getContextName() throws RemoteException;

  void rebuildSyncData(MirrorConfig mirrorConfig, Date from) throws RemoteException;

  DeploymentInfo getVersionInfo() throws RemoteException;

  boolean isDownloadPasswordRequired() throws RemoteException;

  String generateSetupScriptsXml( Integer platformId,
                                       Locale locale,
                                       String userCodeFilePath )
      throws RemoteException;

  /**
   * Like rebuildSyncData it takes a starting Date, but it is limited to the named tables.
   */
  void rewindSyncTime(MirrorConfig mirrorConfig, Date from, Collection<String> tables) throws RemoteException, MirrorSyncException, CanceledException;

  boolean isSpokeSchemaNeeded(MirrorConfig mirrorConfig) throws RemoteException;

  /**
   * Returns an int count; username and userToken are the example user's name and token.
   */
  int runExampleQuery( MirrorConfig mirrorConfig, TableConfig tableConfig, boolean byHub, String username, String userToken, Date since ) throws RemoteException, MirrorSyncException;

  void compactSyncData ( UUID configId ) throws RemoteException, IOException, MissingConfigurationException, MirrorSyncException, CanceledException;

  void repairSyncData( UUID configId ) throws RemoteException, MirrorSyncException;

  TableConfig duplicateTableConfiguration( DatabaseProperties databaseProperties, MirrorConfig mirrorConfig, TableConfig table ) throws RemoteException;

  List<TableInfo> duplicateTableInfos( @NotNull DatabaseProperties databaseProperties, List<TableInfo> tables )
      throws RemoteException;

  List<TableConfig> postProcessTableConfiguration( DatabaseProperties databaseProperties,
                                                   MirrorConfig mirrorConfig,
                                                   List<TableConfig> tables )
      throws RemoteException, MirrorSyncException,
      NoSuchDatabaseException;

  void enableXmlWebPublishing( String hostname, String adminUsername, String adminPassword  ) throws RemoteException, MirrorSyncException;

  String invalidDataCheck( UUID configId ) throws CanceledException, MissingConfigurationException, MirrorSyncException, InvalidLicenseException, RemoteException;

  @Override void close() throws RemoteException;
}
