/*
 * Covers study materials and live classes from the staff side. Each test signs a staff member in
 * with chosen permission flags, opens a screen from the staff drawer, and then lists, adds or
 * deletes posts under the b1 batch nodes. Added items are then checked from the other side: either
 * the launcher screen after sign-out, or a parent's home after a fresh sign-in. The parent helper
 * always signs out first, seeds the parent's link to student s1, and only then signs in. The add
 * helper taps the toolbar's add action and follows the screen it starts.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.LiveClassActivity;
import com.rallenix.edu.activity.LiveClassAddActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.StudyMaterialsActivity;
import com.rallenix.edu.activity.StudyMaterialsAddActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserLiveClassActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Study materials and live classes as the staff post and remove them. */
public class StaffBatchPostsTest extends AppTest {

    @Test
    public void studyMaterialsListTheBatchsAndDeleteOne() throws Exception {
        // Read and write study-material flags; row 0 must be the post titled Algebra notes, and
        // deleting it must remove batch/studyMaterials/b1/m1.
        StudyMaterialsActivity list = drawer("\"r_study_materials\":true,\"w_study_materials\":true", R.id.nav_study_materials, StudyMaterialsActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerViewStudyMaterials);
        assertEquals("Algebra notes", title(row(rows, 0)));
        aReloadStopsTheListShownBefore(rows);
        delete(rows);
        assertNull(get(C + "batch/studyMaterials/b1/m1"));
    }

    @Test
    public void anAddedStudyMaterialReachesTheLauncher() throws Exception {
        StudyMaterialsActivity list = drawer("\"r_study_materials\":true,\"w_study_materials\":true", R.id.nav_study_materials, StudyMaterialsActivity.class);
        StudyMaterialsAddActivity add = add(list, StudyMaterialsAddActivity.class);
        type(add, R.id.editTextTitle, "Geometry notes");
        type(add, R.id.editTextFile, "https://files.example/geometry.pdf");
        click(add, R.id.buttonSubmit);
        // The new post joins the one already listed, giving two rows.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerViewStudyMaterials)).getAdapter().getItemCount());
        FirebaseAuth.getInstance().signOut();
        // After sign-out the launcher's learning list must count the same two items, so a staff
        // post reaches visitors with no further step.
        OutActivity out = launch();
        assertEquals(2, ((RecyclerView) out.findViewById(R.id.recyclerViewLearning)).getAdapter().getItemCount());
    }

    @Test
    public void liveClassesStartByTheirUrlAndDeleteOne() throws Exception {
        // A live class with a meeting url; the start button must fire a view intent carrying
        // exactly that url.
        put(C + "batch/classroom/b1/l1", "{\"title\":\"Algebra live\",\"date\":1000,\"url\":\"https://meet.example/a\"}");
        LiveClassActivity list = drawer("\"r_live_class\":true,\"w_live_class\":true", R.id.nav_live_class, LiveClassActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerViewStudyMaterials);
        row(rows, 0).findViewById(R.id.buttonResponse).performClick();
        assertEquals("https://meet.example/a", nextIntent(list).getDataString());
        // a link that no installed app opens is told, not thrown
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(rows, 0).findViewById(R.id.buttonResponse).performClick();
        assertEquals("unable to open link", ShadowToast.getTextOfLatestToast());
        // Turning the check off again keeps later intents in this test from failing in the same
        // way.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        aReloadStopsTheListShownBefore(rows);
        delete(rows);
        assertNull(get(C + "batch/classroom/b1/l1"));
    }

    @Test
    public void aScheduledClassStartsForTheStudent() throws Exception {
        // Only the write flag is granted here, and adding must still work without r_live_class.
        LiveClassActivity list = drawer("\"w_live_class\":true", R.id.nav_live_class, LiveClassActivity.class);
        LiveClassAddActivity add = add(list, LiveClassAddActivity.class);
        type(add, R.id.editTextTitle, "Algebra live");
        type(add, R.id.editTextUrl, "https://meet.example/a");
        click(add, R.id.buttonSubmit);
        // The post key is generated, so the single entry under b1 is reached by iterating the
        // map's values.
        Map<?, ?> post = (Map<?, ?>) ((Map<?, ?>) get(C + "batch/classroom/b1")).values().iterator().next();
        assertEquals("Algebra live", post.get("title"));
        // Switches users mid-test; the student's live-class list must show the class just posted
        // as its first row.
        UserDashboardActivity home = parent();
        click(home, R.id.cardViewLiveClass);
        UserLiveClassActivity classes = follow(home, UserLiveClassActivity.class);
        row((RecyclerView) classes.findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonResponse).performClick();
        Intent start = nextIntent(classes);
        // The start button must send ACTION_VIEW with the url as data, leaving the choice of app
        // to the system.
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        assertEquals("https://meet.example/a", start.getDataString());
    }

    /** Signs the staff member out and a parent of s1 in; gives the student's home. */
    private UserDashboardActivity parent() throws Exception {
        // Signing out comes first so the sign-in below starts with no current user.
        FirebaseAuth.getInstance().signOut();
        String email = "parent@x.example";
        // Links the new account to student s1 under DEMO before sign-in, so the user home opens
        // for that student.
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        return signIn(email, UserDashboardActivity.class);
    }

    private <T extends Activity> T add(Activity list, Class<T> screen) {
        // Calls the activity's menu handler directly with the toolbar's add item instead of
        // tapping a view.
        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        return follow(list, screen);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewPostTitle)).getText().toString();
    }
}
