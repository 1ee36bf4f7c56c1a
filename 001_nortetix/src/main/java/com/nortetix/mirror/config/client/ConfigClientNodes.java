package com.nortetix.mirror.config.client;

import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.config.NoSuchTableException;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.sync.NoSuchDatabaseException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class uses lazy-loading to collect information about each of the tables
 * that the client asks about.
 */
public class ConfigClientNodes implements Serializable {

	/**
	 * Fixed at 1 so serialized forms stay compatible only while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ConfigClientNodes.class.getName());

	/**
	 * Chooses which of the model's table maps this instance works on: source tables when true,
	 * destination tables when false.
	 */
	private final boolean hub;

	/**
	 * Connection properties for the hub or spoke database.
	 */
	private DatabaseProperties databaseProperties;

	/**
	 * Cached table names from the database; null until they are first requested.
	 */
	private Collection<String> tableNames;

	private final WizardModel model;

	ConfigClientNodes(WizardModel model, boolean hub, @Nullable DatabaseProperties databaseProperties) {
		this.model = model;
		this.databaseProperties = databaseProperties;
		this.hub = hub;
	}

	public ConfigClientNodes(WizardModel model, boolean hub) {
		this(model, hub, null);
	}

	// ********** DatabaseProperties **********
	public DatabaseProperties getDatabaseProperties() {
		return databaseProperties;
	}

	public void setDatabaseProperties(final DatabaseProperties databaseProperties) {
		// Compared by identity, so passing the same instance keeps the cached table names and
		// infos.
		if (databaseProperties != this.databaseProperties) {
			this.databaseProperties = databaseProperties;
			for (Table eachTable : tables().values()) {
				eachTable.setTableInfo(null);
			}
			// Wipe out the cache of table names so they will be requested again 
			// the next time the table names are needed.
			tableNames = null;
		}
	}

	/**
	 * The map belongs to the model, not to this instance, so entries created here are visible to
	 * every other user of the model.
	 */
	private Map<String, Table> tables() {
		return hub ? model.getSourceTables() : model.getDestinationTables();
	}

	public void storeTableInfo(TableInfo tableInfo) {
		tableNamed(tableInfo.getTableName()).setTableInfo(tableInfo);
	}

	@NotNull
	private Table tableNamed(String tableName) {
		// Keys are lower-cased, so names differing only in case share one Table entry.
		tableName = tableName.toLowerCase();
		Table table;
		// Access to the table map is synchronized on the map itself.
		synchronized (tables()) {
			// Even a plain lookup inserts an empty Table for an unknown name.
			table = tables().computeIfAbsent(tableName, k -> new Table(this));
		}
		return table;
	}

	// ********** TableConfig **********
	@NotNull
	public Optional<TableConfig> getTableConfigWithName(final String table, boolean onlyIfTableInfoExists) {
		Table tableObj = tableNamed(table);
		TableConfig result = tableObj.getTableConfig();
		if (result == null) {
			// The spoke name is matched exactly, case included, against each pair's spoke config.
			if (!hub) { // on the spoke, find the pair whose spoke table has this name
				for (Pair<TableConfig, TableConfig> pair : getModel().getTableMap().values()) {
					if (pair.b != null && table.equals(pair.b.getTableName())) {
						result = pair.b;
						break;
					}
				}
			} else {
				Pair<TableConfig, TableConfig> pair = getModel().getTableMap().get(table);
				result = pair == null
						? null
						: pair.a;
			}
		}
		// Building a new config can throw a RuntimeException wrapping NoSuchTableException when
		// the table is absent from the database.
		if (result == null && !onlyIfTableInfoExists) {
			// Return an unsaved "new" table config.
			result = createTableConfigWithName(table);
		}
		// Only reachable when onlyIfTableInfoExists is true; otherwise a config is created or an
		// exception is thrown.
		if (result == null) {
			return Optional.empty();
		} else {
			return Optional.of(result);
		}
	}

	WizardModel getModel() {
		return model;
	}

	public TableConfig createTableConfigWithName(final String table) {
		Table tableObj = tableNamed(table);
		// The new config is returned but not stored, so repeated calls keep succeeding until a
		// config is set on the Table.
		if (tableObj.getTableConfig() == null) {
			try {
				return new TableConfig(getTableInfo(table));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new IllegalStateException("Cannot create a new table named '" + table + "'; it already exists in the configuration");
		}
	}

	@NotNull
	public Collection<String> getTableNames(boolean refresh) throws MirrorSyncException, NoSuchDatabaseException {
		Collection tableNames;
		try {
			// The list is kept until refresh is requested or the database properties are replaced.
			if (this.tableNames == null || refresh) {
				// We must make a live request.
				this.tableNames = model.getConfigServer().getTableNames(databaseProperties);
			}
			tableNames = this.tableNames;
		} catch (RemoteException e) {
			throw new MirrorSyncException(e);
		}
		return tableNames;
	}

	// ********** TableInfo **********
	/**
	 * Returns table information about a single table in this hub or spoke
	 * database.
	 *
	 * @param name The name of the table to request information for.
	 * @return A TableInfo instance for the given table name.
	 * @throws NoSuchTableException if no information could be found for the table
	 */
	@NotNull
	public TableInfo getTableInfo(final String name) throws RemoteException, MirrorSyncException, NoSuchTableException {
		Map<String, TableInfo> tableInfos = getTableInfos(Collections.singletonList(name));
		// Server results are keyed by the name each TableInfo reports, so the requested name must
		// match it exactly.
		if (tableInfos.containsKey(name)) {
			return tableInfos.get(name);
		} else {
			String hostname;
			// Only SQL connections carry a hostname for the error message.
			if (databaseProperties instanceof SqlProperties) {
				hostname = ((SqlProperties) databaseProperties).getHostname();
			} else {
				hostname = "<unknown>";
			}
			throw new NoSuchTableException("No table could be found on server '" + hostname + "' for table named '" + name + "'", name);
		}
	}

	/**
	 * Returns a map of TableInfo objects, keyed by table name, for the tables
	 * whose names are in the input collection. In-memory information is used
	 * when it exists for every requested table.
	 *
	 * @param inputNames the names of tables to retrieve information for
	 * @return information about each table
	 * @throws com.nortetix.mirror.model.MirrorSyncException upon error on the
	 * server
	 * @throws java.rmi.RemoteException upon RMI communication error
	 * @throws com.nortetix.mirror.config.NoSuchTableException if some or all
	 * of the tables couldn't be found
	 */
	public Map<String, TableInfo> getTableInfos(@NotNull Collection<String> inputNames) throws MirrorSyncException, java.rmi.RemoteException, NoSuchTableException {
		List<String> names = new ArrayList<>(inputNames);
		// The placeholder entry is not a real table; a request with only placeholders yields an
		// empty map without contacting the server.
		names.removeIf(candidate -> WizardModel.CREATE_THIS_TABLE.equals(candidate));
		if (names.isEmpty()) {
			log.config("inputNames.size is " + inputNames.size() + "; names.size is 0 after filtering out <Create this table>");
			return Collections.emptyMap();
		}
		Map<String, TableInfo> result = new HashMap<>(names.size());
		// Use the in-memory table info if it exists for every table;
		// otherwise request it from the server.
		for (String name : names) {
			// All-or-nothing: the first table without cached info stops the scan.
			TableInfo info = tableNamed(name).getTableInfo();
			if (info == null) {
				break;
			}
			result.put(name, info);
		}
		if (result.size() == names.size()) {
			log.config("In-memory entries were found for all " + names.size() + " requested tables, will not request from " + (hub ? "hub" : "spoke") + " database: " + names);
		} else {
			// Partial cached hits are discarded and every name is fetched again.
			result.clear();
			Collection<String> tablesToQuery;
			if (isHub()) {
				// On the hub, just make normal queries
				tablesToQuery = names;
			} else {

				// On the spoke, virtual tables are not queried directly; their
				// info is duplicated from the corresponding hub tables.
				tablesToQuery = new LinkedHashSet<>(names);
				Collection<String> virtualTables = new ArrayList<>();
				model.getTableMap().values().stream()
						.map(pair -> pair.b)
						.filter(Objects::nonNull)
						.filter(spokeTable -> names.contains(spokeTable.getTableName()))
						.forEach((spokeTable) -> {
							if (spokeTable.isVirtual()) {
								virtualTables.add(spokeTable.getTableName());
								// A virtual table may not physically exist on
								// the spoke, so it is not queried there.
								tablesToQuery.remove(spokeTable.getTableName());
							}
						});

				// Virtual table info comes from the hub, then the config server rewrites it for
				// the spoke's database properties.
				if (!virtualTables.isEmpty()) {
					// Query the table on the hub that will be virtually duplicated
					Map<String, TableInfo> sourceTableInfos = model.getSource().getTableInfos(virtualTables);
					// Duplicate the information as if exists on the spoke
					List<TableInfo> duplicatedTableInfos = model.getConfigServer().duplicateTableInfos(databaseProperties, new ArrayList<>(sourceTableInfos.values()));
					// Store the duplicated table infos
					duplicatedTableInfos.forEach((tableInfo) -> {
						result.put(tableInfo.getTableName(), tableInfo);
					});
				}
			}
			try {
				// Query the tables that exist in the database.
				model.getConfigServer().getTableDetailInfos(databaseProperties, new ArrayList<>(tablesToQuery))
						.forEach((tableInfo) -> {
							result.put(tableInfo.getTableName(), tableInfo);
						});
			} catch (NoSuchTableException e) {

				// On the hub the result is still empty here, so the exception is always rethrown.
				if (!hub) {
					if (model.getCurrentConfig().isFileMakerSpokeDuplicateOfHub()) {
						// Fall back to the hub's table info
						result.clear();
						result.putAll(model.getSource().getTableInfos(names));
					} else if (databaseProperties.getType().isDynamicTables()) {
						// Fall back to the hub's table info for databases with dynamic tables
						result.clear();
						result.putAll(model.getSource().getTableInfos(names));
					}
				}

				// Rethrow unless every requested table has info
				if (result.size() != names.size()) {
					throw e;
				}
			}

			// Only freshly fetched infos are cached and pushed into existing configs; the
			// all-cached path skips this.
			for (TableInfo eachInfo : result.values()) {
				String name = eachInfo.getTableName();
				Table tableObj = tableNamed(name);
				tableObj.setTableInfo(eachInfo);
				// Refresh any existing table config from the new info.
				TableConfig tableConfig = tableObj.getTableConfig();
				if (tableConfig != null) {
					tableConfig.refreshFrom(eachInfo, databaseProperties.getType().isDynamicFields());
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return "ConfigClientNodes{" + "hub=" + hub + ", databaseProperties=" + databaseProperties + '}';
	}

	public void setSelectedType(IDatabaseType selectedType) {
		// An unchanged type keeps the current connection settings; a new type starts from fresh
		// properties.
		if (getDatabaseProperties() == null || !getDatabaseProperties().getType().equals(selectedType)) {
			DatabaseProperties newProperties = selectedType.createDatabaseProperties();
			if (hub && newProperties instanceof SqlProperties sqlProperties && selectedType instanceof FileMakerServerV6) {
				// On the hub, FileMaker Server is reached through the sync server's internal address.
				sqlProperties.setHostname(model.getSyncServerInternalAddress());
			}
			// Replacing the properties also drops the cached table names.
			setDatabaseProperties(newProperties);
		}
	}

	public boolean isHub() {
		return hub;
	}

	public Optional<ColumnInfo> getColumnWithName(TableInfo destInfo, String name, boolean exactMatch) {
		// Requires database properties to be set; matching rules belong to the database type.
		return databaseProperties.getType().getColumnWithName(destInfo, name, exactMatch);
	}
}
