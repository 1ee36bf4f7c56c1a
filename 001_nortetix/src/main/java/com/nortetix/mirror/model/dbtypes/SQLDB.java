package com.nortetix.mirror.model.dbtypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.mirror.model.AutoEnter;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType2;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SqlProperties;

import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Description: The abstract super for SQL database-type objects.
 */
public abstract class SQLDB extends DatabaseType2 {
	private static final long serialVersionUID = 1L;

	public SQLDB(final String name, final DatabaseClassification databaseClassification, final boolean fileMakerJDBC, final boolean supportsSchemaModification, @Nullable final String selectionInfo, final boolean supportsListDatabases, final boolean supportsSchema, final boolean canBeHub, final boolean canCreateSchema) {
		super(name, databaseClassification, fileMakerJDBC, supportsSchemaModification, selectionInfo, supportsListDatabases, supportsSchema, canBeHub, true, true, true, canCreateSchema);
	}

	/**
	 * Create the database properties for this type. If the type is a {@link DatabaseClassification#directory}, then should
	 * create the SQL referenced object. If not then it should create a database properties class for this type.
	 *
	 * @return The new database properties
	 */
	@Override
	public DatabaseProperties createDatabaseProperties() {
		return new SqlProperties(UUID.randomUUID()) {
			@JsonIgnore
			@Override
			public IDatabaseType getType() {
				return SQLDB.this;
			}
		};
	}

	@Override
	public String getDatabaseConfigPanelClassName() {
		return "com.nortetix.mirror.config.client.SqlServerConfig";
	}

	/**
	 * Return the classification for this database type.  This describes is it a JDBC connection, FileMaker connection or other types. This indicates
	 * what sort of configuration to use and what functionality to enable/disable.
	 *
	 * @return The database classification
	 */
	@Override
	public DatabaseClassification getDatabaseClassification() {
		return DatabaseClassification.jdbc;
	}

	@Override
	public Optional<com.nortetix.mirror.model.ColumnInfo> convertToDatabaseColumn(final com.nortetix.mirror.model.ColumnInfo column, @Nullable final String fallbackName) {
		Optional<com.nortetix.mirror.model.ColumnInfo> result = super.convertToDatabaseColumn(column, fallbackName);
		if (result.isPresent()) {
			com.nortetix.mirror.model.ColumnInfo columnInfo = result.get();
			if (columnInfo.getAutoEnter() == AutoEnter.ModificationAccountName) {
				columnInfo.setAutoEnter(AutoEnter.None);
				columnInfo.setNullable(true);
			}
		}
		return result;
	}

	/**
	 * Return true if this database type can detect a creation timestamp
	 *
	 * @return True if this database type can detect a creation timestamp
	 */
	@Override
	public boolean canDetectCreationTimestamp() {
		return false;
	}

	/**
	 * Return true if this database type can detect a modification timestamp
	 *
	 * @return True if this database type can detect a modification timestamp
	 */
	@Override
	public boolean canDetectModificationTimestamp() {
		return false;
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

	/**
	 * Return true if this database type supports the custom qualifier for the given properties
	 *
	 * @param properties The database properties being used
	 * @return True if this database type supports the custom qualifier for the given properties
	 */
	@Override
	public boolean supportsCustomQualifier(final DatabaseProperties properties) {
		return true;
	}
}
