package com.nortetix.mirror.model.dbtypes;

import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;
import com.nortetix.mirror.model.FMServerProperties;

import java.util.UUID;

/**
 * An FM Server type.
 */
public class ZuluFileMakerServer extends DatabaseType2 {
	public ZuluFileMakerServer() {
		super("FileMaker Server", DatabaseClassification.fmServer, false, false,
				"This communicates with the FileMaker Web Publishing using XML. It is layout-based, which means that you must create layouts with all of the fields that you wish to sync.", true, false, true, true, true, true, false);
	}

	/**
	 * Return true if this database type can detect a creation timestamp
	 *
	 * @return True if this database type can detect a creation timestamp
	 */
	@Override
	public boolean canDetectCreationTimestamp() {
		return true;
	}

	/**
	 * Return true if this database type can detect a modification timestamp
	 *
	 * @return True if this database type can detect a modification timestamp
	 */
	@Override
	public boolean canDetectModificationTimestamp() {
		return true;
	}

	/**
	 * <p>Create the database properties for this type. If the type is a {@link DatabaseClassification#directory}, then should
	 * create the SQL referenced object. If not then it should create a database properties class for this type.</p>
	 *
	 * @return The new database properties
	 */
	@Override
	public DatabaseProperties createDatabaseProperties() {
		return new FMServerProperties(this, UUID.randomUUID());
	}

	/**
	 * Return true if the plug-in supports being part of a multi-spoke
	 *
	 * @return True if the plug-in supports the multi-spoke
	 */
	@Override
	public boolean supportsMultiSpoke() {
		return true;
	}

	@Override
	public String getDatabaseClassName() {
		return "com.nortetix.fmcaldav.ZuluDatabase";
	}

	@Override
	public String getServerInfoClassName() {
		return "com.nortetix.fmcaldav.ZuluServerInfo";
	}

	/**
	 * If this database supports schema, then get the class name for the panel used to configure the schema
	 *
	 * @return The class name for the panel used to configure the schema
	 */
	@Override
	public String getDatabaseConfigPanelClassName() {
		throw(new AbstractMethodError("This feature has not been implemented yet."));
	}

	/**
	 * Return the classification for this database type.  This describes is it a JDBC connection, FileMaker connection or other types. This indicates
	 * what sort of configuration to use and what functionality to enable/disable.
	 *
	 * @return The database classification
	 */
	@Override
	public DatabaseClassification getDatabaseClassification() {
		return DatabaseClassification.fmServer;
	}
}
