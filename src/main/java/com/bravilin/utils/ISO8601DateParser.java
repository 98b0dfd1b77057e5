package com.bravilin.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 date-times as the message JSON carries them. Written in UTC to whole seconds, for
 * example "2016-03-01T14:05:09Z". Read with any zone ("Z", "+01:00", "+0100"; none means UTC)
 * and any fraction of a second, kept to the millisecond.
 */
public class ISO8601DateParser {

    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    public static String toString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    public static Date parse(String input) throws ParseException {
        Matcher m = ISO8601.matcher(input.trim());
        if (!m.matches()) {
            throw new ParseException("Not an ISO 8601 date-time: " + input, 0);
        }
        String millis = ((m.group(2) == null ? "" : m.group(2)) + "000").substring(0, 3);
        String zone = m.group(3) == null || m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setLenient(false);
        return format.parse(m.group(1) + "." + millis + zone);
    }
}
