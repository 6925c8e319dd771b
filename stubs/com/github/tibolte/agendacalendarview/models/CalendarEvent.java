/*
 * Stand-in for com.github.tibolte.agendacalendarview.models.CalendarEvent (AgendaCalendarView,
 * served by no registry).
 */
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

/**
 * An event as AgendaCalendarView lists it; the view shows a copy that knows its day.
 */
public interface CalendarEvent {

    String getTitle();

    Calendar getStartTime();

    DayItem getDayReference();

    void setDayReference(DayItem dayReference);

    CalendarEvent copy();
}
