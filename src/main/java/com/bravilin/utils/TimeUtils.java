package com.bravilin.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {
    private static final long MINUTE_MS = 60 * 1000;
    private static final long HOUR_MS = 60 * MINUTE_MS;

    public static boolean isSameDay(Calendar one, Calendar two) {
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }

    public static boolean isToday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return isToday(calendar);
    }

    /**
     * The month is zero-based, as in Calendar.
     */
    public static boolean isToday(int year, int month, int day) {
        return isToday(new GregorianCalendar(year, month, day));
    }

    /**
     * A label for a time within the last hour, such as "5 minutes ago"; null for anything older
     * or in the future, which callers show as a time or date.
     */
    public static String getTimeAgo(long timeMillis) {
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < 0 || diff >= HOUR_MS) {
            return null;
        }
        if (diff < MINUTE_MS) {
            return "just now";
        }
        if (diff < 2 * MINUTE_MS) {
            return "a minute ago";
        }
        return (diff / MINUTE_MS) + " minutes ago";
    }
}
