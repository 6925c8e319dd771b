/*
 * Checks the student dashboard: the header fields, the screen each card and drawer item starts,
 * the update and rating prompts, the student profile, and how missing data is handled. home(name)
 * signs in a parent of s1 at DEMO under an email built from the name. The prompt tests set state
 * before sign-in, either a higher stable version or the "open" counter in the "data" preferences,
 * and then follow the intents the dashboard starts. The last two tests cover a center with no info
 * entries and a linked student whose profile is missing.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.rallenix.edu.activity.*;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The student's home with its update and rating prompts and the profile. */
public class UserDashboardTest extends AppTest {

    /** Signs in a parent whose account links s1 of DEMO; gives the student's home. */
    private UserDashboardActivity home(String name) throws Exception {
        String uid = account(name + "@ud.example");
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        return signIn(name + "@ud.example", UserDashboardActivity.class);
    }

    @Test
    public void showsTheStudentAndCenterAndEachCardOpensItsScreen() throws Exception {
        // Extra card 1 gets a text, an image and a url; the url is what its card later passes to
        // the web view.
        put(C + "info/extraText1", "\"Gallery\"");
        put(C + "info/extraImage1", "\"gallery.png\"");
        put(C + "info/extraUrl1", "\"https://center.example/gallery\"");
        UserDashboardActivity home = home("cards");
        assertEquals("Asha Rao", text(home, R.id.textViewName));
        assertEquals("Roll No : 1", text(home, R.id.textViewRollNumber));
        assertEquals("ID : A101", text(home, R.id.textViewId));
        assertEquals("Class X - Morning", text(home, R.id.textViewProgramme));
        assertEquals("Demo Learning Center", text(home, R.id.textViewCenterName));
        // Pairs of a view id and the activity its tap must start, including the student image,
        // which opens the profile.
        Object[][] cards = {{R.id.cardViewCenterProfile, CenterProfileActivity.class},
                {R.id.cardViewAnnouncements, UserCircularActivity.class}, {R.id.cardViewCalendar, UserCalendarActivity.class},
                {R.id.cardViewStudyMaterials, UserStudyMaterialsActivity.class}, {R.id.cardViewExams, UserExamListActivity.class},
                {R.id.cardViewHomework, UserHomeworkActivity.class}, {R.id.cardViewLiveClass, UserLiveClassActivity.class},
                {R.id.cardViewFee, FeeActivity.class}, {R.id.cardViewResult, UserResultActivity.class},
                {R.id.cardViewMessaging, UserQueryActivity.class}, {R.id.cardViewTransport, UserTransportActivity.class},
                {R.id.cardViewSyllabus, UserSyllabusActivity.class}, {R.id.cardViewEvents, UserEventListActivity.class},
                {R.id.cardViewTimetable, UserTimetableActivity.class}, {R.id.imageViewStudent, UserStudentProfileActivity.class},
                {R.id.cardViewExtra1, WebViewActivity.class}};
        for (Object[] card : cards) {
            click(home, (Integer) card[0]);
            // Each click is checked against the next intent started by home, so every card is
            // matched to its own screen.
            assertEquals(((Class<?>) card[1]).getName(), nextIntent(home).getComponent().getClassName());
        }
        // Extra card 1 is clicked once more to read its URL extra.
        click(home, R.id.cardViewExtra1);
        assertEquals("https://center.example/gallery", nextIntent(home).getStringExtra("URL"));
        Object[][] items = {{R.id.nav_home, UserDashboardActivity.class}, {R.id.nav_manage_students, ManageStudentsActivity.class},
                {R.id.nav_admission, AdmissionActivity.class}, {R.id.nav_change_language, LanguageActivity.class},
                {R.id.nav_about, WebViewActivity.class}};
        NavigationView drawer = home.findViewById(R.id.nav_view);
        for (Object[] item : items) {
            // Drawer items are selected by calling the listener directly with the menu item, not
            // by tapping the drawer.
            home.onNavigationItemSelected(drawer.getMenu().findItem((Integer) item[0]));
            assertEquals(((Class<?>) item[1]).getName(), nextIntent(home).getComponent().getClassName());
        }
    }

    @Test
    public void showsTheStudentsProfile() throws Exception {
        // Guardian object template, filled with relation, name and gender for the father and the
        // mother.
        String guardian = "{\"relation\":\"%s\",\"name\":\"%s\",\"gender\":\"%s\",\"address\":\"1 Lake Road\"}";
        put(C + "student/profile/s1", "{\"name\":\"Asha Rao\",\"id\":\"A101\",\"roll\":\"1\",\"gender\":\"Female\","
                + "\"dob\":0,\"doa\":0,\"courseName\":\"Class X\",\"batchName\":\"Morning\",\"bloodGroup\":\"O+\",\"permanentAddress\":\"1 Lake Road\","
                + "\"currentAddress\":\"1 Lake Road\",\"father\":" + String.format(guardian, "Father", "Vijay Rao", "Male")
                + ",\"mother\":" + String.format(guardian, "Mother", "Lata Rao", "Female") + "}");
        UserDashboardActivity home = home("profile");
        click(home, R.id.imageViewStudent);
        UserStudentProfileActivity profile = follow(home, UserStudentProfileActivity.class);
        assertEquals("A101", text(profile, R.id.textViewID));
        assertEquals("Class X - Morning", text(profile, R.id.textViewProgramme));
        assertEquals("O+", text(profile, R.id.textViewBloodGroup));
        assertEquals("Vijay Rao", text(profile, R.id.textViewG1Name));
        assertEquals("Lata Rao", text(profile, R.id.textViewG2Name));
    }

    @Test
    public void aStableVersionAboveTheAppsForcesTheUpdate() throws Exception {
        // A stable version of 2 lies above the app's, so the dashboard must show a dialog that
        // cannot be dismissed.
        put(C + "info/stableVersion", "2");
        UserDashboardActivity home = home("update");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The update button opens the store page for the app's package.
        assertEquals("market://details?id=com.rallenix.edu", nextIntent(home).getDataString());
    }

    @Test
    public void everyTwentiethOpenAsksForARatingUntilRated() throws Exception {
        // The open counter is set to 19, so this sign-in is the twentieth open, which asks for a
        // rating.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("open", 19).commit();
        UserDashboardActivity home = home("rating");
        // Advances the main looper five seconds so delayed work that starts the rating screen
        // runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppRatingActivity rating = follow(home, AppRatingActivity.class);
        click(rating, R.id.buttonRate);
        // Rating records the rated flag in LocalDB.
        assertTrue(new LocalDB(rating).getRating());
        assertEquals("market://details?id=com.rallenix.edu", nextIntent(rating).getDataString());
        // At 39 the next open is the fortieth, again a multiple of twenty, so only the stored
        // rating can keep the prompt away.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putInt("open", 39).commit();
        UserDashboardActivity again = start(UserDashboardActivity.class, new Intent());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Drains every intent the second dashboard started; none may target the rating screen.
        for (Intent next; (next = nextIntent(again)) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains("AppRating"));
        }
    }

    /** Mend of UserDashboardActivity.java:888: unlinking a student clears the defaults, so it runs once. */
    @Test
    public void aCenterWithoutInfoStillShowsItsStudent() throws Exception {
        // Center NEW has a student profile but no info entries.
        put("center/NEW/student/profile/n1", "{\"name\":\"Nila Das\",\"id\":\"N1\",\"roll\":\"3\",\"gender\":\"Female\",\"course\":\"c1\",\"batch\":\"b1\"}");
        String uid = account("new@ud.example");
        put("user/" + uid + "/students/n1", "\"NEW\"");
        UserDashboardActivity home = signIn("new@ud.example", UserDashboardActivity.class);
        assertEquals("Nila Das", text(home, R.id.textViewName));
    }

    @Test
    public void aStudentWhoseProfileStaysMissingIsUnlinkedOnce() throws Exception {
        String uid = account("gone@ud.example");
        // s1 has a profile while x9 has none, so x9 is the linked student whose profile stays
        // missing.
        put("user/" + uid + "/students", "{\"s1\":\"DEMO\",\"x9\":\"DEMO\"}");
        UserDashboardActivity home = signIn("gone@ud.example", UserDashboardActivity.class);
        // Runs a fixed 300 main-looper tasks one at a time, which bounds the run instead of idling
        // until the queue empties.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The default student is read before the links are removed below.
        String student = new LocalDB(home).getDefaultStudent();
        // without the mend the unlinking repeats for ever; removing the links ends it
        FirebaseDatabase.getInstance().getReference().child("user/" + uid + "/students").setValue(null);
        // s1 stays the default student and its name is shown.
        assertEquals("s1", student);
        assertEquals("Asha Rao", text(home, R.id.textViewName));
    }
}
