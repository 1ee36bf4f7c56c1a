/*
 * Runs config-server queries and changes for one database's properties, usually behind a
 * SwingWaiter progress message with the work done in a SwingWorker. getDatabaseNames,
 * validateDatabaseProperties and getSchemaNames run directly on the calling thread when no parent
 * component is given. The other three methods always go through SwingWaiter. Most methods convert
 * a worker's ExecutionException into declared checked types through ExceptionCoreUtils.
 * createPrimaryKey lets that exception reach its caller instead. validateDatabaseProperties is the
 * only method that changes shared state: it stores the validated config back into the WizardModel.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.core.FeedbackException;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.sync.NoSuchDatabaseException;

import java.awt.Component;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.Nullable;

public class DatabaseIntrospector {

	private static final Logger log = Logger.getLogger(DatabaseIntrospector.class.getName());
	/**
	 * Both fields are fixed at construction, and every server call in this class uses them.
	 */
	private final MirrorConfigServer configServer;
	private final DatabaseProperties databaseProperties;
	private static final ResourceBundle resourceBundle  = ResourceBundle.getBundle("com.nortetix.strings");

	public DatabaseIntrospector(final MirrorConfigServer configServer, final DatabaseProperties databaseProperties) {
		this.configServer = configServer;
		this.databaseProperties = databaseProperties;
	}

	/**
	 * With a null parent the fetch blocks the calling thread with no progress UI; otherwise
	 * SwingWaiter runs it in a background worker. It returns one name per DatabaseInfo, in the
	 * server's order, and keeps any duplicates.
	 */
	public List<String> getDatabaseNames(@Nullable Component parentComponent) throws RemoteException, CanceledException, MirrorSyncException {
		log.info("Fetching list of databases from server for " + databaseProperties);
		List<DatabaseInfo> databaseNames;
		if (parentComponent == null) {
			databaseNames = configServer.getDatabases(databaseProperties);
		} else {
			try {
				databaseNames = new SwingWaiter<>(new SwingWorker<List<DatabaseInfo>, Object>() {
					@Override
					protected List<DatabaseInfo> doInBackground() throws Exception {
						return configServer.getDatabases(databaseProperties);
					}
				}, parentComponent, resourceBundle.getString("gui.fetching.database.names") , resourceBundle.getString("gui.gathering.database.metadata")).execute();
			} catch (ExecutionException e) {
				// The helper's result is thrown, so callers see one of the listed exception types
				// instead of the ExecutionException wrapper.
				throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, MirrorSyncException.class, CanceledException.class);
			}
		}

		// Pre-sized to the server list, then filled with each entry's name only.
		List<String> result = new ArrayList<>(databaseNames.size());
		for (DatabaseInfo eachDb: databaseNames) {
			result.add(eachDb.getDbName());
		}
		return result;
	}

	/**
	 * Throws an exception if all validations didn't pass.
	 * @param parentComponent
	 * @param model
	 */
	public void validateDatabaseProperties(@Nullable Component parentComponent,
									  final WizardModel model, @Nullable final EnumSet<ValidationParam> validationParameters,
									  final boolean hub,
									  final boolean spoke,
									  final boolean ignoreMissingSpokeDatabase) throws CanceledException, MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
		// Validates the wizard's current config with the given flags, passing true as the last
		// argument. The model's config is replaced only when validation returns normally. If it
		// throws, the model keeps its old config.
		log.info("Validating database properties " + databaseProperties);
		MirrorConfig updatedConfig;
		if (parentComponent == null) {
			updatedConfig = model.validateSyncConfiguration(model.getCurrentConfig(), validationParameters, hub, spoke, ignoreMissingSpokeDatabase, true);
		} else {
			try {
				updatedConfig = new SwingWaiter<>(new SwingWorker<MirrorConfig, Object>() {
					@Override
					protected MirrorConfig doInBackground() throws MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
						return model.validateSyncConfiguration(model.getCurrentConfig(), validationParameters, hub, spoke, ignoreMissingSpokeDatabase, true);
					}
				}, parentComponent, resourceBundle.getString("gui.validating.database"), resourceBundle.getString("gui.gathering.database.metadata")).execute();
			} catch (ExecutionException e) {
				throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, MirrorSyncException.class, CanceledException.class, NoSuchDatabaseException.class);
			}
		}
		// Runs on the calling thread after the worker has finished, so the model is never written
		// from the background thread.
		model.setCurrentConfig(updatedConfig);
	}


	/**
	 * Same threading and exception rules as getDatabaseNames. The server's list is returned as it
	 * is, with no mapping step.
	 */
	public List<String> getSchemaNames(Component parentComponent) throws RemoteException, CanceledException, MirrorSyncException {
		log.info("Fetching list of schemas from server for " + databaseProperties);
		List<String> schemaNames;
		if (parentComponent == null) {
			schemaNames = configServer.getSchemas(databaseProperties);
		} else {
			try {
				schemaNames = new SwingWaiter<>(new SwingWorker<List<String>, Object>() {
					@Override
					protected List<String> doInBackground() throws Exception {
						return configServer.getSchemas(databaseProperties);
					}
				}, parentComponent, resourceBundle.getString("gui.fetching.schema.names") , resourceBundle.getString("gui.gathering.database.metadata")).execute();
			} catch (ExecutionException e) {
				throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, MirrorSyncException.class, CanceledException.class);
			}
		}
		return schemaNames;
	}

	/**
	 * Table details come from the client nodes, not the config server. There is no null-parent
	 * branch, so this method always uses SwingWaiter, and it passes false as that waiter's extra
	 * argument.
	 */
	public Map<String, TableInfo> getTableInfo(final Component parentComponent,
										final ConfigClientNodes nodes,
										final Collection<String> tableNames) throws CanceledException, MirrorSyncException, NoSuchTableException {
		try {
			// Single quotes are doubled because MessageFormat treats a single quote as a quoting
			// character. For example, "Can't load {0}" becomes "Can''t load {0}", which formats as
			// "Can't load Sales" instead of losing the placeholder.
			return new SwingWaiter<>(new SwingWorker<Map<String, TableInfo>, Object>() {
				@Override
				protected Map<String, TableInfo> doInBackground() throws RemoteException, FeedbackException, NoSuchTableException {
					return nodes.getTableInfos(tableNames);
				}
			}, parentComponent, MessageFormat.format(resourceBundle.getString("gui.fetching.table.details").replace("'", "''"), databaseProperties.getName()), resourceBundle.getString("gui.gathering.table.metadata"), false).execute();
		} catch (ExecutionException e) {
			throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, MirrorSyncException.class, CanceledException.class, NoSuchTableException.class);
		}
	}

	/**
	 * The column is created first and the table is re-read second, in the same background task.
	 * The returned TableInfo therefore already includes the new timestamp column.
	 */
	public TableInfo createTimestampColumn(final Component parentComponent, final String tableName, final String modStampName, final boolean modification) throws CanceledException, MirrorSyncException {
		try {
			return new SwingWaiter<>(new SwingWorker<TableInfo, Object>() {
				@Override
				protected TableInfo doInBackground() throws Exception {
					configServer.createTimestamp(databaseProperties, tableName, modStampName, modification);
					return configServer.getTableDetailInfo(databaseProperties, tableName);
				}
			}, parentComponent, MessageFormat.format(resourceBundle.getString("gui.create.modification.timestamp.body").replace("'", "''"), tableName), resourceBundle.getString("gui.create.modification.timestamp")).execute();
		} catch (ExecutionException e) {
			throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, MirrorSyncException.class, CanceledException.class);
		}
	}

	/**
	 * Follows the same create-then-re-read order as createTimestampColumn. Here a failure reaches
	 * the caller as a raw ExecutionException, with no conversion.
	 */
	public TableInfo createPrimaryKey(final Component parentComponent, final String tableName, final String pkName, final boolean uuid) throws CanceledException, ExecutionException {
		return new SwingWaiter<>(new SwingWorker<TableInfo, Object>() {
			@Override
			protected TableInfo doInBackground() throws Exception {
				configServer.createPrimaryKey(databaseProperties, tableName, pkName, uuid);
				return configServer.getTableDetailInfo(databaseProperties, tableName);
			}
		}, parentComponent, MessageFormat.format(resourceBundle.getString("gui.create.primary.key.body").replace("'", "''"), tableName), resourceBundle.getString("gui.create.primary.key")).execute();
	}

}
