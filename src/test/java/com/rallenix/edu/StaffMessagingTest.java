package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StudentMessageActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserQueryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Staff messaging: J73-J75, J79 and J82. */
public class StaffMessagingTest extends AppTest {
    private String staff;

    private StaffDashboardActivity staffHome() throws Exception {
        for (String link : new String[]{"google", "twitter", "linkedin", "justdial"}) {
            put(C + "info/" + link, "\"\"");
        }
        staff = account("staff@x.example");
        put("user/" + staff + "/authorization/DEMO", "{\"r_messaging\":true,\"w_messaging\":true,\"r_staff_messaging\":true,"
                + "\"w_staff_messaging\":true,\"r_logs\":true}");
        put("user/" + staff + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + staff, "{\"name\":\"Ravi Kumar\",\"email\":\"staff@x.example\"}");
        put(C + "staff/profile_short/" + staff, "{\"name\":\"Ravi Kumar\",\"gender\":\"Male\"}");
        return signIn("staff@x.example", StaffDashboardActivity.class);
    }

    private <T extends Activity> T drawer(StaffDashboardActivity home, int item, Class<T> screen) {
        NavigationView nav = home.findViewById(R.id.navigationView);
        home.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
        return follow(home, screen);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(String path) {
        Map<String, Object> children = (Map<String, Object>) get(path);
        assertEquals(1, children.size());
        return (Map<String, Object>) children.values().iterator().next();
    }

    @Test
    public void messagesSelectedStudentsOfABatch() throws Exception {
        put(C + "student/profile_short/s2", "{\"name\":\"Binu\",\"id\":\"A102\",\"gender\":\"Male\",\"batch\":\"b1\"}");
        put(C + "notification/queued", "{\"author\":\"s9\",\"activity\":\"homework\"}");
        StudentMessageActivity screen = drawer(staffHome(), R.id.nav_student_message, StudentMessageActivity.class);
        RecyclerView list = screen.findViewById(R.id.recyclerViewAttendees);
        row(list, 0).performClick();
        assertEquals("Total : 2\nSelected : 1", text(screen, R.id.textViewSummary));
        type(screen, R.id.editTextMessage, "Bring your atlas");
        click(screen, R.id.buttonSubmit);
        confirm();

        Map<String, Object> message = only(C + "student/messaging/s1");
        assertEquals("Bring your atlas", message.get("reply"));
        assertEquals("", message.get("message"));
        assertEquals("Message from DEMO", message.get("subject"));
        assertNull(get(C + "student/messaging/s2"));
        Map<String, Object> queued = (Map<String, Object>) get(C + "notification");
        assertEquals(2, queued.size());
        System.out.println(queued);
        Map<String, Object> log = only(C + "logs");
        assertTrue(String.valueOf(log.get("msg")), String.valueOf(log.get("msg")).startsWith("Message sent to 1 students"));

        FirebaseAuth.getInstance().signOut();
        String parent = account("parent@x.example");
        put("user/" + parent + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        click(home, R.id.cardViewMessaging);
        UserQueryActivity thread = follow(home, UserQueryActivity.class);
        TextView reply = row(thread.findViewById(R.id.recyclerView), 0).findViewById(R.id.textViewReply);
        assertEquals("Bring your atlas", reply.getText().toString());
    }
}
