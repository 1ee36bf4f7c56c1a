/*
 * Links a table's TableInfo to its TableConfig. The config is looked up by table name in the
 * model's table map, whose pair holds one config per side. Hub nodes read the first element of the
 * pair and other nodes read the second.
 */
package com.nortetix.mirror.config.client;

import com.nortetix.data.tuple.Pair;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Table {
    @NotNull private final ConfigClientNodes configClientNodes;
    @Nullable private TableInfo tableInfo;

    public Table(@NotNull final ConfigClientNodes configClientNodes) {
        this.tableInfo = null;
        this.configClientNodes = configClientNodes;
    }

    @Nullable
    public TableInfo getTableInfo() {
        return tableInfo;
    }

    @Nullable
    public TableConfig getTableConfig() {
        if (tableInfo == null)
            return null;

        // The lookup uses the exact table name, so any case difference from the map's key gives
        // null.
        final Pair<TableConfig, TableConfig> pair =
            configClientNodes.getModel().getTableMap().get(tableInfo.getTableName());
        if (pair == null)
            return null;
        else if (configClientNodes.isHub()) {
            // The config must also carry exactly the same name (case-sensitive equals) to be
            // returned.
            if (pair.a != null && pair.a.getTableName().equals(tableInfo.getTableName()))
                return pair.a;
            else
                return null;
        }

        if (pair.b != null && pair.b.getTableName().equals(tableInfo.getTableName()))
            return pair.b;
        else
            return null;
    }

    /**
     * Keys are lower-cased table names, so "Orders" and "ORDERS" collapse into one entry,
     * "orders". Each value is a new Table whose tableInfo is still null until setTableInfo is
     * called.
     */
    public static Map<String, Table> map(final List<TableConfig> tables, ConfigClientNodes configClientNodes) {
        Map<String, Table> result = new HashMap<>(tables.size());
        for (TableConfig table : tables)
            result.put(table.getTableName().toLowerCase(), new Table(configClientNodes));
        return result;
    }

    public void setTableInfo(@Nullable final TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }
}
