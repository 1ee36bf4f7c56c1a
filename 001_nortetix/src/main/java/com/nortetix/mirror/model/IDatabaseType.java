/*
 * Describes a kind of database: its capabilities, icon and names, the class names of its
 * implementation and configuration panels, and hooks for mapping column names. Jackson stores the
 * implementing class's name in a "dbType" property, so a saved value is read back as the same
 * implementation.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo( use = JsonTypeInfo.Id.CLASS, property = "dbType" )
public interface IDatabaseType {

	ImageIcon getIcon();

	boolean isFileMakerJdbc();

	boolean canDetectCreationTimestamp();

	boolean canDetectModificationTimestamp();

	String getSelectionInfo();

	boolean isSupportsListDatabases();

	boolean isCanBeHub();

	boolean isCanBeSpoke();

	DatabaseProperties createDatabaseProperties();

	boolean supportsSchemaModification();

	boolean supportsMultiSpoke();

	boolean isSupportsSchema();

	/**
	 * Defaults to the same answer as isConfigureFields.
	 */
	default boolean isPrimaryKeySelectable() {
		return isConfigureFields();
	}

	boolean isConfigureFields();

	boolean isSchemaCreationSupported();

	String getName();

	String getSelectionName();

	String getDatabaseClassName();

	String getDatabaseConfigPanelClassName();

	default String getDatabasePostConfigPanelClassName() {
		return null;
	}

	DatabaseClassification getDatabaseClassification();

	boolean isUnderstandsFieldTypes();

	boolean isRequiresModificationTimestamp();

	String getServerInfoClassName();

	default boolean isDynamicTables() {
		return false;
	}

	default boolean isDynamicFields() {
		return false;
	}

	default Optional<ColumnInfo> getColumnWithName( TableInfo destInfo, String name, boolean exactMatch ) {
		return destInfo.getColumnWithName( name, exactMatch );
	}

	/**
	 * The default never returns empty: it wraps the column unchanged and ignores fallbackName.
	 */
	default Optional<ColumnInfo> convertToDatabaseColumn( ColumnInfo column, @Nullable String fallbackName ) {
		return Optional.of( column );
	}

	default String convertToDatabaseColumnName( @NotNull String identifier ) {
		return identifier;
	}
}
