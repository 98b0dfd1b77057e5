/*
 * Offers the locale's month names as a wheel whose position is the Calendar month number, so
 * getCurrentMonth and setMonth pass the value through unchanged. Finger picks reach the listener
 * through WheelPicker's onItemSelected.
 */
package com.selretix.qliqsign.qsscan.datepicker;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/** A wheel of the twelve month names; months are counted from 0, as in Calendar.MONTH. */
public class WheelMonthPicker extends WheelPicker {
    private OnMonthSelectedListener listener;

    public interface OnMonthSelectedListener {
        void onMonthSelected(WheelMonthPicker picker, int position, String curText);
    }

    public WheelMonthPicker(Context context) {
        this(context, null);
    }

    public WheelMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getMonths returns a thirteenth entry for Calendar.UNDECIMBER. subList(0, 12) keeps
        // January to December, so position 11 is December.
        setItems(Arrays.asList(DateFormatSymbols.getInstance().getMonths()).subList(0, 12));
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentMonth() {
        return getSelectedPosition();
    }

    public void setMonth(int month) {
        // A month outside 0..11 is clamped by WheelPicker: 15 becomes 11 and -1 becomes 0.
        setSelectedPosition(month);
    }

    @Override
    void onItemSelected(int position, String text) {
        if (listener != null) {
            listener.onMonthSelected(this, position, text);
        }
    }
}
