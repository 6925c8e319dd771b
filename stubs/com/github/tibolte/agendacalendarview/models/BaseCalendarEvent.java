/*
 * Stand-in for com.github.tibolte.agendacalendarview.models.BaseCalendarEvent (AgendaCalendarView,
 * served by no registry). Only what the app and the agenda read is kept: title, colour, start
 * time, all-day flag and day.
 */
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

/**
 * A plain event with a title and a colour at a start time.
 */
public class BaseCalendarEvent implements CalendarEvent {

    private final String mTitle;
    private final int mColor;
    private final Calendar mStartTime;
    private final boolean mAllDay;
    private DayItem mDayReference;

    public BaseCalendarEvent(long id, int color, String title, String description, String location,
                             long start, long end, int startDay, String day) {
        mTitle = title;
        mColor = color;
        mStartTime = Calendar.getInstance();
        mStartTime.setTimeInMillis(start);
        mAllDay = false;
    }

    public BaseCalendarEvent(String title, String description, String location, int color,
                             Calendar startTime, Calendar endTime, boolean allDay) {
        mTitle = title;
        mColor = color;
        mStartTime = startTime;
        mAllDay = allDay;
    }

    public BaseCalendarEvent(BaseCalendarEvent event) {
        mTitle = event.getTitle();
        mColor = event.getColor();
        mStartTime = event.getStartTime();
        mAllDay = event.isAllDay();
        mDayReference = event.getDayReference();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public Calendar getStartTime() {
        return mStartTime;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    @Override
    public DayItem getDayReference() {
        return mDayReference;
    }

    @Override
    public void setDayReference(DayItem dayReference) {
        mDayReference = dayReference;
    }

    @Override
    public CalendarEvent copy() {
        return new BaseCalendarEvent(this);
    }
}
