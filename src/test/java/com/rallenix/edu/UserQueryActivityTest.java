/*
 * Checks the messaging screen reached from the dashboard, which lists the student's stored query
 * and its reply, and whose add menu item opens a dialog that pushes a new query into the thread.
 * It also checks that a list built earlier stops following the thread and that a screen that has
 * been left is not rebuilt. Once the student's profile is removed, sending shows the
 * unable-to-submit toast and stores nothing. The field helper finds the dialog's text box so the
 * test can type into it.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserQueryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The student asks the institute from the dashboard's messaging card. */
public class UserQueryActivityTest extends AppTest {

    /**
     * Depth-first search that returns view itself if it is an EditText, otherwise the first
     * EditText among its descendants in child order, or null if there is none; for a view that is
     * not a ViewGroup the loop condition fails at once.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheThreadAndPushesANewQuery() throws Exception {
        // One query with a reply is seeded, so the list starts with one row and the thread holds
        // two entries after the send.
        put(C + "student/messaging/s1/q1", "{\"date\":1000,\"message\":\"When is the test?\",\"reply\":\"On Monday\","
                + "\"student\":\"s1\",\"subject\":\"Asha Rao\"}");
        String uid = account("parent@x.example");
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        click(home, R.id.cardViewMessaging);
        UserQueryActivity query = follow(home, UserQueryActivity.class);
        RecyclerView list = query.findViewById(R.id.recyclerView);
        View row = row(list, 0);
        assertEquals("When is the test?", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
        assertEquals("On Monday", ((TextView) row.findViewById(R.id.textViewReply)).getText().toString());

        // The adapter in use before sending is kept, to show afterwards that it reports no rows
        // once the new query is in.
        RecyclerView.Adapter<?> before = list.getAdapter();
        shadowOf(query).clickMenuItem(R.id.action_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog.getWindow().getDecorView()).setText("Is Friday a holiday?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<String, Map<String, Object>> thread = (Map<String, Map<String, Object>>) get(C + "student/messaging/s1");
        assertEquals(2, thread.size());
        // The new entry's key is not known to the test, so q1 is removed and the only entry left
        // is taken as the new query.
        thread.remove("q1");
        Map<String, Object> asked = thread.values().iterator().next();
        assertEquals("Is Friday a holiday?", asked.get("message"));
        assertEquals("", asked.get("reply"));
        assertEquals("s1", asked.get("student"));
        // The expected subject is not the one stored in q1, so it is not copied from the thread;
        // the profile-removal case below shows that sending needs the profile.
        assertEquals("Asha Rao (Class X - Morning)", asked.get("subject"));
        assertEquals(2, list.getAdapter().getItemCount());
        // the list built before the message stopped following the thread
        assertEquals(0, before.getItemCount());
        // a reply after the screen was closed does not rebuild its list
        RecyclerView.Adapter<?> shown = list.getAdapter();
        leave(query);
        put(C + "student/messaging/s1/q1/reply", "\"On Tuesday\"");
        assertSame(shown, list.getAdapter());
        // without a profile nothing is sent
        remove(C + "student/profile/s1");
        // The same dashboard is reused, and clicking its card again starts a fresh messaging
        // screen after the profile has been removed.
        click(home, R.id.cardViewMessaging);
        UserQueryActivity orphan = follow(home, UserQueryActivity.class);
        shadowOf(orphan).clickMenuItem(R.id.action_add);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        field(ask.getWindow().getDecorView()).setText("Anyone there?");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(orphan.getString(R.string.unable_to_submit), ShadowToast.getTextOfLatestToast());
        // Still two entries, q1 and the query sent earlier, so the failed send wrote nothing.
        assertEquals(2, ((Map<?, ?>) get(C + "student/messaging/s1")).size());
    }
}
