/*
 * Stand-in for com.github.tibolte.agendacalendarview.render.EventRenderer (AgendaCalendarView,
 * served by no registry).
 */
package com.github.tibolte.agendacalendarview.render;

import android.view.View;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;

/**
 * Fills a row inflated from getEventLayout() for each event of getRenderType().
 */
public abstract class EventRenderer<T extends CalendarEvent> {

    public abstract void render(View view, T event);

    public abstract int getEventLayout();

    public abstract Class<T> getRenderType();
}
