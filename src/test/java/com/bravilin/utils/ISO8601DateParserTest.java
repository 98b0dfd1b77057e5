/*
 * Checks ISO8601DateParser against one instant, T: every zone form, a missing zone and fractional
 * seconds all parse to the same milliseconds. toString always writes UTC with Z, whatever the
 * calendar's zone, and its output parses back to T. Text outside ISO 8601, such as a slash date,
 * throws ParseException.
 */
package com.bravilin.utils;

import org.junit.Test;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * Message times (createdAt, valid_until) cross devices as ISO 8601 text.
 */
public class ISO8601DateParserTest {
    private static final long T = 1456841109000L; // 2016-03-01T14:05:09Z

    @Test
    public void readsEveryZoneFormAndFraction() throws Exception {
        assertEquals(T, ISO8601DateParser.parse("2016-03-01T14:05:09Z").getTime());
        assertEquals(T, ISO8601DateParser.parse("2016-03-01T15:05:09+01:00").getTime());
        // Offsets also parse without a colon: 09:05 at -0500 is 14:05 UTC.
        assertEquals(T, ISO8601DateParser.parse("2016-03-01T09:05:09-0500").getTime());
        // With no zone the text is read as UTC, giving T itself.
        assertEquals(T, ISO8601DateParser.parse("2016-03-01T14:05:09").getTime());
        // ".5" is half a second, so 500 ms is added.
        assertEquals(T + 500, ISO8601DateParser.parse("2016-03-01T14:05:09.5Z").getTime());
        // Six fraction digits keep only milliseconds: .123456 adds 123 ms.
        assertEquals(T + 123, ISO8601DateParser.parse("2016-03-01T14:05:09.123456+00:00").getTime());
    }

    @Test
    public void writesUtcThatReadsBack() throws Exception {
        // At GMT+05:30 the local clock reads 19:35:09, yet the written text is the UTC time.
        Calendar local = new GregorianCalendar(TimeZone.getTimeZone("GMT+05:30"));
        local.setTimeInMillis(T);
        String text = ISO8601DateParser.toString(local);
        assertEquals("2016-03-01T14:05:09Z", text);
        assertEquals(T, ISO8601DateParser.parse(text).getTime());
    }

    @Test(expected = ParseException.class)
    public void rejectsOtherText() throws Exception {
        // Slash dates with no seconds are not ISO 8601 and must throw.
        ISO8601DateParser.parse("03/01/2016 14:05");
    }
}
