/*
 * Describes one field mapped to a column: its column name, the SqlConverter that turns values
 * between SQL and Java, an optional table alias, an optional default-value supplier and an
 * optional SQL expression, all fixed by the constructor from the field's Column annotation. Reads
 * and writes go through the converter. getTarget picks the object that actually holds the field,
 * which for an embedded related object is reached through toOneField and created on demand.
 */
package com.nortetix.database;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class ColumnInfo {

    private final String columnName;
    private final Field field;

    /**
     * Set only in the constructor, and never null afterwards, because a null converter aborts
     * construction.
     */
    private SqlConverter converter;

    /**
     * Null when built through the two-argument constructor; getColumnNameWithAlias() then leaves
     * off the prefix.
     */
    private String tableAlias;
    @Nullable
    private Field toOneField;

    @Nullable
    private Function<Connection, ?> defaultValueSupplier;

    private final String sql;

    ColumnInfo(Field javaField, Column column) {
        this(javaField, column, null, null);
    }

    /**
     * Creates a new column for a regular field or a one-to-many join field
     *
     * @param toOneField - for one-to-one and many-to-many objects embedded within [tableAlias]. Null for top-level entities.
     */
    ColumnInfo(Field javaField, Column column, String tableAlias, @Nullable Field toOneField) {

        // sql and columnName are mutually exclusive, and this check runs before any field is set
        // so a bad annotation fails at once.
        if (!column.sql().isEmpty() && !column.columnName().isEmpty()) {
            throw new IllegalStateException(column + " cannot have both sql and columnName");
        }

        this.tableAlias = tableAlias;
        this.toOneField = toOneField;
        this.field = javaField;
        // An empty columnName falls back to the Java field name.
        if (column.columnName().length() == 0) {
            this.columnName = javaField.getName();
        } else {
            this.columnName = column.columnName();
        }

        // Converter choice, in order: an explicit converter class, then a class named by
        // converterType, then one chosen from the field's Java type; DEFAULT_CONVERTER marks the
        // first as unset.
        if (column.converter() != Column.DEFAULT_CONVERTER.class) {
            try {
                this.converter = column.converter().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate an SqlConverter called "
                        + column.converter().getName() + " for field " + javaField, e);
            }
        } else {
            String converterClassName = column.converterType();
            if (!converterClassName.isEmpty()) { // an empty name means the converter is chosen from the field type
                try {
                    converter = (SqlConverter) Class.forName(converterClassName).newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Could not instantiate an SqlConverter called " + converterClassName + " for field " + javaField, e);
                }
            } else {
                // Of the three branches only this one can leave converter null, and the check
                // below reports that with the field's class, name and type.
                converter = SqlConverter.converterForClass(javaField, javaField.getType());
            }
        }
        if (converter == null) {
            throw new IllegalStateException("Could not determine SQL type for field " + javaField.getDeclaringClass().getName() + "#" + javaField.getName() + " / " + javaField.getType());
        }

        // Tells the converter which field it serves, whichever branch created it.
        converter.setField(javaField);

        // NULL_SUPPLIER means no default; otherwise a new supplier instance is created
        // reflectively for this column.
        if (column.supplier() != Column.NULL_SUPPLIER.class) {
            try {
                defaultValueSupplier = column.supplier().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate supplier " + column.supplier() + " for field " + javaField, e);
            }
        }

        this.sql = column.sql();
    }

    public String getColumnName() {
        return columnName;
    }

    public Field getField() {
        return field;
    }

    Object sqlToJava(ResultSet rs, int index) throws SQLException {
        return converter.sqlToJava(rs, index);
    }

    Object sqlToJava(ResultSet rs, String name) throws SQLException {
        return converter.sqlToJava(rs, name);
    }

    public Object javaToSql(Object target) throws IllegalAccessException {
        // Reads the field's current value from target reflectively, then converts it for SQL.
        return converter.javaToSql(field.get(target));
    }

    public String toString() {
        return field.toString();
    }

    @Nullable
    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnNameWithAlias() {
        // For example, alias c and name id give c.id, and with no alias just id.
        return tableAlias == null ? getColumnName() : tableAlias + "." + getColumnName();
    }

    /**
     * Always includes the alias, unquoted as in the FROM clause. With a double quote as the quote
     * string this gives c."name".
     */
    public String getColumnNameWithAlias(String quote) {
        return tableAlias + "." + quote + getColumnName() + quote;
    }

    @Nullable
    public Object getTarget(Object target, Object valueBeingSet) {
        // For a field inside an embedded related object, values go to that object rather than to
        // the entity itself.
        if (toOneField != null) {
            try {
                Object result = toOneField.get(target);
                // Create the related object only when there is a value to store in it
                if (result == null && valueBeingSet != null) {
                    // The related type is built through its no-argument constructor and then read
                    // back from the field.
                    toOneField.set(target, toOneField.getType().newInstance());
                    result = toOneField.get(target);
                }
                return result;
            } catch (Exception e) {
                // Reflection and construction failures are wrapped, naming the field and target in
                // the message.
                throw new IllegalStateException("Could not set field value or instance " + toOneField + " in " + target, e);
            }
        } else {
            return target;
        }
    }

    @Nullable
    public Function<Connection, ?> getDefaultValueSupplier() {
        return defaultValueSupplier;
    }

    public String getSql() {
        return sql;
    }
}
