/*
 * Lists each year from FIRST_YEAR to LAST_YEAR as text, 201 items, and maps a year to its position
 * by subtracting FIRST_YEAR. A year outside that range is clamped by WheelPicker to the nearer
 * end. The wheel stays at position 0, FIRST_YEAR, until a caller sets a year.
 */
package com.selretix.qliqsign.qsscan.datepicker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/** A wheel of the years 1900 to 2100. */
public class WheelYearPicker extends WheelPicker {
    private static final int FIRST_YEAR = 1900;
    private static final int LAST_YEAR = 2100;

    private OnYearSelectedListener listener;

    public interface OnYearSelectedListener {
        void onYearSelected(WheelYearPicker picker, int position, String curText);
    }

    public WheelYearPicker(Context context) {
        this(context, null);
    }

    public WheelYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<String> years = new ArrayList<>();
        for (int year = FIRST_YEAR; year <= LAST_YEAR; year++) {
            years.add(String.valueOf(year));
        }
        setItems(years);
    }

    public void setOnYearSelectedListener(OnYearSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentYear() {
        // Position 0 is FIRST_YEAR, so position 100 gives 2000.
        return FIRST_YEAR + getSelectedPosition();
    }

    public void setYear(int year) {
        // A year before FIRST_YEAR gives a negative position and one after LAST_YEAR a position
        // past the end. WheelPicker clamps both.
        setSelectedPosition(year - FIRST_YEAR);
    }

    @Override
    void onItemSelected(int position, String text) {
        if (listener != null) {
            listener.onYearSelected(this, position, text);
        }
    }
}
