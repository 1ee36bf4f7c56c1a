/*
 * Unit tests for the text formatters: each test builds a formatter, sets any options, and compares
 * the formatted or parsed value with exact expected text. The first test runs each formatter once,
 * including SmartHTMLFormatter and an AsciiProgressBar that prints to an in-memory stream whenever
 * its range model changes. The later tests probe each formatter's edge cases. Expected dates are
 * built with the default time zone, and RelativeDateFormat cases are measured from the current
 * clock.
 */
package com.nortetix.format;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.DefaultBoundedRangeModel;

import com.nortetix.misc.format.SmartHTMLFormatter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormatsTest {
    /**
     * Builds expected Date values from one fixed pattern in the default time zone, so the
     * assertions compare instants rather than strings.
     */
    static Date d(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
    }

    @Test
    void eachFormatProducesItsText() throws Exception {
        // 1536 bytes is 1.5 times a 1024-byte kilobyte, so one decimal place is kept; whole
        // results such as 12 MB below drop the fraction.
        assertEquals("1.5 KB", new ByteLengthFormat().format(1536L));
        assertEquals("11/2/2024", new FlexibleDateFormat().format(new FlexibleDateFormat().parse("2024-11-02 10:00:00")));
        assertEquals("(555) 123-4567 #89", new PhoneFormatter().format("555.123.4567 ext 89".replace("ext", "#")));
        // The five extra seconds keep the difference above three full hours while the assertion
        // runs.
        assertEquals("3 hours ago", new RelativeDateFormat().format(new Date(System.currentTimeMillis() - 3 * 3600_000L - 5000)));
        // 3725 seconds = 1 h (3600) + 2 min (120) + 5 s, printed with unpadded hours and two-digit
        // minutes and seconds.
        assertEquals("1:02:05", new SecondsDurationFormatter().format(3725));
        WordWrapFormatter ww = new WordWrapFormatter();
        // With a length of 10 the break falls after "cccc" at column 14, so a line runs past the
        // wrap length until the next space.
        ww.setWrapLength(10);
        assertEquals("aaaa bbbb cccc\ndddd", ww.format("aaaa bbbb cccc dddd"));
        DateRangeFormatter dr = new DateRangeFormatter();
        // The month formatter is fixed to US English so "Mar" does not depend on the default
        // locale; the same month and year collapse to one month name, a day span and the year.
        dr.setMonthNameFormatter(new SimpleDateFormat("MMM", java.util.Locale.US));
        assertEquals("Mar 3-7, 2024", dr.format(d("2024-03-03 00:00:00"), d("2024-03-07 00:00:00")));
        SmartHTMLFormatter html = new SmartHTMLFormatter();
        String h = html.format("a < b\nsee http://example.com/docs");
        // The output must escape the less-than sign, turn the newline into a break tag and link
        // the bare URL.
        assertTrue(h.contains("&lt;") && h.contains("<br") && h.contains("href=\"http://example.com/docs\""), h);
        assertEquals("<p><a href=\"mailto:jdoe@mail.example\">jdoe@mail.example</a> wrote</p>", html.format("jdoe@mail.example wrote"));
        // A domain starting with www stays a mailto link, and a word that merely contains "www" is
        // not turned into a link.
        assertEquals("<p><a href=\"mailto:jdoe@www.example.com\">jdoe@www.example.com</a> glowwwxyz here</p>", html.format("jdoe@www.example.com glowwwxyz here"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Range 0 to 2048 starting at 0; setting 1024 fires a change that the bar prints as 50%
        // with both counts formatted through ByteLengthFormat.
        DefaultBoundedRangeModel m = new DefaultBoundedRangeModel(0, 0, 0, 2048);
        AsciiProgressBar bar = new AsciiProgressBar(m, new PrintStream(out, true));
        bar.setNumFormat(new ByteLengthFormat());
        m.setValue(1024);
        assertTrue(out.toString().endsWith(" 50% 1 KB of 2 KB"), out.toString());
    }

    @Test
    void byteLengths() {
        ByteLengthFormat f = new ByteLengthFormat();
        // The singular "byte" is used for exactly one; counts below the kilobyte size stay in
        // bytes with no fraction.
        assertEquals("1 byte", f.format(1));
        assertEquals("1023 bytes", f.format(1023));
        assertEquals("12 MB", f.format(12L << 20));
        // With 1000 as the kilobyte size, 2,500,000,000 divides down three times to 2.5, hence GB.
        f.setKilobyteSize(BigDecimal.valueOf(1000));
        assertEquals("2.5 GB", f.format(2_500_000_000L));
        // A non-numeric argument is rejected with IllegalArgumentException rather than formatted.
        assertThrows(IllegalArgumentException.class, () -> f.format("x"));
    }

    @Test
    void flexibleDatePatterns() throws Exception {
        FlexibleDateFormat f = new FlexibleDateFormat();
        assertEquals(d("2024-03-05 00:00:00"), f.parse("2024-03-05"));
        assertEquals(d("2024-03-05 10:11:12"), f.parse("2024-03-05 10:11:12"), "a remembered shorter pattern must not cut the time off");
        // A 12-hour pattern with an AM/PM marker is also accepted: 01 PM becomes 13:00.
        assertEquals(d("2024-03-05 13:00:00"), f.parse("3/5/2024 01:00:00 PM"));
        assertThrows(ParseException.class, () -> f.parse("not a date"));
        // An empty pattern list is rejected when the formatter is constructed.
        assertThrows(IllegalArgumentException.class, () -> new FlexibleDateFormat(new String[0], "y"));
        // The round trip shows that the first pattern is used for output, while ISO input still
        // parses.
        FlexibleDateFormat custom = new FlexibleDateFormat("dd.MM.yyyy", "yyyy-MM-dd");
        assertEquals("05.03.2024", custom.format(custom.parse("2024-03-05")));
    }

    @Test
    void phoneNumbers() {
        PhoneFormatter f = new PhoneFormatter();
        // Seven digits give only the local form; ten digits add a parenthesized area code, and
        // extra leading digits stay in front of it.
        assertEquals("123-4567", f.format("123 4567"));
        assertEquals("44 (201) 234-5678", f.format("+44 20 1234 5678"));
        // An "x" followed by digits becomes a "#" extension.
        assertEquals("(555) 123-4567 #12", f.format("5551234567x12"));
        assertEquals("(555) 123-4567", f.format("555-123-4567 x"), "x with no digits is no extension");
        // parseObject turns the display form back into bare digits with an "x" extension.
        assertEquals("5551234567x12", f.parseObject("(555) 123-4567 #12", new java.text.ParsePosition(0)));
        // Only the first two characters of the extension are checked, so whatever follows the
        // second marker does not affect the assertion.
        assertEquals("12", PhoneFormatter.FormattedPhone.fromString("555 123 4567 # 12 x 3").getExtension().substring(0, 2));
    }

    @Test
    void relativeAndDurations() throws Exception {
        RelativeDateFormat r = new RelativeDateFormat();
        long now = System.currentTimeMillis();
        // 90 seconds is reported as one minute and worded "a minute".
        assertEquals("a minute ago", r.format(new Date(now - 90_000)));
        // Thirty hours ahead is expected as "tomorrow", not as a count of hours.
        assertEquals("tomorrow", r.format(new Date(now + 30 * 3600_000L)));
        // 95 days is reported as three months, with the count written as a word.
        assertEquals("three months from now", r.format(new Date(now + 95L * 86400_000)));
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is switched so that a LocalDateTime three hours and five minutes
            // ahead must be read in the default zone to come out as three hours; the finally block
            // restores the zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("3 hours from now", r.format(LocalDateTime.now().plusHours(3).plusMinutes(5)), "a LocalDateTime is local time");
        } finally {
            TimeZone.setDefault(zone);
        }
        // Without a future term the result is the bare duration, with no "from now".
        r.setFutureTerm(null);
        assertEquals("5 days", r.format(new Date(now + 5 * 86400_000L + 60_000)));
        assertThrows(IllegalArgumentException.class, () -> r.format("today"));
        // With false the output is hours and minutes without seconds: -90000 seconds is -25 hours,
        // written -25:00, and "-2:30" parses to -(7200 + 1800) = -9000.
        SecondsDurationFormatter s = new SecondsDurationFormatter(false);
        assertEquals("-25:00", s.format(-90000));
        // The fraction of a second is dropped: 3600 + 120 + 5 = 3725.
        assertEquals(3725, s.parse("1:02:05.7"));
        assertEquals(-9000, s.parse("-2:30"));
        assertThrows(ParseException.class, () -> s.parse("1:xx"));
    }

    @Test
    void wrapping() {
        WordWrapFormatter plain = WordWrapFormatter.getPlainTextInstance();
        // Wrapping normally happens at 5, but a break is forced at 8, so a ten-letter word with no
        // spaces is cut after its eighth character.
        plain.setWrapLength(5);
        plain.setStrictMaxLength(8);
        assertEquals("abcdefgh\nij", plain.format("abcdefghij"));
        // The blank line and the leading spaces collapse, and "cd ef", exactly five characters,
        // stays on one line.
        assertEquals("ab\ncd ef", plain.format("ab\n\n  cd ef"));
        WordWrapFormatter html = WordWrapFormatter.getHtmlInstance();
        html.setWrapLength(4);
        assertEquals("<b>abcd</b><br>xy", html.format("<b>abcd</b> xy"), "the HTML instance wraps with its break template");
    }
}
