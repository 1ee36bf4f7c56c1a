package com.nortetix.database;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.UUID;

/**
 * Converts the value of one column between its JDBC and its java form. Subclasses named in
 * {@link Column#converter()} or {@link Column#converterType()} need a public no-argument constructor.
 */
public abstract class SqlConverter {

    /**
     * The field this converter reads and writes; set once the column is built.
     */
    protected Field field;

    public abstract Object sqlToJava(ResultSet rs, int index) throws SQLException;

    public abstract Object sqlToJava(ResultSet rs, String name) throws SQLException;

    /**
     * Enums are written by ordinal, UUIDs as text and plain java.util.Date values as Timestamps; anything
     * else is written as is.
     */
    public Object javaToSql(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).ordinal();
        } else if (value instanceof UUID) {
            return value.toString();
        } else if (value != null && value.getClass() == Date.class) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * Chooses a converter from the java type of a field.
     *
     * @return the converter, or null if the type has none.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static SqlConverter converterForClass(Field field, Class<?> type) {
        if (type == String.class) return new TypeConverter(ResultSet::getString);
        if (type == Integer.class || type == int.class) return new TypeConverter(ResultSet::getInt);
        if (type == Long.class || type == long.class) return new TypeConverter(ResultSet::getLong);
        if (type == Short.class || type == short.class) return new TypeConverter(ResultSet::getShort);
        if (type == Byte.class || type == byte.class) return new TypeConverter(ResultSet::getByte);
        if (type == Double.class || type == double.class) return new TypeConverter(ResultSet::getDouble);
        if (type == Float.class || type == float.class) return new TypeConverter(ResultSet::getFloat);
        if (type == Boolean.class || type == boolean.class) return new TypeConverter(ResultSet::getBoolean);
        if (type == BigDecimal.class) return new TypeConverter(ResultSet::getBigDecimal);
        if (type == byte[].class) return new TypeConverter(ResultSet::getBytes);
        if (type == java.sql.Date.class) return new TypeConverter(ResultSet::getDate);
        if (type == Time.class) return new TypeConverter(ResultSet::getTime);
        if (type == Timestamp.class || type == Date.class) return new TypeConverter(ResultSet::getTimestamp);
        if (type == Blob.class) return new TypeConverter(ResultSet::getBlob);
        if (type == Clob.class) return new TypeConverter(ResultSet::getClob);
        if (type == Object.class) return new NoOpConverter();
        if (type == UUID.class) return new TypeConverter((rs, i) -> {
            String s = rs.getString(i);
            return s == null ? null : UUID.fromString(s);
        });
        if (type.isEnum()) return new TypeConverter((rs, i) -> type.getEnumConstants()[rs.getInt(i)]);
        if (Temporal.class.isAssignableFrom(type)) return new TypeConverter((rs, i) -> rs.getObject(i, type));
        return null;
    }

    private interface Getter {
        Object get(ResultSet rs, int index) throws SQLException;
    }

    /**
     * Reads a column with one ResultSet getter; a SQL NULL becomes null, also for primitive getters.
     */
    private static final class TypeConverter extends SqlConverter {
        private final Getter getter;

        TypeConverter(Getter getter) {
            this.getter = getter;
        }

        @Override
        public Object sqlToJava(ResultSet rs, int index) throws SQLException {
            Object value = getter.get(rs, index);
            return rs.wasNull() ? null : value;
        }

        @Override
        public Object sqlToJava(ResultSet rs, String name) throws SQLException {
            return sqlToJava(rs, rs.findColumn(name));
        }
    }
}
