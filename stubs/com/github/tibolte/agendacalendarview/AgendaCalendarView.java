/*
 * Stand-in for com.github.tibolte.agendacalendarview.AgendaCalendarView (AgendaCalendarView,
 * served by no registry): a row of day names over a plain scrolling agenda, newest day first,
 * with no month grid.
 */
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.github.tibolte.agendacalendarview.render.EventRenderer;
import com.rallenix.edu.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Lists the events between the two dates under a header per day, each through the first renderer
 * of its type, and reports taps and the day scrolled to the controller.
 */
public class AgendaCalendarView extends LinearLayout {

    private final ScrollView scrollView;
    private final LinearLayout listView;
    private final List<EventRenderer<?>> renderers = new ArrayList<>();
    private List<CalendarEvent> events = new ArrayList<>();
    private CalendarPickerController controller;
    private DayItem shownDay;

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout dayNames = new LinearLayout(context);
        dayNames.setId(R.id.cal_day_names);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            TextView name = new TextView(context);
            name.setText(names[day]);
            name.setGravity(Gravity.CENTER);
            dayNames.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(dayNames, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        scrollView = new ScrollView(context);
        scrollView.addView(listView);
        scrollView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> reportScrolledDay(y));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Shows copies of the events that start between minDate and maxDate, newest first, and
     * reports the top day to the controller.
     */
    public void init(List<CalendarEvent> eventList, Calendar minDate, Calendar maxDate, Locale locale,
                     CalendarPickerController controller) {
        this.controller = controller;
        events = new ArrayList<>();
        for (CalendarEvent event : eventList) {
            if (!event.getStartTime().before(minDate) && !event.getStartTime().after(maxDate)) {
                events.add(event.copy());
            }
        }
        events.sort((a, b) -> b.getStartTime().compareTo(a.getStartTime()));
        DayItem day = null;
        for (CalendarEvent event : events) {
            // Only days with an event get a DayItem and a header; the library builds one for every
            // day between the two dates and shows days without events with a no-events line.
            if (day == null || dayKey(day.getDate()) != dayKey(event.getStartTime())) {
                day = new DayItem(event.getStartTime(), locale);
            }
            event.setDayReference(day);
        }
        showEvents();
        if (!events.isEmpty()) {
            shownDay = events.get(0).getDayReference();
            controller.onScrollToDate(shownDay.getDate());
        }
    }

    public void addEventRenderer(EventRenderer<?> renderer) {
        renderers.add(renderer);
        showEvents();
    }

    private void showEvents() {
        listView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        DayItem day = null;
        for (CalendarEvent event : events) {
            if (event.getDayReference() != day) {
                day = event.getDayReference();
                listView.addView(dayHeader(day));
            }
            listView.addView(eventRow(inflater, event));
        }
    }

    private View dayHeader(DayItem day) {
        TextView header = new TextView(getContext());
        header.setText(day.toString());
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(16, 24, 16, 8);
        header.setTag(day);
        // The library reports onDaySelected when a day of its calendar grid is tapped; here a tap
        // on an agenda header does it instead.
        header.setOnClickListener(view -> controller.onDaySelected(day));
        return header;
    }

    private View eventRow(LayoutInflater inflater, CalendarEvent event) {
        View row = null;
        for (EventRenderer<?> renderer : renderers) {
            if (renderer.getRenderType().isInstance(event)) {
                row = inflater.inflate(renderer.getEventLayout(), listView, false);
                render(renderer, row, event);
                break;
            }
        }
        if (row == null) {
            TextView text = new TextView(getContext());
            text.setText(event.getTitle());
            row = text;
        }
        row.setOnClickListener(view -> controller.onEventSelected(event));
        return row;
    }

    private static <T extends CalendarEvent> void render(EventRenderer<T> renderer, View view,
                                                         CalendarEvent event) {
        renderer.render(view, renderer.getRenderType().cast(event));
    }

    /**
     * The day whose header is the last one at or above the top of the visible part.
     */
    private void reportScrolledDay(int scrollY) {
        DayItem day = null;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTag() instanceof DayItem && (day == null || child.getTop() <= scrollY)) {
                day = (DayItem) child.getTag();
            }
        }
        if (day != null && day != shownDay) {
            shownDay = day;
            controller.onScrollToDate(day.getDate());
        }
    }

    private static int dayKey(Calendar date) {
        return date.get(Calendar.YEAR) * 1000 + date.get(Calendar.DAY_OF_YEAR);
    }
}
