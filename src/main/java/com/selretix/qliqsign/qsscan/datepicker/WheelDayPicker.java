/*
 * Keeps a wheel of day numbers as text, "1" up to the length of one month, and converts between
 * the 1-based day a caller uses and WheelPicker's 0-based position. The wheel starts with the
 * length of the current month. When the year or month changes, a caller runs updateDays so the
 * count follows, and WheelPicker clamps a selection past the new end. Only finger picks reach the
 * listener, through onItemSelected; setDay reports nothing.
 */
package com.selretix.qliqsign.qsscan.datepicker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A wheel of the days of one month, 1 to its last day. */
public class WheelDayPicker extends WheelPicker {
    private OnDaySelectedListener listener;

    public interface OnDaySelectedListener {
        void onDaySelected(WheelDayPicker picker, int position, String curText);
    }

    public WheelDayPicker(Context context) {
        this(context, null);
    }

    public WheelDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        updateDays(today.get(Calendar.YEAR), today.get(Calendar.MONTH));
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentDay() {
        // Position 0 holds "1", so the day is the position plus one: position 27 is day 28.
        return getSelectedPosition() + 1;
    }

    public void setDay(int day) {
        setSelectedPosition(day - 1);
    }

    /** Shows the days of the month (counted from 0) of the year; a later day becomes the last. */
    public void updateDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() unsets every field taken from the current time, so the calendar holds only the
        // year, the month and day 1. Day 1 exists in every month, so the month never rolls over.
        calendar.clear();
        calendar.set(year, month, 1);
        List<String> days = new ArrayList<>();
        // getActualMaximum gives the month's real length for that year: 29 for February of a leap
        // year and 28 otherwise. It is evaluated on each pass, but the calendar does not change
        // inside the loop.
        for (int day = 1; day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            days.add(String.valueOf(day));
        }
        // With 31 items and position 30 selected (day 31), a switch to a 30-day month clamps the
        // position to 29, which is day 30.
        setItems(days);
    }

    @Override
    void onItemSelected(int position, String text) {
        if (listener != null) {
            listener.onDaySelected(this, position, text);
        }
    }
}
