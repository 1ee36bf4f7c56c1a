/*
 * Converts loosely typed input to the basic JDBC types through two hubs. Numeric targets go
 * through convertObjectToBigDecimal and are then narrowed or widened. Date and time targets go
 * through toMillis. Every public method first applies the isNull rule, which turns null, or a
 * blank string for non-text targets, into either null or an IllegalArgumentException. Text and
 * stream targets keep blank strings as they are.
 */
package com.nortetix.data;

import org.jetbrains.annotations.Nullable;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Lenient conversion of values (strings, numbers, dates, booleans) to the basic Java types that JDBC uses.
 * A null, or a blank string for non-text types, becomes null when nullable and is refused otherwise.
 * Values that can't be converted throw {@link IllegalArgumentException} ({@link NumberFormatException} for numbers).
 */
public class BasicTypeConverter {
    private BasicTypeConverter() {
    }

    /**
     * Returns true only when the value should become null; with nullable false the same case
     * throws, so a non-nullable call never returns null. Whitespace-only strings count as null
     * only when blankIsNull is set.
     */
    private static boolean isNull(@Nullable final Object value, final boolean nullable, final boolean blankIsNull) {
        if (value == null || (blankIsNull && value instanceof String s && s.trim().isEmpty())) {
            if (!nullable) {
                throw new IllegalArgumentException("A value is required");
            }
            return true;
        }
        return false;
    }

    @Nullable
    public static String convertObjectToString(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, false)) {
            return null;
        }
        // Byte arrays are decoded as UTF-8 text instead of printing an array reference.
        if (value instanceof byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        if (value instanceof BigDecimal decimal) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 gives 1000, where
            // toString would give 1E+3.
            return decimal.toPlainString();
        }
        return value.toString();
    }

    @Nullable
    public static Boolean convertObjectToBoolean(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // Any nonzero number is true, so 0.0 gives false and -1 gives true.
            return n.doubleValue() != 0;
        }
        // Matching ignores case and surrounding spaces. An unlisted word must parse as a number: 2
        // gives true, 0.00 gives false, and maybe throws NumberFormatException.
        final String s = value.toString().trim().toLowerCase();
        switch (s) {
            case "true", "yes", "y", "t", "on" -> {
                return true;
            }
            case "false", "no", "n", "f", "off" -> {
                return false;
            }
            default -> {
                return new BigDecimal(s).signum() != 0;
            }
        }
    }

    @Nullable
    public static BigDecimal convertObjectToBigDecimal(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        if (value instanceof BigDecimal d) {
            return d;
        }
        if (value instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date d) {
            return BigDecimal.valueOf(d.getTime());
        }
        // BigDecimal.valueOf goes through the double's shortest decimal string, so the Double 0.1
        // becomes 0.1 rather than its binary expansion. A Float is widened first, so 0.1f becomes
        // 0.10000000149011612.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Other numbers and strings are parsed from their text with commas removed, so "1,234.50"
        // gives 1234.50; text that does not parse throws NumberFormatException.
        return new BigDecimal(value.toString().trim().replace(",", ""));
    }

    @Nullable
    public static Number convertObjectToNumber(@Nullable final Object value, final boolean nullable) {
        // A Number is returned unchanged, before any null check; null and every other value go
        // through convertObjectToBigDecimal and its nullable rule.
        if (value instanceof Number n) {
            return n;
        }
        return convertObjectToBigDecimal(value, nullable);
    }

    @Nullable
    public static Byte convertObjectToByte(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        // byteValueExact throws ArithmeticException for a nonzero fraction or a value outside -128
        // to 127, so 5.0 passes while 5.5 and 300 fail. The short, int and long versions below
        // apply the same rule with their own ranges.
        return d == null ? null : d.byteValueExact();
    }

    @Nullable
    public static Short convertObjectToShort(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        return d == null ? null : d.shortValueExact();
    }

    @Nullable
    public static Integer convertObjectToInteger(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        return d == null ? null : d.intValueExact();
    }

    @Nullable
    public static Long convertObjectToLong(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        return d == null ? null : d.longValueExact();
    }

    @Nullable
    public static Float convertObjectToFloat(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        // floatValue and doubleValue round instead of throwing, and a value beyond the type's
        // range becomes infinity.
        return d == null ? null : d.floatValue();
    }

    @Nullable
    public static Double convertObjectToDouble(@Nullable final Object value, final boolean nullable) {
        final BigDecimal d = convertObjectToBigDecimal(value, nullable);
        return d == null ? null : d.doubleValue();
    }

    /** The value as milliseconds since the epoch. */
    private static long toMillis(final Object value) {
        // Checked in order: dates, calendars and Instant give their own milliseconds, and a Number
        // is taken as milliseconds with any fraction dropped. LocalDateTime and LocalDate are read
        // in the JVM's default zone through the java.sql types.
        if (value instanceof Date d) {
            return d.getTime();
        }
        if (value instanceof Calendar c) {
            return c.getTimeInMillis();
        }
        if (value instanceof XMLGregorianCalendar c) {
            return c.toGregorianCalendar().getTimeInMillis();
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value instanceof Instant i) {
            return i.toEpochMilli();
        }
        if (value instanceof LocalDateTime t) {
            return Timestamp.valueOf(t).getTime();
        }
        if (value instanceof LocalDate d) {
            return java.sql.Date.valueOf(d).getTime();
        }
        // Strings try three parsers in turn: the JDBC timestamp form yyyy-mm-dd hh:mm:ss[.f],
        // which also accepts an ISO T separator; then the JDBC date form yyyy-mm-dd, both read in
        // the default zone; then an ISO date-time with an offset. An IllegalArgumentException is
        // thrown only when all three fail.
        final String s = value.toString().trim();
        try {
            return Timestamp.valueOf(s.replace('T', ' ')).getTime();
        } catch (final IllegalArgumentException ignored) {
            // not a JDBC timestamp
        }
        try {
            return java.sql.Date.valueOf(s).getTime();
        } catch (final IllegalArgumentException ignored) {
            // not a JDBC date
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (final DateTimeParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    @Nullable
    public static java.sql.Date convertObjectToSqlDate(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        // An existing java.sql.Date is returned as is; anything else, a Timestamp included,
        // becomes a Date with the same milliseconds.
        return value instanceof java.sql.Date d ? d : new java.sql.Date(toMillis(value));
    }

    @Nullable
    public static Time convertObjectToTime(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        if (value instanceof Time t) {
            return t;
        }
        if (value instanceof LocalTime t) {
            return Time.valueOf(t);
        }
        // A bare clock time with a one- or two-digit hour is read as a time of day, with seconds
        // defaulting to zero, so 9:30 becomes 9:30:00.
        if (value instanceof String s && s.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            final String t = s.trim();
            return Time.valueOf(t.length() <= 5 ? t + ":00" : t);
        }
        // Anything else, such as a full timestamp string, goes through toMillis and keeps the
        // whole millisecond value, date part included.
        return new Time(toMillis(value));
    }

    @Nullable
    public static Timestamp convertObjectToTimestamp(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        // A Timestamp passes through with its nanoseconds; other inputs go through toMillis and so
        // keep millisecond precision only.
        return value instanceof Timestamp t ? t : new Timestamp(toMillis(value));
    }

    @Nullable
    public static XMLGregorianCalendar convertObjectToXMLGregorianCalendar(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, true)) {
            return null;
        }
        if (value instanceof XMLGregorianCalendar c) {
            return c;
        }
        try {
            // The calendar is built in the JVM's default zone, so that zone's offset carries into
            // the result.
            final GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(toMillis(value));
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (final DatatypeConfigurationException e) {
            // Failure to create the DatatypeFactory is rethrown as IllegalStateException, which
            // keeps it apart from the IllegalArgumentException used for unconvertible values.
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public static InputStream convertObjectToBinaryStream(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, false)) {
            return null;
        }
        if (value instanceof InputStream in) {
            // The caller's own stream is returned, not a copy, so reading the result consumes it.
            return in;
        }
        if (value instanceof byte[] bytes) {
            return new ByteArrayInputStream(bytes);
        }
        // Any other value is turned into the UTF-8 bytes of its toString, so a blank string gives
        // a stream of those characters rather than null.
        return new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    public static Reader convertObjectToCharacterStream(@Nullable final Object value, final boolean nullable) {
        if (isNull(value, nullable, false)) {
            return null;
        }
        if (value instanceof Reader reader) {
            return reader;
        }
        // value is non-null here, so convertObjectToString returns text, with a byte array decoded
        // as UTF-8.
        return new StringReader(convertObjectToString(value, nullable));
    }
}
