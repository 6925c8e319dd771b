/*
 * Checks that a signed-in parent's events card opens a list with the one stored event, and that
 * tapping its row starts the details screen for that event. It checks only the started intent, its
 * target class and its key extra, and never follows it into the details screen.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserEventDetailsActivity;
import com.rallenix.edu.activity.UserEventListActivity;

import org.junit.Test;

/** The batch's events from the dashboard's events card. */
public class UserEventListActivityTest extends AppTest {

    @Test
    public void listsTheBatchsEventsAndOpensOne() throws Exception {
        // The event and the parent's link to student s1 are both written before sign-in, so the
        // dashboard opens with them already stored.
        put(C + "batch/event/b1/e1", "{\"title\":\"Sports day\",\"description\":\"Races and games\",\"date\":1000}");
        put("user/" + account("parent@x.example") + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        click(home, R.id.cardViewEvents);
        UserEventListActivity list = follow(home, UserEventListActivity.class);
        RecyclerView events = list.findViewById(R.id.recyclerView);
        assertEquals(1, events.getAdapter().getItemCount());
        View row = row(events, 0);
        assertEquals("Sports day", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        // The tap goes to the row's container view; the assertions below then show that this tap
        // starts the details screen with the event key e1.
        row.findViewById(R.id.linearLayoutContainer).performClick();
        Intent details = nextIntent(list);
        assertEquals(UserEventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("e1", details.getStringExtra("key"));
    }
}
