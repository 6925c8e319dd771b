/*
 * Exercises the drawer's manage-students screen. manage seeds an account with a map of student
 * keys to center keys, signs in, opens the screen through the drawer, and keeps the account's uid
 * for later reads. One test adds a second center and student so that two rows show, taps the row
 * named Asha Rao, and checks that the home switches to her. The other links a key with no profile,
 * waits for it to be dropped from both the list and the account, and then opens search through the
 * add action.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.ManageStudentsActivity;
import com.rallenix.edu.activity.SearchStudentActivity;
import com.rallenix.edu.activity.UserDashboardActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Switching and unlinking the account's students, from the student drawer. */
public class ManageStudentsTest extends AppTest {

    /**
     * Set by manage; the unlink test reads the account's student links through it.
     */
    private String uid;

    /** Signs in an account linking these students ({key: center}); gives the drawer's students screen. */
    private ManageStudentsActivity manage(String email, String students) throws Exception {
        uid = account(email);
        // Writes the whole students map at once: for example, {"s1":"DEMO","t1":"OTHER"} links two
        // students under two centers.
        put("user/" + uid + "/students", students);
        UserDashboardActivity home = signIn(email, UserDashboardActivity.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_manage_students));
        idle();
        return follow(home, ManageStudentsActivity.class);
    }

    @Test
    public void aTapSwitchesTheHomeToThatStudent() throws Exception {
        put("center/OTHER/info", "{\"name\":\"Other Center\",\"startTime\":0,\"endTime\":0}");
        put("center/OTHER/student/profile_short/t1", "{\"name\":\"Ravi Iyer\",\"gender\":\"Male\",\"active\":true}");
        ManageStudentsActivity manage = manage("switch@ms.example", "{\"s1\":\"DEMO\",\"t1\":\"OTHER\"}");
        RecyclerView list = manage.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row order isn't assumed, so both rows are checked by name and only the matching row is
        // tapped.
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.textViewName)).getText().toString().equals("Asha Rao")) {
                row.findViewById(R.id.cardViewParent).performClick();
            }
        }
        UserDashboardActivity home = follow(manage, UserDashboardActivity.class);
        assertEquals("Asha Rao", text(home, R.id.textViewName));
        assertEquals("Demo Learning Center", text(home, R.id.textViewCenterName));
    }

    @Test
    public void unlinksAStudentWhoseProfileStaysMissingAndAddsThroughSearch() throws Exception {
        ManageStudentsActivity manage = manage("unlink@ms.example", "{\"a0\":\"DEMO\",\"s1\":\"DEMO\"}");
        // Advances the main looper by ten seconds so that work scheduled for the profile-less a0
        // entry has run before the rows are counted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        RecyclerView list = manage.findViewById(R.id.recyclerView);
        // Of the two linked keys a0 and s1, only s1 is expected to remain.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(get("user/" + uid + "/students/a0"));
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        assertEquals(SearchStudentActivity.class.getName(), nextIntent(manage).getComponent().getClassName());
    }
}
