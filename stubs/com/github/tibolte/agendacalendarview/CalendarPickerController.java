/*
 * Stand-in for com.github.tibolte.agendacalendarview.CalendarPickerController (AgendaCalendarView,
 * served by no registry).
 */
package com.github.tibolte.agendacalendarview;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;

import java.util.Calendar;

/**
 * Told by AgendaCalendarView of taps on days and events and of the day scrolled to.
 */
public interface CalendarPickerController {

    void onDaySelected(DayItem dayItem);

    void onEventSelected(CalendarEvent event);

    void onScrollToDate(Calendar calendar);
}
