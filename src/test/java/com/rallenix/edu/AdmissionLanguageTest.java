/*
 * Drives the launcher's navigation drawer to two screens and checks what each leaves behind. The
 * admission test fills the form, submits it, then reads the single enquiry back from the database
 * and checks that the form closed. The language test picks Hindi, checks the stored choice, then
 * signs in a parent and checks that the default locale changed after the student home opened.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.LanguageActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;

import java.util.Locale;
import java.util.Map;

/** The launcher drawer's admission form and language choice: what each writes. */
public class AdmissionLanguageTest extends AppTest {

    /**
     * Opens a fresh launcher and selects a drawer item by id, then idles so the intent the item
     * started is recorded for follow.
     */
    private OutActivity drawerItem(int id) {
        OutActivity out = launch();
        NavigationView drawer = out.findViewById(R.id.nav_view);
        out.onNavigationItemSelected(drawer.getMenu().findItem(id));
        idle();
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void admissionFormWritesAnEnquiryOfTheCenter() {
        AdmissionActivity form = follow(drawerItem(R.id.nav_admission), AdmissionActivity.class);
        type(form, R.id.editTextName, "Meera Das");
        click(form, R.id.radioButtonFemale);
        type(form, R.id.editTextDob, "01/02/2012");
        type(form, R.id.editTextContact, "5550199");
        type(form, R.id.editTextFatherName, "Arun Das");
        click(form, R.id.buttonSubmit);
        // The enquiry sits under a generated key the test cannot know, so it reads the whole
        // admissions map.
        Map<String, Object> admissions = (Map<String, Object>) get(C + "student/admissions");
        // Exactly one entry proves a single submit wrote a single enquiry; taking the first value
        // then picks that enquiry.
        assertEquals(1, admissions.size());
        Map<String, Object> enquiry = (Map<String, Object>) admissions.values().iterator().next();
        assertEquals("Meera Das", enquiry.get("name"));
        assertEquals("Female", enquiry.get("gender"));
        assertEquals("5550199", enquiry.get("contact"));
        assertEquals("Arun Das", ((Map<String, Object>) enquiry.get("father")).get("name"));
        // Submitting closes the form, so it is finishing rather than still open.
        assertTrue(form.isFinishing());
    }

    @Test
    public void languageChoiceIsStoredAndTheStudentHomeAppliesIt() throws Exception {
        LanguageActivity language = follow(drawerItem(R.id.nav_change_language), LanguageActivity.class);
        click(language, R.id.radioButtonHindi);
        // LocalDB must already hold "hi" right after the click, before any other screen runs.
        assertEquals("hi", new LocalDB(language).getDefaultLanguage());
        assertTrue(language.isFinishing());
        // Links the new account to student s1 at center DEMO, so signing in opens the student
        // home.
        put("user/" + account("parent@lang.example") + "/students/s1", "\"DEMO\"");
        signIn("parent@lang.example", UserDashboardActivity.class);
        // The locale is read after the home opens, so this checks the home applied the stored
        // choice, not the language screen.
        assertEquals("hi", Locale.getDefault().getLanguage());
    }
}
