package com.nortetix.format;

import com.nortetix.shared.StringUtils;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Format a date in a readable English way relative to "now".  You can optionally use this one
 * to produce something like "2 days ago" or "two months from now" where we generally wouldn't be able to use the DateFormat
 * class (not localized anyway).
 * Note that this is a one-way transformation.  It is only designed to do the formatting of dates.  It does not
 * handle parsing!
 * <p/>
 */
public class RelativeDateFormat extends Format {

   /**
    * The past suffix is fixed; the future one can be replaced or set to null.
    */
   private final String pastTerm = "ago";
   private String futureTerm = "from now";

   /**
    * Formats the specified date into a readable-English format.
    *
    * @param obj        - the object to be converted
    * @param toAppendTo - whatever we're going to append it to
    * @param pos        - the field position
    * @return the passed in <code>StringBuffer</code> (this allows chaining)
    */
   @Override
   public StringBuffer format(final @Nullable Object obj, final @NotNull StringBuffer toAppendTo, final @NotNull FieldPosition pos) {
      final Date dateObject;
      // A null obj falls through to the IllegalArgumentException below.
      if (obj instanceof Date) {
         dateObject = (Date) obj;
      } else if (obj instanceof LocalDate localDate) {
         // A bare date is placed at noon in the system zone, so a date one day away comes out
         // about 24 hours from now.
         dateObject = Date.from(ZonedDateTime.of(localDate, LocalTime.NOON, ZoneId.systemDefault()).toInstant());
      } else if (obj instanceof LocalDateTime) {
         // A LocalDateTime is read in the system zone, like the LocalDate above.
         dateObject = Date.from(((LocalDateTime) obj).atZone(ZoneId.systemDefault()).toInstant());
      } else {
         throw new IllegalArgumentException("Expected a java.util.Date or LocalDate or LocalDateTime, but received " + obj);
      }
      final String str = formatWorker(dateObject);
      // The end index is the length of the text produced, not its position within toAppendTo.
      pos.setEndIndex(str.length());
      return toAppendTo.append(str);
   }

   private String formatWorker(final Date date) {
      if (date == null) {
         return "";
      }
      final long now = System.currentTimeMillis();
      final long when = date.getTime();

      // Rounded to the nearest second; the int cast only holds distances up to about 68 years
      // either way.
      int seconds = (int) Math.round((when - now) / 1000.0);
      final boolean inThePast = seconds < 0;
      String term = StringUtils.emptyStringForNull(inThePast ? pastTerm : futureTerm);
      // A leading space is added unless the term is empty or already starts with whitespace; a
      // null future term gives no suffix.
      if (!StringUtils.isEmpty(term) && !Character.isWhitespace(term.charAt(0))) {
         term = ' ' + term;
      }
      seconds = Math.abs(seconds);

      // Ranges: under 60 s in seconds, under 2 min "a minute", under 45 min in minutes, under 90
      // min "an hour", under 24 h in hours, under 48 h "yesterday" or "tomorrow", under 30 days in
      // days, under 360 days in 30-day months, then in 365-day years. A gap of 13,800 s (3 h 50
      // min) prints "3 hours", and 362 days prints "one year" because years is 0.
      if (seconds < 60) {
         return seconds == 1 ? "one second" + term : numFormat(seconds) + " seconds" + term;
      } else if (seconds < 120) {
         return "a minute" + term;
      }

      // Minutes, hours and days are printed as digits; only seconds, months and years go through
      // numFormat.
      int minutes = seconds / 60;
      if (seconds < 45 * 60) {
         return minutes + " minutes" + term;
      } else if (seconds < 90 * 60) {
         return "an hour" + term;
      }

      int hours = minutes / 60;
      if (seconds < 24 * 60 * 60) {
         return hours <= 1 ? "an hour" + term : hours + " hours" + term;
      } else if (seconds < 2 * 24 * 60 * 60) {
         return inThePast ? "yesterday" : "tomorrow";
      }

      int days = hours / 24;
      if (seconds < 30 * 24 * 60 * 60) {
         return days + " days" + term;
      }

      int months = days / 30;
      if (seconds < 12 * 30 * 24 * 60 * 60) {
         return months <= 1 ? "one month" + term : numFormat(months) + " months" + term;
      } else {
         int years = days / 365;
         return years <= 1 ? "one year" + term : numFormat(years) + " years" + term;
      }
   }

   /**
    * Words for 0 through 13, digits above that.
    */
   private String numFormat(int howMany) {
      switch (howMany) {
         case 0:
            return "zero";
         case 1:
            return "one";
         case 2:
            return "two";
         case 3:
            return "three";
         case 4:
            return "four";
         case 5:
            return "five";
         case 6:
            return "six";
         case 7:
            return "seven";
         case 8:
            return "eight";
         case 9:
            return "nine";
         case 10:
            return "ten";
         case 11:
            return "eleven";
         case 12:
            return "twelve";
         case 13:
            return "thirteen";
         default:
            return String.valueOf(howMany);
      }
   }

   @Override
   public Object parseObject(final String source, final @NotNull ParsePosition pos) {
      throw new UnsupportedOperationException("RelativeDateFormat does not support parsing text input");
   }

   public void setFutureTerm(final @Nullable String futureTerm) {
      this.futureTerm = futureTerm;
   }

   public String getFutureTerm() {
      return futureTerm;
   }
}
