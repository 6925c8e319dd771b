/*
 * Checks pages a student's dashboard opens: dynamic-content categories, center profile, transport,
 * syllabus and timetable. home() signs in a parent linked to s1 of DEMO, and card() taps a
 * dashboard card and follows the screen it starts. Each test puts its data first and then reads
 * the page's views. A category tap clears the dynamicContent new count in LocalDB and subscribes
 * to the category. Transport picks the vehicle on the stoppage's route, the syllabus numbers its
 * subjects, and the timetable gives one pager page per day with lecture rows in a table.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rallenix.edu.activity.CenterProfileActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserDynamicContentActivity;
import com.rallenix.edu.activity.UserSyllabusActivity;
import com.rallenix.edu.activity.UserTimetableActivity;
import com.rallenix.edu.activity.UserTransportActivity;
import com.rallenix.edu.activity.WebViewActivity;
import com.rallenix.edu.adapter.ViewPagerAdapter;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;

/** The student's pages from the dashboard: dynamic content, center, transport, syllabus, timetable. */
public class StudentPagesTest extends AppTest {


    private UserDashboardActivity home() throws Exception {
        String email = "parent@x.example";
        put("user/" + account(email) + "/students/s1", "\"DEMO\"");
        return signIn(email, UserDashboardActivity.class);
    }

    /**
     * Generic, so each test gets the page typed as its own activity class.
     */
    private <T extends Activity> T card(int card, Class<T> page) throws Exception {
        UserDashboardActivity home = home();
        click(home, card);
        return follow(home, page);
    }

    @Test
    public void categoryRowOpensItsArticlesAndClearsTheirNewCount() throws Exception {
        put(C + "dynamic/categories/cat1", "{\"name\":\"Career tips\",\"description\":\"After school\",\"image\":\"\"}");
        put(C + "dynamic/articles/cat1/a1", "{\"title\":\"Choosing a stream\",\"description\":\"Science or arts\",\"date\":1000}");
        UserDashboardActivity home = home();
        LocalDB counts = new LocalDB(home);
        // Records new dynamicContent data before the tap, so the later count of 0 shows that
        // opening the category cleared it.
        counts.setNewData("dynamicContent");
        LinearLayout categories = home.findViewById(R.id.linearLayoutDynamicContent);
        // The first child of the categories layout is cat1's row, and its container card carries
        // the click.
        categories.getChildAt(0).findViewById(R.id.cardViewContainer).performClick();
        UserDynamicContentActivity content = follow(home, UserDynamicContentActivity.class);
        // The category's key reaches the content screen as the "key" extra.
        assertEquals("cat1", content.getIntent().getStringExtra("key"));
        View article = row((RecyclerView) content.findViewById(R.id.recyclerView), 0);
        assertEquals("Choosing a stream", ((TextView) article.findViewById(R.id.textViewPostTitle)).getText().toString());
        assertEquals(0, counts.getNewData("dynamicContent"));
        // Opening the category also subscribes the device to cat1.
        assertTrue(counts.getSubscription("cat1"));
        // a category added after the home was closed does not reach it
        leave(home);
        // The second category is added after leaving the dashboard, and the layout must keep its
        // single row.
        put(C + "dynamic/categories/cat2", "{\"name\":\"Sports\",\"description\":\"Games\",\"image\":\"\"}");
        assertEquals(1, categories.getChildCount());
    }

    @Test
    public void centerCardShowsTheCentersInfo() throws Exception {
        // The center's name, address and contact come from data this test does not put.
        CenterProfileActivity center = card(R.id.cardViewCenterProfile, CenterProfileActivity.class);
        assertEquals("Demo Learning Center", text(center, R.id.textViewCenterName));
        assertEquals("1 School Road", text(center, R.id.textViewCenterAddress));
        assertEquals("5550100", text(center, R.id.textViewCenterContact));
    }

    @Test
    public void transportCardShowsTheStoppageFareAndVehicleAndTracksIt() throws Exception {
        // Student s1 uses stoppage st1 on route r1; v1 runs on r2 and v2 on r1, so only v2 matches
        // and supplies the tracking url.
        put(C + "transport", "{\"attendees\":{\"s1\":{\"stoppage\":\"st1\"}},"
                + "\"stoppage\":{\"st1\":{\"name\":\"Market\",\"fare\":300,\"route\":\"r1\"}},"
                + "\"vehicle\":{\"v1\":{\"route\":\"r2\",\"vehicleName\":\"Van\",\"vehicleNo\":\"KA02\"},"
                + "\"v2\":{\"route\":\"r1\",\"vehicleName\":\"Bus\",\"vehicleNo\":\"KA01\",\"tracking\":\"https://track.example/v2\"}}}");
        UserTransportActivity transport = card(R.id.cardViewTransport, UserTransportActivity.class);
        assertEquals("Stoppage : Market", text(transport, R.id.textViewStoppage));
        // The fare 300 is shown with the Rs/mo suffix.
        assertEquals("Fare : 300 Rs/mo", text(transport, R.id.textViewFare));
        // The vehicle is shown as its name followed by its number in parentheses.
        assertEquals("Vehicle : Bus (KA01)", text(transport, R.id.textViewVehicle));
        click(transport, R.id.buttonTrack);
        // The track button opens a web view with v2's tracking url in the URL extra.
        assertEquals("https://track.example/v2", follow(transport, WebViewActivity.class).getIntent().getStringExtra("URL"));
    }

    @Test
    public void syllabusCardListsTheCoursesSubjects() throws Exception {
        // Adds Science beside Mathematics, which is not put here; the text numbers each subject
        // from 1, one per line, with a trailing newline.
        put(C + "subjectStructure/ss1/subjects/sci", "{\"name\":\"Science\"}");
        UserSyllabusActivity syllabus = card(R.id.cardViewSyllabus, UserSyllabusActivity.class);
        assertEquals("1. Mathematics\n2. Science\n", text(syllabus, R.id.textViewSyllabus));
    }

    @Test
    public void timetableCardShowsADayPerPage() throws Exception {
        // Staff t1 supplies the teacher name shown in the lecture rows.
        put(C + "staff/profile_short/t1", "{\"name\":\"Mr Iyer\"}");
        // Two days give two pages, Monday first and Tuesday second, each with one lecture.
        put(C + "batch/timetable/b1", "{\"Monday\":{\"l1\":{\"time\":\"9:00\",\"place\":\"Room 1\",\"subject\":\"math\",\"staff\":\"t1\"}},"
                + "\"Tuesday\":{\"l1\":{\"time\":\"10:00\",\"place\":\"Lab\",\"subject\":\"math\",\"staff\":\"t1\"}}}");
        UserTimetableActivity timetable = card(R.id.cardViewTimetable, UserTimetableActivity.class);
        ViewPager pager = timetable.findViewById(R.id.viewPagerSchedule);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Tuesday", ((TabLayout) timetable.findViewById(R.id.tabLayoutSchedule)).getTabAt(1).getText().toString());
        // Measures and lays out the pager at 1080 by 1920 so it creates its page fragments; the
        // table of page 0 has no view before this.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        pager.layout(0, 0, 1080, 1920);
        idle();
        // getItem(0) is Monday's fragment, whose view holds the lecture table.
        ViewGroup table = ((ViewPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.tableLayoutSchedule);
        TableRow lecture = (TableRow) table.getChildAt(0);
        assertEquals("9:00 at Room 1", ((TextView) lecture.getChildAt(0)).getText().toString());
        // The subject id math is shown as Mathematics, and staff t1 by name.
        assertEquals("Mathematics by Mr Iyer", ((TextView) lecture.getChildAt(1)).getText().toString());
    }
}
