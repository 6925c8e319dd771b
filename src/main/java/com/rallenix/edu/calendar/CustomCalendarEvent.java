/*
 * Extends the calendar library's base event with one drawable resource id, which
 * CalendarEventRenderer shows for all-day events. All three constructors set that id, so every
 * instance carries one. copy() goes through the copy constructor, so copies keep the id that the
 * base class alone would not know about.
 */
package com.rallenix.edu.calendar;

import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.util.Calendar;

public class CustomCalendarEvent extends BaseCalendarEvent {

  private int mDrawableId;

  public CustomCalendarEvent(long id, int color, String title, String description, String location, long start, long end, int startDay, String day, int drawableId) {
    super(id, color, title, description, location, start, end, startDay, day);
    mDrawableId = drawableId;
  }

  public CustomCalendarEvent(String title, String description, String location, int color, Calendar startTime, Calendar endTime, boolean allDay, int drawableId) {
    super(title, description, location, color, startTime, endTime, allDay);
    mDrawableId = drawableId;
  }

  /**
   * Copies the base fields through super and then the drawable id from the source event.
   */
  public CustomCalendarEvent(CustomCalendarEvent customBaseCalendarEvent) {
    super(customBaseCalendarEvent);
    mDrawableId = customBaseCalendarEvent.getDrawableId();
  }

  @Override
  public CalendarEvent copy() {
    return new CustomCalendarEvent(this);
  }

  public int getDrawableId() {
    return mDrawableId;
  }

  public void setDrawableId(int drawableId) {
    mDrawableId = drawableId;
  }
}
