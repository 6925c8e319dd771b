/*
 * Checks the homework list a parent reaches from the student dashboard for batch b1. Two entries
 * exist there, and only h1 already has a response from student s1. The test expects one disabled
 * "Response Saved" button and one enabled response button. The @Before step puts both entries with
 * a deadline a day ahead, and homework() signs in a parent linked to s1 of DEMO and follows the
 * homework card. One test sends a response through the submission screen and checks the stored
 * fields and the relabelled row. Another rebinds a row's holder to a different position to check
 * that the saved look does not carry over.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserHomeworkActivity;
import com.rallenix.edu.activity.UserHomeworkSubmissionActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

/** The student's homework and the response to it. */
public class StudentHomeworkTest extends AppTest {

    @Before
    public void setHomework() throws Exception {
        // Deadline set to 86400000 ms (one day) after now, so both entries still lie before their
        // lastDate while the tests run.
        long due = System.currentTimeMillis() + 86400000L;
        put(C + "batch/homework/b1", "{\"h1\":{\"title\":\"Essay\",\"description\":\"On rivers\",\"date\":1000,\"submittable\":true,\"lastDate\":" + due + "},"
                + "\"h2\":{\"title\":\"Sums\",\"description\":\"Page 4\",\"date\":2000,\"submittable\":true,\"lastDate\":" + due + "}}");
        // Only h1 gets a response from s1 and h2 stays unanswered, which is why rows 0 and 1
        // behave differently in every test below.
        put(C + "batch/homeworkSubmission/b1/h1/s1", "{\"comment\":\"Done\",\"date\":1500}");
    }

    /**
     * Signs in a parent whose account links student s1 to DEMO, taps the homework card and returns
     * the screen it starts, so each test begins on a fresh list.
     */
    private UserHomeworkActivity homework() throws Exception {
        String email = "parent@homework.example";
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn(email, UserDashboardActivity.class);
        click(home, R.id.cardViewHomework);
        return follow(home, UserHomeworkActivity.class);
    }

    /**
     * Response button inside the row shown at the given list position.
     */
    private static Button response(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.buttonResponse);
    }

    @Test
    public void homeworkCardMarksSubmittedHomeworkAsResponseSaved() throws Exception {
        RecyclerView list = homework().findViewById(R.id.recyclerView);
        // Both homework entries of b1 are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        Button saved = response(list, 0);
        assertEquals("Response Saved", saved.getText().toString());
        // The saved row must be disabled and its first (left) compound drawable must have a
        // nonzero width, so an icon is really drawn beside the label.
        assertTrue(!saved.isEnabled() && saved.getCompoundDrawables()[0].getBounds().width() > 0);
        assertTrue(response(list, 1).isEnabled());
    }

    @Test
    public void responseIsWrittenWhereTheListsReadIt() throws Exception {
        UserHomeworkActivity homework = homework();
        // Row 1 is h2, which has no response yet, so its button is enabled and its tap opens the
        // submission screen.
        response(homework.findViewById(R.id.recyclerView), 1).performClick();
        UserHomeworkSubmissionActivity submission = follow(homework, UserHomeworkSubmissionActivity.class);
        type(submission, R.id.editTextComment, "Answers attached");
        type(submission, R.id.editTextImage, "https://files.example/sums.jpg");
        click(submission, R.id.buttonSubmit);
        // The comment lands under h2/s1, beside where h1's response for s1 sits, which is the
        // place the homework list reads from.
        assertEquals("Answers attached", get(C + "batch/homeworkSubmission/b1/h2/s1/comment"));
        // The date must be stored as a Long, like the 1500 put for h1, and not as text.
        assertTrue(get(C + "batch/homeworkSubmission/b1/h2/s1/date") instanceof Long);
        // Images are kept as a map, and the test checks only its first value, not the key it was
        // stored under.
        Map<?, ?> images = (Map<?, ?>) get(C + "batch/homeworkSubmission/b1/h2/s1/images");
        assertEquals("https://files.example/sums.jpg", images.values().iterator().next());
        // Submitting finishes the submission screen.
        assertTrue(submission.isFinishing());
        comeBack(homework);
        // After coming back, row 1 must be bound again and now read Response Saved.
        assertEquals("Response Saved", response(homework.findViewById(R.id.recyclerView), 1).getText().toString());
    }

    @Test
    public void reusedRowOfSubmittedHomeworkOffersTheResponseAgain() throws Exception {
        RecyclerView list = homework().findViewById(R.id.recyclerView);
        // Takes the holder of row 0 (h1, answered) and binds it to position 1 (h2, unanswered), as
        // happens when a RecyclerView reuses a view.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, 0));
        list.getAdapter().bindViewHolder(holder, 1);
        idle();
        Button button = holder.itemView.findViewById(R.id.buttonResponse);
        // The reused button must be enabled again and must not keep the Response Saved label from
        // its earlier binding.
        assertTrue(button.isEnabled() && !button.getText().toString().equals("Response Saved"));
    }
}
