/*
 * Normalizes phone numbers by cutting them down to digits and splitting them into parts.
 * FormattedPhone.fromString does the splitting. The format method renders those parts for display
 * through externalFormat. The parseObject method renders them as the compact string from
 * internalFormat.
 */
package com.nortetix.format;

import com.nortetix.shared.NumberUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * formats a phone number 
 * remove extra characters, etc.
 */
public class PhoneFormatter extends Format {

    public StringBuffer format(final Object obj,
                               final StringBuffer toAppendTo,
                               final FieldPosition pos) {
        if (obj == null) {
            return toAppendTo;
        }
        toAppendTo.append(FormattedPhone.fromString(obj.toString()).externalFormat());
        return toAppendTo;

    }

    public String parseObject(final String source, final ParsePosition pos) {
        final int index = pos.getIndex();
        // Everything from the current index to the end is parsed, and the index is then moved to
        // the end of source, so this method never sets an error index.
        String result = FormattedPhone.fromString(source.substring(index)).internalFormat();
        pos.setIndex(source.length());

        return result;
    }

    public static class FormattedPhone {
        private String areaCode;
        private String exchange;
        private String remainder;
        private String extension;
        private String countryCode;

        public static FormattedPhone fromString(String input) {
            if (input == null) {
                return null;
            }
            FormattedPhone result = new FormattedPhone();
            String startValue = input.toString();
            String extString = null;
            // A '#' is taken as the extension mark ahead of any 'x'. The text after the mark
            // becomes the extension only if digits remain after cleaning, and that text is cut
            // from the number either way.
            int extMark = startValue.indexOf('#');
            if (extMark == -1) {
                extMark = startValue.indexOf('x');
            }
            if (extMark != -1) {
                extString = startValue.substring(extMark + 1);
                extString = NumberUtils.removeNonIntegerChars(extString);
                if (extString.length() > 0) {
                    result.extension = extString;
                }
                startValue = startValue.substring(0, extMark);
            }
            startValue = NumberUtils.removeNonIntegerChars(startValue);

            // The count of cleaned digits picks the split: 7 gives exchange and remainder, 10 adds
            // an area code, more than 10 puts the extra leading digits in the country code, and
            // any other count leaves all digits in the remainder.
            int len = startValue.length();
            if (len == 7) {
                result.exchange = startValue.substring(0, 3);
                result.remainder = startValue.substring(3, 7);
            } else if (len == 10) {
                result.areaCode = startValue.substring(0, 3);
                result.exchange = startValue.substring(3, 6);
                result.remainder = startValue.substring(6, 10);
            } else if (len > 10) {
                // For the input 15551234567x89, the 11 digits give country code 1, area code 555,
                // exchange 123 and remainder 4567, and the extension is 89.
                result.countryCode = startValue.substring(0, len - 10);
                startValue = startValue.substring(len - 10);

                result.areaCode = startValue.substring(0, 3);
                result.exchange = startValue.substring(3, 6);
                result.remainder = startValue.substring(6, 10);
            } else {
                result.remainder = startValue;
            }
            return result;
        }

        String externalFormat() {
            return (countryCode == null ? "" : countryCode + " ") +
                    (areaCode == null ? "" : "(" + areaCode + ") ") +
                    (exchange == null ? "" : exchange + "-") + remainder +
                    (extension == null ? "" : " #" + extension);
        }

        /**
         * Drops the country code and all separators, so the same example becomes 5551234567x89,
         * while externalFormat gives 1 (555) 123-4567 #89.
         */
        String internalFormat() {
            return (areaCode == null ? "" : areaCode) + (exchange == null ? "" : exchange) + remainder +
                    (extension == null ? "" : "x" + extension);
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getAreaCode() {
            return areaCode;
        }

        public String getExchange() {
            return exchange;
        }

        public String getRemainder() {
            return remainder;
        }

        public String getExtension() {
            return extension;
        }
    }
}
