/*
 * Tests the student's exams: list statuses, filter and search, writing a running paper, image
 * lists stopping when their page is left, an answered paper's result, checkbox scoring, and the
 * results list. setExams runs before each test and writes exam e1 for batch b1 with three subjects
 * dated against the clock: math today, sci two days ahead, eng two days back with its result
 * shown. It also writes one paper used for math and eng, s1's eng answers and a rank. home links
 * s1 to a parent and signs in, exams goes on to the exam list, and page finds a pager page by its
 * question label.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.activity.UserExaminationResultActivity;
import com.rallenix.edu.activity.UserResultActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

/** The student's exams, writing a paper, a paper's result and the results. */
public class StudentExamTest extends AppTest {
    /**
     * One day in milliseconds, the offset between the three subjects' dates.
     */
    private static final long DAY = 86400000L;

    /** Today's running paper math, an upcoming sci and a finished eng with answers and a result. */
    @Before
    public void setExams() throws Exception {
        // Dates come from the clock at setup, so each subject keeps its state whenever the test
        // runs.
        long now = System.currentTimeMillis();
        // Each subject gets the same time fields and published flag; only the date sets them
        // apart.
        String times = "," + runningTimes() + ",\"published\":true";
        put(C + "subjectStructure/ss1/subjects", "{\"math\":{\"name\":\"Mathematics\"},\"sci\":{\"name\":\"Science\"},\"eng\":{\"name\":\"English\"}}");
        put(C + "exam/structure/b1/e1", "{\"name\":\"Unit test\",\"min\":10,\"weight\":1,\"subjects\":{"
                + "\"math\":{\"date\":" + now + times + "},\"sci\":{\"date\":" + (now + 2 * DAY) + times + "},"
                + "\"eng\":{\"date\":" + (now - 2 * DAY) + times + ",\"result\":true}}}");
        // q1: single choice, 4 marks, 1 lost when wrong, o1 correct, one image. q2: free text
        // worth 5, its one option carrying an image. q3: single choice worth 1, with two images.
        String paper = "{\"q1\":{\"question\":\"Opposite of hot?\",\"type\":\"radio\",\"marks\":4,\"lost\":1,\"images\":{\"i1\":\"https://img.example/q1.png\"},"
                + "\"options\":{\"o0\":{\"option\":\"warm\"},\"o1\":{\"option\":\"cold\",\"correct\":true}}},"
                + "\"q2\":{\"question\":\"Explain zero\",\"type\":\"textarea\",\"marks\":5,\"lost\":0,"
                + "\"options\":{\"o0\":{\"option\":\"\",\"images\":{\"i1\":\"https://img.example/o0.png\"}}}},"
                + "\"q3\":{\"question\":\"Two plus two?\",\"type\":\"radio\",\"marks\":1,\"lost\":0,"
                + "\"images\":{\"i1\":\"https://img.example/q3a.png\",\"i2\":\"https://img.example/q3b.png\"},\"options\":{\"o0\":{\"option\":\"4\",\"correct\":true}}}}";
        put(C + "exam/paper/e1/math", paper);
        put(C + "exam/paper/e1/eng", paper);
        // s1 picked the correct o1 for q1, wrote text for q2 and left q3 unanswered.
        put(C + "exam/answer/e1/eng/s1", "{\"q1\":{\"o1\":true},\"q2\":{\"o0\":\"Zero is nothing\"}}");
        put(C + "exam/corrections/e1/eng/s1", "{\"rank\":\"2\"}");
    }

    private UserDashboardActivity home() throws Exception {
        String email = "parent@exam.example";
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        return signIn(email, UserDashboardActivity.class);
    }

    private UserExamListActivity exams() throws Exception {
        UserDashboardActivity home = home();
        click(home, R.id.cardViewExams);
        return follow(home, UserExamListActivity.class);
    }

    private static String status(RecyclerView list, int position) {
        View row = row(list, position);
        // A filtered-out row stays in the adapter but turns invisible, so it is reported as
        // "hidden" rather than by its status text.
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.texViewExamStatus)).getText().toString() : "hidden";
    }

    private static MenuItem menuItem(android.app.Activity activity, int id) {
        // Items come from the toolbar's real menu, so onOptionsItemSelected and the search view
        // see the item the screen built.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void examListShowsPapersByStateAndFiltersAndSearchesThem() throws Exception {
        UserExamListActivity exams = exams();
        RecyclerView list = exams.findViewById(R.id.recyclerView);
        // Rows run eng finished, math ongoing, sci upcoming, matching the dates set in setExams.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("FINISHED", status(list, 0));
        assertEquals("Unit test - Mathematics", ((TextView) row(list, 1).findViewById(R.id.texViewExamTitle)).getText().toString());
        assertEquals("ONGOING", status(list, 1));
        assertEquals("UPCOMING", status(list, 2));
        exams.onOptionsItemSelected(menuItem(exams, R.id.action_finished));
        // The finished filter hides the eng row in place rather than removing it, so position 0
        // now reads hidden.
        assertEquals("hidden", status(list, 0));
        ((SearchView) menuItem(exams, R.id.action_search).getActionView()).setQuery("sci", false);
        // Search filters asynchronously. The loop polls up to 100 times at 20 ms until one row,
        // sci, is left.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("UPCOMING", status(list, 0));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void runningPaperIsAllowedAndItsAnswersAreSaved() throws Exception {
        UserExamListActivity exams = exams();
        // Row 1 is the running math paper, opened through its linearLayoutExam.
        row(exams.findViewById(R.id.recyclerView), 1).findViewById(R.id.linearLayoutExam).performClick();
        idle();
        UserExaminationActivity exam = follow(exams, UserExaminationActivity.class);
        Intent started = exam.getIntent();
        assertEquals("Unit test - Mathematics", started.getStringExtra("name"));
        assertEquals("e1", started.getStringExtra("key"));
        // key names the exam and key2 the subject; together they address the paper and the answer
        // path.
        assertEquals("math", started.getStringExtra("key2"));
        // On page 1, tapping option row 1 (o1) writes {o1: true} at once under s1's math answer
        // for q1.
        row(page(exam, 1).findViewById(R.id.recyclerViewOptions), 1).findViewById(R.id.cardViewParent).performClick();
        idle();
        assertEquals(Collections.singletonMap("o1", true), get(C + "exam/answer/e1/math/s1/q1"));
        EditText answer = row(page(exam, 2).findViewById(R.id.recyclerViewOptions), 0).findViewById(R.id.editTextAnswer);
        answer.requestFocus();
        shadowOf(exam).setCurrentFocus(answer); // Robolectric's activity does not follow focus itself
        answer.setText("Nothing at all");
        // The typed text is saved when Next is pressed, read from the field that holds focus.
        click(exam, R.id.buttonNext);
        assertEquals("Nothing at all", get(C + "exam/answer/e1/math/s1/q2/o0"));
    }

    @Test
    public void questionImagesStopListeningOnceTheirPageIsLeftAndTheShownPageKeepsThem() throws Exception {
        UserExamListActivity exams = exams();
        row(exams.findViewById(R.id.recyclerView), 1).findViewById(R.id.linearLayoutExam).performClick();
        idle();
        UserExaminationActivity exam = follow(exams, UserExaminationActivity.class);
        RecyclerView images = page(exam, 1).findViewById(R.id.recyclerViewQuestionImages);
        // Page 1's image adapter is kept so it can be checked after its page has been left.
        FirebaseRecyclerAdapter<?, ?> adapter = (FirebaseRecyclerAdapter<?, ?>) images.getAdapter();
        click(exam, R.id.buttonNext);
        // Two Next presses move to question 3. Page 1's adapter must then have stopped listening.
        click(exam, R.id.buttonNext);
        assertFalse(adapter.getSnapshots().isListening(adapter));
        // q3 has two images, so the page now shown still lists both.
        assertEquals(2, ((RecyclerView) page(exam, 3).findViewById(R.id.recyclerViewQuestionImages)).getAdapter().getItemCount());
    }

    @Test
    public void answeredPaperWithResultShowsItsScoreAndReview() throws Exception {
        // q1's time record maps 1000 to 126000. The 125000 ms between them appears below as 2 min
        // 5 sec.
        put(C + "exam/corrections/e1/eng/s1/time/q1", "{\"1000\":126000}");
        UserExamListActivity exams = exams();
        row(exams.findViewById(R.id.recyclerView), 0).findViewById(R.id.linearLayoutExam).performClick();
        UserExaminationResultActivity result = follow(exams, UserExaminationResultActivity.class);
        // q1 is correct for its 4; q2 waits for manual correction and q3 is unanswered. The
        // paper's total is 4 + 5 + 1 = 10.
        assertEquals("4 / 10", text(result, R.id.textViewOverallMarks));
        // q1 and q2 were answered out of three questions.
        assertEquals("Attempted : 2/3", text(result, R.id.textViewAttempted));
        assertEquals("Ranked 2", text(result, R.id.textViewRank));
        // The one free-text answer, q2, is counted as needing manual correction.
        assertEquals("1 manual corrections required", text(result, R.id.textViewRemarks));
        assertEquals("Time spent : 2 min 5 sec", ((TextView) row(result.findViewById(R.id.recyclerView), 0).findViewById(R.id.textViewTimeSpent)).getText().toString());
        // Row 1 is q2, whose marked option shows the typed answer and the option's one image.
        View freeAnswer = row(result.findViewById(R.id.recyclerView), 1).findViewById(R.id.linearLayoutMarkedOptions);
        assertEquals("Zero is nothing", ((TextView) freeAnswer.findViewById(R.id.textViewOption)).getText().toString());
        RecyclerView optionImages = freeAnswer.findViewById(R.id.recyclerViewOptionImages);
        assertEquals(1, optionImages.getAdapter().getItemCount());
    }

    @Test
    public void aCheckboxAnswerWithOneWrongMarkLosesTheQuestion() throws Exception {
        // q4 is a checkbox worth 2, losing 1, with o0 and o1 correct and o2 wrong; s1 ticks all
        // three.
        put(C + "exam/paper/e1/eng/q4", "{\"question\":\"Even numbers?\",\"type\":\"checkbox\",\"marks\":2,\"lost\":1,"
                + "\"options\":{\"o0\":{\"option\":\"2\",\"correct\":true},\"o1\":{\"option\":\"4\",\"correct\":true},\"o2\":{\"option\":\"5\"}}}");
        put(C + "exam/answer/e1/eng/s1/q4", "{\"o0\":true,\"o1\":true,\"o2\":true}");
        UserExamListActivity exams = exams();
        row(exams.findViewById(R.id.recyclerView), 0).findViewById(R.id.linearLayoutExam).performClick();
        UserExaminationResultActivity result = follow(exams, UserExaminationResultActivity.class);
        // One wrong tick loses the question, taking q4's 1: 4 − 1 = 3, out of 10 + 2 = 12.
        assertEquals("3 / 12", text(result, R.id.textViewOverallMarks));
        // Row 3 is q4, where the marks-lost label is shown.
        assertEquals(View.VISIBLE, row(result.findViewById(R.id.recyclerView), 3).findViewById(R.id.textViewMarksLost).getVisibility());
    }

    @Test
    public void resultsShowMarksPerSubjectAsTextOrGraph() throws Exception {
        // Result r1: maximum 100, math 88, and one attachment.
        put(C + "exam/result/s1/r1", "{\"title\":\"Term 1\",\"description\":\"Half yearly\",\"date\":1000,\"maxmarks\":100,\"scores\":{\"math\":88},"
                + "\"attachment\":{\"Marks sheet\":\"https://files.example/term1.pdf\"}}");
        UserDashboardActivity home = home();
        click(home, R.id.cardViewResult);
        UserResultActivity results = follow(home, UserResultActivity.class);
        RecyclerView list = results.findViewById(R.id.recyclerView);
        View row = row(list, 0);
        assertEquals("Term 1", ((TextView) row.findViewById(R.id.textViewPostTitle)).getText().toString());
        // The subject key math is shown as its name from the subject structure, Mathematics.
        assertEquals("Mathematics", ((TextView) row.findViewById(R.id.textViewSubject)).getText().toString());
        assertEquals("88/100", ((TextView) row.findViewById(R.id.textViewMarks)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutChartView).getVisibility());
        // Switching the view hides the marks text and shows the chart on every row.
        results.onOptionsItemSelected(menuItem(results, R.id.action_switch_view));
        idle();
        // The row is looked up again because the rows are bound afresh after the switch.
        row = row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.linearLayoutMarksView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutChartView).getVisibility());
        ViewGroup attachments = row.findViewById(R.id.linearLayoutAttachment);
        attachments.getChildAt(0).findViewById(R.id.imageButtonDownloadAttachment).performClick();
        // The download button queues a DownloadManager request for the attachment's URL, read back
        // from the shadow.
        DownloadManager downloads = (DownloadManager) results.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://files.example/term1.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // an attachment whose name has no extension
        put(C + "exam/result/s1/r1/attachment", "{\"Marks sheet\":\"https://files.example/marks\"}");
        ((ViewGroup) row(list, 0).findViewById(R.id.linearLayoutAttachment)).getChildAt(0).findViewById(R.id.imageButtonDownloadAttachment).performClick();
        // The second request, index 1, carries the extension-less URL as it was given.
        assertEquals("https://files.example/marks", shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
    }

    /** The pager's page of question n, counted from 1. */
    private static View page(UserExaminationActivity exam, int n) {
        // The pager keeps only some pages as children, so a page is found by its "Question n"
        // label. If that page is not built at the moment, an AssertionError is thrown.
        ViewPager pager = exam.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.textViewQuestionInfo)).getText().toString().equals("Question " + n)) {
                return page;
            }
        }
        throw new AssertionError("no page " + n);
    }
}
