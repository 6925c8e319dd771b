/*
 * Drives the staff-permissions screen end to end. The setup seeds course c1 with two batches, an
 * admin account with permission flags, one course role and two short staff profiles, then signs
 * the admin in to the staff home. The permissions helper goes from the home's staff counter
 * through the two-row staff list into one row's permission screen. Each test then ticks boxes,
 * saves, and reads the stored nodes back. The home activity stays open, so the first test can also
 * check that its drawer follows a saved flag without a new sign-in.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.StaffAuthorizationActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StaffListActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

/** The staff list and a staff member's permissions and roles. */
public class StaffAuthorizationTest extends AppTest {
    private final String email = "admin@x.example";
    private String uid;
    private StaffDashboardActivity home;

    /** An admin, whose permissions the admin panel saved under the center, signs in. */
    @Before
    public void admin() throws Exception {
        // Batch b2 exists only here, not in the admin's role, so it is the batch the first test
        // can tick and then expect to find stored.
        put(C + "course/details/c1/batches", "{\"b1\":\"Morning\",\"b2\":\"Evening\"}");
        uid = account(email);
        // The admin holds admin and staff read/write flags but not r_logs, which is why the
        // drawer's logs item starts hidden in the first test.
        put(C + "staff/authorization/" + uid, "{\"admin\":true,\"r_staff\":true,\"w_staff\":true}");
        put(C + "staff/roles/" + uid, "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Meera Iyer\",\"id\":\"T1\"}");
        put(C + "staff/profile_short/" + uid, "{\"name\":\"Meera Iyer\",\"id\":\"T1\",\"designation\":\"Principal\",\"gender\":\"Female\"}");
        // A second short profile under key -Nt2 makes the staff list two rows long; it has no
        // authorization node until a test writes one.
        put(C + "staff/profile_short/-Nt2", "{\"name\":\"Ravi Kumar\",\"id\":\"T7\",\"designation\":\"Teacher\",\"gender\":\"Male\"}");
        home = signIn(email, StaffDashboardActivity.class);
    }

    /** The staff list from the home's staff counter, and the permissions of its row at a position. */
    private StaffAuthorizationActivity permissions(int position) {
        click(home, R.id.textViewAllStaffCount);
        StaffListActivity list = follow(home, StaffListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Both seeded short profiles must be listed; the tests open position 1 for the admin and
        // position 0 for -Nt2, so they rely on that row order.
        assertEquals(2, rows.getAdapter().getItemCount());
        row(rows, position).findViewById(R.id.linearLayoutParent).performClick();
        idle();
        return follow(list, StaffAuthorizationActivity.class);
    }

    @Test
    public void savedPermissionsAndRolesReachTheStaffMembersDrawer() {
        StaffAuthorizationActivity screen = permissions(1);
        assertEquals("Meera Iyer", text(screen, R.id.textViewName));
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxAdmin)).isChecked());
        // Before saving, r_logs is unset, so the signed-in admin's own drawer hides the logs item.
        assertEquals(false, ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(R.id.nav_logs).isVisible());
        // Ticking r_logs and saving must add that flag while the admin flag loaded when the screen
        // opened stays true.
        click(screen, R.id.checkBoxRLogs);
        click(screen, R.id.buttonAuthorization);
        assertEquals(true, get(C + "staff/authorization/" + uid + "/r_logs"));
        assertEquals(true, get(C + "staff/authorization/" + uid + "/admin"));
        // The same home activity now shows logs, so the drawer follows the stored flags of the
        // signed-in staff member while it is open.
        assertTrue(((NavigationView) home.findViewById(R.id.navigationView)).getMenu().findItem(R.id.nav_logs).isVisible());
        // Ticks the second batch row and saves roles; the stored batches map must keep b1, gain
        // b2, and the course name must survive the save.
        row(screen.findViewById(R.id.recyclerView), 1).findViewById(R.id.checkBox).performClick();
        click(screen, R.id.buttonRoles);
        Map<?, ?> batches = (Map<?, ?>) get(C + "staff/roles/" + uid + "/c1/batches");
        assertEquals("Evening", batches.get("b2"));
        assertEquals("Morning", batches.get("b1"));
        assertEquals("Class X", get(C + "staff/roles/" + uid + "/c1/name"));
    }

    @Test
    public void savingKeepsTheCareerAndResultFlags() throws Exception {
        put(C + "staff/authorization/-Nt2", "{\"r_career\":true,\"w_result\":true}");
        StaffAuthorizationActivity screen = permissions(0);
        // The key extra being -Nt2 confirms row 0 is the second seeded profile.
        assertEquals("-Nt2", screen.getIntent().getStringExtra("key"));
        // Saving after ticking r_logs must write that flag without dropping the r_career and
        // w_result flags seeded above.
        click(screen, R.id.checkBoxRLogs);
        click(screen, R.id.buttonAuthorization);
        assertEquals(true, get(C + "staff/authorization/-Nt2/r_career"));
        assertEquals(true, get(C + "staff/authorization/-Nt2/w_result"));
        assertEquals(true, get(C + "staff/authorization/-Nt2/r_logs"));
    }

    @Test
    public void aStaffMemberWithoutAGenderIsListedAndOpened() throws Exception {
        // Rewrites the short profile without a gender field; the list must still bind the row and
        // the permission screen must still open with the name.
        put(C + "staff/profile_short/-Nt2", "{\"name\":\"Ravi Kumar\",\"id\":\"T7\",\"designation\":\"Teacher\"}");
        assertEquals("Ravi Kumar", text(permissions(0), R.id.textViewName));
    }
}
