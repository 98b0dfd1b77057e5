package com.bravilin.ui.qliqconnect.misc;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Puts a dot of one color under each day that has an on-call shift. The calendar must be told to
 * invalidate its decorators after setDates.
 */
public class EventDecorator implements DayViewDecorator {

    private final int color;
    private HashSet<CalendarDay> dates;

    public EventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
        this.dates = new HashSet<>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(5, color));
    }

    /**
     * Replaces the marked days.
     */
    public void setDates(Collection<CalendarDay> dates) {
        this.dates = new HashSet<>(dates);
    }
}
