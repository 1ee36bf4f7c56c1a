/*
 * An abstract base that describes a kind of database through fixed capability flags, a
 * classification and a display name. The public constructor sets all of these once, and the
 * IDatabaseType getters expose them, several of those getters being final. Only canBeSpoke can
 * change after construction. The icon is loaded lazily and is transient, so after Java
 * deserialization it is null and gets loaded again. Identity depends on the concrete class: two
 * instances of the same class are equal whatever their names or flags.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nortetix.infrastructure.ClassUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.Nullable;

public abstract class DatabaseType2 implements IDatabaseType, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger( DatabaseType2.class.getName() );

    /**
     * Transient, so it is not serialized. getIcon fills it on first use.
     */
    private transient ImageIcon icon;
    private final boolean isSchemaCreationSupported;
    private final boolean isFileMakerJdbc;
    private final String selectionInfo;
    private final boolean supportsSchemaModification;
    private final boolean supportsListDatabases;
    private final boolean canBeHub;
    private final boolean supportsSchema;
    private final boolean understandsFieldTypes;
    private final boolean requiresModificationTimestamp;
    private final DatabaseClassification classification;
    private final boolean configureFields;
    private final String name;
    /**
     * The only flag that can change after construction. It starts as true.
     */
    private boolean canBeSpoke = true;

    /**
     * Callers pass twelve positional values, in an order different from the field order; for
     * example, understandFieldTypes comes right before canCreateSchema at the end. Swapping two of
     * the boolean arguments still compiles without any error.
     */
    public DatabaseType2(String name, DatabaseClassification classification, boolean fileMakerJdbc, boolean supportsSchemaModification,
                         @Nullable String selectionInfo, boolean supportsListDatabases, boolean supportsSchema, boolean canBeHub,
                         boolean configureFields, boolean requiresModificationTimestamp, boolean understandFieldTypes,
                         boolean canCreateSchema) {
        this.name = name;
        this.isFileMakerJdbc = fileMakerJdbc;
        this.supportsSchemaModification = supportsSchemaModification;
        this.selectionInfo = selectionInfo;
        this.supportsListDatabases = supportsListDatabases;
        this.supportsSchema = supportsSchema;
        this.canBeHub = canBeHub;
        this.configureFields = configureFields;
        this.classification = classification;
        this.requiresModificationTimestamp = requiresModificationTimestamp;
        this.understandsFieldTypes = understandFieldTypes;
        this.isSchemaCreationSupported = canCreateSchema;
    }

    /**
     * Sets every flag to false and leaves name, classification and selectionInfo null.
     */
    private DatabaseType2() {
        isSchemaCreationSupported = false;
        this.isFileMakerJdbc = false;
        this.selectionInfo = null;
        this.supportsSchemaModification = false;
        this.supportsListDatabases = false;
        this.canBeHub = false;
        this.supportsSchema = false;
        this.understandsFieldTypes = false;
        this.requiresModificationTimestamp = false;
        this.classification = null;
        this.configureFields = false;
        this.name = null;
    }

    @JsonIgnore
    @Override
    public ImageIcon getIcon() {
        if (icon == null) {
            // The resource path comes from the class's simple name. For example, a subclass named
            // GenericSQL loads "/com/nortetix/mirror/model/images/GenericSQL.png". A nested class
            // keeps its Outer$Inner form.
            String unqualifiedName = getClass().getName();
            unqualifiedName = unqualifiedName.substring( unqualifiedName.lastIndexOf( '.' ) + 1 );
            try {
                // When the resource is absent, icon stays null and is looked up again on the next
                // call. An exception, by contrast, leaves an empty ImageIcon that is cached.
                icon = ClassUtils.getResource(getClass(), "/com/nortetix/mirror/model/images/" + unqualifiedName + ".png")
                        .map(ImageIcon::new)
                        .orElse(null);
            } catch (Exception e) {
                log.log( Level.WARNING, "Could not load icon for " + this );
                icon = new ImageIcon();
            }
        }
        return icon;
    }

    @Override 
    public boolean isUnderstandsFieldTypes(){
        return understandsFieldTypes;
    }

    @Override 
    public boolean isRequiresModificationTimestamp(){
        return requiresModificationTimestamp;
    }

    @Override
    public final boolean isFileMakerJdbc() {
        return isFileMakerJdbc;
    }

    @Override
    public final String getSelectionInfo() {
        return selectionInfo;
    }

    @Override
    public final boolean isSupportsListDatabases() {
        return supportsListDatabases;
    }

    @Override
    public final boolean isCanBeHub() {
        return canBeHub;
    }

    @Override
    public boolean isSchemaCreationSupported() {
        return isSchemaCreationSupported;
    }

    @Override
    public boolean isCanBeSpoke() {
        return canBeSpoke;
    }

    public void setCanBeSpoke( boolean canBeSpoke ) {
        this.canBeSpoke = canBeSpoke;
    }

    public boolean supportsCustomQualifier( DatabaseProperties properties ) {
        // Returns false for every properties argument. Subclasses override this to accept custom
        // qualifiers.
        return false;
    }
    
    @Override
    public String toString() {
        // Returns the display name, so an instance built with a null name prints as "null".
        return name;
    }

    @Override
    public DatabaseClassification getDatabaseClassification() {
        return classification;
    }

    @Override
    public final boolean supportsSchemaModification() {
        return this.supportsSchemaModification;
    }

    @Override
    public final boolean isSupportsSchema() {
        return supportsSchema;
    }

    @Override
    public final boolean isConfigureFields() {
        return configureFields;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public String getSelectionName() {
        // Returns the plain name by default. Subclasses can override it to show a different label
        // when a database type is being chosen.
        return getName();
    }

    // Instances of the same class are treated as equal, regardless of their name
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only the fully qualified class names are compared, so name, flags and canBeSpoke play no
        // part; for example, two GenericSQL instances with different names are equal.
        return (obj != null && obj.getClass().getName().equals(this.getClass().getName()));
    }

}
