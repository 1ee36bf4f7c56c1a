/*
 * Formats a byte count by dividing it by the kilobyte size until it falls below that size or
 * reaches the largest unit, then printing one optional decimal below ten. Values under one
 * kilobyte are printed whole with a byte or bytes label, and parsing is not supported.
 */
package com.nortetix.format;

import org.jetbrains.annotations.NotNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a number of bytes for people to read, such as "512 bytes", "1.2 KB" or "3.4 GB".
 * A kilobyte is 1,024 bytes unless {@link #setKilobyteSize} says otherwise.
 */
public class ByteLengthFormat extends Format {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private BigDecimal kilobyteSize = BigDecimal.valueOf(1024);

    public void setKilobyteSize(final BigDecimal kilobyteSize) {
        this.kilobyteSize = kilobyteSize;
    }

    @Override
    public StringBuffer format(final Object obj, final @NotNull StringBuffer toAppendTo, final @NotNull FieldPosition pos) {
        if (obj == null) {
            // A null value appends nothing instead of failing.
            return toAppendTo;
        }
        if (!(obj instanceof Number number)) {
            throw new IllegalArgumentException("Not a number of bytes: " + obj);
        }
        // Going through toString keeps Long and BigInteger values exact, where doubleValue could
        // round them.
        BigDecimal value = new BigDecimal(number.toString());
        if (value.abs().compareTo(kilobyteSize) < 0) {
            // toBigInteger truncates fractions, so 1.7 prints as "1 byte".
            return toAppendTo.append(value.toBigInteger()).append(value.toBigInteger().abs().intValue() == 1 ? " byte" : " bytes");
        }
        int unit = -1;
        // The loop stops at EB, so larger values stay in EB with a large number; for example,
        // 1,536 is divided once to 1.5, unit 0, giving "1.5 KB".
        while (value.abs().compareTo(kilobyteSize) >= 0 && unit < UNITS.length - 1) {
            value = value.divide(kilobyteSize, 10, RoundingMode.HALF_UP);
            unit++;
        }
        // DecimalFormat rounds half-even by default, so 10,752 bytes gives 10.5 and prints as "10
        // KB".
        final DecimalFormat decimals = new DecimalFormat(value.abs().compareTo(BigDecimal.TEN) < 0 ? "0.#" : "0");
        return toAppendTo.append(decimals.format(value)).append(' ').append(UNITS[unit]);
    }

    @Override
    public Object parseObject(final String source, final @NotNull ParsePosition pos) {
        throw new UnsupportedOperationException("ByteLengthFormat only formats");
    }
}
