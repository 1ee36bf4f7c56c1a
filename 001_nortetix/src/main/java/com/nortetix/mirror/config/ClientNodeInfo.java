/*
 * Holds one client node's database type, connection properties and table configurations, and
 * caches what the config server reports about that node's databases and tables. ServerInfoCached
 * is an inner class that reads the outer configServer and databaseProperties, so every fetch uses
 * the properties the node holds at call time. The cache fills lazily: database names come first,
 * then table names per database. These slow server calls run through SwingWaiter whenever a parent
 * component is involved.
 */
package com.nortetix.mirror.config;

import com.nortetix.exception.CanceledException;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.MirrorConfigServer;
import com.nortetix.mirror.model.MirrorSyncException;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.swing.ListModelWrapper;
import com.nortetix.swing.SwingWaiter;

import java.awt.Component;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.jdesktop.swingworker.SwingWorker;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class ClientNodeInfo
{
	@NonNls
	private static final Logger log = Logger.getLogger(ClientNodeInfo.class.getName());
	private final MirrorConfigServer configServer;
	private IDatabaseType databaseType;
	private DatabaseProperties databaseProperties;
	private ServerInfoCached serverInfoCached;
	/**
	 * Filled by getDatabaseProperties(String): the first lookup of a name stores whatever
	 * databaseProperties holds at that moment, so the name keeps that object even if the field
	 * later changes.
	 */
	private Map<String, DatabaseProperties> databasePropertiesByName = new HashMap<>();
	private ListModelWrapper<TableConfig> tableConfigs;
	/**
	 * Null until setAllTableNames is called; the constructor never sets it.
	 */
	private ListModelWrapper<String> allTableNames;
	@NonNls
	private static ResourceBundle myBundle = ResourceBundle.getBundle("com.nortetix.strings");

	/**
	 * databaseProperties may be null, which leaves databaseType null; a fresh cache is created in
	 * either case.
	 */
	public ClientNodeInfo(final MirrorConfigServer configServer,
												final DatabaseProperties databaseProperties,
												final ListModelWrapper<TableConfig> tableConfigs)
	{
		this.configServer = configServer;
		this.databaseProperties = databaseProperties;
		this.databaseType = databaseProperties == null ? null : databaseProperties.getType();

		this.tableConfigs = tableConfigs;

		serverInfoCached = new ServerInfoCached();
	}

	public IDatabaseType getDatabaseType()
	{
		return databaseType;
	}

	public ListModelWrapper<String> getAllTableNames()
	{
		return allTableNames;
	}

	public void setAllTableNames(final ListModelWrapper<String> allTableNames)
	{
		this.allTableNames = allTableNames;
	}

	/**
	 * The comparison is by identity, so passing the current type keeps the existing properties and
	 * cache. Passing null clears both, after which getServerInfoCached returns null.
	 */
	public void setDatabaseType(final IDatabaseType databaseType)
	{
		if (databaseType == this.databaseType)
		{
			return;
		}

		this.databaseType = databaseType;
		if (databaseType != null)
		{
			databaseProperties = databaseType.createDatabaseProperties();
			serverInfoCached = new ServerInfoCached();
		}
		else
		{
			databaseProperties = null;
			serverInfoCached = null;
		}
	}

	/**
	 * A null name returns null without touching the map.
	 */
	public DatabaseProperties getDatabaseProperties(final String databaseName)
	{
		if (databaseName == null) return null;

		// todo databaseProperties maybe shared?
		DatabaseProperties result = databasePropertiesByName.get(databaseName);
		if (result == null)
		{
			databasePropertiesByName.put(databaseName, result = databaseProperties);
		}

		return result;
	}


	public ServerInfoCached getServerInfoCached()
	{
		return serverInfoCached;
	}

	public ListModelWrapper<TableConfig> getTableConfigs()
	{
		return tableConfigs;
	}

	public DatabaseProperties getDatabaseProperties()
	{
		return databaseProperties;
	}

	/**
	 * Callers must know the properties are SqlProperties; otherwise the cast throws
	 * ClassCastException.
	 */
	public SqlProperties getDatabasePropertiesJdbc()
	{
		return (SqlProperties) databaseProperties;
	}

	public void setDatabaseProperties(DatabaseProperties databaseProperties)
	{
		this.databaseProperties = databaseProperties;
	}

	public String getName()
	{
		return databaseProperties == null ? "[unnamed]" : databaseProperties.getName();
	}

	public final class ServerInfoCached
	{
		/**
		 * Keys are databases in server order. A null value means that database's tables have not
		 * been fetched yet, and a null map means nothing is fetched or invalidate() was called.
		 */
		private transient LinkedHashMap<DatabaseInfo, LinkedHashMap<String, TableInfo>> cache;

		/**
		 * With a null parent, the server is called synchronously on the current thread; otherwise
		 * the call runs in a SwingWorker behind a progress dialog. A copy of the keys is returned,
		 * so callers cannot alter the cache.
		 */
		public List<DatabaseInfo> getDatabaseNames(Component parentComponent) throws RemoteException, CanceledException, MirrorSyncException
		{
			if (cache == null)
			{
				log.info("Fetching list of databases from server");
				final List<DatabaseInfo> databaseNames;
				if (parentComponent == null)
				{
					databaseNames = configServer.getDatabases(databaseProperties);
				}
				else
				{
					try
					{
						databaseNames = new SwingWaiter<>(new SwingWorker<List<DatabaseInfo>, Object>()
						{
							@Override
							protected List<DatabaseInfo> doInBackground() throws Exception
							{
								return configServer.getDatabases(databaseProperties);
							}
						}, parentComponent, myBundle.getString("gui.fetching.database.names"), myBundle.getString("gui.gathering.database.metadata")).execute();
					}
					catch (final ExecutionException e)
					{
						// A MirrorSyncException from the worker is rethrown as is; any other
						// cause, including a RemoteException, is wrapped in a RuntimeException.
						final Throwable cause = e.getCause();
						if (cause instanceof MirrorSyncException)
						{
							throw (MirrorSyncException) e.getCause();
						}
						else
						{
							throw new RuntimeException(e.getCause());
						}
					}
				}

				// Each database starts with a null table map, which marks it for a later
				// getTableNames fetch.
				cache = new LinkedHashMap<>(databaseNames.size());
				for (DatabaseInfo eachDatabaseName : databaseNames)
				{
					cache.put(eachDatabaseName, null);
				}
			}

			return new ArrayList<>(cache.keySet());
		}

		public Collection<String> getTableNames(final Component parentComponent, final DatabaseInfo dbInfo) throws RemoteException, CanceledException, MirrorSyncException
		{
			// Called first so that cache is non-null below.
			getDatabaseNames(parentComponent);

			// This test is true both for a database not fetched yet and for a dbInfo absent from
			// the list, including null; either way the fetch runs and its result is stored under
			// that key.
			if (cache.get(dbInfo) == null)
			{
				final Collection<String> tableNames;
				try
				{
					// Doubling apostrophes makes MessageFormat print them literally: bundle text
					// Can't becomes Can''t and is shown as Can't. The server request uses the
					// node's databaseProperties, while dbInfo only serves as the cache key and the
					// dialog text.
					tableNames = new SwingWaiter<>(new SwingWorker<Collection<String>, Object>()
					{
						@Override
						protected Collection<String> doInBackground() throws Exception
						{
							return configServer.getTableNames(databaseProperties);
						}
					}, parentComponent, MessageFormat.format(myBundle.getString("gui.fetching.table.names").replace("'", "''"), dbInfo == null ? null : dbInfo.getDbName()), myBundle.getString("gui.gathering.database.metadata")).execute();
				}
				catch (final ExecutionException e)
				{
					if (e.getCause() instanceof MirrorSyncException)
					{
						throw (MirrorSyncException) e.getCause();
					}
					else
					{
						throw new RuntimeException(e.getCause());
					}
				}

				final LinkedHashMap<String, TableInfo> newMap = new LinkedHashMap<>();
				for (String eachTableName : tableNames)
				{
					newMap.put(eachTableName, null);
				}
				cache.put(dbInfo, newMap);
			}

			return new ArrayList<>(cache.get(dbInfo).keySet());
		}

		public Collection<String> getTableNames(@Nullable final Component parentComponent, final String dbName) throws MirrorSyncException, RemoteException, CanceledException
		{
			// Names are matched case-insensitively. When no database matches, the lookup yields
			// null, and the tables are cached under a null key.
			return this.getTableNames(parentComponent, databaseInfoWithName(parentComponent, dbName));
		}

		private DatabaseInfo databaseInfoWithName(Component parentComponent, final String dbName) throws MirrorSyncException, RemoteException, CanceledException
		{
			for (DatabaseInfo eachDatabaseInfo : getDatabaseNames(parentComponent))
			{
				if (eachDatabaseInfo.getDbName().equalsIgnoreCase(dbName))
				{
					return eachDatabaseInfo;
				}
			}
			return null;
		}

		/**
		 * The next call to either getter fetches everything again from the server.
		 */
		public void invalidate()
		{
			cache = null;
		}
	}
}
