/*
 * Signs in a staff account and drives the attendance screens opened from the staff home. staff
 * seeds two authorization flags at center DEMO, one class with batch b1, and a staff profile, then
 * signs in and keeps the uid. markFirstPresent is shared by the two marking tests, and record
 * reads back the single entry written per person. Both marking tests expect the unmarked person to
 * be recorded absent with description unknown and two notifications to be queued. The calendar
 * test checks that an empty reason is refused and that a typed reason is saved on the absence.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallenix.edu.activity.CalendarStaffActivity;
import com.rallenix.edu.activity.StaffAttendanceActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StudentAttendanceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Attendance from the staff home: students, staff, and the staff member's own calendar. */
public class StaffAttendanceTest extends AppTest {
    /**
     * Set by staff; the tests compare the lecturer field with it and build the staff member's own
     * attendance path from it.
     */
    private String uid;

    private StaffDashboardActivity staff() throws Exception {
        String email = "staff@x.example";
        uid = account(email);
        put("user/" + uid + "/authorization/DEMO", "{\"w_attendance\":true,\"w_staff_attendance\":true}");
        // Gives the staff member class c1 with batch b1; the extra student s2 in the first test is
        // placed in b1 too.
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Ravi\",\"id\":\"T1\"}");
        return signIn(email, StaffDashboardActivity.class);
    }

    /** Shows the list, marks the first row present and submits with notifications on. */
    private static void markFirstPresent(Activity screen, int rowId) {
        click(screen, R.id.buttonShow);
        // rowId differs by screen: student rows take the tap on cardViewParent, staff rows on
        // linearLayoutParent.
        row(screen.findViewById(R.id.recyclerViewAttendees), 0).findViewById(rowId).performClick();
        idle();
        click(screen, R.id.checkBoxNotifications);
        click(screen, R.id.buttonSubmit);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The one record written under an attendance node, as field -> value. */
    private static Map<?, ?> record(String path) {
        // Takes the first value of the map at path, so it relies on exactly one record having been
        // written there.
        return (Map<?, ?>) ((Map<?, ?>) get(path)).values().iterator().next();
    }

    @Test
    public void marksStudentAttendanceAndQueuesNotifications() throws Exception {
        // Adds s2 in batch b1, so the list holds two students and only the first row, s1, is
        // marked present.
        put(C + "student/profile/s2", "{\"name\":\"Ravi Kumar\",\"id\":\"A102\",\"roll\":\"2\",\"gender\":\"Male\",\"batch\":\"b1\"}");
        StudentAttendanceActivity screen = drawer(staff(), R.id.nav_student_attendance, StudentAttendanceActivity.class);
        markFirstPresent(screen, R.id.cardViewParent);
        Map<?, ?> present = record(C + "student/attendance/s1"), absent = record(C + "student/attendance/s2");
        assertEquals(true, present.get("status"));
        assertEquals("", present.get("description"));
        assertEquals(uid, present.get("lecturer"));
        assertEquals(false, absent.get("status"));
        assertEquals("unknown", absent.get("description"));
        // Both records carry the one date of the same submission.
        assertEquals(present.get("date"), absent.get("date"));
        Map<?, ?> queued = (Map<?, ?>) get(C + "notification");
        // Two queued notifications, one per student marked while notifications were checked.
        assertEquals(2, queued.size());
        assertTrue(queued.toString().contains("Ravi Kumar was marked Absent for"));
    }

    @Test
    public void marksStaffAttendanceAndQueuesNotifications() throws Exception {
        // Two staff members, t1 and t2; t1 is the first row and gets marked present.
        put(C + "staff/profile_short", "{\"t1\":{\"name\":\"Anil\",\"id\":\"T2\",\"gender\":\"Male\"},"
                + "\"t2\":{\"name\":\"Bina\",\"id\":\"T3\",\"gender\":\"Female\"}}");
        StaffAttendanceActivity screen = drawer(staff(), R.id.nav_staff_attendance, StaffAttendanceActivity.class);
        markFirstPresent(screen, R.id.linearLayoutParent);
        assertEquals(true, record(C + "staff/attendance/t1").get("status"));
        Map<?, ?> absent = record(C + "staff/attendance/t2");
        assertEquals(false, absent.get("status"));
        assertEquals("unknown", absent.get("description"));
        assertEquals(2, ((Map<?, ?>) get(C + "notification")).size());
    }

    @Test
    public void ownCalendarTakesAnAbsenceReason() throws Exception {
        StaffDashboardActivity home = staff();
        // One day before now, so the absence sits in the past on the agenda.
        long day = System.currentTimeMillis() - 86400000L;
        put(C + "staff/attendance/" + uid + "/a1", "{\"date\":" + day + ",\"status\":false,\"description\":\"unknown\"}");
        click(home, R.id.textViewAttendanceStatus);
        CalendarStaffActivity calendar = follow(home, CalendarStaffActivity.class);
        ViewGroup agenda = calendar.findViewById(R.id.agendaCalendarView);
        // Child 1 of the agenda, then its first child, then that view's child 1, is the view the
        // test taps for the seeded absence.
        View absence = ((ViewGroup) ((ViewGroup) agenda.getChildAt(1)).getChildAt(0)).getChildAt(1);
        absence.performClick();
        AlertDialog empty = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // an empty reason shows no progress after the prompt, which would stay up
        assertSame(empty, ShadowAlertDialog.getLatestDialog());
        absence.performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Was unwell");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The typed reason replaces unknown in the absence's description.
        assertEquals("Was unwell", get(C + "staff/attendance/" + uid + "/a1/description"));
    }
}
