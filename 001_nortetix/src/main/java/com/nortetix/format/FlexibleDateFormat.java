package com.nortetix.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting facility that accepts input in a variety of formats but produces a specified output format
 * see http://java.sun.com/j2se/1.3/docs/api/java/text/SimpleDateFormat.html for a description of the pattern string.
 */

public class FlexibleDateFormat extends DateFormat{

   /**
    * Sentinels recognised by the constructor and replaced by the locale's date-only instance of
    * that style.
    */
   public static final String
           // SimpleDateFormat doesn't do these "special" formats, but
           // having constants like these makes the code a little cleaner to write
           SHORT = "SHORT",
           MEDIUM = "MEDIUM",
           LONG = "LONG";

   private final DateFormat[] parsers;

   /**
    * Index of the parser that last succeeded; the next parse tries it first.
    */
   private int currentIndex;

   private final DateFormat formatObject;


   /**
    * Create an instance with all the defaults.
    */
   public FlexibleDateFormat() {
      // note, the order here is significant; the dates are tried
      // in this sequence, so more ambiguous ones should occur after more specific ones
      this(new String[]{
                      "yyyy-MM-dd HH:mm:ss.SSS",
                      "yyyy-MM-dd HH:mm:ss",
                      // the unix date format
                      "EEE MMM dd HH:mm:ss zzz yyyy",
                      // from rfc 1123
                      "E, d MMM yyyy HH:mm:ss z",
                      "M/d/yy hh:mm:ss a",
                      "M/d/yyyy hh:mm:ss a",
                      "M/d/yy HH:mm:ss",
                      "M/d/yyyy HH:mm:ss",
                      "M/d/yy",
                      "M/d/yyyy",
                      SHORT,
                      MEDIUM,
                      LONG,
                      "MMMMM dd, yyyy",
                      "MM.dd.yy",
                      "MMMMMddyyyy",
                      "yyyy-MM-dd",
              },
              // produce dates in a format that's easy to work with.
              "M/d/yyyy"
      );
   }

   /**
    * The first pattern doubles as the output format. An empty argument list fails here with
    * ArrayIndexOutOfBoundsException before the empty check below runs.
    */
   public FlexibleDateFormat(final String... dateFormatStrings) {
      this(dateFormatStrings, dateFormatStrings[0]);
   }


   public FlexibleDateFormat(final String[] parseStrings, String formatString) {
      if ((parseStrings == null) || (parseStrings.length == 0)) {
         throw new IllegalArgumentException("No parseStrings specified.");
      }

      // Parsers keep the order of parseStrings, and that order is the priority order for parsing.
      parsers = new SimpleDateFormat[parseStrings.length];
      for (int i = 0; i < parseStrings.length; i++) {
         final String eachString = parseStrings[i];
         DateFormat eachFormat;
         switch (eachString) {
            case SHORT:
               eachFormat = DateFormat.getDateInstance(DateFormat.SHORT);
               break;
            case MEDIUM:
               eachFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
               break;
            case LONG:
               eachFormat = DateFormat.getDateInstance(DateFormat.LONG);
               break;
            default:
               eachFormat = new SimpleDateFormat(eachString);
               break;
         }
         parsers[i] = eachFormat;
      }
      formatObject = new SimpleDateFormat(formatString);
   }

   /**
    * Output always uses formatObject, whichever pattern matched the input.
    */
   public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
      return formatObject.format(date, toAppendTo, fieldPosition);
   }

   // these two both delegate to tryToParseDate, which does the actual work
   public Date parse(final String source, final ParsePosition pos) {
      try {
         final Date result = tryToParseDate(source);
         // On success the position advances by the whole source length, as if all text was
         // consumed; on failure null is returned and pos is left unchanged.
         if (pos != null) {
            pos.setIndex(pos.getIndex() + source.length());
         }
         return result;
      } catch (ParseException e) {
         return null;
      }
   }

   @Override
   public Date parse(String source) throws ParseException {
      return tryToParseDate(source);
   }

   /**
    * DateFormat.parse accepts a match on a prefix of the text, so a shorter pattern placed early
    * can claim input meant for a longer one; the list order decides.
    */
   private Date tryToParseDate(final String dateString) throws ParseException {
      DateFormat eachFormat;

      if (currentIndex > 0) {
         // The remembered format is used only when it reads the whole text, so it cannot claim a
         // longer input that a format earlier in the list reads in full.
         final ParsePosition whole = new ParsePosition(0);
         final Date result = parsers[currentIndex].parse(dateString, whole);
         if (result != null && whole.getIndex() == dateString.length()) {
            return result;
         } else {
            // we know that this format has worked in the past,
            // so just try it again and set the index back to 0
            // if it fails to parse correctly.  This is here in case a file
            // that's being parsed has inconsistent dates.  We still want the format to work,
            // even though it's not the most efficient solution.
            currentIndex = 0;
         }
      }

      ParseException lastException = null;

      // Full scan in list order; the first parser that succeeds is remembered for the next call.
      // If none match, the last parser's exception is thrown.
      for (int i = 0; i < parsers.length; i++) {
         eachFormat = parsers[i];
         try {
            Date result = eachFormat.parse(dateString);
            currentIndex = i;
            return result;
         } catch (ParseException e) {
            lastException = e;
         }
      }
      // The constructor rejects an empty parser list, so at least one attempt ran and set the
      // exception.
      assert lastException != null;
      throw lastException;
   }
}
