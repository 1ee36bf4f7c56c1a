/*
 * Holds the sync configuration for one table: its names, up to two primary key columns, timestamp,
 * writeback and deleted columns, the ordered data columns, foreign keys, and options such as sync
 * direction, conflict strategy and deletion behaviour. A config is built empty, from a TableInfo
 * snapshot, or from explicit columns, which validates at once. Later, refreshFrom re-resolves the
 * stored columns by name against a fresh TableInfo and puts MISSING_COLUMN wherever a column can
 * no longer be matched. validate then rejects a config with no primary key, or with missing
 * columns the database type cannot tolerate. Many setters report changes through a lazily created,
 * transient PropertyChangeSupport that clone drops.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.shared.Bool;
import com.nortetix.sync.SyncDirection;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ordered by table name through compareTo. Serialized with the default field mechanism, and
 * readObject repairs fields that older streams lack.
 */
public class TableConfig implements Serializable, Comparable<TableConfig>, Cloneable {
    private static final long serialVersionUID = 5L;
    private static final Logger log = Logger.getLogger(TableConfig.class.getName());

    /**
     * Placeholder put into column lists where a configured column cannot be matched.
     * replaceListFrom and validate recognise it by its name as well as by identity, so a
     * deserialized copy of it still counts as missing.
     */
    public static final ColumnInfo MISSING_COLUMN = new ColumnInfo("MISSING_COLUMN", Types.VARCHAR, false);

    private String tableName;
    private String tableIdentifier;
    @Getter
    @NotNull
    private List<ForeignKeyInfo> foreignKeys;
    /**
     * Transient, so it is false after deserialization. It is set only by the full constructor and
     * setHub, and clone copies it.
     */
    private transient boolean hub;
    private String tableOccurrenceName;
    private String pkGenerationSql;
    private String customWhereClause;
    private boolean customWhereClauseDistinct = false;
    /**
     * Stays null until set. refreshFrom adopts the TableInfo's mod stamp column when this is null.
     */
    @Nullable
    private ColumnInfo modTimestampColumn;
    private ColumnInfo creationTimestampColumn;
    private ColumnInfo writeback;
    /**
     * Please use getDeletionOption instead so that we handle nulls properly
     */
    @Nullable private DeletionOption deletionOption = DeletionOption.bothDirections;
    @Nullable
    @Getter
    @Setter
    private ColumnInfo deletedColumn;

    @NotNull
    private List<ColumnInfo> dataColumns;

    @Nullable
    private String tableSchemaHash;
    /**
     * Holds zero to two entries: index 0 backs getPrimaryKey1 and index 1 backs getPrimaryKey2.
     * The setters keep the list dense, so a second key never sits without a first.
     */
    private List<ColumnInfo> primaryKeys;
    // Not serialized; created lazily by getPcs()
    private transient PropertyChangeSupport pcs = null;

    /**
     * Read through getSyncDirection. setSyncDirection keeps syncDirectionLabel matched to it.
     */
    private SyncDirection syncDirection2;
    private ConflictStrategy conflictStrategy = ConflictStrategy.UserPicks;
    private boolean uuid = false;
    private boolean autoMergeEnabled = true;
    private String syncDirectionLabel;
    private boolean preserveModification = false;
    /**
     * Returned directly by getIgnoredFields, so callers change it in place. readObject replaces a
     * null left by streams that lack it.
     */
    private Set<String> ignoredFields = new HashSet<>();
    /**
     * Loaded when the class initialises. ResourceBundle.getBundle throws MissingResourceException
     * if the bundle cannot be found, which makes class initialisation fail.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.strings");
    private boolean createSchema;
    private boolean duplicate = false;
    private boolean virtual = false;
    /**
     * Only a switch from false to true prunes columns (see setLimitedToFieldsOnLayout).
     * refreshFrom and validate both consult it.
     */
    private boolean limitedToFieldsOnLayout = false;

    /**
     * Leaves tableName and the other column fields null. A caller must set at least a primary key
     * before validate can pass.
     */
    public TableConfig() {
        this.primaryKeys = new ArrayList<>(2);
        this.foreignKeys = new LinkedList<>();
        this.dataColumns = new LinkedList<>();
        // Goes through the setter rather than assigning the field, so syncDirectionLabel is filled
        // from the resource bundle as well.
        setSyncDirection(SyncDirection.readWrite);
    }

    /**
     * Copies the table's detected structure. Each Optional column that is absent becomes null, so
     * a table without a second key leaves the primary key list with one entry or none.
     */
    public TableConfig(@NotNull TableInfo tableInfo) {
        this();
        setTableName(tableInfo.getTableName());
        setTableOccurrenceName(tableInfo.getTableOccurrenceName());
        setPrimaryKey1(tableInfo.getPkColumn1().orElse(null));
        setPrimaryKey2(tableInfo.getPkColumn2().orElse(null));
        // UUID mode is chosen only for a writeable first key that is not sequential. A writeable
        // key with a UUID auto-enter gives true, a sequential key gives false, and a table with no
        // first key gives false.
        setUUID(tableInfo.getPkColumn1().map(col -> col.getAutoEnter() != AutoEnter.Sequential && col.isWriteable()).orElse(false));
        setModTimeColumn(tableInfo.getModStampColumn().orElse(null));
        setCreationTimestampColumn(tableInfo.getCreationStampColumn().orElse(null));
        setTableSchemaHash(tableInfo.getTableSchemaHash());
        // Appends into this config's own fresh list, so the TableInfo's list is not shared.
        getForeignKeys().addAll(tableInfo.getForeignKeys());
        tableInfo.getWriteback().ifPresent(this::setWriteback);
    }

    /**
     * super.clone copies references. The foreign keys, columns, column lists and ignored-field set are
     * therefore replaced with copies, so edits to them on the clone do not reach this config.
     */
    @Override
    public TableConfig clone() {
        try {
            // super.clone copies every field, including transient ones such as hub and pcs, before
            // the replacements below.
            TableConfig result = (TableConfig) super.clone();
            // Reset so the clone gets its own listeners on first use instead of notifying this
            // config's listeners.
            result.pcs = null;
            result.foreignKeys = new LinkedList<>();
            // ForeignKeyInfo.clone is declared to return Object here, hence the cast.
            foreignKeys.stream().map(fk -> (ForeignKeyInfo) fk.clone()).forEach(result.foreignKeys::add);
            if (modTimestampColumn != null) {
                result.modTimestampColumn = modTimestampColumn.clone();
            }
            if (creationTimestampColumn != null) {
                result.creationTimestampColumn = creationTimestampColumn.clone();
            }
            if (writeback != null) {
                result.writeback = writeback.clone();
            }
            if (deletedColumn != null) {
                result.deletedColumn = deletedColumn.clone();
            }
            result.dataColumns = dataColumns.stream().map(ColumnInfo::clone).collect(Collectors.toList());
            result.primaryKeys = primaryKeys.stream().map(ColumnInfo::clone).collect(Collectors.toList());
            result.ignoredFields = new HashSet<>(ignoredFields);
            return result;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Does not chain to this(), but field initialisers still run, so ignoredFields,
     * conflictStrategy and the flags get their defaults before these assignments.
     */
    public TableConfig(@NotNull final String tableName,
                       @Nullable final String tableOccurrenceName,
                       @NotNull ColumnInfo primaryKey1,
                       @Nullable ColumnInfo primaryKey2,
                       @Nullable final ColumnInfo modTimestampColumn,
                       @Nullable final ColumnInfo creationTimestampColumn,
                       @NotNull final List<ColumnInfo> dataColumns,
                       @NotNull List<ForeignKeyInfo> foreignKeys,
                       boolean hub,
                       SyncDirection syncDirection,
                       ConflictStrategy conflictStrategy,
                       boolean uuid,
                       boolean autoMergeEnabled) throws FeedbackException {
        this.tableName = tableName;
        this.tableOccurrenceName = tableOccurrenceName;
        this.modTimestampColumn = modTimestampColumn;
        this.creationTimestampColumn = creationTimestampColumn;
        // The data column list is copied. The foreign key list on the next line is kept as the
        // caller's own list, so later changes to it show here.
        this.dataColumns = new ArrayList<>(dataColumns);
        this.foreignKeys = foreignKeys;
        this.hub = hub;

        // Must exist before setPrimaryKey1 and setPrimaryKey2, which index into it.
        primaryKeys = new ArrayList<>(2);
        setPrimaryKey1(primaryKey1);
        setPrimaryKey2(primaryKey2);

        // Also fills syncDirectionLabel from the resource bundle. A direction outside the four
        // mapped values leaves the label null.
        setSyncDirection(syncDirection);
        setConflictStrategy(conflictStrategy);
        setUUID(uuid);
        setAutoMergeEnabled(autoMergeEnabled);
        // Passing null as dbType means any MISSING_COLUMN among the columns throws here. The hub
        // flag only changes the wording of that message.
        validate(true, null);
    }


    @NotNull
    public List<ColumnInfo> getDataColumns() {
        // A read-only view that still reflects later changes made through addDataColumn and
        // clearDataColumns.
        return Collections.unmodifiableList(dataColumns);
    }

    public void clearDataColumns() {
        dataColumns.clear();
    }

    public void addDataColumn(@NotNull final ColumnInfo columnToAdd) {
        dataColumns.add(columnToAdd);
    }

    /**
     * @param columnToRemove - column to remove
     */
    @Deprecated
    public void removeDataColumn(final ColumnInfo columnToRemove) {
        // List.remove drops only the first element that equals the argument.
        dataColumns.remove(columnToRemove);
    }

    public boolean dataColumnsContain(ColumnInfo whichColumn) {
        return dataColumns.contains(whichColumn);
    }

    public int getDataColumnsCount() {
        return dataColumns.size();
    }



    @Nullable
    public ColumnInfo getModTimeColumn() {
        return modTimestampColumn;
    }

    public String getPkGenerationSql() {
        return pkGenerationSql;
    }

    public void setPkGenerationSql(String pkGenerationSql) {
        this.pkGenerationSql = pkGenerationSql;
    }

    public String getCustomWhereClause() {
        return customWhereClause;
    }

    public void setCustomWhereClause(String customWhereClause) {
        // The old value in the argument list is evaluated before the assignment, so listeners
        // receive the real previous value. PropertyChangeSupport sends no event when the old and
        // new values are equal and non-null.
        getPcs().firePropertyChange("customWhereClause", this.customWhereClause, this.customWhereClause = customWhereClause);
    }

    public boolean isCustomWhereClauseDistinct() {
        return customWhereClauseDistinct;
    }

    public void setCustomWhereClauseDistinct(boolean customWhereClauseDistinct) {
        getPcs().firePropertyChange("customWhereClauseDistinct", this.customWhereClauseDistinct, this.customWhereClauseDistinct = customWhereClauseDistinct);
    }

    @Nullable
    public String getTableSchemaHash() {
        return tableSchemaHash;
    }

    public void setTableSchemaHash(@Nullable String tableSchemaHash) {
        this.tableSchemaHash = tableSchemaHash;
    }

    @NotNull
    public String getTableName() {
        return tableName;
    }

    @NotNull
    public String getTableIdentifier() {
        return tableName;
    }

    @Override
    public String toString() {
        return tableName;
    }

    public void setTableName(@Nullable final String tableName) {
        this.tableName = tableName;
    }

    public void setModTimeColumn(@Nullable final ColumnInfo modTimestampColumn) {
        getPcs().firePropertyChange("modTimestampColumn", this.modTimestampColumn, this.modTimestampColumn = modTimestampColumn);
    }

    public void setCreationTimestampColumn(@Nullable ColumnInfo creationTimestampColumn) {
        this.creationTimestampColumn = creationTimestampColumn;
    }

    @Nullable
    public ColumnInfo getCreationTimestampColumn() {
        return creationTimestampColumn;
    }

    public void setWriteback(ColumnInfo writeback) {
        this.writeback = writeback;
    }

    @Nullable
    public ColumnInfo getWriteback() {
        return writeback;
    }

    public void setHub(final boolean hub) {
        this.hub = hub;
    }

    /**
     * @return the first primary key column, or null if none is set
     */
    @Nullable
    public ColumnInfo getPrimaryKey1() {
        if (primaryKeys.isEmpty()) {
            return null;
        }
        return primaryKeys.get(0);
    }

    /**
     * A null argument removes index 0, which moves any second key into the first slot. For
     * example, [A, B] becomes [B], and getPrimaryKey1 then returns B.
     */
    public final void setPrimaryKey1(@Nullable final ColumnInfo primaryKey1) {
        if (primaryKey1 == null) {
            if (primaryKeys.isEmpty()) {
                return;
            }
            primaryKeys.remove(0);
        } else if (primaryKeys.isEmpty()) {
            primaryKeys.add(primaryKey1);
        } else {
            primaryKeys.set(0, primaryKey1);
        }
    }

    /**
     * @return the second primary key column, or null if none is set
     */
    @Nullable
    public ColumnInfo getPrimaryKey2() {
        if (primaryKeys.size() < 2) {
            return null;
        }
        return primaryKeys.get(1);
    }

    /**
     * With an empty list, a non-null argument is appended at index 0 and so becomes the first key.
     * For example, [] becomes [X], and getPrimaryKey2 still returns null.
     */
    public final void setPrimaryKey2(@Nullable final ColumnInfo primaryKey2) {
        if (primaryKey2 == null) {
            if (primaryKeys.size() < 2) {
                return;
            }
            primaryKeys.remove(1);
        } else if (primaryKeys.size() < 2) {
            primaryKeys.add(primaryKey2);
        } else {
            primaryKeys.set(1, primaryKey2);
        }
    }

    /**
     * True when any primary key column also appears among the data columns, compared with equals.
     */
    public boolean isPrimaryKeysSharedWithData() {
        return !Collections.disjoint(dataColumns, primaryKeys);
    }


    /**
     * Builds a new list that the caller may change freely. The dense primary key list guarantees
     * that a second key is present only alongside a first.
     */
    public List<ColumnInfo> getPrimaryKeys() {
        ArrayList<ColumnInfo> result = new ArrayList<>(2);
        if (getPrimaryKey1() != null) {
            result.add(getPrimaryKey1());
            if (getPrimaryKey2() != null) {
                result.add(getPrimaryKey2());
            }
        }
        return result;

    }

    public String getTableOccurrenceName() {
        return tableOccurrenceName;
    }

    /**
     * Updates all the column information and the tableOccurrenceName to match the TableInfo.
     * In the case that we've configured the table to only allow editing of fields on the
     * sync layout, data columns not on the layout are replaced by MISSING_COLUMN.
     *
     * @param info          - a TableInfo object with the current table definition.
     * @param dynamicFields - if true, the columns are left unchanged and only the schema hash
     *                      and table occurrence name are updated.
     */
    public void refreshFrom(TableInfo info, boolean dynamicFields) {
        if (!dynamicFields) {
            // Primary keys are always kept, even if they aren't on the layout.
            primaryKeys = replaceListFrom(primaryKeys, info, false);
            // An empty result, either because no keys were configured or because every stored key
            // vanished, falls back to the TableInfo's first key column.
            if (primaryKeys.isEmpty()) {
                // Initialize the primary key list with any primary key columns
                // found in the TableInfo
                info.getPkColumn1().ifPresent(primaryKeys::add);
            }
            // Positions are preserved. For example, data columns [a, b] against a TableInfo that
            // now has only a give [a', MISSING_COLUMN], where a' is the fresh definition.
            dataColumns = replaceListFrom(dataColumns, info, isLimitedToFieldsOnLayout());

            // When unset, the table's detected mod stamp column is adopted by direct assignment,
            // so no property change event fires.
            if (modTimestampColumn == null) {
                modTimestampColumn = info.getModStampColumn().orElse(null);
            } else {
                // When set, the column is looked up again by name. If the lookup fails the old
                // definition is kept, so the column is never turned into MISSING_COLUMN.
                setModTimeColumn(info.getColumnWithName(modTimestampColumn.getName(), true).orElse(modTimestampColumn));
            }
            if (creationTimestampColumn == null) {
                creationTimestampColumn = info.getCreationStampColumn().orElse(null);
            } else {
                setCreationTimestampColumn(info.getColumnWithName(creationTimestampColumn.getName(), true).orElse(creationTimestampColumn));
            }
            if (writeback != null) {
                setWriteback(info.getColumnWithName(writeback.getName(), true).orElse(writeback));
            }
        }
        // These two updates run in both modes, including when dynamicFields skips the column work.
        setTableSchemaHash(info.getTableSchemaHash());
        setTableOccurrenceName(info.getTableOccurrenceName());
    }


    /**
     * Returns a new list with one entry per non-null input, in input order. missingColumns starts
     * as a copy of the input and loses each entry that gets matched, so whatever remains at the
     * end are the unmatched, off-layout, duplicate or null entries.
     */
    private List<ColumnInfo> replaceListFrom(final List<ColumnInfo> columns,
                                             TableInfo info,
                                             boolean onlyFieldsOnLayout) {
        // For example, input [Id, Name, name, Gone] against a table with Id and Name gives [Id',
        // Name', MISSING_COLUMN, MISSING_COLUMN], leaving [name, Gone] to be logged.
        ArrayList<ColumnInfo> missingColumns = new ArrayList<>(columns);
        List<ColumnInfo> result = new ArrayList<>(missingColumns.size());
        Set<String> alreadyAdded = new HashSet<>();
        for (Iterator<ColumnInfo> iterator = missingColumns.iterator(); iterator.hasNext(); ) {
            ColumnInfo column = iterator.next();
            // A null entry is logged and left out of the result, so the result is shorter than the
            // input by one for each null.
            if (column == null) {
                log.warning("One of the columns passed to replaceListFrom contains a null element. This should not happen: " + columns);
            } else if (column == MISSING_COLUMN || "MISSING_COLUMN".equals(column.getName())) {
                result.add(MISSING_COLUMN);
                iterator.remove();
            } else {
                Optional<ColumnInfo> columnOptional = info.getColumnWithName(column.getName(), true);
                if (columnOptional.isPresent()) {
                    // The TableInfo's column replaces the stored one, so the result carries
                    // current definitions rather than the configured copies.
                    ColumnInfo col = columnOptional.get();
                    // Off-layout columns keep their slot as MISSING_COLUMN and stay in
                    // missingColumns, so they are reported in the warning below.
                    if (onlyFieldsOnLayout && !col.isPresentOnLayout()) {
                        log.finest("Skipping field " + col.getName() + " because it's not on the layout, and the table config only allows fields on the sync layout");
                        result.add(MISSING_COLUMN);
                    } else {
                        // A column name (case-insensitive) is only added once; later duplicates become MISSING_COLUMN.
                        if (alreadyAdded.add(column.getName().toLowerCase())) {
                            result.add(col);
                            iterator.remove();
                        } else {
                            log.log(Level.WARNING, "Duplicate column name '" + column + "' for " + info + ". Full column list: " + columns);
                            result.add(MISSING_COLUMN);
                        }
                    }
                } else {
                    // A name the TableInfo no longer has becomes MISSING_COLUMN. validate later
                    // rejects that unless the database type tolerates it.
                    result.add(MISSING_COLUMN);
                }
            }
        }


        if (!missingColumns.isEmpty()) {
            log.log(Level.WARNING, "replaceListFrom was called on " + getTableName() + ", but some columns ar missing.\n" +
                    "Input columns: " + columns + "\n" +
                    "TableInfo columns: " + info.getColumns(onlyFieldsOnLayout) + "\n" +
                    "Missing columns: " + missingColumns);
        }

        return result;
    }

    public void setTableOccurrenceName(@NotNull String tableOccurrenceName) {
        this.tableOccurrenceName = tableOccurrenceName;
    }

    public boolean isPreserveModification() {
        return preserveModification;
    }

    public void setPreserveModification(boolean preserveModification) {
        this.preserveModification = preserveModification;
    }

    /**
     * Order is: the given columns, then the primary keys, then the mod timestamp. The creation
     * timestamp and writeback columns are not included. For example, [a, b] with key id and mod
     * stamp m gives [a, b, id, m].
     */
    public List<String> getAllColumnNames(final List<ColumnInfo> columnsInSyncOrder) {
        List<String> result = new ArrayList<>(columnsInSyncOrder.size() + 4);
        for (ColumnInfo eachDataColumn : columnsInSyncOrder) {
            result.add(eachDataColumn.getName());
        }
        for (ColumnInfo columnInfo : getPrimaryKeys()) {
            result.add(columnInfo.getName());
        }
        if (modTimestampColumn != null) {
            result.add(modTimestampColumn.getName());
        }
        return result;
    }

    /**
     * Compares the same fields that hashCode hashes. virtual, limitedToFieldsOnLayout, hub and
     * tableIdentifier are not compared, and deletionOption is compared as stored rather than
     * through getDeletionOption.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableConfig config = (TableConfig) o;
        return customWhereClauseDistinct == config.customWhereClauseDistinct &&
                uuid == config.uuid &&
                autoMergeEnabled == config.autoMergeEnabled &&
                preserveModification == config.preserveModification &&
                createSchema == config.createSchema &&
                duplicate == config.duplicate &&
                Objects.equals(tableName, config.tableName) &&
                foreignKeys.equals(config.foreignKeys) &&
                Objects.equals(tableOccurrenceName, config.tableOccurrenceName) &&
                Objects.equals(pkGenerationSql, config.pkGenerationSql) &&
                Objects.equals(customWhereClause, config.customWhereClause) &&
                Objects.equals(modTimestampColumn, config.modTimestampColumn) &&
                Objects.equals(creationTimestampColumn, config.creationTimestampColumn) &&
                Objects.equals(writeback, config.writeback) &&
                deletionOption == config.deletionOption &&
                Objects.equals(deletedColumn, config.deletedColumn) &&
                dataColumns.equals(config.dataColumns) &&
                Objects.equals(primaryKeys, config.primaryKeys) &&
                syncDirection2 == config.syncDirection2 &&
                conflictStrategy == config.conflictStrategy &&
                Objects.equals(syncDirectionLabel, config.syncDirectionLabel) &&
                Objects.equals(ignoredFields, config.ignoredFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, foreignKeys, tableOccurrenceName, pkGenerationSql, customWhereClause, customWhereClauseDistinct, modTimestampColumn, creationTimestampColumn, writeback, deletionOption, deletedColumn, dataColumns, primaryKeys, syncDirection2, conflictStrategy, uuid, autoMergeEnabled, syncDirectionLabel, preserveModification, ignoredFields, createSchema, duplicate);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getPcs().addPropertyChangeListener(listener);
    }

    /**
     * Created on demand because pcs is transient and is null after deserialization or clone. Every
     * setter that fires an event goes through here.
     */
    private PropertyChangeSupport getPcs() {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(this);
        }
        return pcs;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPcs().addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPcs().removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPcs().removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        getPcs().firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Stops at the first binary data column. An empty list gives false.
     */
    public boolean isContainsBinaryFields() {
        for (ColumnInfo eachDataColumn : dataColumns) {
            if (eachDataColumn.isBinary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places each foreign key at the index of its from-column in the given columns.
     *
     * @param columns the columns that determine the ordering
     * @return an array the size of columns, holding each foreign key at its column's index
     * @throws IllegalStateException if a foreign key's column is not among the columns
     */
    public ForeignKeyInfo[] getOrderedForeignKeyArray(List<ColumnInfo> columns) {
        // Slots whose column has no foreign key stay null. If two keys share a from-column, the
        // later one overwrites the earlier one. For example, columns [id, custId, name] with one
        // key from custId give [null, fk, null].
        ForeignKeyInfo[] result = new ForeignKeyInfo[columns.size()];
        for (ForeignKeyInfo foreignKey : getForeignKeys()) {
            int index = -1;
            int n=0;
            for (ColumnInfo column : columns) {
                if (Bool.equals(foreignKey.getFromColumn(), column.getName())) {
                    index = n;
                    break;
                }
                n++;
            }
            if (index == -1) {
                throw new IllegalStateException("Foreign key " + foreignKey + " does not exist in data columns for table " + getTableName() + ". Columns: " + columns);
            }
            result[index] = foreignKey;
        }
        return result;
    }

    /**
     * @param syncDirection - the new sync direction; the sync direction label is updated to match
     */
    public void setSyncDirection(SyncDirection syncDirection) {
        SyncDirection previousDirection = this.syncDirection2;
        this.syncDirection2 = syncDirection;
        firePropertyChange("syncDirection", previousDirection, syncDirection);
        // A null direction, or any direction other than the four checked, sets the label to null.
        String label = null;
        if (syncDirection == SyncDirection.readWrite) {
            label = resourceBundle.getString("syncDirection.readWrite");
        } else if (syncDirection == SyncDirection.writeOnlyRelaxed || syncDirection == SyncDirection.writeOnlyStrict) {
            label = resourceBundle.getString("syncDirection.writeOnly");
        } else if (syncDirection == SyncDirection.readOnly) {
            label = resourceBundle.getString("syncDirection.readOnly");
        }
        setSyncDirectionLabel(label);
    }

    public SyncDirection getSyncDirection() {
        return this.syncDirection2;
    }

    public void setSyncDirectionLabel(String syncDirectionLabel) {
        getPcs().firePropertyChange("syncDirectionLabel",
                this.syncDirectionLabel, this.syncDirectionLabel = syncDirectionLabel);
    }

    public String getSyncDirectionLabel() {
        return syncDirectionLabel;
    }

    public ConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        getPcs().firePropertyChange("conflictStrategy",
                this.conflictStrategy, this.conflictStrategy = conflictStrategy);
    }

    public boolean isUUID() {
        return uuid;
    }

    public void setUUID(boolean uuid) {
        getPcs().firePropertyChange("UUID", this.uuid, this.uuid = uuid);
    }

    public boolean isAutoMergeEnabled() {
        return autoMergeEnabled;
    }

    public void setAutoMergeEnabled(boolean autoMergeEnabled) {
        getPcs().firePropertyChange("autoMergeEnabled", this.autoMergeEnabled,
                this.autoMergeEnabled = autoMergeEnabled);
    }

    /**
     * The hub side is reversed: for a hub it returns the direction's isReadable(), otherwise its
     * isWriteable(). isReadable mirrors this the other way round. A null direction throws
     * NullPointerException.
     */
    public boolean isWriteable(boolean hub) {
        return (hub && this.syncDirection2.isReadable()) || (!hub && this.syncDirection2.isWriteable());
    }

    public boolean isReadable(boolean hub) {
        return (hub && this.syncDirection2.isWriteable()) || (!hub && this.syncDirection2.isReadable());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Fields missing from an older stream get Java defaults rather than their initialisers, so
        // ignoredFields may be null and needs restoring. Transient hub and pcs also come back as
        // false and null.
        in.defaultReadObject();
        if (ignoredFields == null) {
            ignoredFields = new HashSet<>();
        }
    }

    @NotNull
    public Set<String> getIgnoredFields() {
        return ignoredFields;
    }

    @Override
    public int compareTo(TableConfig o) {
        // Natural, case-sensitive String order. A null table name on either side throws
        // NullPointerException.
        return tableName.compareTo(o.tableName);
    }

    /**
     * Uses exceptions to let calling classes do any further error handling.
     *
     * @param hub    whether this is the hub table; used in the error message
     * @param dbType the database type, or null
     * @throws FeedbackException - descriptive informatiaon fror user
     */
    public void validate(boolean hub, IDatabaseType dbType) throws FeedbackException {
        // Checked first, so a config without keys fails before any column is examined.
        if (primaryKeys.isEmpty()) {
            throw new FeedbackException("There is no primary key configured for table '" + tableName + "'");
        }

        Set<String> dupCheck = new HashSet<>();
        for (ColumnInfo dataColumn : dataColumns) {
            if (!dupCheck.add(dataColumn.getName().toLowerCase())) {
                // duplicate column names are tolerated
            }

            // Each data column's own checks run before the layout check, so a column that fails
            // its own validate is reported first.
            dataColumn.validate();
            if (isLimitedToFieldsOnLayout() && !dataColumn.isPresentOnLayout()) {
                throw new FeedbackException("Column '" + dataColumn.getName() + "' is present in the sync configuration, but is not on the sync layout.");
            }
        }
        for (ForeignKeyInfo foreignKey : foreignKeys) {
            foreignKey.validate();
        }
        // The timestamp columns may be null. They are added anyway and filtered out in the stream
        // below.
        List<ColumnInfo> allColumns = new ArrayList<>(dataColumns.size() + 5);
        allColumns.addAll(primaryKeys);
        allColumns.add(modTimestampColumn);
        allColumns.add(creationTimestampColumn);
        allColumns.addAll(dataColumns);
        // Matched by the placeholder's name, so copies of MISSING_COLUMN restored by
        // deserialization are caught too.
        Optional<ColumnInfo> missingColumn = allColumns.stream().filter(Objects::nonNull).filter(col -> MISSING_COLUMN.getName().equals(col.getName())).findAny();

        if (missingColumn.isPresent()) {
            log.info("Column '" + missingColumn.get().getName() +
                    "' is missing from table '" + tableName + "'; all columns: " + allColumns);
            // Reads as: dbType is null, or it supports neither dynamic fields nor schema
            // modification. A type that supports either one only logs the missing column, and
            // validation passes.
            if (dbType == null || !dbType.isDynamicFields() && !dbType.supportsSchemaModification()) {
                throw new FeedbackException("One of the columns in " + (hub ? "hub" : "spoke") +
                        " table '" + tableName + "' has been removed or re-named, " +
                        "please edit the configuration to correct this.");
            }
        }
        log.finest("Table '" + getTableName() + "' passed validation");
    }

    /**
     * Picks the best primary key from the given candidates and sets it as primary key 1.
     * With several candidates, the primary key is left unchanged if the two best ones score equally.
     *
     * @param candidates the columns to choose from; an empty list changes nothing.
     */
    public void setBestPk(List<ColumnInfo> candidates) {
        if (candidates.size() == 1) {
            setPrimaryKey1(candidates.get(0));
        } else if (!candidates.isEmpty()) {
            // Reads isUUID at each comparison, so scores follow the config's current UUID setting.
            // For a non-UUID table, an indexed sequential numeric column named "id" scores 1000 +
            // 10 + 50 + 100 = 1160, while an indexed text column "name" with no auto-enter scores
            // 0.
            Comparator<ColumnInfo> pkComparator = (o1, o2) -> {
                int score1 = 0;
                int score2 = 0;
                if (isUUID()) {
                    if (o1.getAutoEnter() == AutoEnter.UUID) score1 += 1000;
                    if (o2.getAutoEnter() == AutoEnter.UUID) score2 += 1000;
                    // For UUID, we also prefer text columns over numeric ones.
                    if (o1.isText()) score1 += 10;
                    if (o2.isText()) score2 += 10;
                } else {
                    if (o1.getAutoEnter() == AutoEnter.Sequential) score1 += 1000;
                    if (o2.getAutoEnter() == AutoEnter.Sequential) score2 += 1000;
                    if (o1.isNumber()) score1 += 10;
                    if (o2.isNumber()) score2 += 10;
                }

                // Prefer an indexed column over one with no index
                if (!o1.isIndexed()) score1 -= 2000;
                if (!o2.isIndexed()) score2 -= 2000;

                if (o1.getAutoEnter() != AutoEnter.None) score1 += 50;
                if (o2.getAutoEnter() != AutoEnter.None) score2 += 50;

                if (o1.getName().toLowerCase().startsWith("id")
                        || o1.getName().toLowerCase().contains("pk")) {
                    score1 += 100;
                }
                if (o2.getName().toLowerCase().startsWith("id")
                        || o2.getName().toLowerCase().contains("pk")) {
                    score2 += 100;
                }
                return score1 - score2;
            };
            ArrayList<ColumnInfo> sortedList = new ArrayList<>(candidates);
            // The sort is ascending, so the highest score ends up last. The two top entries are
            // compared again so that a tie changes nothing.
            sortedList.sort(pkComparator);
            ColumnInfo bestCandidate = sortedList.get(sortedList.size() - 1);
            ColumnInfo nextCandidate = sortedList.get(sortedList.size() - 2);
            if (pkComparator.compare(bestCandidate, nextCandidate) != 0) {
                setPrimaryKey1(bestCandidate);
            }
        }
    }

    public void setCreateSchema(boolean createSchema) {
        this.createSchema = createSchema;
    }

    public boolean isCreateSchema() {
        return createSchema;
    }


    public boolean isLimitedToFieldsOnLayout() {
        return limitedToFieldsOnLayout;
    }

    public void setLimitedToFieldsOnLayout(boolean limitedToFieldsOnLayout) {
        // Pruning runs only on the false-to-true switch. Setting true again or setting false just
        // stores the flag.
        if (limitedToFieldsOnLayout && !this.limitedToFieldsOnLayout) {
             // A loop is needed because removing key 1 shifts key 2 into the first slot, and that
             // key must be checked too. It can end with no primary key, which validate then
             // rejects.
             while (getPrimaryKey1() != null
                     && !getPrimaryKey1().isPresentOnLayout()) {
                 log.warning("Removing primary key column from table configuration " + this + " because the sync is set to only include fields on the layout, and that field is not present: " + getPrimaryKey1());
                 setPrimaryKey1(null);
            }

            // If key 1 was just removed, key 2 now sits in the first slot and was checked by the
            // loop above, so this check sees no second key.
            if (getPrimaryKey2() != null
                    && !getPrimaryKey2().isPresentOnLayout()) {
                log.warning("Removing primary key 2 column from table configuration " + this + " because the sync is set to only include fields on the layout, and that field is not present: " + getPrimaryKey2());
                setPrimaryKey2(null);
            }

            if (getModTimeColumn() != null
                    && !getModTimeColumn().isPresentOnLayout()) {
                log.warning("Removing mod timestamp column from table configuration " + this + " because the sync is set to only include fields on the layout, and that field is not present: " + getModTimeColumn());
                setModTimeColumn(null);
            }

            if (getCreationTimestampColumn() != null
                    && !getCreationTimestampColumn().isPresentOnLayout()) {
                log.warning("Removing creation timestamp column from table configuration " + this + " because the sync is set to only include fields on the layout, and that field is not present: " + getCreationTimestampColumn());
                // setCreationTimestampColumn and setWriteback fire no events, unlike
                // setModTimeColumn.
                setCreationTimestampColumn(null);
            }

            if (getWriteback() != null
                    && !getWriteback().isPresentOnLayout()) {
                log.warning("Removing writeback column from table configuration " + this + " because the sync is set to only include fields on the layout, and that field is not present: " + getWriteback());
                setWriteback(null);
            }

            dataColumns.removeIf(eachColumn -> !eachColumn.isPresentOnLayout());
            // Runs after the data columns are pruned. A foreign key survives only if its
            // from-column exactly matches, by case-sensitive String.equals, the name of a
            // remaining data column.
            foreignKeys.removeIf(eachKey -> dataColumns.stream()
                    .map(ColumnInfo::getName)
                    .noneMatch(columnName -> columnName.equals(eachKey.getFromColumn())));
        }
        // Fires on every call. PropertyChangeSupport suppresses the event when the value did not
        // change.
        getPcs().firePropertyChange("limitedToFieldsOnLayout", this.limitedToFieldsOnLayout, this.limitedToFieldsOnLayout = limitedToFieldsOnLayout);
    }

    public boolean isPrimaryKeyAlsoData() {
        // True exactly when a second primary key column is set.
        return getPrimaryKey2() != null;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    @Nullable
    public DeletionOption getDeletionOption() {
        // Default to bothDirections when the option is unset
        if (deletionOption == null) {
            deletionOption = DeletionOption.bothDirections;
        }
        return deletionOption;
    }

    public void setDeletionOption(@Nullable DeletionOption deletionOption) {
        getPcs().firePropertyChange("deletionOption", this.deletionOption, this.deletionOption = deletionOption);
    }

    /**
     * Copies the sync options (not the columns) from another table config.
     *
     * @param otherConfig - the table config we are updated from.
     */
    public void updateOptionsFrom(TableConfig otherConfig) {
         setUUID(otherConfig.isUUID());
        setAutoMergeEnabled(otherConfig.autoMergeEnabled);
        setConflictStrategy(otherConfig.conflictStrategy);
        // Reads the other config's raw field, so a null there is copied as null instead of
        // bothDirections.
        setDeletionOption(otherConfig.deletionOption);

        setPreserveModification(otherConfig.preserveModification);
        // setSyncDirection assigns a bundle label, and the next line then replaces it with the
        // other config's label as is.
        setSyncDirection(otherConfig.getSyncDirection());
        setSyncDirectionLabel(otherConfig.getSyncDirectionLabel());
        // Called last, so switching the limit on prunes this config's own columns after the other
        // options have been copied.
        setLimitedToFieldsOnLayout(otherConfig.limitedToFieldsOnLayout);
     }

    /**
     * Matches names exactly and case-sensitively, returning the first hit. The placeholder entries
     * share the name "MISSING_COLUMN", so that name matches them.
     */
    public Optional<ColumnInfo> getDataColumnWithName(String name) {
        for (ColumnInfo dataColumn : dataColumns) {
            if (dataColumn.getName().equals(name)) {
                return Optional.of(dataColumn);
            }
        }
        return Optional.empty();
    }

    /**
     * Lowercases the clause, splits it on space, newline, tab, '(' and '=', and looks for a whole
     * "where" token. For example, "a=1 WHERE(b)" gives tokens a, 1, where, b and returns true,
     * while "nowhere" returns false. A null clause throws NullPointerException.
     */
    public static boolean containsWhere(String customWhereClause) {
        StringTokenizer st = new StringTokenizer(customWhereClause.toLowerCase(), " \n\t(=");
        while (st.hasMoreTokens()) {
            final String eachToken = st.nextToken();
            if ("where".equals(eachToken)) {
                return true;
            }
        }
        return false;
    }
}
