/*
 * Tests batch homework from the staff side. Each test opens the homework list for batch b1 through
 * the homework helper. One test lists and deletes a seeded item. One sets a submittable homework
 * and then, as a parent, sees the answer button on the student's list. One opens the submissions
 * screen from a row's response button and reads each stored answer, including one whose id is s9.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.StaffHomeworkAddActivity;
import com.rallenix.edu.activity.StaffHomeworkListActivity;
import com.rallenix.edu.activity.StaffHomeworkSubmissionActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;

import org.junit.Test;

import java.util.Map;

/** A batch's homework as the staff set it and read the answers. */
public class StaffHomeworkTest extends AppTest {

    @Test
    public void listsTheBatchsHomeworkAndDeletesOne() throws Exception {
        // Seeded item h1 must become row 0 of the list.
        put(C + "batch/homework/b1/h1", "{\"title\":\"Fractions\",\"description\":\"Page 12\",\"date\":1000}");
        StaffHomeworkListActivity list = homework();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals("Fractions", ((TextView) row(rows, 0).findViewById(R.id.textViewPostTitle)).getText().toString());
        aReloadStopsTheListShownBefore(rows);
        delete(rows);
        assertNull(get(C + "batch/homework/b1/h1"));
    }

    @Test
    public void setHomeworkIsOpenToTheStudentUntilTheLastDate() throws Exception {
        StaffHomeworkListActivity list = homework();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_add));
        StaffHomeworkAddActivity add = follow(list, StaffHomeworkAddActivity.class);
        type(add, R.id.editTextTitle, "Essay");
        ((CheckBox) add.findViewById(R.id.checkBoxSubmittable)).setChecked(true);
        click(add, R.id.buttonSubmit);
        Map<?, ?> post = (Map<?, ?>) ((Map<?, ?>) get(C + "batch/homework/b1")).values().iterator().next();
        assertEquals(true, post.get("submittable"));
        // No last date is typed, yet the stored lastDate must lie after the current time.
        assertTrue((Long) post.get("lastDate") > System.currentTimeMillis());
        View row = row((RecyclerView) list.findViewById(R.id.recyclerView), 0);
        // A submittable post shows the response button on the staff row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.buttonResponse).getVisibility());

        FirebaseAuth.getInstance().signOut();
        // The parent account is created after sign-out and linked to s1 under DEMO before sign-in.
        String uid = account("parent@x.example");
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        click(home, R.id.cardViewHomework);
        UserHomeworkActivity student = follow(home, UserHomeworkActivity.class);
        row = row((RecyclerView) student.findViewById(R.id.recyclerView), 0);
        assertEquals("Essay", ((TextView) row.findViewById(R.id.textViewPostTitle)).getText().toString());
        // Before lastDate passes, the student's row also shows the response button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.buttonResponse).getVisibility());
    }

    @Test
    public void submissionsShowEachStudentsAnswer() throws Exception {
        put(C + "batch/homework/b1/h1", "{\"title\":\"Essay\",\"description\":\"\",\"date\":1000,\"submittable\":true,\"lastDate\":2000}");
        put(C + "batch/homeworkSubmission/b1/h1/s1", "{\"comment\":\"Done, see photo\",\"date\":1500}");
        // from a student no longer in the batch
        put(C + "batch/homeworkSubmission/b1/h1/s9", "{\"comment\":\"Late\",\"date\":1600}");
        StaffHomeworkListActivity list = homework();
        row((RecyclerView) list.findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonResponse).performClick();
        // The response button starts the submission screen with homework h1 as key and batch b1 as
        // key2.
        Intent intent = nextIntent(list);
        assertEquals("h1", intent.getStringExtra("key"));
        assertEquals("b1", intent.getStringExtra("key2"));
        // Starting the captured intent gives the submission screen exactly the extras checked
        // above.
        StaffHomeworkSubmissionActivity answers = start(StaffHomeworkSubmissionActivity.class, intent);
        View row = row((RecyclerView) answers.findViewById(R.id.recyclerView), 0);
        // Row 0 is s1's answer, titled with the student's name and described by the comment.
        assertEquals("Asha Rao", ((TextView) row.findViewById(R.id.textViewPostTitle)).getText().toString());
        assertEquals("Done, see photo", ((TextView) row.findViewById(R.id.textViewPostDescription)).getText().toString());
        // Row 1 is s9's answer; only its comment is checked, not a name.
        assertEquals("Late", ((TextView) row((RecyclerView) answers.findViewById(R.id.recyclerView), 1).findViewById(R.id.textViewPostDescription)).getText().toString());
    }

    /** Signs a staff member with the homework right in and opens Homework from the staff home's drawer. */
    private StaffHomeworkListActivity homework() throws Exception {
        return drawer("\"r_homework\":true,\"w_homework\":true", R.id.nav_homework, StaffHomeworkListActivity.class);
    }
}
