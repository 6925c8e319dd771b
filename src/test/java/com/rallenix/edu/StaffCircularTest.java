/*
 * Exercises two kinds of circular from the staff side: staff circulars behind w_staff_circular and
 * student circulars behind w_circular. Each test opens a list through the drawer helper, then
 * checks its rows, deletes through the shared delete helper, or fills the add screen and reads the
 * stored post back. The first test also checks how the staff screen consumes its highlight key in
 * LocalDB. The last test follows a new student circular to the launcher after sign-out, then to
 * the full circular list. The add helper asserts that the toolbar action is visible before calling
 * the menu handler, so a missing write right fails there.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.AddStaffCircularActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.StaffCircularActivity;
import com.rallenix.edu.activity.StudentCircularActivity;
import com.rallenix.edu.activity.StudentCircularAddActivity;
import com.rallenix.edu.activity.UserCircularActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Staff and student circulars as the staff post and delete them. */
public class StaffCircularTest extends AppTest {

    @Test
    public void staffCircularsShowTheNotifiedOneAndDeleteARow() throws Exception {
        // One staff circular under key k1, the same key that is set as the staff highlight below.
        put(C + "staff/circular/k1", "{\"title\":\"Staff meeting\",\"description\":\"At four\",\"date\":1000}");
        LocalDB localDB = new LocalDB(RuntimeEnvironment.getApplication());
        // Both highlight keys are set before the screen opens; opening it must clear only
        // staffCircular.
        localDB.setString("staffCircular", "k1");
        localDB.setString("circular", "n2");
        StaffCircularActivity list = drawer("\"w_staff_circular\":true", R.id.nav_staff_circular, StaffCircularActivity.class);
        // the staff highlight is taken, the student circular's stays for its own screen
        assertNull(localDB.getString("staffCircular"));
        assertEquals("n2", localDB.getString("circular"));
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals("Staff meeting", ((TextView) row(rows, 0).findViewById(R.id.textViewPostTitle)).getText().toString());
        // Deleting the only row must remove k1 from storage and leave the adapter empty.
        delete(rows);
        assertNull(get(C + "staff/circular/k1"));
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void theStaffCircularRightPostsAStaffCircular() throws Exception {
        StaffCircularActivity list = drawer("\"w_staff_circular\":true", R.id.nav_staff_circular, StaffCircularActivity.class);
        AddStaffCircularActivity add = add(list, AddStaffCircularActivity.class);
        type(add, R.id.editTextTitle, "Staff meeting");
        type(add, R.id.editTextDescription, "At four");
        // Video, file and image are all filled, so the stored post and the listed row both carry
        // every kind of attachment.
        type(add, R.id.editTextVideo, "v1");
        type(add, R.id.editTextFile, "https://files.example/agenda.pdf");
        type(add, R.id.editTextImage, "https://files.example/hall.png");
        click(add, R.id.buttonSubmit);
        // The add screen finishes itself after a successful submit.
        assertTrue(add.isFinishing());
        Map<?, ?> post = (Map<?, ?>) ((Map<?, ?>) get(C + "staff/circular")).values().iterator().next();
        assertEquals("At four", post.get("description"));
        assertEquals("v1", post.get("video"));
        // The date is written by the app as a Long, since the form has no date field filled here.
        assertTrue(post.get("date") instanceof Long);
        // Files are stored as a map under generated keys, so the url is read as that map's single
        // value.
        assertEquals("https://files.example/agenda.pdf", ((Map<?, ?>) post.get("files")).values().iterator().next());
        View row = row((RecyclerView) list.findViewById(R.id.recyclerView), 0);
        // The attachment row and the single-image view are visible because a file and an image
        // were given.
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutAttachment).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewPostSingleImage).getVisibility());
    }

    @Test
    public void adminListsStudentCircularsAndDeletesTheLatest() throws Exception {
        StudentCircularActivity list = drawer("\"w_circular\":true", R.id.nav_student_circular, StudentCircularActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Two student circulars are listed before the delete; n1 is the one removed, which the
        // test name calls the latest.
        assertEquals(2, rows.getAdapter().getItemCount());
        delete(rows);
        assertNull(get(C + "announcements/circular/n1"));
        assertEquals(1, rows.getAdapter().getItemCount());
        // A delete also appends a log entry whose page field names the student circular screen.
        assertEquals("student circular", ((Map<?, ?>) ((Map<?, ?>) get(C + "logs")).values().iterator().next()).get("page"));
    }

    @Test
    public void aPostedStudentCircularReachesVisitors() throws Exception {
        StudentCircularActivity list = drawer("\"w_circular\":true", R.id.nav_student_circular, StudentCircularActivity.class);
        StudentCircularAddActivity add = add(list, StudentCircularAddActivity.class);
        type(add, R.id.editTextTitle, "Exam week");
        click(add, R.id.buttonSubmit);
        // The new circular makes three rows, and after sign-out the launcher must show the same
        // three.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        FirebaseAuth.getInstance().signOut();
        OutActivity out = launch();
        assertEquals(3, ((RecyclerView) out.findViewById(R.id.recyclerViewCircular)).getAdapter().getItemCount());
        click(out, R.id.buttonViewAllCircular);
        UserCircularActivity all = follow(out, UserCircularActivity.class);
        // Row 2 of the full list is the new circular, so that list puts the newest last.
        View latest = row((RecyclerView) all.findViewById(R.id.recyclerView), 2);
        assertEquals("Exam week", ((TextView) latest.findViewById(R.id.textViewPostTitle)).getText().toString());
    }

    /** Taps the list's add action, which must be shown, and gives the screen it opens. */
    private <T extends Activity> T add(Activity list, Class<T> screen) {
        MenuItem add = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add);
        // Fails early with a clear assertion when the granted rights do not show the add action.
        assertTrue(add.isVisible());
        list.onOptionsItemSelected(add);
        return follow(list, screen);
    }
}
