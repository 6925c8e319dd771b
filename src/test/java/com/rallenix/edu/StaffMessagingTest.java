/*
 * Tests staff messaging from the staff drawer: it sends or answers a message, then checks the
 * records written and what the receiving side sees. staffHome writes a staff member with
 * messaging, staff messaging and log flags, a Class X / Morning role and two short staff profiles,
 * then signs in. Each test reads the written paths through get. Student-facing tests then sign out
 * and open the parent's thread through studentThread to see the reply. The field staff is set only
 * by staffHome, so staffHome must run before anything that reads it.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.rallenix.edu.activity.AddStaffMessageActivity;
import com.rallenix.edu.activity.LogsActivity;
import com.rallenix.edu.activity.StaffChatActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StudentMessageActivity;
import com.rallenix.edu.activity.StudentQueryActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserQueryActivity;
import com.rallenix.edu.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Staff messaging from the staff drawer: students, a student's queries, staff, and the action log. */
public class StaffMessagingTest extends AppTest {
    /**
     * Uid of the staff account made by staffHome; messagesSelectedStaff uses it to reach that
     * member's message path.
     */
    private String staff;

    private StaffDashboardActivity staffHome() throws Exception {
        String email = "staff@x.example";
        staff = account(email);
        // Flags for the DEMO center covering the messaging, staff messaging and logs screens these
        // tests open.
        put("user/" + staff + "/authorization/DEMO", "{\"r_messaging\":true,\"w_messaging\":true,\"r_staff_messaging\":true,"
                + "\"w_staff_messaging\":true,\"r_logs\":true}");
        // Gives the staff member course c1 with batch b1, the same batch as the student s2 written
        // in messagesSelectedStudentsOfABatch.
        put("user/" + staff + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + staff, "{\"name\":\"Ravi Kumar\",\"email\":\"staff@x.example\"}");
        put(C + "staff/profile_short/" + staff, "{\"name\":\"Ravi Kumar\",\"id\":\"T1\",\"designation\":\"Teacher\",\"gender\":\"Male\"}");
        // With the signed-in member this makes two short profiles, which is where messageSelf's
        // "Total : 2" comes from.
        put(C + "staff/profile_short/t2", "{\"name\":\"Mala Iyer\",\"id\":\"T2\",\"designation\":\"Clerk\",\"gender\":\"Female\"}");
        return signIn(email, StaffDashboardActivity.class);
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles so the write it triggers
     * completes. Used for the send confirmation and the reply dialog, so it must follow the
     * dialog's appearance.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(String path) {
        Map<String, Object> children = (Map<String, Object>) get(path);
        assertEquals(1, children.size());
        return (Map<String, Object>) children.values().iterator().next();
    }

    /** Signs the staff member out and the student's parent in; gives the newest row of the student's message thread. */
    private View studentThread() throws Exception {
        // Signing the staff member out first makes the next sign-in the parent's.
        FirebaseAuth.getInstance().signOut();
        String email = "parent@x.example";
        // Linking s1 to the parent under DEMO makes the parent's home show s1's messages.
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn(email, UserDashboardActivity.class);
        click(home, R.id.cardViewMessaging);
        return row(follow(home, UserQueryActivity.class).findViewById(R.id.recyclerView), 0);
    }

    /** Selects the signed-in staff member alone on the staff message screen and sends a message. */
    private void messageSelf(StaffDashboardActivity home) {
        AddStaffMessageActivity screen = drawer(home, R.id.nav_staff_message, AddStaffMessageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerViewAttendees);
        // The order of the two staff rows is not fixed by the data, so the row is chosen by name:
        // row 0 if it shows Ravi Kumar, else row 1.
        View self = text(row(list, 0), R.id.textViewName).equals("Ravi Kumar") ? row(list, 0) : row(list, 1);
        self.performClick();
        // Selected 1 confirms the tap toggled only this row out of the two profiles.
        assertEquals("Total : 2\nSelected : 1", text(screen, R.id.textViewSummary));
        type(screen, R.id.editTextMessage, "Staff meeting at 4");
        click(screen, R.id.buttonSubmit);
        confirm();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesSelectedStudentsOfABatch() throws Exception {
        // s2 shares batch b1 with the student tapped at row 0. Only the tapped student may receive
        // the message, so s2's path must stay empty.
        put(C + "student/profile_short/s2", "{\"name\":\"Binu\",\"id\":\"A102\",\"gender\":\"Male\",\"batch\":\"b1\"}");
        // Written under the fixed key queued so the test can remove it later and leave only the
        // generated entry.
        put(C + "notification/queued", "{\"author\":\"s9\",\"activity\":\"homework\"}");
        StudentMessageActivity screen = drawer(staffHome(), R.id.nav_student_message, StudentMessageActivity.class);
        row(screen.findViewById(R.id.recyclerViewAttendees), 0).performClick();
        // Total 2 counts the two students of the batch; one tap gives Selected 1.
        assertEquals("Total : 2\nSelected : 1", text(screen, R.id.textViewSummary));
        type(screen, R.id.editTextMessage, "Bring your atlas");
        click(screen, R.id.buttonSubmit);
        confirm();

        Map<String, Object> sent = (Map<String, Object>) get(C + "student/messaging/s1");
        // The message key is generated on send. Taking the only key of s1's messages recovers it
        // for the queue check below.
        String key = sent.keySet().iterator().next();
        Map<String, Object> message = (Map<String, Object>) sent.get(key);
        assertEquals("Bring your atlas", message.get("reply"));
        assertEquals("Message from DEMO", message.get("subject"));
        assertNull(get(C + "student/messaging/s2"));
        // the new entry is queued beside the one already waiting
        Map<String, Object> queue = (Map<String, Object>) get(C + "notification");
        assertEquals(2, queue.size());
        queue.remove("queued");
        Map<String, Object> entry = (Map<String, Object>) queue.values().iterator().next();
        // The three fields are joined with spaces so one assertion checks author s1, activity
        // studentMessaging and the generated message key together.
        assertEquals("s1 studentMessaging " + key, entry.get("author") + " " + entry.get("activity") + " " + entry.get("key"));
        // The log text counts recipients; one selected student gives "1 students".
        assertEquals("Message sent to 1 students, Message : Bring your atlas", only(C + "logs").get("msg"));

        assertEquals("Bring your atlas", text(studentThread(), R.id.textViewReply));
    }

    @Test
    public void answersAStudentsQueryFromItsNotification() throws Exception {
        // An unanswered query from s1 under key q1, the record the reply is later written into.
        put(C + "student/messaging/s1/q1", "{\"message\":\"When is the test?\",\"reply\":\"\",\"student\":\"s1\",\"date\":1000,"
                + "\"subject\":\"Asha Rao (Class X - Morning)\"}");
        staffHome();
        Map<String, String> push = new HashMap<>();
        push.put("activity", "studentQuery");
        push.put("key", "s1");
        push.put("title", "Asha Rao");
        push.put("description", "When is the test?");
        // Calls the service's receive method directly with a data payload. activity studentQuery
        // with key s1 should raise a notification whose tap opens s1's queries.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Starting the Intent saved in the notification's PendingIntent reproduces a tap on the
        // notification.
        StudentQueryActivity screen = start(StudentQueryActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        View query = row(screen.findViewById(R.id.recyclerView), 0);
        assertEquals("When is the test?", text(query, R.id.textViewMessage));
        query.findViewById(R.id.buttonReply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("On Monday");
        confirm();
        // The answer is written into q1's own reply field, not as a new entry.
        assertEquals("On Monday", get(C + "student/messaging/s1/q1/reply"));

        assertEquals("On Monday", text(studentThread(), R.id.textViewReply));
    }

    @Test
    public void messagesSelectedStaff() throws Exception {
        StaffDashboardActivity home = staffHome();
        messageSelf(home);
        // Only the signed-in member was selected, so their path holds exactly one message and t2's
        // holds none.
        assertEquals("Staff meeting at 4", only(C + "staff/messaging/" + staff).get("reply"));
        assertNull(get(C + "staff/messaging/t2"));
        // The staff log wording differs in case and spacing from the student one ("message sent to
        // 1 staff ,"), and it is matched exactly.
        assertEquals("message sent to 1 staff , Message : Staff meeting at 4", only(C + "logs").get("msg"));

        // The chat button opens the member's own thread, where the message sent to themselves
        // shows with the label "Message from institute".
        click(home, R.id.imageButtonChat);
        View row = row(follow(home, StaffChatActivity.class).findViewById(R.id.recyclerView), 0);
        assertEquals("Staff meeting at 4", text(row, R.id.textViewReply));
        assertEquals("Message from institute", text(row, R.id.textViewOther));
    }

    @Test
    public void logListsTheDaysActionsWithTheStaffName() throws Exception {
        StaffDashboardActivity home = staffHome();
        messageSelf(home);
        LogsActivity logs = drawer(home, R.id.nav_logs, LogsActivity.class);
        // The log list fills only after Show is pressed.
        click(logs, R.id.buttonShow);
        assertEquals("Total 1 logs", text(logs, R.id.textViewSummary));
        // A second send while the log screen stays open. The summary reaching 2 without pressing
        // Show again shows the list updates live.
        messageSelf(home);
        assertEquals("Total 2 logs", text(logs, R.id.textViewSummary));
        assertEquals(2, ((RecyclerView) logs.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View row = row(logs.findViewById(R.id.recyclerView), 0);
        // Each row names the staff member from the profile and, below, the page the action came
        // from.
        assertEquals("by Ravi Kumar", text(row, R.id.textViewName));
        assertEquals(" on staff messaging", text(row, R.id.textViewPage));
    }
}
