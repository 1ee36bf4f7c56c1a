package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Optional;

/**
 * Static string helpers used across the library.
 */
public class StringUtils {
    /** The line separator used when joining lines for display and logs. */
    public static final String CR = "\n";

    private StringUtils() {
    }

    public static boolean isEmpty(@Nullable final String s) {
        return s == null || s.isEmpty();
    }

    /** @param trim whether white space alone counts as empty */
    public static boolean isEmpty(@Nullable final String s, final boolean trim) {
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }

    public static boolean nonEmpty(@Nullable final String s) {
        return !isEmpty(s);
    }

    /**
     * @param wholeIfAbsent whether to return the whole string when the delimiter is absent (otherwise null)
     */
    @Nullable
    public static String textBefore(@Nullable final String s, final String delim, final boolean wholeIfAbsent) {
        if (s == null) {
            return null;
        }
        final int i = s.indexOf(delim);
        if (i < 0) {
            return wholeIfAbsent ? s : null;
        }
        return s.substring(0, i);
    }

    /** The text after the first occurrence of the delimiter. */
    public static Optional<String> textAfter(@Nullable final String s, final String delim) {
        return textAfter(s, delim, true);
    }

    /** @param first whether to use the first occurrence of the delimiter (otherwise the last) */
    public static Optional<String> textAfter(@Nullable final String s, final String delim, final boolean first) {
        if (s == null) {
            return Optional.empty();
        }
        final int i = first ? s.indexOf(delim) : s.lastIndexOf(delim);
        return i < 0 ? Optional.empty() : Optional.of(s.substring(i + delim.length()));
    }

    /** The text between the first occurrence of start and the next occurrence of end after it. */
    public static Optional<String> textBetween(@Nullable final String s, final String start, final String end) {
        if (s == null) {
            return Optional.empty();
        }
        final int i = s.indexOf(start);
        if (i < 0) {
            return Optional.empty();
        }
        final int from = i + start.length();
        final int j = s.indexOf(end, from);
        return j < 0 ? Optional.empty() : Optional.of(s.substring(from, j));
    }

    public static String escapeXMLString(@Nullable final String s) {
        final StringBuilder sb = new StringBuilder();
        escapeXMLString(s, sb);
        return sb.toString();
    }

    public static void escapeXMLString(@Nullable final String s, final StringBuilder sb) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
    }

    public static String join(final Collection<String> values, final String separator) {
        return String.join(separator, values);
    }

    /** Joins the values, truncated to at most maxLength characters. */
    public static String join(final String separator, final int maxLength, final Collection<String> values) {
        return truncate(String.join(separator, values), maxLength);
    }

    @Nullable
    public static String truncate(@Nullable final String s, final int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    /** Turns a property name such as "firstName" into "First Name". */
    public static String beautifyAttributeName(@Nullable final String name) {
        if (isEmpty(name)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c == '_') {
                sb.append(' ');
            } else if (i == 0) {
                sb.append(Character.toUpperCase(c));
            } else {
                if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)) && name.charAt(i - 1) != '_') {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Nullable
    public static String nullForEmptyString(@Nullable final String s) {
        return isEmpty(s) ? null : s;
    }

    public static String emptyStringForNull(@Nullable final String s) {
        return s == null ? "" : s;
    }

    @Nullable
    public static String firstNonEmpty(final String... values) {
        for (final String value : values) {
            if (nonEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /** Converts CR LF and lone CR line endings to LF. */
    @Nullable
    public static String convertLineEndings(@Nullable final String s) {
        return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
