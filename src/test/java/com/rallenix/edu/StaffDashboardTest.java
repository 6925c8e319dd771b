/*
 * Tests the staff home and its drawer. The setup creates a staff account with one course role in
 * DEMO and writes the same profile to both the full and short profile nodes. Each test then adds
 * its own data and calls staff, which stores the permission flags for DEMO and signs in. Results
 * are read from the home's views, the drawer's menu, LocalDB, or the intent the home starts, which
 * opened reduces to a class name. Tests cover the profile and attendance cards, the center
 * dropdown, admin counters, the update and rating prompts, chat, every drawer item and the
 * students submenu.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TableLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.*;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

/** The staff home and its drawer, with its update and rating prompts. */
public class StaffDashboardTest extends AppTest {
    private final String email = "staff@x.example";
    private String uid;

    @Before
    public void staffMember() throws Exception {
        // The uid keys both the user-level roles and authorization nodes and the center's staff
        // profile nodes.
        uid = account(email);
        // A user-level role in DEMO for batch b1 of course c1; the admin batch table later opens
        // this course and batch.
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        String profile = "{\"name\":\"Ravi Kumar\",\"id\":\"T7\",\"email\":\"staff@x.example\",\"contact\":\"5550111\","
                + "\"designation\":\"Teacher\",\"gender\":\"Male\",\"image\":\"\"}";
        put(C + "staff/profile/" + uid, profile);
        // The short profile gets the same full JSON, so both nodes hold identical fields.
        put(C + "staff/profile_short/" + uid, profile);
    }

    /** Signs the staff member in, holding these permission flags in DEMO; gives the staff home. */
    private StaffDashboardActivity staff(String flags) throws Exception {
        // Flags are written before sign-in, so the home's first render already sees them.
        put("user/" + uid + "/authorization/DEMO", "{" + flags + "}");
        return signIn(email, StaffDashboardActivity.class);
    }

    private static Menu drawer(StaffDashboardActivity home) {
        return ((NavigationView) home.findViewById(R.id.navigationView)).getMenu();
    }

    private String opened(android.app.Activity from) {
        // Reduces the started intent to its target class name for comparison.
        return nextIntent(from).getComponent().getClassName();
    }

    @Test
    public void homeShowsProfileTodaysAttendanceAndLatestCirculars() throws Exception {
        // Five circulars dated 1 to 5; the home must list only four of them.
        for (int i = 1; i <= 5; i++) {
            put(C + "staff/circular/k" + i, "{\"title\":\"Staff meeting " + i + "\",\"description\":\"Room 2\",\"date\":" + i + "}");
        }
        // Builds a timestamp on today's date: the value getLongDate returns for today's formatted
        // date, plus 19800000 ms (5 h 30 min) and one more minute, so the record is stamped 5 h 31
        // min after that value.
        long today = MyUtils.getLongDate(MyUtils.getSimpleDate(System.currentTimeMillis())) + 19800000L + 60000L;
        put(C + "staff/attendance/" + uid + "/a1", "{\"date\":" + today + ",\"status\":true}");
        // r_staff is false, so no admin flag is set; attendance must read PRESENT from the record
        // whose status is true.
        StaffDashboardActivity home = staff("\"r_staff\":false");
        assertEquals("PRESENT", text(home, R.id.textViewAttendanceStatus));
        // Only the suffix is checked, so the percentage number itself is left untested.
        assertTrue(text(home, R.id.textViewAttendancePercentage).endsWith("% "));
        assertEquals("T7", text(home, R.id.textViewStaffId));
        assertEquals("Teacher", text(home, R.id.textViewDesignation));
        assertEquals("DEMO", text(home, R.id.textViewCenter));
        assertEquals("Demo Learning Center", text(home, R.id.textViewCenterName));
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.recyclerViewCircular)).getAdapter().getItemCount());
        click(home, R.id.buttonViewAllCircular);
        assertEquals(StaffCircularActivity.class.getName(), opened(home));
    }

    @Test
    public void dropdownSwitchesToAnotherAuthorizedCenter() throws Exception {
        // Center OTHER gets full info and a profile with staff id O9, so a switch is visible in
        // both the center name and the id.
        put("center/OTHER/info", "{\"name\":\"Other Center\",\"startTime\":0,\"endTime\":0,\"google\":\"\",\"twitter\":\"\",\"linkedin\":\"\",\"justdial\":\"\","
                + "\"facebook\":\"\",\"email\":\"\",\"website\":\"\"}");
        put("center/OTHER/staff/profile/" + uid, "{\"name\":\"Ravi Kumar\",\"id\":\"O9\"}");
        // OTHER grants r_logs while DEMO denies it, so the logs item turns on with the switch.
        put("user/" + uid + "/authorization/OTHER", "{\"r_logs\":true}");
        StaffDashboardActivity home = staff("\"r_logs\":false");
        shadowOf(home).clickMenuItem(R.id.action_dropdown);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // There is one popup entry per authorized center, DEMO then OTHER.
        assertEquals(2, popup.getMenu().size());
        MenuItem other = popup.getMenu().getItem(1);
        assertEquals("OTHER", other.getTitle().toString());
        // Invokes the popup's listener directly, as a tap would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(other);
        idle();
        // The chosen center is saved in LocalDB, and the home rebinds the center code, the center
        // name and the staff id.
        assertEquals("OTHER", new LocalDB(home).getCenter());
        assertEquals("OTHER", text(home, R.id.textViewCenter));
        assertEquals("Other Center", text(home, R.id.textViewCenterName));
        assertEquals("O9", text(home, R.id.textViewStaffId));
        assertTrue(drawer(home).findItem(R.id.nav_logs).isVisible());
    }

    @Test
    public void adminCountersOpenTheirLists() throws Exception {
        // One relation record under s1 makes the users-with-app counter read one.
        put(C + "student/relation/s1/user/token1", "\"parent\"");
        StaffDashboardActivity home = staff("\"admin\":true,\"r_student\":true,\"r_staff\":true");
        assertEquals("1 Students", text(home, R.id.textViewAllStudentsCount));
        assertEquals("1 Staff", text(home, R.id.textViewAllStaffCount));
        assertEquals("2 Announcements", text(home, R.id.textViewAllAnnouncementsCount));
        assertEquals("1 using App", text(home, R.id.textViewAllUsersCount));
        // First row of the batch table: column 2 holds the student count, and tapping column 1
        // opens the student list with course and batch keys.
        View batch = ((TableLayout) home.findViewById(R.id.tableLayoutBatchCount)).getChildAt(0);
        assertEquals("1", ((android.widget.TextView) batch.findViewById(R.id.textViewCol2)).getText().toString());
        batch.findViewById(R.id.textViewCol1).performClick();
        Intent list = nextIntent(home);
        assertEquals(StudentListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("c1", list.getStringExtra("courseKey"));
        assertEquals("b1", list.getStringExtra("batchKey"));
        click(home, R.id.textViewAllStudentsCount);
        assertEquals(StudentListActivity.class.getName(), opened(home));
        click(home, R.id.textViewAllStaffCount);
        assertEquals(StaffListActivity.class.getName(), opened(home));
        click(home, R.id.textViewAllAnnouncementsCount);
        assertEquals(StaffCircularActivity.class.getName(), opened(home));
    }

    @Test
    public void olderThanTheStableVersionForcesTheUpdate() throws Exception {
        // A stable version of 2 makes the home show the Update Required dialog, whose positive
        // button opens the store page for the app's package.
        put(C + "info/stableVersion", "2");
        StaffDashboardActivity home = staff("\"r_logs\":true");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.rallenix.edu", nextIntent(home).getDataString());
    }

    @Test
    public void fortiethOpenAsksForARating() throws Exception {
        // Records 39 opens, so the sign-in makes the fortieth; the rating screen opens after a
        // delay, hence idling the main looper for five seconds.
        for (int i = 0; i < 39; i++) {
            new LocalDB(RuntimeEnvironment.getApplication()).setOpen();
        }
        StaffDashboardActivity home = staff("\"r_logs\":true");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(AppRatingActivity.class.getName(), opened(home));
    }

    @Test
    public void photoOpensOwnProfile() throws Exception {
        StaffDashboardActivity home = staff("\"r_logs\":true");
        click(home, R.id.imageViewStaff);
        StaffProfileActivity profile = follow(home, StaffProfileActivity.class);
        // The profile screen receives the staff member's own uid as its key extra.
        assertEquals(uid, profile.getIntent().getStringExtra("key"));
        assertEquals("Ravi Kumar", text(profile, R.id.textViewName));
        assertEquals("Teacher", text(profile, R.id.textViewDesignation));
    }

    @Test
    public void chatShowsTheInstitutesMessages() throws Exception {
        // A message with an empty message field and a reply; the row must show the reply and hide
        // the staff member's own part.
        put(C + "staff/messaging/" + uid + "/m1", "{\"date\":5000,\"message\":\"\",\"reply\":\"Collect your ID card\","
                + "\"staff\":\"" + uid + "\",\"subject\":\"Message from institute\"}");
        StaffDashboardActivity home = staff("\"r_logs\":true");
        click(home, R.id.imageButtonChat);
        StaffChatActivity chat = follow(home, StaffChatActivity.class);
        View message = row(chat.findViewById(R.id.recyclerView), 0);
        assertEquals("Collect your ID card", ((android.widget.TextView) message.findViewById(R.id.textViewReply)).getText().toString());
        assertEquals(View.GONE, message.findViewById(R.id.linearLayoutYou).getVisibility());
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndSignOutLeaves() throws Exception {
        StaffDashboardActivity home = staff("\"r_logs\":true");
        // items and screens are parallel arrays: drawer item i must start screens[i]. nav_home
        // starts the staff home again.
        int[] items = {R.id.nav_home, R.id.nav_student_attendance, R.id.nav_staff_attendance, R.id.nav_student_circular,
                R.id.nav_staff_circular, R.id.nav_study_materials, R.id.nav_content, R.id.nav_live_class, R.id.nav_homework,
                R.id.nav_student_message, R.id.nav_staff_message, R.id.nav_fee, R.id.nav_admissions, R.id.nav_logs,
                R.id.nav_transport, R.id.nav_staff_leave};
        Class<?>[] screens = {StaffDashboardActivity.class, StudentAttendanceActivity.class, StaffAttendanceActivity.class,
                StudentCircularActivity.class, StaffCircularActivity.class, StudyMaterialsActivity.class,
                ContentListActivity.class, LiveClassActivity.class, StaffHomeworkListActivity.class,
                StudentMessageActivity.class, AddStaffMessageActivity.class, StudentSelectFeeActivity.class,
                AdmissionListActivity.class, LogsActivity.class, StaffTransportActivity.class, StaffLeaveActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(drawer(home).findItem(items[i]));
            assertEquals(screens[i].getName(), opened(home));
        }
        // Logout must clear the Firebase user and start OutActivity.
        home.onNavigationItemSelected(drawer(home).findItem(R.id.nav_logout));
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(OutActivity.class.getName(), opened(home));
    }

    @Test
    public void drawerShowsAnItemOnlyWhileItsFlagIsOn() throws Exception {
        StaffDashboardActivity home = staff("\"r_logs\":false,\"w_homework\":true");
        assertFalse(drawer(home).findItem(R.id.nav_logs).isVisible());
        assertTrue(drawer(home).findItem(R.id.nav_homework).isVisible());
        // The flag is changed in storage after sign-in, with no restart, and the drawer must
        // follow it.
        put("user/" + uid + "/authorization/DEMO/r_logs", "true");
        assertTrue(drawer(home).findItem(R.id.nav_logs).isVisible());
    }

    @Test
    public void myStudentItemOpensThatStudentsHome() throws Exception {
        // Links student s1 to the staff account, so the drawer gains a submenu of the account's
        // students.
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        StaffDashboardActivity home = staff("\"r_logs\":true");
        Menu students = null;
        for (int i = 0; i < drawer(home).size(); i++) {
            // The loop keeps the last item that has a submenu and treats it as the students group.
            if (drawer(home).getItem(i).hasSubMenu()) students = drawer(home).getItem(i).getSubMenu();
        }
        assertEquals("Asha Rao", students.getItem(0).getTitle().toString());
        // Fires the submenu item with identifier 0, which is the student's entry.
        students.performIdentifierAction(0, 0);
        idle();
        assertEquals(UserDashboardActivity.class.getName(), opened(home));
        // Opening the student's home also stores s1 and its center DEMO as the default student in
        // LocalDB.
        assertEquals("s1", new LocalDB(home).getDefaultStudent());
        assertEquals("DEMO", new LocalDB(home).getDefaultStudentCenter());
    }
}
