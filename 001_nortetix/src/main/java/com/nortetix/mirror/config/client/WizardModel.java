package com.nortetix.mirror.config.client;

import com.nortetix.core.FeedbackException;
import com.nortetix.data.tuple.Pair;
import com.nortetix.exception.CanceledException;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.config.TableConfigValidator;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FMServerPropertiesV6;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.FileMakerPropertiesV6;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SyncType;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.ValidationParam;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.shared.StringUtils;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.verifiers.EmailInputVerifier;
import com.nortetix.sync.NoSuchDatabaseException;
import com.nortetix.sync.SyncDirection;
import com.nortetix.thread.ThreadUtil;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a bean that contains all of the data that the 'real' (Swing) workflow object
 * requires to provide a visual configuration wizard.
 */
@SuppressWarnings("WeakerAccess")
public abstract class WizardModel implements Serializable, Cloneable, AutoCloseable {

	private static final Logger log = Logger.getLogger(WizardModel.class.getName());

	/**
	 * Sentinel offered as a destination name and compared with equals to mean the table must be
	 * created.
	 */
	static final String CREATE_THIS_TABLE = "<Create this table>";

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized.
	 */
	@NotNull private final transient MirrorConfigServer configServer;

	// properties used to generate config
	private final ConfigClientNodes source;

    /**
     * Map of source table names to Tables.
     */
	private Map<String, Table> sourceTables;

	private final ListModelWrapper<ConfigClientNodes> destinations;
    /**
     * Map of destination table names to Table objects.
     */
	private Map<String, Table> destinationTables;

    /**
     * Keys are hub table names. The first item in the pair is the source database config, and the second one is
	 * the 'spoke' or destination database config.
     */
	private final Map<String, Pair<TableConfig, TableConfig>> tableMapByName = new LinkedHashMap<>();
	/**
	 * Hub table names only. Entries are added here but never removed by this class.
	 */
	private final Set<String> configuredTables = new HashSet<>();
	public String newCreationTimestampName = "Creation_Timestamp";
	public String newModTimestampName = "Modification_Timestamp";

	public String newPrimaryKeyName = "id";

	// Transient properties managed by the client

	private transient PropertyChangeSupport pcs;
	@NotNull private MirrorConfig _config;
	private final int webPort;

	private boolean createDatabase = false;
	private Integer clientVersion;
	/**
	 * One entry per table map position, in map order. An entry stays null until its rows are
	 * generated.
	 */
	private List<List<MappingRow>> mappings;
	private final boolean dynamicReconfig;
    /**
     * Set by buildTableMap when a selected table is missing. This class does not reset it.
     */
    NoSuchTableException noSuchTable = null;

	public WizardModel(@NotNull final MirrorConfigServer configServer,
				final int webPort,
				@NotNull MirrorConfig config) {
		// Uses the config's own hub and spoke properties and no dynamic reconfiguration.
		this(configServer, webPort, config, config.getHubDatabaseProperties(), config.getSpokesDatabaseProperties(), false);
	}

	/**
	 * Constructor.
	 * @param configServer The configuration server
	 * @param config the MirrorConfig to use. Note that this object will
	 * be modified by this toolkit.
	 */
	public WizardModel(@NotNull final MirrorConfigServer configServer,
					   final int webPort,
					   @NotNull MirrorConfig config,
					   @Nullable DatabaseProperties hubProperties,
					   @NotNull List<DatabaseProperties> spokeProperties,
					   boolean dynamicReconfig) {
		this.destinations = new ListModelWrapper<>(new ArrayList<>());

		log.info("Creating new WizardModel for " + config);

		this.configServer = configServer;

		this.webPort = webPort;
		this._config = config; // use field since current config not fully-initialized

		this.dynamicReconfig = dynamicReconfig;

		// convert to v6 if necessary
		if (config.getMsVersion() == null || config.getMsVersion() < 6 || config.getHubDatabaseProperties() instanceof FMServerProperties) {
			if (config.getHubDatabaseProperties() instanceof FMServerProperties) {
				config.setHubDatabaseProperties(new FMServerPropertiesV6((FMServerProperties)config.getHubDatabaseProperties()));
				// The parameter is reassigned so that the source nodes built below use the V6
				// wrapper, not the properties the caller passed.
				hubProperties = config.getHubDatabaseProperties();
			}
			// The parameter is reassigned so that the destination nodes built below are created
			// from the converted list that was also stored in the config.
			spokeProperties = spokeProperties.stream()
					.map(properties -> {
						if (properties instanceof FileMakerGoProperties) {
							return (DatabaseProperties) new FileMakerGoPropertiesV6((FileMakerGoProperties) properties);
						} else if (properties instanceof FMServerProperties) {
							return (DatabaseProperties) new FMServerPropertiesV6((FMServerProperties) properties);
						} else {
							return properties;
						}
					})
					.collect(Collectors.toList());
			config.setSpokesDatabaseProperties(spokeProperties);

			Stream.concat(config.getHubTables().stream(), config.getSpokeTables().stream())
					.forEach(table -> table.setLimitedToFieldsOnLayout(true));

			// default server copy window
			config.setServerCopyStart(LocalTime.of(23, 0));
			config.setServerCopyEnd(LocalTime.of(3, 0));
		}

		this.source = new ConfigClientNodes(this, true, hubProperties);
		this.sourceTables = Table.map(config.getHubTables(), this.source);

		for (DatabaseProperties eachSpokeProperties : spokeProperties) {
			this.destinations.add(new ConfigClientNodes(this, false, eachSpokeProperties));
		}

		// This guarantees at least one destination, so getFirstDestination and getDestinationType
		// (index 0) never fail on an empty spoke list.
		if (this.destinations.isEmpty()) {
			this.destinations.add(new ConfigClientNodes(this, false));
		}

		// Destination table entries are bound to the first destination only.
		this.destinationTables = Table.map(config.getSpokeTables(), getFirstDestination());

		// sync it up
		synchronized (tableMapByName) {
			// Hub and spoke tables are paired by list position. The spoke list must be at least as
			// long as the hub list, or next() throws NoSuchElementException. If a hub name
			// repeats, the later pair replaces the value but keeps the first insertion position.
			final Iterator<TableConfig> hubIterator = config.getHubTables().iterator();
			final Iterator<TableConfig> spokeIterator = config.getSpokeTables().iterator();
			while (hubIterator.hasNext()) {
				final TableConfig nextHub = hubIterator.next();
				final TableConfig nextSpoke = spokeIterator.next();
				tableMapByName.put(nextHub.getTableName(), new Pair<>(nextHub, nextSpoke));
				// Every table already present in the loaded config counts as configured, so
				// isTableConfigured returns true for it from the start.
				this.configuredTables.add(nextHub.getTableName());
			}

		}
	}

	/**
	 * Return the MirrorConfig we're editing. Generally, you
	 * want to make changes to the one returned by
	 * {@link #getTempConfig()} and {@link #setCurrentConfig(MirrorConfig)}.
	 * @return the MirrorConfig directly (the SourceDatabase object would be replaced before this
	 * is stored to the server).
	 */

	@NotNull
	public synchronized MirrorConfig getCurrentConfig() {
		return this._config;
	}

	public int getWebPort() {
		return this.webPort;
	}

	@SuppressWarnings("BooleanVariableAlwaysNegated")
	public synchronized void setCurrentConfig(@NotNull MirrorConfig config) {
		//noinspection OverlyBroadCatchBlock
		try {
			// The swap runs on the event dispatch thread. invokeAndWait blocks until it finishes,
			// so the property change fired afterwards always sees the new config.
			final Runnable runnable = () -> {

				// The brand-new flag is carried over from the config being replaced, so swapping
				// configs never changes it.
				config.setBrandNew(this._config.isBrandNew());
				this._config = config;

				// reset the source and destination client nodes
				this.source.setDatabaseProperties(config.getHubDatabaseProperties());
				// One spoke properties entry is consumed per existing destination. The new config
				// must have at least as many spoke properties as there are destinations, or next()
				// throws. Extra entries are ignored, and the number of destinations never changes
				// here.
				final Iterator<ConfigClientNodes> destinationIterator = WizardModel.this.destinations.iterator();
				final Iterator<DatabaseProperties> spokePropertiesIterator = config.getSpokesDatabaseProperties().iterator();
				while (destinationIterator.hasNext()) {
					final ConfigClientNodes nextDest = destinationIterator.next();
					final DatabaseProperties nextSpokeProperties = spokePropertiesIterator.next();
					nextDest.setDatabaseProperties(nextSpokeProperties);
				}

				// sync up the table map
				final Iterator<TableConfig> hubIterator = config.getHubTables().iterator();
				final Iterator<TableConfig> spokeIterator = config.getSpokeTables().iterator();

				synchronized (tableMapByName) {
					tableMapByName.clear();
					while (hubIterator.hasNext()) {
						final TableConfig hubConfig = hubIterator.next();
						tableMapByName.put(hubConfig.getTableName(), new Pair<>(hubConfig, spokeIterator.next()));
					}
				}

				this.sourceTables = Table.map(config.getHubTables(), this.source);
				this.destinationTables = Table.map(config.getSpokeTables(), getFirstDestination());
			};

			// run on the event dispatch thread
			if (EventQueue.isDispatchThread()) {
				runnable.run();
			} else {
				// invokeAndWait wraps exceptions thrown by the runnable in
				// InvocationTargetException. That exception and InterruptedException end up
				// wrapped in a RuntimeException by the second catch. A RuntimeException from the
				// direct run is rethrown unchanged.
				EventQueue.invokeAndWait(runnable);
			}
		} catch (final RuntimeException e) {
			throw e; // propagate up the stack
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}

        // No old value: a replacement equal to the old config (as the server returns it) would
        // otherwise fire no event and leave the bindings on the discarded object.
        getPcs().firePropertyChange("currentConfig", null, this._config);
	}

	/**
	 * Returns a deep clone of the current config, with the latest client UI state written to it.
	 *
	 * @return A config that is safe to modify.
	 */
	@NotNull
	public MirrorConfig getTempConfig() {
        final MirrorConfig currentConfig = getCurrentConfig();
		// do a deep clone so the current config is not modified
		final MirrorConfig tempConfig = currentConfig.deepClone();
		// Only the tables are written into the copy; its database properties stay as cloned. This
		// also fires the "saved" event.
		writeToConfig(tempConfig, false);
		return tempConfig;
	}

	@NotNull
	public MirrorConfigServer getConfigServer() {
		// Only a warning is logged on the UI thread; the call still proceeds.
		if (SwingUtilities.isEventDispatchThread()) {
			log.log(Level.INFO, "getConfigServer() should usually be called on a background thread to prevent unresponsive UI");
		}

		// Setting the system property com.nortetix.slowmo to true adds a delay of about 1.9 seconds
		// to every call.
		if (Boolean.getBoolean("com.nortetix.slowmo")) {
			log.log(Level.INFO, "Simulating slow network connection");
			ThreadUtil.sleepDebug(1900L);
		}

		return this.configServer;
	}

	/**
	 * Returns the map of configured tables.
	 * @return the map keyed by hub table name. The value of each map entry pairs the hub TableConfig
	 * with the spoke TableConfig.
	 */

	public Map<String, Pair<TableConfig, TableConfig>> getTableMap() {
		return tableMapByName;
	}

	public boolean isTableMapEmpty() {
		return this.tableMapByName.isEmpty();
	}

	@NotNull
	public ConfigClientNodes getSource() {
		return this.source;
	}

	@NotNull
	public ConfigClientNodes getFirstDestination() {
		return destinations.get(0);
	}

	public ListModelWrapper<ConfigClientNodes> getDestinations() {
		return destinations;
	}

	public boolean isCreateDatabase() {
		return createDatabase;
	}

	public void setCreateDatabase(boolean createDatabase) {
		this.createDatabase = createDatabase;
	}

	@SuppressWarnings("WeakerAccess")
	public String getSyncServerInternalAddress() {
		return getCurrentConfig().getSyncServerInternalAddress();
	}

	@SuppressWarnings("WeakerAccess")
	public void setSyncServerInternalAddress(String newAddress) {
		final String oldValue = getCurrentConfig().getSyncServerInternalAddress();
		getCurrentConfig().setSyncServerInternalAddress(newAddress);
		getPcs().firePropertyChange("syncServerInternalAddress", oldValue, newAddress);
	}

	public String getSyncServerExternalAddress() {
		return getCurrentConfig().getSyncServerExternalAddress();
	}

	public void setSyncServerExternalAddress(String newAddress) {
		final String oldValue = getCurrentConfig().getSyncServerExternalAddress();
		getCurrentConfig().setSyncServerExternalAddress(newAddress);
		getPcs().firePropertyChange("syncServerExternalAddress", oldValue, newAddress);
	}

	@SuppressWarnings("WeakerAccess")
	public boolean isExternalAddressesDifferent() {
		return getCurrentConfig().isExternalAddressesDifferent();
	}

	@SuppressWarnings("WeakerAccess")
	public void setExternalAddressesDifferent(boolean newValue) {
		final boolean oldValue = getCurrentConfig().isExternalAddressesDifferent();
		getCurrentConfig().setExternalAddressesDifferent(newValue);
		getPcs().firePropertyChange("externalAddressesDifferent", oldValue, newValue);
	}

	/**
	 * Writes the user config settings to the config object (but doesn't call setconfig)
	 * @param setDatabaseProperties whether the hub and spoke database properties are written too
	 */
	public void writeToConfig(MirrorConfig whichConfig, boolean setDatabaseProperties) {
		if (setDatabaseProperties) {
			whichConfig.setHubDatabaseProperties(getSource().getDatabaseProperties());
			final ArrayList<DatabaseProperties> spokesDatabaseProperties = new ArrayList<>(destinations.size());
			for (final ConfigClientNodes eachDest : destinations) {
				spokesDatabaseProperties.add(eachDest.getDatabaseProperties());
			}
			whichConfig.setSpokesDatabaseProperties(spokesDatabaseProperties);
		}
		// Every table is removed and re-added in table map order. Hub tables that have no spoke
		// config yet are left out of the written config.
		whichConfig.removeAllTablesToSync();
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			if (pair.b != null) {
				whichConfig.addTablesToSync(pair.a, pair.b);
			}
		}

		// fire event so that client-specific action (like refreshing table names) can be done
		getPcs().firePropertyChange("saved", false, true);
	}

	/**
	 * Write the table map to the current config and save it to the server.
	 */
	public void save(boolean setDatabaseProperties) throws FeedbackException, IOException, InvalidLicenseException {

		// mark any virtual tables as non-virtual
		this.tableMapByName.values().stream()
				.map(pair -> pair.b)
				.filter(Objects::nonNull)
				.forEach(spokeConfig -> spokeConfig.setVirtual(false));

		this.writeToConfig(getCurrentConfig(), setDatabaseProperties);
		try {
			saveToServer();
		} catch (final CanceledException e) {
			throw new FeedbackException("Could not validate field mappings because the MirrorSync process on the " +
					"server was interrupted by an administrator", e);
		}
	}

	/**
	 * Do the work of actually saving the current config to the server.
	 */
	protected abstract void saveToServer() throws IOException, InvalidLicenseException, CanceledException, MirrorSyncException;

	/**
	 * Return true if we've worked with this table before.
	 */
	public boolean isTableConfigured(TableConfig config) {
		return this.configuredTables.contains(config.getTableName());
	}

	public void addConfiguredTable(TableConfig config) {
		this.configuredTables.add(config.getTableName());
	}

	/**
	 * The change support is transient, so listeners registered before serialization are not
	 * restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();

		// initialize transient fields
		this.pcs = new PropertyChangeSupport(this);
	}

	/**
	 * Register an object to listen for changes to a field.
	 *
	 * @param key The name of the field to listen for.
	 * @param listener The object that will be notified when the field changes.
	 */

	public void addPropertyChangeListener(final String key, final PropertyChangeListener listener) {
		this.getPcs().addPropertyChangeListener(key, listener);
	}

	/**
	 * Free yourself from the chains of being stuck listening to stale events.
	 * @param key The name of the event type to no longer listen for.
	 * @param listener The listener to remove.
	 */

	public void removePropertyChangeListener(final String key, final PropertyChangeListener listener) {
		this.getPcs().removePropertyChangeListener(key, listener);
	}

	/**
	 * Created lazily because the constructors never create it.
	 */
	private PropertyChangeSupport getPcs() {
		if (this.pcs == null) this.pcs = new PropertyChangeSupport(this);
		return this.pcs;
	}


	public Map<String, Table> getSourceTables() {
		return sourceTables;
	}

	List<TableConfig> getHubTableConfigsCurrent() {
		return this.sourceTables.values().stream()
				.map(Table::getTableConfig)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	List<TableConfig> getAllHubTableConfigs() {
		return this.tableMapByName.values().stream()
				.map(pair -> pair.a)
				.collect(Collectors.toList());
	}

	@NotNull
	LinkedHashMap<TableConfig, TableInfo> fetchTableInfosForConfigs(final ConfigClientNodes whichNodes, final Collection<TableConfig> tableConfigs) throws MirrorSyncException, RemoteException, NoSuchTableException {

		// query all non-virtual table infos at once

		final Map<String, TableInfo> tableInfosByName = new LinkedHashMap<>(tableConfigs.size());
		for (final TableConfig config : tableConfigs) {
			if (!config.isVirtual()) {
				tableInfosByName.put(config.getTableName(), null);
			}
		}
		tableInfosByName.putAll(whichNodes.getTableInfos(tableInfosByName.keySet()));

		final LinkedHashMap<TableConfig, TableInfo> tableConfigMap = new LinkedHashMap<>(tableConfigs.size());
		for (final TableConfig tableConfig : tableConfigs) {
			tableConfigMap.put(tableConfig, tableInfosByName.get(tableConfig.getTableName()));
		}

		return tableConfigMap;
	}

	public Map<String, Table> getDestinationTables() {
		return destinationTables;
	}

	public IDatabaseType getSourceType() {
		return getSource().getDatabaseProperties().getType();
	}

	public IDatabaseType getDestinationType() {
		return getDestinations().get(0).getDatabaseProperties().getType();
	}

	@Nullable
	public Integer getClientVersion() {
		return this.clientVersion;
	}

	public void setClientVersion(final Integer clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * True only for spoke nodes in unmapped configs whose database is classified as FileMaker
	 * Server.
	 */
	public boolean isCopyOfHubDatabase(ConfigClientNodes configNodes) {
		return !configNodes.isHub() && !getCurrentConfig().isSchemaMapped()
				&& configNodes.getDatabaseProperties().getType().getDatabaseClassification() == DatabaseClassification.fmServer;
	}

	public MirrorConfig validateSyncConfiguration(MirrorConfig config, @Nullable EnumSet<ValidationParam> validationParameters, boolean validateHub, boolean validateSpoke, boolean ignoreMissingSpokeDatabase, boolean cacheLogin) throws MirrorSyncException, NoSuchDatabaseException, InvalidLicenseException {
		try {

			// Failing to cache the login only logs a warning, and validation continues.
			if (cacheLogin) {
				try {
					if (validateHub) {
						final DatabaseProperties dbProperties = getCurrentConfig().getHubDatabaseProperties();
						getConfigServer().cacheDatabaseForProperties(dbProperties);
					}
					if (validateSpoke) {
						final DatabaseProperties dbProperties = getCurrentConfig().getFirstSpokeProperties();
						getConfigServer().cacheDatabaseForProperties(dbProperties);
					}
				} catch (final RemoteException e) {
					log.log(Level.WARNING, "Could not cache database on server, this is generally caused by a newer config client with an older server.", e);
				}
			}

			// The caller's set is modified in place, adding the license check. A null set means no
			// license check is added.
			if (validateSpoke && null != validationParameters) {
				// check the license when validating the spoke
				validationParameters.add(ValidationParam.CHECK_LICENSE);
			}
			// The first spoke is validated through the server, which also receives this model's
			// web port.
			return getConfigServer().validateSyncConfiguration(config, validationParameters, this.webPort, validateHub, validateSpoke, ignoreMissingSpokeDatabase);

		} catch (final RemoteException e) {
			log.log(Level.WARNING, "Network error while validating sync configuration with validation parameters: " +
					validationParameters, e);
			throw new MirrorSyncException(e);
		} catch (final MirrorSyncException e) {
			log.log(Level.WARNING, "Error while validating sync configuration with validation parameters: " +
					validationParameters, e);
			throw e;
		}
	}

	/**
	 * Build the table map from a list of hub table names.
	 *
	 * @param selectedHubTableNames Table names from the source/hub database config
	 */
	public void buildTableMap(final Collection<String> selectedHubTableNames) throws MirrorSyncException {

		try {
			// keep previously configured tables that are still selected
			final Map<String, String> occurrenceToTableName = new HashMap<>(selectedHubTableNames.size());
			final LinkedHashSet<String> newTableSet = new LinkedHashSet<>(selectedHubTableNames);

			final LinkedHashMap<TableConfig, TableConfig> newMap = new LinkedHashMap<>(selectedHubTableNames.size());
			for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
				// only keep tables we still need
				final TableConfig hubTableConfig = pair.a;
				// remove() both tests membership and strips kept names, so only genuinely new
				// names remain in newTableSet. Kept tables stay in the old map order, and new ones
				// follow in selection order. For example, old [A, B, C] with selection [C, D, A]
				// gives [A, C, D].
				if (newTableSet.remove(hubTableConfig.getTableName())) {
					newMap.put(hubTableConfig, pair.b);

					occurrenceToTableName.put(hubTableConfig.getTableOccurrenceName(), hubTableConfig.getTableName());
				} else {
					log.config("A prevously configured table, '" + hubTableConfig.getTableName() + "', will not be included in the new table map because it is not in the new list of hub table names: " + selectedHubTableNames);
				}
			}

			// add new tables
			if (!newTableSet.isEmpty()) {

				try {
					// All new names are fetched in one call. A missing table here is ignored so
					// that each name can be checked, and skipped, individually in the loop.
					this.source.getTableInfos(newTableSet);
				} catch (NoSuchTableException e) {
					// ignore; we'll do more targeted catch/warning in the for loop below
				}

				for (final String eachTableName : newTableSet) {
					try {
						// A MirrorSyncException thrown in this loop is not caught per name. It
						// aborts the whole rebuild and leaves tableMapByName unchanged.
						if (eachTableName.contains("\\")) {
							throw new MirrorSyncException("Sync layouts cannot contain backslash characters. Re-name " +
									"layout '" + eachTableName + "' (and the underlying table occurrence if it also " +
									"contains a backslash) and then click the refresh button.");
						}

						if (eachTableName.indexOf('.') != -1) {
							throw new MirrorSyncException("Layout names used for synchronization cannot contain a " +
									"period (.) - first occurrence is '" + eachTableName + "'");
						}

						final TableInfo tableInfo = this.source.getTableInfo(eachTableName);
						if (tableInfo.getTableOccurrenceName().contains("\\")) {
							throw new MirrorSyncException("Sync layouts cannot be based on TOs that contain backslash " +
									"characters. Change layout '" + eachTableName + "' to a different TO or rename the " +
									"'" + tableInfo.getTableOccurrenceName() + "' table occurrence and then click " +
									"the refresh button.");
						}

						// put returns the layout that already used this occurrence. A non-null
						// result means two layouts share one occurrence.
						final String existingTableName = occurrenceToTableName.put(tableInfo.getTableOccurrenceName(), tableInfo.getTableName());
						if (null != existingTableName) {
							throw new MirrorSyncException("Layouts '" + existingTableName + "' and '" + eachTableName +
									"' both point to table occurrence '" + tableInfo.getTableOccurrenceName() +
									"'. You should not specify the same table occurrence more than once.");
						}

						final TableConfig sourceConfig = this.source.getTableConfigWithName(eachTableName, true).orElseGet(() -> this.source.createTableConfigWithName(eachTableName));
						newMap.put(sourceConfig, null); // no destination table yet

						occurrenceToTableName.put(sourceConfig.getTableOccurrenceName(), sourceConfig.getTableName());

					} catch (NoSuchTableException e) {
						// Only a missing table is skipped. The last one seen is kept, and it is
						// reported instead of the generic message if the map ends up empty.
						this.noSuchTable = e;
						// log warning and don't throw
						log.log(Level.WARNING, "Table '" + eachTableName + "' will not be included in the sync; because the " +
								"associated base table occurrence or base table is missing");
					}
				}
			}

			// auto-detection requires a layout prefix
			if (getCurrentConfig().isDetectLayouts() && StringUtils.isEmpty(getCurrentConfig().getLayoutScanPrefix())) {
				throw new MirrorSyncException("To automatically detect layouts, you must enter a layout prefix.");
			}

			// update the field
			synchronized (this.tableMapByName) {
				this.tableMapByName.clear();
				// don't use putAll(); we want the resulting map to have the same order as the keys
				newMap.forEach((key, value) -> this.tableMapByName.put(key.getTableName(), new Pair<>(key, value)));
			}
		} catch (IOException e) {
			final String message = "Couldn't communicate with MirrorSync server because of an I/O error: " + e.getMessage();
			log.log(Level.WARNING, message, e);
			throw new MirrorSyncException(message);
		}

		// This check runs after the map has been replaced, so the map is already empty when either
		// exception is thrown.
		if (isTableMapEmpty()) {
			if (this.noSuchTable == null) {
				throw new MirrorSyncException("You must select at least one table to sync");
			} else {
				throw new MirrorSyncException(this.noSuchTable);
			}
		}
	}

	/**
	 * Sorted by TableConfig's natural order, which can differ from the table map order.
	 * getDestTableModel builds its rows in this same order.
	 */
	public ListModelWrapper<TableConfig> getSourceTableModel() {
		final List<TableConfig> sourceTables = this.tableMapByName.values().stream()
				.map(pair -> pair.a)
				.sorted()
				.collect(Collectors.toList());

		return new ListModelWrapper<>(sourceTables);
	}

	/**
	 * Get a list of strings that can be put in the UI table. Matching is performed, where appropriate, based on the
	 * current tableMapByName. Names of unmatched tables will also be included in the list (presumably, these hub
	 * tables currently have no spoke tables/layouts that map to them.)
	 *
	 * @param refresh whether to reload the table names from the destination
	 * @return A list of table names from the spoke. Matched tables will be in the correct order relative to their
	 * counterpart in the source table model, and any unmatched tables will be at the end of the list.
	 */
	public ListModelWrapper<String> getDestTableModel(boolean refresh) throws MirrorSyncException {
		ArrayList<String> availableTableNames;
		try {
			// If the spoke database is missing but is meant to be a FileMaker copy of the hub, the
			// hub's table names stand in for the spoke names.
			availableTableNames = new ArrayList<>(getFirstDestination().getTableNames(refresh));
		} catch (final NoSuchDatabaseException e) {
			if (!getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {
				throw new MirrorSyncException(e);
			} else {
				availableTableNames = new ArrayList<>(getSourceTableNames());
			}
		}
		// List.remove(Object) drops only the first occurrence of the name.
		availableTableNames.remove("MirrorSync"); // FileMaker-specific

		final ListModelWrapper<TableConfig> sourceConfigs = getSourceTableModel();
		final ArrayList<String> mappedDestTables = new ArrayList<>();
		for (final TableConfig sourceConfig : sourceConfigs) {
			String destName = null;
			// default to hub name (no destination table yet)
			final TableConfig destConfig = this.tableMapByName.get(sourceConfig.getTableName()).b;
			// With no spoke config yet, the hub table name is the name to look for.
			final String tableName = Optional.ofNullable(destConfig).orElse(sourceConfig).getTableName();
			if (availableTableNames.contains(tableName)) {
				// matched!
				destName = tableName;
				// A matched name is removed so that no destination table is offered twice.
				availableTableNames.remove(tableName);
			} else {
				if (!getDestinationType().isDynamicTables()) {
					// look for similar names, ignoring case and underscores and spaces
					final String cookedName1 = tableName.toLowerCase().replace(" ", "").replace("_", "");
					for (final ListIterator<String> iterator = availableTableNames.listIterator(); iterator.hasNext(); ) {
						final String availableName = iterator.next();
						final String cookedName2 = availableName.toLowerCase().replace(" ", "").replace("_", "");
						if (cookedName1.equals(cookedName2)) {
							// matched!
							destName = availableName;
							iterator.remove();
							break;
						}
					}
				}
			}
			// With no match and no schema creation, the entry is null.
			if (destName == null && getDestinationType().isSchemaCreationSupported()) {
				// no match found
				destName = CREATE_THIS_TABLE;
			}
			mappedDestTables.add(destName);
		}

		// add any leftovers
		final List<String> remainingDestTables = new ArrayList<>(availableTableNames);
		// Leftover names are appended after the matched ones in case-sensitive alphabetical order.
		// For example, sources [A, B] against [b, A, Z] give [A, b, Z].
		Collections.sort(remainingDestTables);
		mappedDestTables.addAll(remainingDestTables);

		return new ListModelWrapper<>(mappedDestTables);
	}

	@NotNull
	public Pair<Set<String>, Set<String>> addRemoveTables() throws MirrorSyncException {

		Set<String> _destSyncLayoutLowercaseNames;
		final List<String> sourceSyncLayoutNames;
		final String layoutPrefix = getCurrentConfig().getLayoutScanPrefix();
		try {
			// The prefix test is case-insensitive and applies only when detecting layouts. When
			// detection is off, the short-circuit means a null prefix is never dereferenced.
			sourceSyncLayoutNames = this.source.getTableNames(false).stream()
					.filter(name -> !getCurrentConfig().isDetectLayouts()
							|| name.toLowerCase().startsWith(layoutPrefix.toLowerCase()))
					.collect(Collectors.toList());
			try {
				// Destination names are lowercased so that the comparisons below ignore case.
				_destSyncLayoutLowercaseNames = getFirstDestination().getTableNames(false).stream()
					.map(String::toLowerCase)
					.filter(name -> {
						return !getCurrentConfig().isDetectLayouts()
							|| name.startsWith(layoutPrefix.toLowerCase());
					})
					.collect(Collectors.toSet());
			} catch (final MirrorSyncException | NoSuchDatabaseException e) {

				/*
				 * If the database doesn't exist yet, assume it is going to contain the same files as the hub.
				 * This assumption is only valid if the files/layouts can be copied, so check isSchemaMapped
				 */

				// isSchemaMapped is correct here, not mapFields
				if ((e instanceof NoSuchDatabaseException || e.getMessage().startsWith("Unable to open file")) &&
						!getCurrentConfig().isSchemaMapped() && getCurrentConfig().isFileMakerServerToFileMakerServer()) {
					log.info("File has not been placed onto spoke server yet; assume identical to source");
					_destSyncLayoutLowercaseNames = sourceSyncLayoutNames.stream()
							.map(String::toLowerCase)
							.collect(Collectors.toSet());
				} else {
					throw e;
				}
			}
		} catch (final NoSuchDatabaseException e) {
			throw new MirrorSyncException(e);
		}
		final Set<String> destSyncLayoutLowercaseNames = _destSyncLayoutLowercaseNames;

		final Collection<String> beforeList = new ArrayList<>(this.tableMapByName.keySet()); // copy to avoid concurrent modification below
		final TableConfig existingConfig;
		final Iterator<Pair<TableConfig, TableConfig>> iterator = this.tableMapByName.values().iterator();
		// The first hub table serves as the options template for newly added tables. With an empty
		// map, a placeholder config is built only to carry default options.
		if (iterator.hasNext()) {
			existingConfig = iterator.next().a;
		} else {
			final ColumnInfo fakePK = new ColumnInfo("fakePK", java.sql.Types.INTEGER, false);
			try {
				//noinspection ConstantConditions
				existingConfig = new TableConfig("Ignored", "Ignored", fakePK, null, null, null, Collections.emptyList(), Collections.emptyList(), false, SyncDirection.readWrite, ConflictStrategy.UserPicks, true, true);
			} catch (final FeedbackException e) {
				throw new RuntimeException(e); // can't happen
			}
		}

		if (getCurrentConfig().isDetectLayouts()) {

			if (sourceSyncLayoutNames.isEmpty()) {
				throw new MirrorSyncException("There are no tables matching the specified prefix. Change the prefix, " +
						"or create layouts with a matching name, or do manual selections.");
			}

			final Set<String> commonLayoutNames = new HashSet<>(sourceSyncLayoutNames);
			if (!getFirstDestination().getDatabaseProperties().getType().isDynamicTables()) {

				// When the destination can create schema, every source layout is kept even if the
				// destination lacks it.
				if (getFirstDestination().getDatabaseProperties().getType().isSchemaCreationSupported()) {
					log.warning("Auto-detected layouts do not exist in destination database, but this will be ignored because it supports schema creation");
				} else {
					commonLayoutNames.removeIf(eachName -> !destSyncLayoutLowercaseNames.contains(eachName.toLowerCase()));
					if (commonLayoutNames.isEmpty()) {
						if (!getFirstDestination().getDatabaseProperties().getType().isSchemaCreationSupported()) {
							throw new MirrorSyncException("The auto-detected layouts do not exist in the destination " +
									"database. Try manually selecting the layouts instead.");
						} else {
							log.warning("Auto-detected layouts do not exist in destination database, but this will be ignored because it supports schema creation");
						}
					}
				}
			}
			// buildTableMap keeps existing configs for names that are still present and may throw
			// if the result is empty.
			buildTableMap(commonLayoutNames);

		} else {
			// manual table list pickers. filter out names from table map that aren't present on the source
			if (!getDestinationType().isDynamicTables()) {
				// In manual mode, an entry survives only if its hub name is still a source layout
				// and its spoke table name exists (ignoring case) on the destination.
				for (final Iterator<Map.Entry<String, Pair<TableConfig, TableConfig>>> entryIterator = this.tableMapByName.entrySet().iterator(); entryIterator.hasNext(); ) {
					final Map.Entry<String, Pair<TableConfig, TableConfig>> entry = entryIterator.next();
					if (sourceSyncLayoutNames.contains(entry.getKey())) {
						// keep only if the spoke has the layout
						if (!destSyncLayoutLowercaseNames.contains(entry.getValue().b.getTableName().toLowerCase())) {
							entryIterator.remove();
						}
					} else {
						entryIterator.remove();
					}
				}
			}
		}

		// plan for newly-added tables
		final Collection<String> afterList = new ArrayList<>(this.tableMapByName.keySet()); // copy to avoid concurrent modification below
		final Pair<Set<String>, Set<String>> result;
		// List equality is order-sensitive. For example, before [A, B] and after [B, A] take this
		// branch and log a change, but both the added and removed sets come out empty.
		if (beforeList.equals(afterList)) {
			result = new Pair<>(Collections.emptySet(), Collections.emptySet());
		} else {
			final Set<String> removedTables = beforeList.stream().filter(beforeName -> !afterList.contains(beforeName)).collect(Collectors.toSet());
			final Set<String> addedTables = afterList.stream().filter(afterName -> !beforeList.contains(afterName)).collect(Collectors.toSet());
			log.warning("List of tables to sync changed. \nOld list: " + beforeList + "\nNew list: " + afterList + "\nAdditions: " + addedTables + "\nSubtractions: " + removedTables);
			for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
				final TableConfig hubConfig = pair.a;
				if (addedTables.contains(hubConfig.getTableName())) {
					final @Nullable TableConfig spokeConfig = pair.b;
					// New tables copy their options from the first table of the map as it was
					// before this call, or from the placeholder config when the map was empty.
					hubConfig.updateOptionsFrom(existingConfig);
					if (spokeConfig != null) {
						spokeConfig.updateOptionsFrom(existingConfig);
					}
				}
			}
			result = new Pair<>(addedTables, removedTables);
		}
		return result;
	}

	/*
	 * Create new spoke configs for destination table names that don't have a config yet.
	 */

	public void validateTableMapping(Map<TableConfig, String> sourceConfigToDestName) throws MirrorSyncException, RemoteException, NoSuchTableException {

		// Every source table must have a destination name. A null value aborts before the table
		// map changes.
		if (sourceConfigToDestName.values().stream().anyMatch(Objects::isNull)) {
			throw new MirrorSyncException("Please make sure that every source table on the left is matched with " +
					"a destination table on the right.");
		}

		final LinkedHashMap<TableConfig, TableConfig> newTableMap = new LinkedHashMap<>();

		// fetch table infos for existing destination tables that have no config yet
		final List<String> destTablesToFetch = new ArrayList<>();
		for (final Map.Entry<TableConfig, String> entry : sourceConfigToDestName.entrySet()) {
			final String destTable = entry.getValue();
			// The sentinel means "create this table", so any destination name equal to it is never
			// looked up as an existing table.
			if (!CREATE_THIS_TABLE.equals(destTable)) {
				if (getFirstDestination().getTableConfigWithName(destTable, true).isEmpty()) {
					destTablesToFetch.add(destTable);
				}
			}
		}
		getFirstDestination().getTableInfos(destTablesToFetch);

		for (final Map.Entry<TableConfig, String> entry : sourceConfigToDestName.entrySet()) {
			final TableConfig sourceConfig = entry.getKey();
			final String destTable = entry.getValue();
			// A matching existing config is reused. Otherwise the lambda wraps RemoteException in
			// a RuntimeException because it cannot throw checked exceptions.
			newTableMap.put(sourceConfig, getFirstDestination().getTableConfigWithName(destTable, true).orElseGet(() -> {
				try {
					final TableConfig result;
					if (CREATE_THIS_TABLE.equals(destTable)) {
						// server-side duplication of source config, then create
						result = getConfigServer().duplicateTableConfiguration(getFirstDestination().getDatabaseProperties(), getCurrentConfig(), sourceConfig);
						result.setCreateSchema(true);
					} else {
						result = getFirstDestination().createTableConfigWithName(destTable);
					}
					return result;
				} catch (final RemoteException e) {
					throw new RuntimeException(e);
				}
			}));
		}

		/*
		 * Remove FKs that point to tables no longer in the table map.
		 */
		for (final Map.Entry<TableConfig, TableConfig> entry : newTableMap.entrySet()) {
			// Hub and spoke foreign keys are paired by position. Targets are checked against the
			// table map as it was before this method replaces it.
			final Iterator<ForeignKeyInfo> hubIterator = entry.getKey().getForeignKeys().iterator();
			final Iterator<ForeignKeyInfo> spokeIterator = entry.getValue().getForeignKeys().iterator();
			while (hubIterator.hasNext()) {
				final ForeignKeyInfo fk = hubIterator.next();
				final ForeignKeyInfo spokeFk;
				if (spokeIterator.hasNext()) {
					spokeFk = spokeIterator.next();
				} else {
					spokeFk = null;
				}
				if (!this.tableMapByName.containsKey(fk.getToTable())) {
					hubIterator.remove();
					if (spokeFk != null) {
						spokeIterator.remove();
					}
				}
			}
		}

		/*
		 * UUID keys only stay enabled if both the hub and the spoke config use them.
		 */

		for (final Map.Entry<TableConfig, TableConfig> entry : newTableMap.entrySet()) {
			final TableConfig hubConfig = entry.getKey();
			final TableConfig spokeConfig = entry.getValue();
			// UUID stays on only if both sides use it. Otherwise both sides are switched off.
			if (!hubConfig.isUUID() || !spokeConfig.isUUID()) {
				hubConfig.setUUID(false);
				spokeConfig.setUUID(false);
			}
		}

		// The new map takes the iteration order of sourceConfigToDestName. The mappings list and
		// the index arguments of updateFieldMappings and setAllFieldMappings are positions in this
		// order, so a different order pairs rows with different tables.
		synchronized (this.tableMapByName) {
			this.tableMapByName.clear();
			// don't use putAll(); we want the resulting map to have the same order as the keys
			newTableMap.forEach((key, value) -> this.tableMapByName.put(key.getTableName(), new Pair<>(key, value)));
		}
	}

	public void validateTableConfiguration(final Collection<TableConfig> hubConfigs) throws FeedbackException, NoSuchTableException {

		// Check admin email if needed
		final String email = getCurrentConfig().getAdminEmail();
		// Without an admin email, server-to-server syncs and the EmailAdministrator conflict
		// strategy are rejected.
		if (StringUtils.isEmpty(email)) {
			if (getCurrentConfig().getSyncType() == SyncType.serverToServer) {
				throw new FeedbackException("For server-to-server syncs, an administrator email address is required.");
			}
			for (final TableConfig eachConfig : hubConfigs) {
				if (ConflictStrategy.EmailAdministrator.equals(eachConfig.getConflictStrategy())) {
					throw new FeedbackException("Please enter an admin email address, or specify a different conflict resolution strategy.");
				}
			}
		} else {
			// Addresses are split on runs of commas and spaces. A leading comma yields an empty
			// first entry, which fails validation.
			final List<String> emails = Arrays.stream(email.trim().split("[, ]+"))
					.map(String::trim)
					.collect(Collectors.toList());
			for (final String singleEmail : emails) {
				// validate!
				if (!new EmailInputVerifier().validateEmail(singleEmail)) {
					throw new FeedbackException("Invalid email address: " + singleEmail);
				}
				checkAdminEmailForVerfication(singleEmail);
			}
		}

		/*
		 * Fetch table infos for the hub configs.
		 */

		try {
			// Only the given hub configs are fetched. A missing table passes through as-is, and
			// other failures become FeedbackException.
			fetchTableInfosForConfigs(this.source, hubConfigs);
		} catch (NoSuchTableException e) {
			throw e;
		} catch (final Exception e) {
			throw new FeedbackException(e);
		}
		// All pairs are processed, not only the given configs. The spoke copies the hub's options
		// and key settings, and a failure for one pair is logged and skipped.
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {

			try {
				final TableConfig hubTable = pair.a;
				final TableConfig spokeTable = pair.b;

				if (spokeTable != null) {
					spokeTable.updateOptionsFrom(hubTable);
					// primary tab fields (must match hub settings)
					spokeTable.setUUID(hubTable.isUUID());
					spokeTable.setSyncDirection(hubTable.getSyncDirection());
					spokeTable.setAutoMergeEnabled(hubTable.isAutoMergeEnabled());
					spokeTable.setConflictStrategy(hubTable.getConflictStrategy());
				}
			} catch (final Exception e) {
				log.log(Level.WARNING, "Error fetching table config", e);
			}
		}
	}

    private void checkAdminEmailForVerfication(String singleEmail) {
        // intentionally empty
    }

	public List<ColumnInfo> getPkEligibleColumns(@NotNull final ConfigClientNodes nodes, final TableInfo tableInfo, final TableConfig tableConfig) {

		final List<ColumnInfo> columnInfos = new LinkedList<>();
		final boolean isFileMaker = nodes.getDatabaseProperties() instanceof FMServerProperties
				|| nodes.getDatabaseProperties() instanceof FMServerPropertiesV6;
		final boolean isHub = nodes.isHub();

		for (final ColumnInfo columnInfo : tableInfo.getColumns(tableConfig.isLimitedToFieldsOnLayout())) {

			// Ineligible columns are dropped only for database types that understand field types.
			if (!columnInfo.isPrimaryKeyEligible() && nodes.getDatabaseProperties().getType().isUnderstandsFieldTypes()) {
				continue;
			}

			// Developer-managed keys in a writable direction need a writable key column.
			if (tableConfig.isUUID()
					&& getCurrentConfig().getSyncDirectionAdjusted(tableConfig, isHub).isWriteable() &&
					!columnInfo.isWriteable()) {
				// For developer-managed keys in writeable tables, the primary key column must be writeable too.
				log.fine("Column '" + columnInfo + "' is not a valid primary key. For developer-managed keys in " +
						"writeable tables, the primary key must also be writeable.");
				continue;
			}

			columnInfos.add(columnInfo);
		}

		columnInfos.sort(new Comparator<ColumnInfo>() {
			@Override
			public int compare(final ColumnInfo o1, final ColumnInfo o2) {
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		return columnInfos;
	}

	public Collection<ColumnInfo> getWritebackEligibleColumns(final TableConfig tableConfig, final TableInfo tableInfo) {

		final List<ColumnInfo> columnInfos = new LinkedList<>();
		for (final ColumnInfo columnInfo : tableInfo.getColumns(tableConfig.isLimitedToFieldsOnLayout())) {

			// write-back column must be the same kind of data as the primary key

			if (columnInfo.isPrimaryKeyEligible()) {
				columnInfos.add(columnInfo);
			}
		}
		columnInfos.sort(new Comparator<ColumnInfo>() {
			@Override
			public int compare(final ColumnInfo o1, final ColumnInfo o2) {
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});

		return columnInfos;
	}

	public Collection<ColumnInfo> getModTimeEligibleColumns(final ConfigClientNodes nodes, final TableConfig config, final TableInfo tableInfo) {
		final List<ColumnInfo> modstampColumns = new LinkedList<>();
		final IDatabaseType type = nodes.getDatabaseProperties().getType();
		//noinspection ConstantConditions
		for (final ColumnInfo columnInfo : tableInfo.getColumns(config.isLimitedToFieldsOnLayout())) {
			if (columnInfo.isTimestamp()) {
				modstampColumns.add(columnInfo);
			}
		}
		// Unlike the key comparators, this one does not handle null entries.
		modstampColumns.sort(new Comparator<ColumnInfo>() {
			@Override
			public int compare(final ColumnInfo o1, final ColumnInfo o2) {
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		return modstampColumns;
	}

	public Collection<ColumnInfo> getCreationTimeEligibleColumns(final ConfigClientNodes nodes, final TableConfig config, final TableInfo tableInfo) {
		final List<ColumnInfo> columns = new LinkedList<>();
		for (final ColumnInfo columnInfo : tableInfo.getColumns(config.isLimitedToFieldsOnLayout())) {
			if (columnInfo.isTimestamp()) {
				columns.add(columnInfo);
			}
		}
		columns.sort(new Comparator<ColumnInfo>() {
			@Override
			public int compare(final ColumnInfo o1, final ColumnInfo o2) {
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
		});
		return columns;
	}


	public void validatePrimaryKeyAndModStamps() throws FeedbackException {

		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			final TableConfig sourceTableConfig = pair.a;

			final boolean isSourceConfigurable = this.source.getDatabaseProperties().getType().isConfigureFields();

			final IDatabaseType destinationType = getDestinationType();
			final boolean isDestConfigurable = destinationType.isConfigureFields();

			if (isSourceConfigurable) {
				validateTableConfig(sourceTableConfig, this.source.getDatabaseProperties(), true);
			}

			@Nullable final TableConfig destTableConfig = pair.b;
			if (null == destTableConfig) {
				throw new RuntimeException("The destination configuration has not been created yet; it should exist by now in the setup process (validatePrimaryKeyAndModStamps). Please report this issue to support@vendor.example");
			}

			TableInfo destTableInfo;
			try {
				destTableInfo = getFirstDestination().getTableInfo(destTableConfig.getTableName());
			} catch (final RemoteException e) {
				throw new FeedbackException(e);
			} catch (final NoSuchTableException e) {
				// A missing destination table leaves the info null, so the keys are converted from
				// the source instead.
				destTableInfo = null;
			}
			// In schema-mapped configs, writeback must be set on both sides or on neither. A virtual
			// destination table (one still to be created) is a duplicate of the hub table, so it
			// takes the source's picks below, as outside schema mapping.
			if (getCurrentConfig().isSchemaMapped() && !destTableConfig.isVirtual()) {
				final boolean sourceWriteback = sourceTableConfig.getWriteback() != null;
				final boolean destWriteback = destTableConfig.getWriteback() != null;
				if ((sourceWriteback && !destWriteback) || (destWriteback && !sourceWriteback)) {
					throw new FeedbackException("Writeback column must be set for the both the source and destination, or for neither.");
				}
				if (destTableConfig.getWriteback() != null && sourceTableConfig.getWriteback() == null && !sourceTableConfig.isUUID()) {
					sourceTableConfig.setWriteback(destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey1(), null).orElse(null));
				}
			} else {
				// If the destination type doesn't allow developer to specify the primary key, use the existing one
				if (!destinationType.isPrimaryKeySelectable() && destTableInfo != null) {
					if (!destinationType.isPrimaryKeySelectable()) {
						destTableConfig.setPrimaryKey1(destTableInfo.getPkColumn1().orElse(null));
						destTableConfig.setPrimaryKey2(destTableInfo.getPkColumn2().orElse(null));
					}
				} else {
					// convert the source keys to destination columns
					destTableConfig.setPrimaryKey1((sourceTableConfig.getPrimaryKey1() == null) ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey1().clone(), null).orElse(null));
					destTableConfig.setPrimaryKey2((sourceTableConfig.getPrimaryKey2() == null) ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getPrimaryKey2().clone(), null).orElse(null));
				}

				// Outside schema mapping (and for a virtual table), the special columns are always
				// replaced by conversions of the source columns, and a null source clears them.
				destTableConfig.setModTimeColumn((sourceTableConfig.getModTimeColumn() == null) ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getModTimeColumn().clone(), null).orElse(null));
				destTableConfig.setCreationTimestampColumn((sourceTableConfig.getCreationTimestampColumn() == null) ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getCreationTimestampColumn().clone(), null).orElse(null));
				destTableConfig.setWriteback((sourceTableConfig.getWriteback() == null) ? null : destinationType.convertToDatabaseColumn(sourceTableConfig.getWriteback().clone(), null).orElse(null));
			}

			if (isDestConfigurable) {
				validateTableConfig(destTableConfig, getFirstDestination().getDatabaseProperties(), false);

				// Key and writeback columns are compared by name.
				if (destTableConfig.getWriteback() != null && destTableConfig.getPrimaryKey1() != null && destTableConfig.getPrimaryKey1().getName().equals(destTableConfig.getWriteback().getName())) {
					if (getCurrentConfig().isSchemaMapped()) {
						throw new FeedbackException("The write-back column for the spoke must not be the same field as its primary key. Consult the MirrorSync documentation at http://docs.vendor.example for an explanation of the write-back process.");
					}
					throw new FeedbackException("The write-back column must not be the same field as the primary key. " +
							"Consult the MirrorSync documentation at http://docs.vendor.example for an explanation of the " +
							"write-back process.");
				}

				// make sure users didn't configure a 2nd primary key on one side and not the other
				if (isMapFields() && !destTableConfig.isVirtual() && (sourceTableConfig.getPrimaryKey2() == null) != (destTableConfig.getPrimaryKey2() == null)) {
					throw new FeedbackException("Secondary primary key must be specified for both sides of "
							+ sourceTableConfig.getTableName() + "/" + destTableConfig.getTableName());
				}
			}
		}
	}

	private void validateTableConfig(TableConfig tableConfig, DatabaseProperties databaseProperties, boolean hub) throws FeedbackException {
		final String tableName = tableConfig.getTableName();
		if (tableConfig.getPrimaryKey1() == null) {
			throw new FeedbackException("You must specify a primary key for " + tableName);
		}

		// the mod timestamp is optional for spoke tables that are one-way relaxed
		final boolean timestampOptional = !hub && tableConfig.getSyncDirection() == SyncDirection.writeOnlyRelaxed;

		if (databaseProperties.getType().isConfigureFields()) {
			if (tableConfig.getModTimeColumn() == null) {
				if (!timestampOptional) {
					throw new FeedbackException("You must specify a modification timestamp column for " + tableName);
				}
			}

			if (tableConfig.getModTimeColumn() != null &&
					tableConfig.getCreationTimestampColumn() != null &&
					tableConfig.getModTimeColumn().getName().equals(tableConfig.getCreationTimestampColumn().getName())) {
				throw new FeedbackException("Creation and modification timestamps must be different in " + tableName);
			}
			if (databaseProperties instanceof FMServerProperties && tableConfig.getCreationTimestampColumn() == null) {
				// creation timestamp is required for FileMaker
				throw new FeedbackException("You must specify a creation timestamp column for " + tableName);
			}
		}

		// For one-key syncs, the primary needs to be an auto-enter value

		if (tableConfig.isWriteable(hub) && tableConfig.getPrimaryKey2() == null && !tableConfig.isUUID()) {
			// FileMaker table configured by the user: apply FileMaker-specific validation
			if (databaseProperties instanceof FileMakerPropertiesV6) {
				final AutoEnter primaryKeyAutoEnter = tableConfig.getPrimaryKey1().getAutoEnter();
				if (primaryKeyAutoEnter == AutoEnter.None || primaryKeyAutoEnter == AutoEnter.CreationTimestamp) {
					if (hub || tableConfig.getSyncDirection().isReadable()) {
						throw new FeedbackException("For tables with one primary key, that key must be an auto-enter value, but " +
								tableName + "." + tableConfig.getPrimaryKey1().getName() + " is not.");
					} else {
						log.log(Level.FINER, "Ignoring auto-enter requirement validation for one-way syncs to a non-hub table " + tableConfig);
					}
				}
			}
		}

	}

	public boolean isMapFields() {
		return getCurrentConfig().isSchemaMapped() && getDestinationType().isConfigureFields();
	}

	/**
	 * Ask the server to detect foreign keys for the hub tables and add the valid ones to each hub table config.
	 * If clearExistingKeys is true, existing keys are cleared first; otherwise invalid existing keys are removed.
	 *
	 * @param hubTableNames the hub tables to fetch table infos for, or null for all tables in the table map
	 * @param clearExistingKeys whether to clear the existing foreign keys
	 */
	public void autoDetectForeignKeys(@Nullable final Collection<String> hubTableNames, final boolean clearExistingKeys) throws MirrorSyncException, RemoteException, NoSuchTableException  {

		final MirrorConfig config;
		synchronized (this) {
			config = getCurrentConfig();
		}

		final List<TableConfig> hubConfigs = getAllHubTableConfigs();

		final Map<String, TableInfo> tableInfos;
		// A null argument means every table in the table map.
		if (null == hubTableNames) {
			tableInfos = this.source.getTableInfos(getSourceTableNames());
		} else {
			tableInfos = this.source.getTableInfos(hubTableNames);
		}
		final Map<String, Set<ForeignKeyInfo>> keys = getConfigServer().autoDetectForeignKeys(this.source.getDatabaseProperties(), hubConfigs, new ArrayList<>(tableInfos.values()), config.getName());

		// The loop covers hub configs from the source table cache, while the target check below
		// uses the table map's hub configs.
		for (final TableConfig eachTableConfig : getHubTableConfigsCurrent()) {
			if (keys.containsKey(eachTableConfig.getTableName())) {

				final Set<ForeignKeyInfo> detectedFKs = keys.get(eachTableConfig.getTableName());
				if (clearExistingKeys) {
					eachTableConfig.getForeignKeys().clear();
				} else {
					// remove detected from "existing" list (so not to warn)
					// if fields were removed, clear FK;
					// if table were removed, clear FK

					for (final Iterator<ForeignKeyInfo> existingFkIterator = eachTableConfig.getForeignKeys().iterator(); existingFkIterator.hasNext();) {
						final ForeignKeyInfo existingFk = existingFkIterator.next();

						// A detected key equal to an existing one is dropped from the detected
						// set, so it is not added twice.
						detectedFKs.remove(existingFk);

						// An existing key stays only if its from-column is still a data column,
						// its target table is in the config, and it validates. Any exception
						// during these checks counts as invalid.
						boolean isValid = eachTableConfig.getDataColumnWithName(existingFk.getFromColumn()).isPresent()
								&& existingFk.getToTable() != null;

						if (isValid) {
							try {
								config.getHubTableWithName(existingFk.getToTable());
								existingFk.validate();
							} catch (final Exception e) {
								isValid = false;
							}
						}

						if (!isValid) {
							// woops, the layout was renamed or removed from the sync
							log.warning("Removing foreign key from " + eachTableConfig.getTableName() + " because it is not valid: " + existingFk);
							existingFkIterator.remove();
						}
					}
				}

				for (final ForeignKeyInfo fk : detectedFKs) {
					// only add the key if both fields are present from the sync-set
					final boolean fromColumnIsInConfiguration = eachTableConfig.getDataColumns().stream().anyMatch(column -> column.getName().equals(fk.getFromColumn()));
					final boolean toTableIsInConfiguration = hubConfigs.stream().anyMatch(tableConfig -> tableConfig.getTableName().equals(fk.getToTable()));
					// A detected key is added only when its column syncs and its target table is
					// in the table map.
					if (fromColumnIsInConfiguration && toTableIsInConfiguration) {
						eachTableConfig.getForeignKeys().add(fk);
					} else {
						if (!fromColumnIsInConfiguration) {
							log.config("Not adding foreign key " + fk + " because the column is not a syncing field in that table");
						} else {
							log.config("Not adding foreign key " + fk + " because the destination table is not included in the sync");
						}
					}
				}
			}
		}
	}

	public Collection<String> getSourceTableNames() {
		return Collections.unmodifiableCollection(this.tableMapByName.keySet());
	}

	/**
	 * Return a list of the table names associated with the configuration to fill into a combo box.
	 *
	 * @return hub table names with a single primary key, sorted case-insensitively.
	 */
	@NotNull
	public List<String> getRelatedTableNames(final ForeignKeyInfo foreignKey) {


		final ArrayList<String> tableNames = new ArrayList<>(this.tableMapByName.size());

		// Only tables with a single primary key can be related to

		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			final TableConfig hubTableConfig = pair.a;
			// Only tables with exactly one primary key can be the target of a relationship.
			if (hubTableConfig.getPrimaryKeys().size() == 1) {
				tableNames.add(hubTableConfig.getTableName());
			} else {
				log.log(Level.FINE, "Excluding " + hubTableConfig
						+ ", since count of primary keys != 1");
			}
		}

		tableNames.sort(String.CASE_INSENSITIVE_ORDER);

		return tableNames;
	}

	/**
	 * @return True if the hub and spoke tables can be manually reconciled
	 */
	public boolean isUserConflictResolutionSupported() {
		//noinspection deprecation
		return getDestinationType() instanceof FileMakerGo || getDestinationType() instanceof FileMakerGoV6
				|| this.source.getDatabaseProperties().getType() instanceof FileMakerGo || this.source.getDatabaseProperties().getType() instanceof FileMakerGoV6;
	}

	/**
	 * @return the hub table config with the given table name
	 */
	public TableConfig getSourceTableNamed(final String tableName) {
		final Pair<TableConfig, TableConfig> pair = this.tableMapByName.get(tableName);
		final TableConfig result = (null == pair) ? null : pair.a;
		// A missing name throws instead of returning null.
		if (null == result) throw new IllegalArgumentException("There is no source table named " + tableName);
		return result;
	}

	/**
	 * A null index processes every table. Otherwise only the table at that position in the table
	 * map is processed. n counts every entry, including those without a spoke config, so it
	 * matches the index of the mappings list.
	 */
	void setAllFieldMappings(@Nullable final Integer index) throws FeedbackException, RemoteException {

		int n = 0;
		final List<TableConfig> spokeConfigsToPostProcess = new ArrayList<>(this.tableMapByName.size());
		for (final Map.Entry<String, Pair<TableConfig, TableConfig>> entry : this.tableMapByName.entrySet()) {
			if (null == index || index == n) {
				final Pair<TableConfig, TableConfig> pair = entry.getValue();

				final TableConfig hubConfig = pair.a;
				final @Nullable TableConfig spokeConfig = pair.b;
				if (null != spokeConfig) {
					// copy the data columns to the spoke config
					addFieldMappings(hubConfig, spokeConfig, n);

					// establish the foreign key relationships
					establishForeignKeys(hubConfig, spokeConfig);

					spokeConfigsToPostProcess.add(spokeConfig);
				}
			}
			++n;
		}

		// Database properties are written too, except during dynamic reconfiguration.
		writeToConfig(getCurrentConfig(), !this.dynamicReconfig);

		try {
			// The server may return changed spoke configs. Each is matched back by spoke table
			// name, and every pair with that name gets the returned config.
			final List<TableConfig> updatedSpokeConfigs = getConfigServer().postProcessTableConfiguration(getFirstDestination().getDatabaseProperties(), getCurrentConfig(), spokeConfigsToPostProcess);
			// replace the spoke configs in the table map with the updated ones

			for (final TableConfig updatedSpokeConfig : updatedSpokeConfigs) {
				for (final Map.Entry<String, Pair<TableConfig, TableConfig>> entry : this.tableMapByName.entrySet()) {
					final Pair<TableConfig, TableConfig> pair = entry.getValue();
					if (null != pair.b && pair.b.getTableName().equals(updatedSpokeConfig.getTableName())) {
						entry.setValue(new Pair<>(pair.a, updatedSpokeConfig));
					}
				}
			}
		} catch (final Exception e) {
			// A missing spoke database, whether thrown directly or as the cause, is tolerated
			// because the spoke may not exist yet. Anything else becomes a FeedbackException.
			if ((e instanceof NoSuchDatabaseException || e.getCause() instanceof NoSuchDatabaseException)) {
				// continue if the database doesn't exist on the spoke yet
				log.log(Level.INFO, "Couldn't run postProcessTableConfiguration on first destination database: "
						+ getFirstDestination().getDatabaseProperties() + " for spoke configs: "
						+ spokeConfigsToPostProcess
						+ ". This is probably because the database doesn't exist on the spoke yet; so will ignore.",
						e);
			} else {
				throw new FeedbackException(e);
			}
		}

		// Validation runs in a second pass so that it sees the spoke configs returned by
		// post-processing.
		n = 0;
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			if (null == index || index == n) {

				final TableConfig hubConfig = pair.a;
				final @Nullable TableConfig spokeConfig = pair.b;
				if (null != spokeConfig) {
					validateFieldMappings(hubConfig, spokeConfig);
				}
			}
			++n;
		}
	}

	void validateFieldMappings(final TableConfig hubConfig) throws FeedbackException {
		int n = 0;
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			// Pairs are matched by identity, not equality. n is the table's position and therefore
			// its index into the mappings list.
			if (hubConfig == pair.a) {
				final @Nullable TableConfig spokeConfig = pair.b;
				if (null == spokeConfig) {
					throw new RuntimeException("The destination configuration has not been created yet; it should exist by now in the setup process (validateFieldMappings). Please report this issue to support@vendor.example");
				}
				addFieldMappings(hubConfig, spokeConfig, n);
				validateFieldMappings(hubConfig, spokeConfig);

				break;
			}
			++n;
		}
	}

	private void addFieldMappings(@NotNull final TableConfig hubConfig, @NotNull final TableConfig spokeConfig, final int tableIndex) throws FeedbackException {
		// The mappings list must already hold rows at this index, as generated by
		// updateFieldMappings. A short list throws IndexOutOfBoundsException, and a null entry
		// throws IllegalArgumentException.
		final List<MappingRow> mappingRows = this.mappings.get(tableIndex);
		if (null == mappingRows) throw new IllegalArgumentException("No mapping rows for index " + tableIndex + ". Mappings: " + this.mappings);

		// The name check ignores case and applies only to synced rows when the hub is FileMaker
		// Server.
		if (getCurrentConfig().getHubDatabaseProperties() != null && (getCurrentConfig().getHubDatabaseProperties().getType() instanceof FileMakerServer || getCurrentConfig().getHubDatabaseProperties().getType() instanceof FileMakerServerV6)) {
			for (final MappingRow row : mappingRows) {
				if (row.sourceField != null && "recid".equalsIgnoreCase(row.sourceField.getName()) && row.isSync()) {
					throw new FeedbackException("You cannot sync a field named 'recid'; that is a reserved field name in FileMaker Server. " +
							"Either rename the field or remove it from the sync (table " + hubConfig.getTableName() + ")");
				}
			}
		}

		// Data columns and ignored fields are rebuilt from the rows every time, and each synced
		// row adds one hub and one spoke column together. This keeps both data column lists the
		// same length and aligned by index, which generateRows relies on when it matches data
		// columns by position.
		hubConfig.clearDataColumns();
		spokeConfig.clearDataColumns();
		hubConfig.getIgnoredFields().clear();
		spokeConfig.getIgnoredFields().clear();
		for (final MappingRow row : mappingRows) {
			if (row.isSync() && row.dataColumn) {

				if (row.sourceField == null) {
					log.warning("Cannot add row " + row + " to data columns, because the source field is null. Dest field: " + row.getDestField());
					continue;
				}
				if (row.getDestField() == null) {
					log.warning("Cannot add row " + row + " to data columns, because the " +
							"dest field is null. Source field: " + row.sourceField);
					continue;
				}

				hubConfig.addDataColumn(row.sourceField);
				spokeConfig.addDataColumn(row.getDestField());
			} else if (row.sourceField != null && row.getDestField() != null && StringUtils.isEmpty(row.disabledReason) && !row.map) {
				// if the field exists on both sides, not disabled, and unmapped, make sure that it is ignored

				hubConfig.getIgnoredFields().add(row.sourceField.getName());
				spokeConfig.getIgnoredFields().add(row.getDestField().getName());
			}
		}

		// compound primary key columns must be data columns on both sides

		if (hubConfig.getPrimaryKey2() != null) {

			if (hubConfig.getPrimaryKey1() != null && !hubConfig.dataColumnsContain(hubConfig.getPrimaryKey1())) {
				if (spokeConfig.getPrimaryKey1() != null && !spokeConfig.dataColumnsContain(spokeConfig.getPrimaryKey1())) {
					hubConfig.addDataColumn(hubConfig.getPrimaryKey1());
					spokeConfig.addDataColumn(spokeConfig.getPrimaryKey1());
				}
			}
			if (hubConfig.getPrimaryKey2() != null && !hubConfig.dataColumnsContain(hubConfig.getPrimaryKey2())) {
				if (spokeConfig.getPrimaryKey2() != null && !spokeConfig.dataColumnsContain(spokeConfig.getPrimaryKey2())) {
					hubConfig.addDataColumn(hubConfig.getPrimaryKey2());
					spokeConfig.addDataColumn(spokeConfig.getPrimaryKey2());
				}
			}
		}
	}

	/**
	 * Validates the hub and spoke table configs.
	 */
	private void validateFieldMappings(@NotNull final TableConfig hubConfig, @NotNull final TableConfig spokeConfig) throws FeedbackException {
		// the spoke is only validated if its table isn't virtual
		final boolean validateSpoke = !spokeConfig.isVirtual();

		// validate columns
		new TableConfigValidator().validateConfig(this.source, hubConfig);
		if (validateSpoke) {
			new TableConfigValidator().validateConfig(getFirstDestination(), spokeConfig);
		}

		new TableConfigValidator().validate(this, hubConfig, spokeConfig);

		// The configured-table check applies only when the spoke is not virtual.
		if (validateSpoke && !isTableConfigured(hubConfig)) {
			throw new FeedbackException("You have not configured table " + hubConfig + " yet.");
		}
	}

	List<List<MappingRow>> getMappings() {
		return this.mappings;
	}

	public void establishForeignKeys() {
		for (final Map.Entry<String, Pair<TableConfig, TableConfig>> entry : this.tableMapByName.entrySet()) {
			final Pair<TableConfig, TableConfig> pair = entry.getValue();

			final TableConfig hubConfig = pair.a;
			final @Nullable TableConfig spokeConfig = pair.b;

			// build foreign key info if both portions of the pair are configured
			if (null != spokeConfig) {
				establishForeignKeys(hubConfig, spokeConfig);
			}
		}
	}

	/*
	 * Translate each source FK to the destination config. FKs that can't be translated are removed from the source.
	 */

	private void establishForeignKeys(final TableConfig sourceConfig, final TableConfig destConfig) {
		// Destination foreign keys are always rebuilt from scratch from the source keys.
		destConfig.getForeignKeys().clear();

		for (final Iterator<ForeignKeyInfo> it = sourceConfig.getForeignKeys().iterator(); it.hasNext();) {
			final ForeignKeyInfo foreignKeyInfo = it.next();
			// A fresh deep copy that reflects the current table map is built for each key. Each
			// call also fires the "saved" event.
			final MirrorConfig mirrorConfig = getTempConfig();
			try {
				final ForeignKeyInfo destForeignKey = mirrorConfig.translateForeignKeyInfo(sourceConfig, destConfig, foreignKeyInfo, true);
				destConfig.getForeignKeys().add(destForeignKey);

			} catch (final IllegalArgumentException e) {
				log.log(Level.WARNING, "Removing foreign key '" + foreignKeyInfo + "' from table config '" + sourceConfig + "' due to an error: " + e.getLocalizedMessage(), e);
				// A key that cannot be translated is removed from the source config as well, not
				// only left out of the destination.
				it.remove();
			}
		}
	}

	/**
	 * @param tableIndex index into the mappings list, matching the order of the tableMapByName values;
	 * 				null to regenerate the rows for all tables.
	 */
	public void updateFieldMappings(@Nullable final Integer tableIndex) throws MirrorSyncException, NoSuchTableException {

		// Table infos for both sides are fetched in one batch only for a full rebuild. A
		// single-table update fetches per table inside generateRows.
		if (null == tableIndex) {
			try {
				this.source.getTableInfos(this.tableMapByName.keySet());
				// new tables do not have paired configs yet
				final List<String> destTableNames = this.tableMapByName.values().stream()
						.filter(pair -> null != pair.b)
						.map(pair -> pair.b.getTableName())
						.collect(Collectors.toList());
				getFirstDestination().getTableInfos(destTableNames);
			} catch (final RemoteException e) {
				throw new MirrorSyncException(e);
			}
		}

		// A full rebuild starts with an empty list. A single-table update keeps the other tables'
		// rows, and creates a list of nulls the size of the table map if none exists yet.
		if (null == tableIndex) {
			// Re-construct the list from scratch.
			this.mappings = new ArrayList<>(this.tableMapByName.size());
		} else if (null == this.mappings) {
			// pre-populate a list equal in size to the table map
			this.mappings = new ArrayList<>(this.tableMapByName.size());
			for (int n = 0; n < this.tableMapByName.size(); ++n) {
				this.mappings.add(null);
			}
		}

		int n = -1;
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			++n;
			// With an index, every other position is skipped. The counter still advances so that
			// positions stay aligned with the table map.
			if (null != tableIndex && tableIndex != n) {
				continue;
			}

			// do not set field mappings unless both tables are present.

			final TableConfig sourceConfig = pair.a;
			@Nullable final TableConfig destConfig = pair.b;
			if (null == destConfig) {
				if (null == tableIndex) {
					// keep the positions aligned with the table map
					this.mappings.add(null);
				}
				continue;
			}

			if (null != tableIndex) {
				// only one row; the size of the mapping list already matches the table map
				generateRows(tableIndex, sourceConfig, destConfig);
				break;
			} else {
				// add the new row at the end
				this.mappings.add(null);
				generateRows(n, sourceConfig, destConfig);
			}
		}
	}

	private void generateRows(final int whichTable, @NotNull final TableConfig sourceConfig, @NotNull final TableConfig destConfig) throws MirrorSyncException, NoSuchTableException {
		final List<MappingRow> mappingRows;
		final MirrorConfig config;
		synchronized (this) {
			config = getCurrentConfig();
		}
		try {
			final TableInfo sourceInfo = this.source.getTableInfo(sourceConfig.getTableName());
			// Both configs are refreshed from fresh table infos before rows are built. The
			// destination refresh follows the destination's dynamic-field support.
			sourceConfig.refreshFrom(sourceInfo, false);

			final TableInfo destInfo = getFirstDestination().getTableInfo(destConfig.getTableName());
			destConfig.refreshFrom(destInfo, getDestinationType().isDynamicFields());

			// A table with any data columns counts as configured, which validateFieldMappings
			// checks later.
			final boolean isConfigured = sourceConfig.getDataColumnsCount() > 0;
			if (isConfigured) {
				addConfiguredTable(sourceConfig);
			}

			// only use columns on the layout if configured to do so
			final int sourceInfoColumnCount = sourceInfo.getColumns(sourceConfig.isLimitedToFieldsOnLayout()).size();

			mappingRows = new ArrayList<>(sourceInfoColumnCount);
			final Set<String> sourceFieldsConfigured = new HashSet<>(sourceInfoColumnCount);

			final Set<String> destFieldsConfigured = new HashSet<>((getDestinationType().isDynamicFields()) ? sourceInfoColumnCount : destInfo.getColumns(destConfig.isLimitedToFieldsOnLayout()).size());

			// main UUID

			final Set<String> lockedSourceFieldSet = new HashSet<>(sourceInfoColumnCount);
			final Set<String> lockedDestFieldSet = new HashSet<>(sourceInfoColumnCount);
			// For a developer-managed single key with a real destination key, the two keys form
			// one locked row, and both names are marked so they get no second row.
			if (sourceConfig.getPrimaryKey1() != null && sourceConfig.isUUID() && sourceConfig.getPrimaryKey2() == null &&
					destConfig.getPrimaryKey1() != null && !destConfig.getPrimaryKey1().getName().equals(TableConfig.MISSING_COLUMN.getName())) {

				// developer-managed keys are locked to each other

				mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getPrimaryKey1(), destConfig.getPrimaryKey1(), true, true, "Developer-managed primary keys must be mapped to each other.", false));

				sourceFieldsConfigured.add(sourceConfig.getPrimaryKey1().getName());
				destFieldsConfigured.add(destConfig.getPrimaryKey1().getName());

			} else {

				// A single source key is marked as configured without adding a row, so it is kept
				// out of the ordinary rows below.
				if (sourceConfig.getPrimaryKey1() != null && sourceConfig.getPrimaryKey2() == null) {
					// Only 1 key on the source
					sourceFieldsConfigured.add(sourceConfig.getPrimaryKey1().getName());
				}

				if (destConfig.getPrimaryKey1() != null && destConfig.getPrimaryKey2() == null &&
						!destConfig.getPrimaryKey1().getName().equals(TableConfig.MISSING_COLUMN.getName())) {
					// Only 1 key on the dest
					destFieldsConfigured.add(destConfig.getPrimaryKey1().getName());

				} else if (sourceConfig.getPrimaryKey1() != null) {
					// match the dest primary key by the source primary key's name
					final Optional<ColumnInfo> matchingDestPrimaryKey1 = getFirstDestination().getColumnWithName(destInfo, sourceConfig.getPrimaryKey1().getName(), false);
					if (matchingDestPrimaryKey1.isPresent()) {
						destConfig.setPrimaryKey1(matchingDestPrimaryKey1.get());
						mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getPrimaryKey1(), destConfig.getPrimaryKey1(), true, false, null, false));
						destFieldsConfigured.add(matchingDestPrimaryKey1.get().getName());
					}
				}
			}

			// write back
			if (sourceConfig.getWriteback() != null && sourceInfo.getColumnWithName(sourceConfig.getWriteback().getName(), false).isPresent() && destConfig.getWriteback() != null
					&& (getDestinationType().isDynamicFields() || destInfo.getColumnWithName(destConfig.getWriteback().getName(), false).isPresent())) {
				lockedSourceFieldSet.add(sourceConfig.getWriteback().getName());
				lockedDestFieldSet.add(destConfig.getWriteback().getName());
				mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getWriteback(), destConfig.getWriteback(),
						true, true, "Writeback columns must be mapped to each other.", true));

				sourceFieldsConfigured.add(sourceConfig.getWriteback().getName());
				destFieldsConfigured.add(destConfig.getWriteback().getName());
			}

			// preselect mod time column, lock if it exists in both tables

			if (sourceConfig.getModTimeColumn() != null) {
                sourceFieldsConfigured.add(sourceConfig.getModTimeColumn().getName());
                if (destConfig.getModTimeColumn() != null) {
                    mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getModTimeColumn(), destConfig.getModTimeColumn(), true, true, "Modification timestamp columns must be mapped to each other", false));
                    destFieldsConfigured.add(destConfig.getModTimeColumn().getName());
                }
			}
			if (sourceConfig.getCreationTimestampColumn() != null) {
                sourceFieldsConfigured.add(sourceConfig.getCreationTimestampColumn().getName());
            }
			// The destination creation stamp is hidden only when the source has one to pair it
			// with.
			if (destConfig.getCreationTimestampColumn() != null) {
                // mark the dest creation timestamp as configured so that it doesn't show a second time
                if (sourceConfig.getCreationTimestampColumn() != null) {
                    destFieldsConfigured.add(destConfig.getCreationTimestampColumn().getName());
                }
			}

			// preselect creation timestamp, lock if it exists in both tables
			if (sourceConfig.getCreationTimestampColumn() != null && sourceInfo.getColumnWithName(sourceConfig.getCreationTimestampColumn().getName(), false).isPresent()) {
				if (destConfig.getCreationTimestampColumn() != null
						&& (getDestinationType().isDynamicFields() || destInfo.getColumnWithName(destConfig.getCreationTimestampColumn().getName(), false).isPresent())) {
                    mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceConfig.getCreationTimestampColumn(), destConfig.getCreationTimestampColumn(), true, true, "Creation timestamps always sync to each other.", true));
				}
			}

			List<MappingRow> previousMappingList;
			try {
				previousMappingList = this.mappings.get(whichTable);
			} catch (final Exception e) {
				throw e;
			}

			final Map<String, MappingRow> previousMapping;
			// Previous rows are keyed by source field name. Mapped rows are rebuilt against fresh
			// column info, and rows whose source column is gone are dropped.
			if (null != previousMappingList) {
				previousMapping = new HashMap<>(previousMappingList.size());
				for (MappingRow row : previousMappingList) {
					final ColumnInfo sourceField = row.sourceField;
					if (null != sourceField && !TableConfig.MISSING_COLUMN.getName().equals(sourceField.getName())) {
						if (row.map && row.getDestField() != null) {
							// update column state
							final ColumnInfo sourceColumn = sourceInfo.getColumnWithName(sourceField.getName(), false).orElse(null);
							ColumnInfo destColumn = destInfo.getColumnWithName(row.getDestField().getName(), false).orElse(null);
							if (null == destColumn) {
								// With dynamic fields, a missing destination column is recreated
								// from the source column instead of leaving the row unmapped.
								if (getDestinationType().isDynamicFields() && null != sourceColumn) {
									// duplicate
									destColumn = duplicateSourceColumn(sourceColumn);
								}
							}
							row = new MappingRow(config, sourceConfig, destConfig, sourceColumn, destColumn, row.map, row.locked, row.disabledReason, true);
						}
						previousMapping.put(sourceField.getName(), row);
					}
				}
			} else {
				previousMapping = new HashMap<>();
			}

			// If the destination database does not support dynamic fields, the configured data columns of both
			// sides are matched by index, so they must contain the same number of items.

			if (!getDestinationType().isDynamicFields() ) {
				if (sourceConfig.getDataColumns().size() == destConfig.getDataColumns().size()) {
					final Iterator<ColumnInfo> destIterator = destConfig.getDataColumns().iterator();
					for (ColumnInfo sourceColumn : sourceConfig.getDataColumns()) {
						// The result is false when the source column was already claimed earlier
						// (key, writeback or timestamp). Its dest partner is still marked at 1788,
						// so it does not reappear later as an unmatched dest-only row.
						final boolean shouldAddRow = sourceFieldsConfigured.add(sourceColumn.getName());

						@NotNull final ColumnInfo matchingDestColumn = destIterator.next();
						if (shouldAddRow) {
							if (TableConfig.MISSING_COLUMN.getName().equals(sourceColumn.getName()) || TableConfig.MISSING_COLUMN.getName().equals(matchingDestColumn.getName())) {
								// one of the columns no longer exists
								log.finest("Skip sourceColumn " + sourceColumn + " and dest column " + matchingDestColumn + " because one or both has been removed from the database");
							} else {
								@Nullable final MappingRow previousRow = previousMapping.get(sourceColumn.getName());
								if (previousRow != null) {
									mappingRows.add(previousRow);
									if (previousRow.getDestField() != null) {
										destFieldsConfigured.add(previousRow.getDestField().getName());
									}
								} else {
									final boolean locked = lockedSourceFieldSet.contains(sourceColumn.getName());

									mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, true, locked, null, true));

									destFieldsConfigured.add(matchingDestColumn.getName());
								}
							}
						}

						// mark the dest column as configured so it isn't added again below
						destFieldsConfigured.add(matchingDestColumn.getName());
					}
				} else {
					// When the counts differ, positional pairing is meaningless. Previous custom
					// rows are dropped and every column falls through to name matching below.
					previousMapping.clear();
					final String message = "Source config has " + sourceConfig.getDataColumns().size() + " columns," +
							" but dest config has " + destConfig.getDataColumns().size() + ". These are matched" +
							" by index and must contain the same number of items. Will re-match all columns by" +
							" name, ignoring previous custom mappings\nSource config list: " + sourceConfig.getDataColumns() + "\nDest config list: " + destConfig.getDataColumns();
					log.log(Level.WARNING, message);
				}
			}

			// Source columns that are still unclaimed are matched by name. A destination column
			// already used by another row is not reused.
			for (final ColumnInfo sourceColumn : sourceInfo.getColumns(sourceConfig.isLimitedToFieldsOnLayout())) {
				if (!sourceFieldsConfigured.contains(sourceColumn.getName()) && !TableConfig.MISSING_COLUMN.getName().equals(sourceColumn.getName())) {
					@Nullable ColumnInfo matchingDestColumn = getFirstDestination().getColumnWithName(destInfo, sourceColumn.getName(), false).orElse(null);
					if (null == matchingDestColumn && getDestinationType().isDynamicFields()) {
						// duplicate
						matchingDestColumn = duplicateSourceColumn(sourceColumn);
					}

					// do not re-add same dest column
					if (null != matchingDestColumn && destFieldsConfigured.contains(matchingDestColumn.getName())) {
						matchingDestColumn = null;
					}

					@Nullable final MappingRow previousRow = previousMapping.get(sourceColumn.getName());
					// Unmatched columns with no previous row are left out entirely when the
					// database is being created, and are otherwise shown as unmapped rows.
					if (null == matchingDestColumn && null == previousRow) {

						// if we're creating the database, skip columns without a match

						if (isCreateDatabase()) {
							log.info("Skipping column " + sourceColumn.getName() + " because there is no matching destination column, and we're creating the destination database");
						} else {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, null, false, false, null, true));
						}
					} else {
						final boolean locked = lockedSourceFieldSet.contains(sourceColumn.getName());
						// A previous row takes precedence over the name match, and its destination
						// field is the one marked as used.
						if (null != previousRow) {
							mappingRows.add(previousRow);

							matchingDestColumn = previousRow.getDestField();
						} else if (!locked && config.isSchemaMapped() && sourceConfig.getIgnoredFields().contains(sourceColumn.getName())) {
							// ignored fields stay unmapped
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, false, false, null, true));
						} else if (!locked) {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, null, false, null, true));
						} else {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, sourceColumn, matchingDestColumn, true, true, null, true));
						}
						if (null != matchingDestColumn) {
							destFieldsConfigured.add(matchingDestColumn.getName());
						} else {
							log.finest("No matching dest column found for source" +
									" column named '" + sourceColumn.getName() + "'");
						}
					}

					sourceFieldsConfigured.add(sourceColumn.getName());
				}
			}

			// Destination columns not used by any row are listed as destination-only rows. With
			// dynamic fields the destination follows the source, so none are listed.
			if (!getDestinationType().isDynamicFields()) {
				for (final ColumnInfo destColumn : destInfo.getColumns(destConfig.isLimitedToFieldsOnLayout())) {
					if (destFieldsConfigured.contains(destColumn.getName())) {
						continue;
					}

					if (TableConfig.MISSING_COLUMN.getName().equals(destColumn.getName())) {
						log.finest("Removing destination missing column from sync");
					} else {

						final boolean locked = lockedDestFieldSet.contains(destColumn.getName());
						if (locked) {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, null, destColumn, true, true, null, true));

						} else {
							mappingRows.add(new MappingRow(config, sourceConfig, destConfig, null, destColumn, false, false, null, true));
						}
					}
				}
			}

			// sort by source field name, then by dest field name
			mappingRows.sort(new Comparator<MappingRow>() {
				@Override
				public int compare(final MappingRow o1, final MappingRow o2) {

					int result = compare(o1.sourceField, o2.sourceField);

					if (result == 0) {
						result = compare(o1.getDestField(), o2.getDestField());
					}
					return result;
				}

				private int compare(final ColumnInfo c1, final ColumnInfo c2) {

					if (c1 != null && c2 != null) {
						//noinspection ConstantConditions
						return c1.getName().compareTo(c2.getName());
					} else if (c1 != null) {
						return -1;
					} else if (c2 != null) {
						return 1;
					} else {
						return 0;
					}
				}
			});

			this.mappings.set(whichTable, mappingRows);

		} catch (final RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	@NotNull
	private ColumnInfo duplicateSourceColumn(final ColumnInfo sourceColumn) {
		final ColumnInfo destColumn = sourceColumn.clone();
		destColumn.setWriteable(true);
		destColumn.setAutoEnter(AutoEnter.None);
		return destColumn;
	}

	public String generateFileMakerTableSchema(final ConfigClientNodes configNodes) throws RemoteException, MirrorSyncException {

		// A null source means schema is generated for the hub. Only virtual spoke configs are
		// included.
		final DatabaseProperties sourceProperties = (configNodes.isHub()) ? null : getSource().getDatabaseProperties();
		final List<TableConfig> configsToCreate = this.tableMapByName.values().stream()
				.map(pair -> pair.b)
				.filter(Objects::nonNull)
				.filter(TableConfig::isVirtual)
				.collect(Collectors.toList());

		final DatabaseProperties properties = configNodes.getDatabaseProperties();
		try {
			return getConfigServer().createTableSQL(properties, sourceProperties, configsToCreate);
		} catch (final NoSuchDatabaseException e) {
			throw new MirrorSyncException(e);
		}
	}

	public String getDestinationDescriptions() {
		final StringBuilder sb = new StringBuilder();
		for (final ConfigClientNodes eachDest : this.destinations) {
			if (!sb.isEmpty()) sb.append(", ");
			sb.append(eachDest.getDatabaseProperties().getDescription());
		}
		return sb.toString();
	}

	public void validateForeignKeys(final boolean attemptRepair) throws FeedbackException {

		for (final Pair<TableConfig, TableConfig> value : this.tableMapByName.values()) {

			final TableConfig hubTableConfig = value.a;

			for (Iterator<ForeignKeyInfo> iterator = hubTableConfig.getForeignKeys().iterator(); iterator.hasNext();) {
				final ForeignKeyInfo key = iterator.next();

				try {
					key.validate();

					// the foreign key column must be configured to sync
					if (!hubTableConfig.getDataColumns().stream().anyMatch(col -> col.getName().equals(key.getFromColumn()))) {
						throw new FeedbackException("For table '" + hubTableConfig.getTableName() + "', the relationship" +
								" to '" + key.getToTable() + "' is not valid, because the foreign key column '" +
								key.getFromColumn() + "' is not configured to sync.");
					}

				} catch (final FeedbackException e) {
					// With repair on, invalid keys are removed and the loop continues. Without it,
					// the first error is thrown.
					if (attemptRepair) {
						log.log(Level.WARNING, "Removing foreign key " + key + " because of a validation error: " + e);
						iterator.remove();
					} else {
						throw e;
					}
				}
			}


			// For MirrorSync-managed compound keys, every key column must be a foreign key

			if (!hubTableConfig.isUUID() && hubTableConfig.getPrimaryKey2() != null) {

				final Set<String> pkColumnNames = new HashSet<>(2);
				for (final ColumnInfo pk : hubTableConfig.getPrimaryKeys()) {
					pkColumnNames.add(pk.getName());
				}

				// Cross off the columns that have matching FKs.
				for (ForeignKeyInfo foreignKeyInfo : hubTableConfig.getForeignKeys()) {
					pkColumnNames.remove(foreignKeyInfo.getFromColumn());
				}

				if (!pkColumnNames.isEmpty()) {
					throw new FeedbackException("Table '" + hubTableConfig.getTableName() + "' uses compound primary"
							+ " keys, and is MirrorSync-managed. All portions of the compound key should be defined "
							+ "as foreign keys, but these columns are not: " + pkColumnNames);
				}
			}
		}
	}

	public void validateNewConfigurationName(MirrorConfig config) throws FeedbackException {
		if (StringUtils.isEmpty(config.getName())) {
			throw new FeedbackException("You must provide a configuration name.");
		}

		try {
			for (MirrorConfig serverConfig : this.configServer.getConfigurations()) {
				// A name clash counts only against a configuration with a different id, so
				// renaming to the current name passes. The server field is used directly, without
				// the UI-thread warning of getConfigServer.
				if (config.getName().equals(serverConfig.getName()) && !config.getId().equals(serverConfig.getId())) {
					throw new FeedbackException("There is already a configuration named '" + config.getName() + "'," +
							" please pick a different one.");
				}
			}
		} catch (final RemoteException e) {
			throw new FeedbackException("Cannot communicate with MirrorSync server, please quit and restart the " +
					"configuration client.");
		}
	}

	public boolean isSpokeSchemaNeeded() {
		try {
			return this.configServer.isSpokeSchemaNeeded(getCurrentConfig());
		} catch (final RemoteException e) {
			// assume true if the server can't be asked
			log.log(Level.WARNING, "Could not get list of columns in spoke database; assuming true for isSpokeSchemaNeeded.", e);
			// When the server cannot be asked, schema is assumed to be needed.
			return true;
		}
	}

	public void cancelEdit() throws RemoteException {
		// no-op
	}

	public ConfigClientNodes getConfigClientNodes(final boolean hub) {
		return (hub) ? this.source : getFirstDestination();
	}

	public void updateConfigFromConfigClientNodes() {
		getCurrentConfig().setHubDatabaseProperties(this.source.getDatabaseProperties());
		// Replaces the config's spoke list with one entry per destination, in destination order.
		final List<DatabaseProperties> spokeProperties = new ArrayList<>(1);
		for (final ConfigClientNodes destination : this.destinations) {
			spokeProperties.add(destination.getDatabaseProperties());
		}
		getCurrentConfig().setSpokesDatabaseProperties(spokeProperties);
	}

	void refreshTables() {
		log.config("Clearing TableInfo caches");
		// Cached table infos are dropped, so the next lookups go back to the server.
		this.sourceTables.values().forEach(table -> table.setTableInfo(null));
		this.destinationTables.values().forEach(table -> table.setTableInfo(null));
	}

	public void updateConfiguration(@Nullable final Set<String> hubTableNamesToUpdate) throws FeedbackException, RemoteException, NoSuchTableException {
		// refresh the whole table map, but refresh field mappings only for the requested tables (all if null)

		// buildTableMap() w/ original table names
		buildTableMap(this.tableMapByName.keySet());

		final List<TableConfig> hubConfigsToUpdate;
		if (null == hubTableNamesToUpdate) {
			hubConfigsToUpdate = this.tableMapByName.values().stream()
					.map(pair -> pair.a)
					.collect(Collectors.toList());
		} else {
			hubConfigsToUpdate = this.tableMapByName.values().stream()
					.map(pair -> pair.a)
					.filter(hubConfig -> hubTableNamesToUpdate.contains(hubConfig.getTableName()))
					.collect(Collectors.toList());
		}

		validateTableConfiguration(hubConfigsToUpdate);

		// The table map is rebuilt from this argument by validateTableMapping, so after that call
		// its order is this map's insertion order, which keeps the earlier table map order. The
		// index-based field mapping calls below count positions in the rebuilt order.
		final Map<TableConfig, String> sourceConfigToDestName = new LinkedHashMap<>(this.tableMapByName.size());
		// Hub tables without a spoke config default to a destination of the same name.
		this.tableMapByName.values().forEach(pair -> sourceConfigToDestName.put(pair.a, (null == pair.b) ? pair.a.getTableName() : pair.b.getTableName()));
		validateTableMapping(sourceConfigToDestName);

		if (null == hubTableNamesToUpdate) {
			updateFieldMappings(null);
			setAllFieldMappings(null);
		} else {
			int n = 0;
			for (final String eachTableName : this.tableMapByName.keySet()) {
				if (hubTableNamesToUpdate.contains(eachTableName)) {
					// Each selected table has its rows regenerated and then applied. Every
					// setAllFieldMappings call also writes the config and asks the server to
					// post-process.
					updateFieldMappings(n);
					setAllFieldMappings(n);
				}
				++n;
			}
		}

		// Foreign key detection is limited to the requested tables, or covers all tables when the
		// argument is null. Existing valid keys are kept.
		autoDetectForeignKeys(hubTableNamesToUpdate, false);

		// field mappings have to be established again because FKs have been established

		if (null == hubTableNamesToUpdate) {
			// setAllFieldMappings runs again because it translates the hub foreign keys into the
			// spoke configs, and those keys only exist after detection.
			setAllFieldMappings(null);
		} else {
			int n = 0;
			for (final String eachTableName : this.tableMapByName.keySet()) {
				if (hubTableNamesToUpdate.contains(eachTableName)) {
					setAllFieldMappings(n);
				}
				++n;
			}
		}
	}

	/**
	 * @return True if all hub tables share the options of the first hub table
	 */
	public boolean areTableOptionsConfiguredTheSame() {
		// An empty or single-table map returns true. Each table is compared only with the first,
		// and once false the result stays false.
		boolean didReadFirstTable = false;
		boolean areConfigsIdentical = true;
		TableConfig firstConfig = null;
		for (final Pair<TableConfig, TableConfig> pair : this.tableMapByName.values()) {
			final TableConfig tableConfig = pair.a;
			if (!didReadFirstTable) {
				firstConfig = tableConfig;
				didReadFirstTable = true;
				continue;
			}
			if (areConfigsIdentical) {
				areConfigsIdentical = (tableConfig.getSyncDirection() == firstConfig.getSyncDirection()) &&
						 tableConfig.getConflictStrategy().equals(firstConfig.getConflictStrategy()) &&
						 tableConfig.isUUID() == firstConfig.isUUID() &&
						 tableConfig.isAutoMergeEnabled() == firstConfig.isAutoMergeEnabled() &&
						 tableConfig.isLimitedToFieldsOnLayout() == firstConfig.isLimitedToFieldsOnLayout();
			}
		}
		return areConfigsIdentical;
	}

	public URL getSyncServerUrlFromSpoke(boolean internal) {
		try {
			return getCurrentConfig().getSyncUrl(this.configServer.getContextName(), internal);
		} catch (final RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	public void resetSpecialColumns() {
		this.tableMapByName.forEach((name, pair) -> {
			try {
				final TableConfig hubConfig = pair.a;
				final TableConfig spokeConfig = pair.b;
				final boolean limit = hubConfig.isLimitedToFieldsOnLayout();
				final TableConfig[] configs = new TableConfig[]{hubConfig, spokeConfig};
				final ConfigClientNodes[] nodes = new ConfigClientNodes[]{getSource(), getFirstDestination()};
				for (int n = 0; n < configs.length; ++n) {
					final TableConfig config = configs[n];
					final TableInfo tableInfo = nodes[n].getTableInfo(config.getTableName());
					ColumnInfo newValue;
					// Each special column is overwritten only when the table info offers one that
					// passes the layout filter. Otherwise the existing setting stays.
					if (null != (newValue = filterByLayout(tableInfo.getPkColumn1().orElse(null), limit))) {
						config.setPrimaryKey1(newValue);
					}
					if (null != (newValue = filterByLayout(tableInfo.getPkColumn2().orElse(null), limit))) {
						config.setPrimaryKey2(newValue);
					}
					if (null != (newValue = filterByLayout(tableInfo.getModStampColumn().orElse(null), limit))) {
						config.setModTimeColumn(newValue);
					}
					if (null != (newValue = filterByLayout(tableInfo.getCreationStampColumn().orElse(null), limit))) {
						config.setCreationTimestampColumn(newValue);
					}
					if (null != (newValue = filterByLayout(tableInfo.getWriteback().orElse(null), limit))) {
						config.setWriteback(newValue);
					}
				}
			} catch (final Exception e) {
				// A failure affects only this table and is logged. Earlier changes to the table
				// stay.
				log.log(Level.WARNING, "Could not reset special columns", e);
			}
		});
	}

	private ColumnInfo filterByLayout(@Nullable final ColumnInfo column, final boolean limitToFieldsOnLayout) {
		// The column is returned when it is non-null and on the layout, or whenever limiting is
		// off, including null.
		if (null != column && column.isPresentOnLayout() || !limitToFieldsOnLayout) {
			return column;
		} else {
			return null;
		}
	}

	public void cacheDatabase(final DatabaseProperties databaseProperties) throws NoSuchDatabaseException, MirrorSyncException, RemoteException {
		getConfigServer().cacheDatabaseForProperties(databaseProperties);
	}

	@Override
	public void close() throws RemoteException {
		// Closing the model closes the config server it was given.
		this.configServer.close();
	}
}
