/*
 * Turns a pair of dates into short readable text, leaving out the parts that the two dates share.
 * The format method reads both dates through one Calendar field, so a single instance must not run
 * format from two threads at once. This includes the shared instance from getInstance. The three
 * DateFormat fields can be replaced through setters. The time formatter stays null unless it is
 * set, so a range within one day is shown as just the date.
 */
package com.nortetix.format;

import com.nortetix.shared.Bool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A class designed to show a nice text-based preview of a date range
 */
public class DateRangeFormatter {

   private DateFormat longDateFormatter, monthNameFormatter;

   /**
    * Scratch calendar reused by every format call; each call overwrites its time, first with min
    * and then with max.
    */
   private Calendar cal;

   /**
    * Shared instance built with the default medium date format, the short month-name format and no
    * time formatter.
    */
   private static DateRangeFormatter instance = new DateRangeFormatter();

   private DateFormat timeFormatter;

   public DateRangeFormatter() {
      this(DateFormat.getDateInstance(DateFormat.MEDIUM),
         new SimpleDateFormat("MMM"));
   }

   private DateRangeFormatter(DateFormat longDateFormatter, DateFormat monthNameFormatter) {
      this(longDateFormatter, monthNameFormatter, null);
   }

   private DateRangeFormatter(DateFormat longDateFormatter, DateFormat monthNameFormatter, DateFormat timeFormatter) {
      super();

      this.longDateFormatter = longDateFormatter;
      this.monthNameFormatter = monthNameFormatter;
      this.timeFormatter = timeFormatter;
      this.cal = Calendar.getInstance();

   }

   public String format(Date min, Date max) {
      // Equal dates, or two nulls, give a single date or n/a; when only one side is null, each
      // side is formatted on its own and joined with "to".
      if (Bool.equals(min, max)) {
         return min == null ? "n/a" : longDateFormatter.format(min);
      }
      if (min == null || max == null) {
         return (min == null ? "n/a" : longDateFormatter.format(min)) + " to " + (max == null ? "n/a" : longDateFormatter.format(max));
      }

      // OK, the dates differ, so we've got a date range
      cal.setTime(min);
      int minYear = cal.get(Calendar.YEAR);
      int minMonth = cal.get(Calendar.MONTH);
      int minDay = cal.get(Calendar.DAY_OF_MONTH);

      // The year, month and day of min are copied into locals first, because this call replaces
      // the calendar's time with max.
      cal.setTime(max); //set the new date in so we can do the comparisons

      if (cal.get(Calendar.YEAR) != minYear) {
         return longDateFormatter.format(min) + " to " + longDateFormatter.format(max);
      } else if (cal.get(Calendar.MONTH) != minMonth) {
         return monthNameFormatter.format(min) + " " + minDay + " to " + longDateFormatter.format(max);
      } else if (cal.get(Calendar.DAY_OF_MONTH) != minDay) {
         // Same year and month but a different day: for March 3 and March 9, 2020 this gives the
         // month name of min, then 3-9, then the year, for example Mar 3-9, 2020 with an English
         // month format.
         return monthNameFormatter.format(min) + " " + minDay + "-" + cal.get(Calendar.DAY_OF_MONTH) + ", " + minYear;
      } else {
         if (timeFormatter == null) {
            return longDateFormatter.format(min);
         } else {
            return longDateFormatter.format(min) + " " + timeFormatter.format(min) + " to " + timeFormatter.format(max);
         }

      }

   }


   public DateFormat getLongDateFormatter() {
      return longDateFormatter;
   }

   public void setLongDateFormatter(final DateFormat longDateFormatter) {
      this.longDateFormatter = longDateFormatter;
   }

   public DateFormat getMonthNameFormatter() {
      return monthNameFormatter;
   }

   public void setMonthNameFormatter(final DateFormat monthNameFormatter) {
      this.monthNameFormatter = monthNameFormatter;
   }

   public DateFormat getTimeFormatter() {
      return timeFormatter;
   }

   public void setTimeFormatter(final DateFormat timeFormatter) {
      this.timeFormatter = timeFormatter;
   }

   public static DateRangeFormatter getInstance() {
      return instance;
   }

}
