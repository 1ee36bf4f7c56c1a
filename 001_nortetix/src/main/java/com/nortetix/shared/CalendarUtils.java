package com.nortetix.shared;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CalendarUtils {

  private static final Logger log = Logger.getLogger(CalendarUtils.class.getName());

  /**
   * Units are ordered from largest to smallest below the year. The first unit that differs decides
   * whether the last year is complete.
   */
  private static final int[] orderedUnitsForYear = new int[]{Calendar.MONTH, Calendar.DAY_OF_MONTH,
    Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

  /**
   * Whole years from the first date to the second; a year only counts once its anniversary has been reached.
   */
  public static int yearsBetweenCalendars(Calendar utcFirstDate, Calendar utcSecondDate) {
    // Example with zero-based months: from 2004-03-29 to 2005-03-28 the year difference is 1, the
    // month difference is 0 and the day difference is -1, so the result is 0. Going backwards to
    // 2003-03-28 gives -1 - 1 = -2.
    int result = utcSecondDate.get(Calendar.YEAR) - utcFirstDate.get(Calendar.YEAR);

    // now test year overlap
    for (int n = 0; n < orderedUnitsForYear.length; n++) {
      int difference = utcSecondDate.get(orderedUnitsForYear[n]) -
              utcFirstDate.get(orderedUnitsForYear[n]);
      if (difference > 0) {
        break;
      } else if (difference < 0) {
        result--;
        break;
      }
    }
    return result;
  }

  public static void setTimeToFirstSecondOfDay(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  }

  public static void setTimeToFirstSecondOfMonth(Calendar cal) {
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    // clear() resets every field, including the time of day, but keeps the calendar's time zone.
    // The result is midnight on the 1st.
    cal.clear();
    cal.set(year, month, 1);
  }

  /**
   * @see #setTimeToFirstSecondOfMonth(java.util.Calendar)
   */
  public static void setTimeToLastSecondOfMonth(Calendar cal) {
    // Midnight on the 1st of the next month minus one second gives 23:59:59.000 on the last day.
    setTimeToFirstSecondOfMonth(cal);
    cal.add(Calendar.MONTH, 1);
    cal.add(Calendar.SECOND, -1);
  }

  public static void setTimeToLastSecondOfDay(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    // Milliseconds are zeroed, so the result is 23:59:59.000 exactly.
    cal.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Very tricky algorithm for finding number of months between dates that aren't on exact month boundaries.
   */
  public static double getDateRangeMonths(Date d1, Date d2) {
    // Both dates are cut to midnight in the default time zone, so the time of day never adds to
    // the result.
    Calendar cal = Calendar.getInstance();
    cal.setTime(d2);
    setTimeToFirstSecondOfDay(cal);
    long d2millis = cal.getTimeInMillis();
    cal.setTime(d1);
    setTimeToFirstSecondOfDay(cal);

    double result = 0;
    long startMillis = cal.getTimeInMillis();
    // Keep going until we overshoot.
    while (cal.getTimeInMillis() <= d2millis) {
      result++;
      cal.setTimeInMillis(startMillis);
      cal.add(Calendar.MONTH, (int) result);
    }
    // Back off by one month.
    result--;
    cal.setTimeInMillis(startMillis);
    cal.add(Calendar.MONTH, (int) result);

    // Add some fraction of a month based on days.
    int daysDifference = 0;
    // Remaining days are counted one at a time. Example: Jan 10 to Feb 28 is one month to Feb 10,
    // then 18 days, and 1 + 18/30 = 1.6.
    while (cal.getTimeInMillis() < d2millis) {
      cal.add(Calendar.DAY_OF_YEAR, 1);
      daysDifference++;
    }

    result += daysDifference / 30.0; // arbitrarily assume 30 days in month
    return result;
  }

  /**
   * Tests a short list of common zones first, then the full zone list available on the jvm. The first zone whose
   * offset matches wins; without <code>when</code> the raw offset is compared.
   */
  public static TimeZone convertSecondOffsetIntoTimeZone(int secondsOffset, Date when) {
    // The common zones are tried first and in this order, so an offset of 0 resolves to GMT rather
    // than another zero-offset zone.
    String[] ids = new String[]{"GMT", "US/Eastern", "US/Central", "US/Mountain", "US/Pacific", "Asia/Tokyo",
      "Europe/Moscow", "Europe/Helsinki", "Europe/Paris", "Australia/Sydney", "Pacific/Guam"};
    TimeZone result = checkTimeZoneIds(ids, secondsOffset, when);
    if (result == null) {
      ids = TimeZone.getAvailableIDs();
      result = checkTimeZoneIds(ids, secondsOffset, when);
    }

    if (result == null) {
      throw new IllegalArgumentException("No matching time zone for " + secondsOffset + " seconds.");
    }
    return result;
  }

  private static TimeZone checkTimeZoneIds(
    String[] ids, int secondsOffset, Date when) {
    TimeZone result = null;
    int millis = secondsOffset * 1000;
    for (String id : ids) {
      TimeZone zone = TimeZone.getTimeZone(id);
      if (when == null) {
        // The raw offset ignores daylight saving. With when given, the offset in effect at that
        // instant is used, including daylight saving.
        if (zone.getRawOffset() == millis) {
          result = zone;
          break;
        }
      } else if (zone.getOffset(when.getTime()) == millis) {
        result = zone;
        break;
      }
    }
    return result;
  }

  /**
   * Self-test that throws on the first failing assertion. GregorianCalendar months here are
   * zero-based, so 11 is December.
   */
  public static void main(String args[]) {

    System.out.println("Starting test");

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2003, 11, 21)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 21)) == 1);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 19)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 3, 1)) == 1);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 2, 28)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2003, 2, 28)) == -2);

    // From Jan 10 to Feb 28 is one month plus 18 days, assuming 30 days per month (18/30 = 0.6)
    assertion(getDateRangeMonths(new GregorianCalendar(2005, 0, 10).getTime(),
      new GregorianCalendar(2005, 1, 28).getTime()) == 1.6);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 2, 1).getTime()) == 1.0);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 2, 2).getTime()) == 1 + 1 / 30.0);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 2, 5).getTime()) == 1 + 1 / 30.0 * 4);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 1, 1).getTime()) == 0);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 1, 2).getTime()) == 1 / 30.0);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(),
      new GregorianCalendar(2005, 1, 25).getTime()) == 24 / 30.0);

    System.out.println("Completed test");
  }

  private static void assertion(boolean condition) {
    if (!condition) throw new RuntimeException("Assertion failed");
  }

  /**
   * For estimating calendar activity, we make the simplifying assumption that
   * Sunday starts the week.  Set time back to the sunday starting the week.
   */
  public static void setTimeToFirstSundayOfWeek(final Calendar cal) {
    // The original instant is kept so that a forward move can be detected. The time of day is left
    // as it was.
    final long oldMillis = cal.getTimeInMillis();
    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
    // This might move forward into the next week, in which case we need to go back a week.
    if (cal.getTimeInMillis() > oldMillis) {
      cal.add(Calendar.WEEK_OF_MONTH, -1);
    }
  }

  public static int currentYear() {
    // The year is taken in the default time zone.
    return Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
  }

  public static Date addDays(final Date dateFrom, final int numberOfDays) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(dateFrom);
    cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
    return cal.getTime();
  }

  public static void setTimeToFirstSecondOfYear(final Calendar cal) {
    cal.set(Calendar.MONTH, Calendar.JANUARY);
    setTimeToFirstSecondOfMonth(cal);
  }

  @NotNull
  public static Date add(final Date from, final int unit, final int howMany) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(from);
    cal.add(unit, howMany);
    return cal.getTime();
  }

  /**
   * The parts are joined by formatting each one as text and parsing the result back in the default
   * locale. Any sub-second part of time is not in the text, so it is dropped.
   */
  public static Date dateFromIndividualParts(
    Date date, Time time, TimeZone optionalTimeZone) {
    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
    // All three formats must share the zone, or the reparsed date could fall on a different day.
    if (optionalTimeZone != null) {
      df.setTimeZone(optionalTimeZone);
      tf.setTimeZone(optionalTimeZone);
      dtf.setTimeZone(optionalTimeZone);
    }

    String dateString = df.format(date);
    String timeString = tf.format(time);

    // Locales differ in how they join date and time, so both a plain space and ", " are tried.
    try {
      return dtf.parse(dateString + " " + timeString);
    } catch (ParseException e) {
      try {
        return dtf.parse(dateString + ", " + timeString);
      } catch (ParseException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * @return Date set to midnight in the default time zone.
   */
  public static Date date(  int year, int monthOneBased, int dayOfMonth ) {
    return date(year,monthOneBased,dayOfMonth,null);
  }

  /**
   * @return Date set to midnight in the given time zone, or in the default time zone if none is given.
   */
  public static Date date(  int year, int monthOneBased, int dayOfMonth, @Nullable TimeZone timeZone ) {
    final Calendar instance = Calendar.getInstance();
    if (timeZone != null) {
      instance.setTimeZone(timeZone);
    }
    // The time is cleared before the date fields are set. The month is converted from one-based,
    // so date(2005, 2, 1) is Feb 1.
    setTimeToFirstSecondOfDay(instance);
    instance.set(Calendar.YEAR, year);
    instance.set(Calendar.MONTH, monthOneBased-1);
    instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    return instance.getTime();
  }

  /**
   * Constructor for standalone time value.
   */
  public static Time time(int hours, int minutes, int seconds) {
    Calendar cal = Calendar.getInstance();
    // Starting from the epoch instant makes the date part the local date at the epoch rather than
    // today.
    cal.setTimeInMillis(0);
    cal.set(Calendar.HOUR_OF_DAY, hours);
    cal.set(Calendar.MINUTE, minutes);
    cal.set(Calendar.SECOND, seconds);
    return new Time(cal.getTime().getTime());
  }

  public static Date dateTime(  int year, int monthOneBased, int dayOfMonth, int hour24, int minute, int second ) {
    return dateTime(year,monthOneBased,dayOfMonth,hour24,minute,second,null);
  }

  public static Date dateTime(  int year, int monthOneBased, int dayOfMonth, int hour24, int minute, int second, @Nullable TimeZone timeZone ) {
    final Calendar instance = Calendar.getInstance();
    if (timeZone != null) {
      instance.setTimeZone(timeZone);
    }
    // Milliseconds stay 0 from setTimeToFirstSecondOfDay.
    setTimeToFirstSecondOfDay(instance);
    instance.set(Calendar.YEAR, year);
    instance.set(Calendar.MONTH, monthOneBased-1);
    instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    instance.set(Calendar.HOUR_OF_DAY, hour24);
    instance.set(Calendar.MINUTE, minute);
    instance.set(Calendar.SECOND, second);
    return instance.getTime();
  }

  /**
   * @return null if <code>date</code> is null or empty
   * @see SimpleDateFormat
   */
  public static Date dateFrom8601(String date) throws ParseException {
    if (StringUtils.isEmpty(date)) return null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    // SimpleDateFormat.parse(String) reads only a leading date, so trailing text such as a time
    // part is ignored. The result is midnight in the default time zone.
    return sdf.parse(date);
  }

  /**
   * If several of the provided formatters match, the first listed match in <code>formatters</code> wins. Without
   * formatters, ISO, <code>M/d/yyyy</code>, <code>M/d/yy</code> and <code>M-d-yyyy</code> are tried in that order.
   */
  public static LocalDate parseLocalDateFlexible(@Nullable String source, DateTimeFormatter... formatters) throws ParseException {
    if (StringUtils.isEmpty(source)) {
      return null;
    }
    if (formatters == null || formatters.length == 0) {
      // With "M/d/yy" a two-digit year falls in 2000–2099.
      formatters = new DateTimeFormatter[]{
              DateTimeFormatter.ISO_LOCAL_DATE,
              DateTimeFormatter.ofPattern("M/d/yyyy"),
              DateTimeFormatter.ofPattern("M/d/yy"),
              DateTimeFormatter.ofPattern("M-d-yyyy")
      };
    }

    // Any exception from a formatter is logged at FINER and the next one is tried. ParseException,
    // with offset 0, is thrown only when all of them fail.
    for (DateTimeFormatter eachFormatter : formatters) {
      try {
        return LocalDate.parse(source, eachFormatter);
      } catch (Exception e) {
        log.log(Level.FINER, "Unable to parse " + source + " using " + eachFormatter, e);
      }
    }

    throw new ParseException("Could not parse " + source + " as localDate using " + Arrays.asList(formatters), 0);
  }

  /**
   * Covers 24hour format with ":" and AM PM representation. Without formatters, spaces are removed and the
   * source is upper-cased before parsing.
   */
  public static LocalTime parseLocalTimeFlexible(String source, DateTimeFormatter... formatters) throws ParseException {
    if (StringUtils.isEmpty(source)) {
      return null;
    }
    if (formatters == null || formatters.length == 0) {
      // AM/PM text in these patterns is matched case-sensitively, so "1:30 pm" is normalized to
      // "1:30PM" to match "h:ma". Caller-supplied formatters get the source unchanged.
      source = source.toUpperCase().replace(" ", "");
      formatters = new DateTimeFormatter[]{
              DateTimeFormatter.ISO_LOCAL_TIME,
              DateTimeFormatter.ofPattern("h:m:sa"),
              DateTimeFormatter.ofPattern("h:ma"),
              DateTimeFormatter.ofPattern("ha"),
              DateTimeFormatter.ofPattern("H:m:s"),
              DateTimeFormatter.ofPattern("H:m"),
              DateTimeFormatter.ofPattern("H")
      };
    }

    for (DateTimeFormatter eachFormatter : formatters) {
      try {
        return LocalTime.parse(source, eachFormatter);
      } catch (Exception e) {
        log.log(Level.FINER, "Unable to parse " + source + " using " + eachFormatter, e);
      }
    }

    throw new ParseException("Could not parse " + source + " as LocalTime using " + Arrays.asList(formatters), 0);
  }

  public static Date localDateTimeToDate(LocalDateTime dateTime, ZoneId zone) {
    if (zone == null) {
      zone = ZoneId.systemDefault();
    }
    return Date.from(dateTime.atZone(zone).toInstant());
  }

  /**
   * Use as a <code>TemporalAdjuster</code>:
   * <pre>{@code
   * LocalDate now = LocalDate.now();
   * LocalDate nextBusinessDay = now.with(addWorkingDays(1L));
   * }</pre>
   *
   * @param workingDays the number of working days to add, e.g. : 0 for current business day if it's a business day,
   *                    otherwise the next business day; 1 for next business day; -3 for the third previous business day
   */
  public static TemporalAdjuster addWorkingDays(long workingDays) {
    return TemporalAdjusters.ofDateAdjuster(d -> addWorkingDays(d, workingDays));
  }

  /**
   * Rounds <code>ChronoField.MINUTE_OF_HOUR</code> to the nearest multiple of <code>roundingSize</code>, which is
   * effectively a noop if the time already falls on the interval boundary. This always sets
   * <code>SECOND_OF_MINUTE</code> and <code>MILLI_OF_SECOND</code> to 0.
   * <ul>
   * <li>e.g. to find the closest 15 minute boundary (1pm, 1:15pm, 1:30pm, 1:45pm) pass roundingSize = 15</li>
   * <li>e.g. to find the closest full hour boundary (1pm, 2pm, 3pm) pass roundingSize = 60</li>
   * </ul>
   */
  public static TemporalAdjuster nearestMinuteInterval(int roundingSize) {
    return temporal -> {
      int minute = temporal.get(ChronoField.MINUTE_OF_HOUR);
      // Math.round rounds halves up. Example with roundingSize 15: minute 52 gives 45 (adjust -7),
      // and minute 53 gives 60 (adjust +7), which rolls over into the next hour.
      int nearestMinuteBlock = (int) Math.round(minute / ((double) roundingSize)) * roundingSize;
      int adjustBy = nearestMinuteBlock - minute;
      return temporal
              .with(ChronoField.SECOND_OF_MINUTE, 0)
              .with(ChronoField.MILLI_OF_SECOND, 0)
              .plus(adjustBy, ChronoUnit.MINUTES);
    };
  }

  /**
   * @return String formatted to be compatible with <code>HH:mm</code> time input components
   */
  public static String HHmm(LocalTime localTime) {
    return localTime == null ? null : localTime.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

  private static LocalDate addWorkingDays(LocalDate startingDate, long workingDays) {
    // Zero keeps a weekday and moves a weekend day forward to Monday. Only Saturdays and Sundays
    // are skipped. Example: Friday +1 gives Monday, Saturday -1 gives Friday.
    if (workingDays == 0L) {
      return nextOrSameWorkingDay(startingDate);
    }
    LocalDate result = startingDate;
    int step = Long.signum(workingDays);
    for (long i = 0L; i < Math.abs(workingDays); i += 1L) {
      result = nextWorkingDay(result, step);
    }
    return result;
  }

  private static LocalDate nextOrSameWorkingDay(LocalDate date) {
    return (isWeekEnd(date)) ? nextWorkingDay(date, 1) : date;
  }

  private static LocalDate nextWorkingDay(LocalDate date, int step) {
    // The do-while always moves at least one day, even when starting on a weekday.
    do {
      date = date.plusDays(step);
    } while (isWeekEnd(date));
    return date;
  }

  private static boolean isWeekEnd(LocalDate date) {
    DayOfWeek dow = date.getDayOfWeek();
    return dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY;
  }

}
