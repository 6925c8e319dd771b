/*
 * Stand-in for com.github.tibolte.agendacalendarview.models.DayItem (AgendaCalendarView, served by
 * no registry).
 */
package com.github.tibolte.agendacalendarview.models;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One day of the agenda; its text is the full date in the agenda's locale.
 */
public class DayItem {

    private final Calendar date;
    private final Locale locale;

    public DayItem(Calendar date, Locale locale) {
        this.date = date;
        this.locale = locale;
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        return DateFormat.getDateInstance(DateFormat.FULL, locale).format(date.getTime());
    }
}
