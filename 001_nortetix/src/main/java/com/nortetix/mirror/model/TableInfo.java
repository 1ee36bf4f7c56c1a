/*
 * Describes one table to be synced: its names, its columns keyed by name, primary key columns,
 * foreign keys, optional creation and modification stamp columns and an optional writeback column.
 * The constructor takes key, stamp and writeback columns as name strings and resolves each one
 * against the column list. Jackson can call it through its @JsonProperty parameters, and the
 * ColumnInfoToName serializer writes those columns back out by name. A stamp column the caller
 * leaves null is detected from each column's auto-enter setting. A stamp column is kept only if
 * its JDBC type is TIMESTAMP, BIGINT or DOUBLE. Name lookups go through getColumnWithName, which
 * can fall back to a loose match.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds meta-data about a table to be synced.
 */
public class TableInfo implements Serializable, Comparable<TableInfo> {

    /**
     * Version number for Java serialization, checked when a stored instance is read back; it must
     * change when the serialized form changes.
     */
    private static final long serialVersionUID = 2L;

    @NotNull
    private final String tableName;
    private final String tableSchemaHash; // might be null, so not annotated

    @JsonSerialize(using = ColumnInfoToName.class)
    @Nullable
    private final ColumnInfo pkColumn1;

    @JsonSerialize(using = ColumnInfoToName.class)
    @Nullable
    private final ColumnInfo pkColumn2;

    /**
     * Columns keyed by name in the order they were given to the constructor; getColumns and the
     * loose search in getColumnWithName both follow this order.
     */
    private final Map<String, ColumnInfo> columns;

    @JsonSerialize(using = ColumnInfoToName.class)
    private ColumnInfo modStampColumn;

    @JsonSerialize(using = ColumnInfoToName.class)
    private ColumnInfo creationStampColumn;

    @NotNull
    private final String tableOccurrenceName;

    @NotNull
    private List<ForeignKeyInfo> foreignKeys;

    /**
     * The constructor does not set this, so it stays false until setReadOnly is called.
     */
    private boolean readOnly;

    private final boolean isSchemaless;

    @JsonSerialize(using = ColumnInfoToName.class)
    private final ColumnInfo writeback;

    /**
     * Writes a column as its name alone, or as JSON null when there is none, which matches the
     * name strings the constructor accepts.
     */
    public static class ColumnInfoToName extends JsonSerializer<Optional<ColumnInfo>> {

        @Override
        public void serialize(Optional<ColumnInfo> value, JsonGenerator gen,
                              SerializerProvider serializers) throws IOException {
            gen.writeObject(value.map(ColumnInfo::getName).orElse(null));
        }
    }

    public TableInfo(@JsonProperty("tableName") @NotNull final String tableName,
                     @JsonProperty("tableOccurrenceName") @NotNull final String tableOccurrenceName,
                     @JsonProperty("pkColumn1") final String pkColumn1,
                     @JsonProperty("pkColumn2") final String pkColumn2,
                     @JsonProperty("modStampColumn") String modStampColumn,
                     @JsonProperty("creationStampColumn") String creationStampColumn,
                     @JsonProperty("columns") final List<ColumnInfo> columns,
                     @JsonProperty("foreignKeys") @NotNull final List<ForeignKeyInfo> foreignKeys,
                     @JsonProperty("tableSchemaHash") final String tableSchemaHash,
                     @JsonProperty("writeback") final String writeback,
                     @JsonProperty("isSchemaless") final boolean isSchemaless) {

        this.tableName = tableName;
        this.tableOccurrenceName = tableOccurrenceName;

        // A null column list throws here, after only the two table names have been set.
        this.columns = new LinkedHashMap<>(columns.size());

        // map the columns by name and detect modStamp and creationStamp
        for (final ColumnInfo column : columns) {
            final String columnName = column.getName();

            // A repeated name replaces the earlier column but keeps the earlier position in
            // iteration order.
            this.columns.put(columnName, column);

            // Detection fills in only a stamp name the caller left null, and the first matching
            // column wins. Because of the else, one column is never picked for both stamps.
            if (column.getAutoEnter() == AutoEnter.CreationTimestamp && creationStampColumn == null) {
                creationStampColumn = column.getName();
            } else if (column.getAutoEnter() == AutoEnter.ModificationTimestamp && modStampColumn == null) {
                modStampColumn = column.getName();
            }
        }

        // The list is stored as given and not copied, so later changes the caller makes to it show
        // through getForeignKeys.
        this.foreignKeys = foreignKeys;

        // get pkColumn1 and pkColumn2 by looking them up in the columns list
        this.pkColumn1 = this.getColumnWithName(pkColumn1, true).orElse(null);

        // The match must be exact: a key name that differs only in case or underscores leaves the
        // key empty instead of matching loosely.
        this.pkColumn2 = this.getColumnWithName(pkColumn2, true).orElse(null);

        // make sure the modStampColumn is a timestamp field
        final ColumnInfo potentialModStamp = this.getColumnWithName(modStampColumn, true).orElse(null);
        // Example: a column auto-entered as a modification timestamp but typed VARCHAR is rejected
        // here, and getModStampColumn returns empty.
        if (potentialModStamp != null && (potentialModStamp.getDataType() == Types.TIMESTAMP
                || potentialModStamp.getDataType() == Types.BIGINT
                || potentialModStamp.getDataType() == Types.DOUBLE)) {
            this.modStampColumn = potentialModStamp;
        } else {
            this.modStampColumn = null;
        }

        // make sure the creationStampColumn is a timestamp field
        final ColumnInfo potentialCreationStamp = this.getColumnWithName(creationStampColumn, true).orElse(null);
        // This applies the same type rule as the modification stamp, so an explicitly named
        // creation column of another type is dropped as well.
        if (potentialCreationStamp != null && (potentialCreationStamp.getDataType() == Types.TIMESTAMP
                || potentialCreationStamp.getDataType() == Types.BIGINT
                || potentialCreationStamp.getDataType() == Types.DOUBLE)) {
            this.creationStampColumn = potentialCreationStamp;
        } else {
            this.creationStampColumn = null;
        }

        // The name is looked up directly in the map, so a null or unknown name leaves the table
        // with no writeback column.
        this.writeback = this.columns.get(writeback);

        this.isSchemaless = isSchemaless;

        this.tableSchemaHash = tableSchemaHash;
    }

    @NotNull
    public String getTableName() {
        return tableName;
    }

    @NotNull
    public String getTableOccurrenceName() {
        return tableOccurrenceName;
    }

    @Deprecated
    @NotNull
    public List<ColumnInfo> getColumns() {
        // Returns every column, including those not on the layout.
        return getColumns(false);
    }

    public List<ColumnInfo> getColumns(boolean limitedToFieldsOnLayout) {
        // With false the filter passes every column; with true it keeps only columns whose
        // isPresentOnLayout is true. Each call builds a new list, so editing the result does not
        // change the table.
        return columns.values().stream().filter(col -> (col.isPresentOnLayout() || (limitedToFieldsOnLayout == false))).collect(Collectors.toList());
    }

    @NotNull
    public Optional<ColumnInfo> getPkColumn1() {
        return Optional.ofNullable(pkColumn1);
    }

    @NotNull
    public Optional<ColumnInfo> getPkColumn2() {
        return Optional.ofNullable(pkColumn2);
    }

    @NotNull
    public List<ForeignKeyInfo> getForeignKeys() {
        return foreignKeys;
    }

    public void setForeignKeys(@NotNull final List<ForeignKeyInfo> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    public Optional<ColumnInfo> getModStampColumn() {
        return Optional.ofNullable(modStampColumn);
    }

    /**
     * This bypasses the type check the constructor applies, so any column or null is accepted.
     */
    public void setModStampColumn(final ColumnInfo modStampColumn) {
        this.modStampColumn = modStampColumn;
    }

    public String getTableSchemaHash() {
        return tableSchemaHash;
    }

    @NotNull
    public Optional<ColumnInfo> getCreationStampColumn() {
        return Optional.ofNullable(creationStampColumn);
    }

    /**
     * As with setModStampColumn, the constructor's type check is not applied here.
     */
    public void setCreationStampColumn(final ColumnInfo creationStampColumn) {
        this.creationStampColumn = creationStampColumn;
    }

    @Override
    public int compareTo(final TableInfo o) {
        // Tables are ordered by table name alone, case-sensitively; two tables with the same name
        // compare as equal even if their other fields differ.
        return this.tableName.compareTo(o.tableName);
    }

    /**
     * pass exactMatch as false to allow looser heuristics when searching for a column.
     */
    public Optional<ColumnInfo> getColumnWithName(final String name, boolean exactMatch) {
        // A null name yields empty; the constructor relies on this when a key or stamp name was
        // never given.
        if (name == null) {
            return Optional.empty();
        }

        ColumnInfo result = columns.get(name);
        if (result == null && exactMatch == false) {
            // Example: "Mod Stamp" and "mod_stamp" both become "modstamp" and match each other.
            // The first matching column in map order is returned.
            String nameNormalized = name.toLowerCase().replace(" ", "").replace("_", "");
            for (Map.Entry<String, ColumnInfo> entry : columns.entrySet()) {
                String eachColumnNormalized = entry.getKey().toLowerCase().replace(" ", "").replace("_", "");
                if (nameNormalized.equals(eachColumnNormalized)) {
                    return Optional.ofNullable(entry.getValue());
                }
            }
        }

        return Optional.ofNullable(result);
    }

    @Override
    public String toString() {
        // Only the counts of columns and foreign keys are printed, not their contents.
        return "TableInfo{"
                + "tableName='" + tableName + '\''
                + ", tableOccurrenceName='" + tableOccurrenceName + '\''
                + ", pkColumn1=" + pkColumn1
                + ", columns=" + columns.size()
                + ", foreignKeys=" + foreignKeys.size()
                + '}';
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isSchemaless() {
        return this.isSchemaless;
    }

    public Optional<ColumnInfo> getWriteback() {
        return Optional.ofNullable(this.writeback);
    }
}
