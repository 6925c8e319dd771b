/*
 * Checks three dashboard screens of student s1: circulars, the attendance calendar and study
 * materials. home() signs in a parent linked to s1 of DEMO, and each test taps a card and follows
 * the screen it starts. The calendar test puts a holiday and two attendance marks relative to now.
 * It finds agenda entries by their exact text through tappable() and drives the absence-reason
 * prompt twice. An empty reason leaves the same prompt as the latest dialog, and the reason Fever
 * is written to the attendance record and shown in the agenda.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.UserCalendarActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserStudyMaterialsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The student's circulars, attendance calendar and study materials. */
public class StudentNoticesTest extends AppTest {
    /**
     * One day in milliseconds, used to place calendar entries one to three days before now.
     */
    private static final long DAY = 86400000L;


    /** Signs a parent of student s1 in. */
    private UserDashboardActivity home() throws Exception {
        String email = "parent@notices.example";
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        return signIn(email, UserDashboardActivity.class);
    }

    /** The nearest clickable view around the text view showing the text, or null. */
    private static View tappable(View view, String text) {
        // Matches only a TextView whose whole text equals the wanted text; a partial match does
        // not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Climbs through parents until one has a click listener, because an entry's listener
            // may sit on an enclosing row rather than on the text itself; callers pass only texts
            // that have such an ancestor.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first in child order, so the first matching text in layout order is
            // returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void circularsCardListsTheCentersCirculars() throws Exception {
        UserDashboardActivity home = home();
        click(home, R.id.cardViewAnnouncements);
        UserCircularActivity circulars = follow(home, UserCircularActivity.class);
        RecyclerView list = circulars.findViewById(R.id.recyclerView);
        // Two circulars are listed, though this test puts none itself.
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is the circular titled Holiday.
        assertEquals("Holiday", ((TextView) row(list, 1).findViewById(R.id.textViewPostTitle)).getText().toString());
    }

    @Test
    public void calendarShowsHolidaysAndAttendanceAndTakesAnAbsenceReason() throws Exception {
        long now = System.currentTimeMillis();
        // Holiday three days ago, a present mark two days ago and an absence yesterday with the
        // reason "unknown".
        put(C + "calendar/h1", "{\"date\":" + (now - 3 * DAY) + ",\"description\":\"Founders day\",\"isHoliday\":true}");
        put(C + "student/attendance/s1", "{\"a1\":{\"date\":" + (now - 2 * DAY) + ",\"status\":true,\"description\":\"\"},"
                + "\"a2\":{\"date\":" + (now - DAY) + ",\"status\":false,\"description\":\"unknown\"}}");
        UserDashboardActivity home = home();
        click(home, R.id.cardViewCalendar);
        UserCalendarActivity calendar = follow(home, UserCalendarActivity.class);
        View agenda = calendar.findViewById(R.id.agendaCalendarView);
        // The holiday shows its description, and the present mark shows as Present.
        assertNotNull(tappable(agenda, "Founders day"));
        assertNotNull(tappable(agenda, "Present"));
        // The absent entry's text joins the status and the reason with a newline; tapping it opens
        // the reason prompt.
        tappable(agenda, "You were absent\nReason : unknown").performClick();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the prompt with the reason field left empty.
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // an empty reason shows no progress after the prompt, which would stay up
        assertSame(empty, ShadowDialog.getLatestDialog());
        // Taps the entry again and takes the newest prompt for the real reason.
        tappable(agenda, "You were absent\nReason : unknown").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Fever");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new reason replaces the description of record a2.
        assertEquals("Fever", get(C + "student/attendance/s1/a2/description"));
        // The agenda view is looked up again, so the check sees the entry redrawn with the new
        // reason.
        assertNotNull(tappable(calendar.findViewById(R.id.agendaCalendarView), "You were absent\nReason : Fever"));
    }

    @Test
    public void studyMaterialsCardListsTheBatchsMaterials() throws Exception {
        UserDashboardActivity home = home();
        click(home, R.id.cardViewStudyMaterials);
        UserStudyMaterialsActivity materials = follow(home, UserStudyMaterialsActivity.class);
        RecyclerView list = materials.findViewById(R.id.recyclerView);
        // The batch has one study material, titled Algebra notes, although this test puts no data.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Algebra notes", ((TextView) row(list, 0).findViewById(R.id.textViewPostTitle)).getText().toString());
    }
}
