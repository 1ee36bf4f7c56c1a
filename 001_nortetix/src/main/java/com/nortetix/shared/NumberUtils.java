/*
 * Filters text down to its digits.
 */
package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

/**
 * Static number helpers.
 */
public class NumberUtils {
    private NumberUtils() {
    }

    /** Keeps only the digits of the given text. */
    @Nullable
    public static String removeNonIntegerChars(@Nullable final String s) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits; "a1-2b" gives "12", and text
            // without digits gives an empty string rather than null.
            if (Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
