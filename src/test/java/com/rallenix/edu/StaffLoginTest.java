/*
 * Signs a staff account in and checks that sign-in ends on the staff home with the DEMO center and
 * the staff flag saved in LocalDB. It then reopens the app and walks back to the staff home two
 * ways: first through the search screen's Up, then, after a student is linked, through the
 * drawer's home item. Before sign-in, the test writes a staff profile and an admin authorization
 * keyed by DEMO, and the stored center is checked against that key.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.SearchStudentActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Staff sign-in and the staff home's way back in.
 */
public class StaffLoginTest extends AppTest {

    @Test
    public void staffSignsInToTheStaffHomeOfItsCenterAndReachesItFromTheStudentDrawer() throws Exception {
        String uid = account("staff@x.example");
        put(C + "staff/profile/" + uid, "{\"name\":\"Ravi Kumar\",\"gender\":\"Male\"}");
        put("user/" + uid + "/authorization/DEMO", "{\"admin\":true}");
        // signIn must finish on StaffDashboardActivity. LocalDB is built over that activity so it
        // reads what sign-in saved.
        LocalDB localDB = new LocalDB(signIn("staff@x.example", StaffDashboardActivity.class));
        assertEquals("DEMO", localDB.getCenter());
        assertTrue(localDB.getIsStaffAccount());
        // reopened, the launcher hands every account to the student home: without students of its
        // own, the search screen's Up leads back; with them, the drawer does
        SearchStudentActivity search = follow(follow(launch(), UserDashboardActivity.class), SearchStudentActivity.class);
        // android.R.id.home is the id the toolbar's Up button reports, so passing a fake item with
        // it acts as pressing Up.
        search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(StaffDashboardActivity.class.getName(), nextIntent(search).getComponent().getClassName());
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        // The launcher is started again after the link, so the student home is built with the new
        // student.
        UserDashboardActivity home = follow(launch(), UserDashboardActivity.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_home));
        assertEquals(StaffDashboardActivity.class.getName(), nextIntent(home).getComponent().getClassName());
    }
}
