package com.nortetix.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import org.intellij.lang.annotations.Language;

/**
 * Marks a Java field as a column within a table whose data needs to be persisted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * The name of the column; if this attribute is missing, the field name will be used.
     */
    String columnName() default "";

    /**
     * [Optional] The specific database-dependent type of the column.
     */
    String dbType() default "";

    /**
     * True to indicate that this column is the primary key on the table.
     */
    boolean isPrimaryKey() default false;

    /**
     * True if this column is read-only.
     */
    boolean isReadOnly() default false;

    /**
     * Optional. Fully qualified class name of the SqlConverter used to convert java objects to and from SQL.
     * If empty, a converter is chosen from the field's type.
     */
    String converterType() default "";

    /**
     * Allows you to specify a custom SqlConverter for this field. If you specify this converter it overrides the use of
     * converterType, above.
     */
    Class<? extends SqlConverter> converter() default DEFAULT_CONVERTER.class;

    /**
     * False if a value cannot be null in the database.
     */
    boolean isNullable() default true;

    /**
     * A function that supplies the default value of this field. If not specified, no default value supplier is used.
     * Your supplier must implement the Function&lt;Connection, T&gt; interface, where T is the type of object that
     * this field supports.
     */
    Class<? extends Function<Connection, ?>> supplier() default NULL_SUPPLIER.class;

    /**
     * Name of the related table this field is mapped to.
     */
    String relatedTable() default "";

    /**
     * True if this column is only written when the record is inserted.
     */
    boolean isInsertOnly() default false;

    /**
     * Indicates this field maps to the result of the given SQL. Cannot be combined with columnName.
     */
    @Language("SQL")
    String sql() default "";


    /**
     * Default for converter(). ColumnInfo treats this class as "not set" and falls back to
     * converterType, then to the field's type. ColumnInfo never uses this class as a converter.
     */
    public static final class DEFAULT_CONVERTER extends SqlConverter {
        @Override
        public Object sqlToJava(ResultSet rs, int index) throws SQLException {
            return null;
        }

        @Override
        public Object sqlToJava(ResultSet rs, String name) throws SQLException {
            return null;
        }
    }

    /**
     * Default for supplier(). ColumnInfo treats this class as "not set" and leaves the default
     * value supplier null, so apply() is never called through that path.
     */
    public static final class NULL_SUPPLIER implements Function<Connection, Void> {
        @Override
        public Void apply(Connection input) {
            return null;
        }
    }

}
