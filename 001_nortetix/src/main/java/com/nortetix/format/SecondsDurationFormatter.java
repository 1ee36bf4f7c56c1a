package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a duration of seconds into the format: HH:MM:SS.  That is,
 * the base unit of time is seconds, which is converted into hours, minutes and seconds.
 * <p/>
 *
 */
@SuppressWarnings({"UtilityClass"})
public class SecondsDurationFormatter extends Format {

   // Public and mutable; when false, format stops after the minutes.
   public boolean showSeconds = true;

   public SecondsDurationFormatter() {
   }

   /**
    *
    * @param showSeconds - display seconds on format
    */
   public SecondsDurationFormatter(boolean showSeconds) {
      this.showSeconds = showSeconds;
   }

   /**
    * Converts seconds into something in the format <tt>HH:MM:SS</tt>
    *
    * @param obj        - the object to be converted (i.e., an int, or a Date whose time is taken in seconds)
    * @param toAppendTo - the string buffer that we are appending this to
    * @param pos        - the field position
    * @return toAppendTo
    */
   @Override
   public StringBuffer format(final Object obj, final @NotNull StringBuffer toAppendTo, final @NotNull FieldPosition pos) {
      int rawTime;
      Object localObj = obj;
      // A Date becomes whole seconds since the epoch, so it prints as hours elapsed since then,
      // not as a time of day. intValue keeps only the low 32 bits of larger values.
      if (localObj instanceof Date) {
         localObj = ((Date) localObj).getTime() / 1000;
      }

      if (localObj == null) {
         return toAppendTo;
      } else if (localObj instanceof Number) {
         rawTime = ((Number) localObj).intValue();
      } else {
         throw new IllegalArgumentException("obj is not of the correct type: " + localObj);
      }

      // The sign is written once and the digits then use the magnitude.
      if (rawTime < 0) {
         toAppendTo.append('-');
         rawTime = Math.abs(rawTime);
      }

      // Hours are neither padded nor capped: 3725 gives "1:02:05" and 90000 gives "25:00:00".
      long seconds = rawTime % 60;
      long minutes = rawTime / 60 % 60;
      long hours = rawTime / 3600;

      toAppendTo.append(hours);
      toAppendTo.append(':');
      if (minutes < 10) {
         toAppendTo.append('0');
      }
      toAppendTo.append(minutes);
      if (showSeconds) {
         toAppendTo.append(':');
         if (seconds < 10) {
            toAppendTo.append('0');
         }
         toAppendTo.append(seconds);
      }

      return toAppendTo;
   }

   /**
    * Returns <i>an Integer</i> representing the number of seconds, iff it can be parsed.  Otherwise, a <tt>ParseException</tt> is thrown.
    * @param source - the source string
    * @return a valid number of seconds corresponding to the specified time.
    * @throws ParseException if the time cannot be parsed as a duration
    * @see #parseObject(String, java.text.ParsePosition)
    */
   @Override
   public Object parseObject(final String source) throws ParseException {
      final ParsePosition pos = new ParsePosition(0);
      final Object result = parseObject(source, pos);
      if (pos.getErrorIndex() != -1) {
         throw new ParseException("Unparseable duration: \"" + source + "\"", pos.getErrorIndex());
      } else {
         return result;
      }
   }

   /**
    * Returns <i>an Integer</i> representing the number of seconds, iff it can be parsed, <code>null</code> otherwise.
    *
    * @param source - the source string
    * @return a valid number of seconds corresponding to the specified time.
    * @see #parseObject(String)
    */
   @Override
   public Object parseObject(final String source, final @NotNull ParsePosition pos) {
      // Null or empty input counts as zero seconds and leaves pos untouched.
      if (source == null || source.isEmpty()) {
         return 0;
      }
      int total = 0;
      // Tokens are weighted 3600, 60 and 1 from the left, so "1:02:05" is 3725, "2:30" is 9000 and
      // "5" alone is 18000. A fourth token gets weight 0 and adds nothing.
      int multiplier = 60 * 60;

      int sign = 1;
      String sourceCopy = source;
      // Only a leading minus is recognised; it applies to the total.
      if (sourceCopy.charAt(0) == '-') {
         sign = -1;
         sourceCopy = sourceCopy.substring(1);
      }
      int tokenStart = 0;
      int nextSearch = 0;
      try {

         // split into hours minutes and seconds
         StringTokenizer st = new StringTokenizer(sourceCopy, ":");
         while (st.hasMoreTokens()) {
            String curToken = st.nextToken();
            tokenStart = sourceCopy.indexOf(curToken, nextSearch);
            nextSearch = tokenStart + curToken.length();
            int dotIndex = curToken.indexOf('.');
            //check for a decimal value in the seconds
            if (multiplier == 1 && dotIndex != -1) {
               //there is a decimal.  split that off also
               curToken = curToken.substring(0, dotIndex);
            }
            total += Integer.parseInt(curToken) * multiplier;
            multiplier /= 60;
         }
      } catch (NumberFormatException ex) {
         // Any unparseable token sets an error index (never -1) and returns null, which the
         // single-argument overload turns into a ParseException.
         pos.setErrorIndex(source.length() - sourceCopy.length() + tokenStart);
         return null;
      }

      return total * sign;
   }

   /**
    * Convenience method with better name semantics than {@link #parseObject(String)}.
    *
    * @param s - the duration to parse
    * @return the seconds
    * @throws ParseException if there was a problem parsing
    */
   public Integer parse(String s) throws ParseException {
      // A successful parse returns an Integer, so the cast holds; null and empty input give 0.
      return (Integer) parseObject(s);
   }

}
