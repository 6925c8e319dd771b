package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserEventDetailsActivity;
import com.rallenix.edu.activity.UserEventListActivity;

import org.junit.Test;

/** An event's details, opened from the events list. */
public class UserEventDetailsActivityTest extends AppTest {

    /** Signs a student in and opens the event from the events card. */
    static UserEventDetailsActivity details(AppTest test) throws Exception {
        put(C + "batch/event/b1/e1", "{\"title\":\"Sports day\",\"place\":\"Main ground\",\"date\":1000,"
                + "\"startDate\":1710504000000,\"endDate\":1710676800000,\"startTime\":0,\"endTime\":3600000}");
        put("user/" + account("parent@x.example") + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = test.signIn("parent@x.example", UserDashboardActivity.class);
        click(home, R.id.cardViewEvents);
        UserEventListActivity list = test.follow(home, UserEventListActivity.class);
        row((RecyclerView) list.findViewById(R.id.recyclerView), 0).findViewById(R.id.linearLayoutContainer).performClick();
        return test.follow(list, UserEventDetailsActivity.class);
    }

    @Test
    public void showsTheEventFromStartToEndDateAndRegisteredWithItsIcon() throws Exception {
        put(C + "batch/eventSubmission/b1/e1/s1", "{\"name\":\"Asha Rao\",\"date\":1000}");
        UserEventDetailsActivity details = details(this);
        assertEquals("Sports day", text(details, R.id.textViewEventTitle));
        assertEquals("Main ground", text(details, R.id.textViewEventAddress));
        assertEquals("15/03/2024 - 17/03/2024", text(details, R.id.textViewEventDate));
        Button register = details.findViewById(R.id.buttonRegister);
        assertEquals("Registered", register.getText().toString());
        assertFalse(register.isEnabled());
        assertTrue(register.getCompoundDrawables()[0].getBounds().width() > 0);
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(UserEventListActivity.class.getName(), nextIntent(details).getComponent().getClassName());
        // a change to the event after the screen was closed does not reach it
        leave(details);
        put(C + "batch/event/b1/e1/title", "\"Sports week\"");
        assertEquals("Sports day", text(details, R.id.textViewEventTitle));
        // an event deleted while it is shown leaves the screen as it was
        UserEventDetailsActivity again = start(UserEventDetailsActivity.class, new Intent().putExtra("key", "e1"));
        remove(C + "batch/event/b1/e1");
        assertEquals("Sports week", text(again, R.id.textViewEventTitle));
        // a student whose profile is gone opens an event with nothing to look it up by
        remove(C + "student/profile/s1");
        UserEventDetailsActivity orphan = start(UserEventDetailsActivity.class, new Intent().putExtra("key", "e1"));
        assertEquals("", text(orphan, R.id.textViewEventTitle));
    }
}
