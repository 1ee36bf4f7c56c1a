/*
 * Checked exception for a table that cannot be found. It can carry the table's name, which the
 * one-argument constructor leaves null.
 */
package com.nortetix.mirror.config;

import org.jetbrains.annotations.Nullable;

public class NoSuchTableException extends Exception
{
    @Nullable
    private final String tableName;

    public NoSuchTableException(String message)
    {
        this(message, null);
    }
    public NoSuchTableException(String message, @Nullable String tableName)
    {
        super(message);
        this.tableName = tableName;
    }

    @Nullable
    public String getTableName()
    {
        return tableName;
    }
}
