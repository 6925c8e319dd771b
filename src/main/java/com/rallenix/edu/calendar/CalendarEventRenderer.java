/*
 * Fills the agenda calendar's row_calendar_event layout from a CustomCalendarEvent. Title and
 * background colour are always set. Timed events hide the image, and all-day events show the
 * event's drawable resource.
 */
package com.rallenix.edu.calendar;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallenix.edu.R;
import com.github.tibolte.agendacalendarview.render.EventRenderer;

public class CalendarEventRenderer extends EventRenderer<CustomCalendarEvent> {

  @Override
  public void render(View view, CustomCalendarEvent event) {
    ImageView imageView = view.findViewById(R.id.imageViewCalendarImage);
    TextView textViewTitle = view.findViewById(R.id.texViewTitle);
    LinearLayout eventContainer = view.findViewById(R.id.linearLayoutEventContainer);

    textViewTitle.setText(event.getTitle());
    eventContainer.setBackgroundColor(event.getColor());
    if (!event.isAllDay()) {
      textViewTitle.setText(event.getTitle());
      imageView.setVisibility(View.GONE);
    } else {
      imageView.setImageResource(event.getDrawableId());
    }
  }

  @Override
  public Class<CustomCalendarEvent> getRenderType() {
    return CustomCalendarEvent.class;
  }

  @Override
  public int getEventLayout() {
    return R.layout.row_calendar_event;
  }
}
