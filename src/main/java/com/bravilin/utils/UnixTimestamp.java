/*
 * Extends GregorianCalendar so an instant can be set and read as whole Unix seconds, and formats
 * it for display. The second-based constructor and setter multiply by 1000, and getUnixTimestamp
 * divides by 1000, which drops any sub-second part.
 */
package com.bravilin.utils;

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 *
 * Timestamp class - representing unix timestamp as Java Calendar
 */
public class UnixTimestamp extends GregorianCalendar{


    private static final long MILISECONDS_PER_SECOND = 1000L;

    public UnixTimestamp(){
    }

    public UnixTimestamp(long timestamp){
        setTimeInMillis(timestamp * MILISECONDS_PER_SECOND);
    }

    public UnixTimestamp(java.sql.Timestamp timestamp) {
        setTimeInMillis(timestamp.getTime());
    }

    public UnixTimestamp(Date date){
        setTimeInMillis(date.getTime());
    }

    public void setUnixTimestamp(long timestamp) {
        setTimeInMillis(timestamp * MILISECONDS_PER_SECOND);
    }

    /**
     * Integer division truncates, so 1500 ms reads as 1 second.
     */
    public long getUnixTimestamp(){
        return getTimeInMillis() / MILISECONDS_PER_SECOND;
    }

    /**
     * The current time is cut to whole seconds before it is stored, so now() never carries
     * milliseconds.
     */
    public static UnixTimestamp now(){
        UnixTimestamp now = new UnixTimestamp();
        now.setUnixTimestamp(System.currentTimeMillis() / MILISECONDS_PER_SECOND);
        return now;
    }

    /**
     * Builds "<full month name> <day>, <year>" from the default locale's month names.
     * Calendar.MONTH is zero-based, which matches the index into getMonths().
     */
    public String toInvitationDate(){


        DateFormatSymbols dfs = new DateFormatSymbols();
        String result = "";
        result += dfs.getMonths()[get(Calendar.MONTH)] + " ";
        result += get(Calendar.DAY_OF_MONTH) + ", ";
        result += get(java.util.Calendar.YEAR);
        return result;
    }

    /**
     * 12-hour time with an AM/PM marker; the output is the same as toFormattedTime.
     */
    public String toFormattedDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        return dateFormat.format(getTime());
    }

    /**
     * With showMonth, the time is prefixed by the short month and the day; otherwise only the time
     * is returned.
     */
    public String toFormattedDate(boolean showMonth){
        if (showMonth){
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm aa");
            return dateFormat.format(getTime());
        }else{
            return toFormattedDate();
        }
    }

    public String toFormattedTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        return dateFormat.format(getTime());
    }
}
