package com.nortetix.mirrorsync.imap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.mirror.model.DatabaseClassification;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;

import java.io.Serializable;
import java.util.UUID;

import javax.swing.ImageIcon;

/**
 * <p>
 * Description: The delegate for IMAP support.
 * </p>
 */
public class IMAP implements IDatabaseType, Serializable {
	private static final long serialVersionUID = 8297242707356515030L;

	private transient ImageIcon imageIcon;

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
	 * Create the database properties for this type. If the type is a {@link DatabaseClassification#directory}, then should
	 * create the SQL referenced object. If not then it should create a database properties class for this type.
	 *
	 * @return The new database properties
	 */
	@Override
	public DatabaseProperties createDatabaseProperties() {
		return new IMAPProperties(this, UUID.randomUUID());
	}

	/**
	 * Return true if the plug-in supports being part of a multi-spoke
	 *
	 * @return True if the plug-in supports the multi-spoke
	 */
	@Override
	public boolean supportsMultiSpoke() {
		return false;
	}

	@Override
	public String getDatabaseClassName() {
		return "com.nortetix.mirrorsync.imap.IMAPDatabase";
	}

	@Override
	public String getServerInfoClassName() {
		return "com.nortetix.mirrorsync.imap.IMAPServerInfo";
	}

	/**
	 * Return true if schema creation is supported
	 *
	 * @return True, if schema creation is supported
	 */
	@Override
	public boolean isSchemaCreationSupported() {
		return false;
	}

	@JsonIgnore
	@Override
	public ImageIcon getIcon() {
		if (imageIcon == null) {
			imageIcon = ClassUtils.getResource(getClass(), "imap.png").map(ImageIcon::new).orElse(null);
		}
		return imageIcon;
	}

	/**
	 * If this database supports schema, then get the class name for the panel used to configure the schema
	 *
	 * @return The class name for the panel used to configure the schema
	 */
	@Override
	public String getDatabaseConfigPanelClassName() {
		return "com.nortetix.mirrorsync.imap.client.IMAPDatabaseConfigPanel";
	}

	/**
	 * Return the classification for this database type.  This describes is it a JDBC connection, FileMaker connection or other types. This indicates
	 * what sort of configuration to use and what functionality to enable/disable.
	 *
	 * @return The database classification
	 */
	@Override
	public DatabaseClassification getDatabaseClassification() {
		return DatabaseClassification.imap;
	}

	/**
	 * If this database type understands JDBC field types (like char, decimal, etc)
	 *
	 * @return If this database type understands JDBC field types
	 */
	@Override
	public boolean isUnderstandsFieldTypes() {
		return false;
	}

	/**
	 * If this type requires a modification timestamp
	 *
	 * @return If this type requires a modification timestamp
	 */
	@Override
	public boolean isRequiresModificationTimestamp() {
		return false;
	}

	@Override
	public String getSelectionInfo() {
		return null;
	}

	@Override
	public boolean isFileMakerJdbc() {
		return false;
	}

	@Override
	public boolean isSupportsListDatabases() {
		return false;
	}

	@Override
	public boolean isCanBeHub() {
		return true;
	}

	@Override
	public boolean isCanBeSpoke() {
		return false;
	}

	@Override
	public boolean supportsSchemaModification() {
		return false;
	}

	@Override
	public boolean isSupportsSchema() {
		return false;
	}

	@Override
	public boolean isConfigureFields() {
		return false;
	}

	@Override
	public String getName() {
		return "Email (IMAP)";
	}

	@Override
	public String getSelectionName() {
		return getName();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
