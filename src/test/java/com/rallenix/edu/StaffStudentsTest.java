/*
 * Tests student management from the staff home: list, search and call, profile, edit, add, delete,
 * view as student, fee statement, and admission approval and rejection. staff writes an admin
 * account with student, fee and admission flags, a Class X / Morning role and a profile, then
 * signs in; students goes on into the student list. popup long-presses a student row and hands a
 * popup item straight to the menu's listener. Each test then asserts the screen and the database
 * paths the action wrote or removed.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.activity.AdmissionEnquiryActivity;
import com.rallenix.edu.activity.AdmissionListActivity;
import com.rallenix.edu.activity.StaffAccountingActivity;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.StudentAddActivity;
import com.rallenix.edu.activity.StudentListActivity;
import com.rallenix.edu.activity.StudentProfileActivity;
import com.rallenix.edu.activity.StudentSelectFeeActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.helper.LocalDB;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Staff work on students, from the staff home. */
public class StaffStudentsTest extends AppTest {
    /**
     * A complete profile for s1, with course, batch, both parents and addresses, for screens that
     * read every field.
     */
    private static final String FULL = "{\"name\":\"Asha Rao\",\"id\":\"A101\",\"roll\":\"1\",\"gender\":\"Female\",\"contact\":\"5550123\","
            + "\"course\":\"c1\",\"courseName\":\"Class X\",\"batch\":\"b1\",\"batchName\":\"Morning\",\"doa\":1000,"
            + "\"permanentAddress\":\"1 Lane\",\"currentAddress\":\"1 Lane\",\"father\":{\"name\":\"Mohan Rao\",\"address\":\"\"},"
            + "\"mother\":{\"name\":\"Uma Rao\",\"address\":\"\"}}";


    private StaffDashboardActivity staff() throws Exception {
        String email = "staff@x.example";
        String uid = account(email);
        // admin plus the student, fee and admission flags for DEMO; each test here needs at least
        // one of them.
        put("user/" + uid + "/authorization/DEMO", "{\"admin\":true,\"r_student\":true,\"w_student\":true,\"r_fee\":true,\"r_admissions\":true}");
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Ravi\",\"id\":\"T1\"}");
        return signIn(email, StaffDashboardActivity.class);
    }

    private StudentListActivity students() throws Exception {
        StaffDashboardActivity home = staff();
        // Tapping the all-students count is the route from the staff home into the list.
        click(home, R.id.textViewAllStudentsCount);
        return follow(home, StudentListActivity.class);
    }

    private static RecyclerView rows(Activity a) {
        // Student lists here use the recyclerViewAttendees id, so one lookup serves the student
        // list and the fee picker.
        return a.findViewById(R.id.recyclerViewAttendees);
    }

    /** Long-presses a student row and picks an item of its popup. */
    private static void popup(Activity a, int position, int item) {
        // performLongClick returns whether a listener took the press. The message makes a missing
        // long-press listener fail here rather than at the popup lookup.
        assertTrue("long press not consumed", row(rows(a), position).findViewById(R.id.cardViewParent).performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener held by the shadow with the menu's own item stands in for tapping
        // that item in the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    @Test
    public void batchListSearchAndCall() throws Exception {
        // A second b1 student whose name matches "ravi"; the summary's 2 counts it together with
        // s1, which the other tests open.
        put(C + "student/profile/s2", "{\"name\":\"Ravi Kumar\",\"id\":\"A102\",\"roll\":\"2\",\"gender\":\"Male\",\"contact\":\"5550124\",\"batch\":\"b1\"}");
        StudentListActivity list = students();
        assertEquals("Students (2)", text(list, R.id.textViewSummary));
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // false sets the text without submitting, so the filtering comes from the query-text
        // listener.
        search.setQuery("ravi", false);
        // Filtering ends asynchronously. The loop sleeps 20 ms and idles up to 50 times, about one
        // second, until one row is left; if that never happens, the assertion after it fails.
        for (int i = 0; i < 50 && rows(list).getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, rows(list).getAdapter().getItemCount());
        popup(list, 0, R.id.action_call);
        // The call item sends an Intent whose data is tel: plus the contact, 5550124 for Ravi
        // Kumar.
        assertEquals("tel:5550124", nextIntent(list).getDataString());
    }

    @Test
    public void tapOpensTheStudentsProfile() throws Exception {
        put(C + "student/profile/s1", FULL);
        StudentListActivity list = students();
        // The click goes to cardViewParent, the row's card, which carries the row's listeners.
        row(rows(list), 0).findViewById(R.id.cardViewParent).performClick();
        StudentProfileActivity profile = follow(list, StudentProfileActivity.class);
        assertEquals("Asha Rao", text(profile, R.id.textViewName));
        // The G1 row shows the father's name from FULL, Mohan Rao.
        assertEquals("Mohan Rao", text(profile, R.id.textViewG1Name));
    }

    @Test
    public void editsAndAddsAStudent() throws Exception {
        StudentListActivity list = students();
        popup(list, 0, R.id.action_edit);
        StudentAddActivity edit = follow(list, StudentAddActivity.class);
        // The edit form opens filled from s1's profile, so the id field reads A101.
        assertEquals("A101", text(edit, R.id.editTextID));
        type(edit, R.id.editTextRoll, "7");
        click(edit, R.id.buttonSave);
        // Saving writes the changed roll as the text "7" into s1's profile.
        assertEquals("7", get(C + "student/profile/s1/roll"));

        // The toolbar's add action is triggered by handing a fake menu item with its id to
        // onOptionsItemSelected.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        StudentAddActivity add = follow(list, StudentAddActivity.class);
        type(add, R.id.editTextName, "Meena Das");
        click(add, R.id.radioButtonFemale);
        click(add, R.id.buttonSave);
        // The list now counts s1 and the new student.
        assertEquals("Students (2)", text(list, R.id.textViewSummary));
        @SuppressWarnings("unchecked")
        Map<String, Object> added = (Map<String, Object>) get(C + "student/profile");
        // The new key is generated, so removing s1 leaves only the added profile to read.
        added.remove("s1");
        Map<?, ?> meena = (Map<?, ?>) added.values().iterator().next();
        assertEquals("Meena Das", meena.get("name"));
        // b1 was not typed in the form; it matches the only batch in the staff role.
        assertEquals("b1", meena.get("batch"));
    }

    @Test
    public void deletesAStudent() throws Exception {
        StudentListActivity list = students();
        popup(list, 0, R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(get(C + "student/profile/s1"));
        // The count falls to 0, so s1 was the only student listed.
        assertEquals("Students (0)", text(list, R.id.textViewSummary));
    }

    @Test
    public void viewsTheAppAsTheStudent() throws Exception {
        StudentListActivity list = students();
        popup(list, 0, R.id.action_view_as);
        UserDashboardActivity student = follow(list, UserDashboardActivity.class);
        assertEquals("Asha Rao", text(student, R.id.textViewName));
        // View-as also saves s1 as LocalDB's default student, which the student home then shows.
        assertEquals("s1", new LocalDB(list).getDefaultStudent());
    }

    @Test
    public void picksAStudentAndShowsTheFeeStatement() throws Exception {
        put(C + "student/profile/s1", FULL);
        // Course c1 uses fee structure f1, whose stages and payments follow.
        put(C + "course/details/c1/fee", "\"f1\"");
        // Two stages: Term 1 is tuition 1000; Term 2 is tuition 800 plus lab 200, also 1000.
        put(C + "feeStructure/f1/stages", "{\"t1\":{\"name\":\"Term 1\",\"dueDate\":1000,\"particulars\":{\"Tuition\":1000}},"
                + "\"t2\":{\"name\":\"Term 2\",\"dueDate\":2000,\"particulars\":{\"Tuition\":800,\"Lab\":200}}}");
        // Payment p1 of 1000 with no discount or fine against t1, recorded both by stage and by
        // student.
        put(C + "transaction/byStage/s1/t1/p1", "{\"amountPaid\":1000,\"discount\":0,\"fine\":0,\"date\":1500}");
        put(C + "transaction/byStudent/s1/p1", "{\"amountPaid\":1000,\"date\":1500,\"receiptNo\":\"R1\",\"paymentMode\":\"Cash\","
                + "\"paymentStages\":{\"t1\":\"Term 1\"},\"particulars\":{\"Tuition\":1000}}");
        StudentSelectFeeActivity pick = drawer(staff(), R.id.nav_fee, StudentSelectFeeActivity.class);
        row(rows(pick), 0).findViewById(R.id.cardViewParent).performClick();
        StaffAccountingActivity fees = follow(pick, StaffAccountingActivity.class);
        // The picker passes the chosen student's key, s1, as the extra key.
        assertEquals("s1", fees.getIntent().getStringExtra("key"));
        assertEquals("Asha Rao", text(fees, R.id.textViewName));
        RecyclerView stages = fees.findViewById(R.id.recyclerView);
        // Term 1 is fully paid, shown as PAID 1000. Term 2 has no payment, so it shows PENDING
        // 1000, its 800 + 200.
        assertEquals("PAID 1000", ((TextView) row(stages, 0).findViewById(R.id.textViewAmount)).getText().toString());
        View pending = row(stages, 1);
        assertEquals("PENDING 1000", ((TextView) pending.findViewById(R.id.textViewAmount)).getText().toString());
        pending.findViewById(R.id.cardViewParent).performClick();
        // Selecting the pending stage puts its 1000 in the bottom sheet total, printed as a
        // double, 1000.0.
        assertEquals("Total : 1000.0", text(fees, R.id.bottomSheetHeading));
        click(fees, R.id.buttonPayNow);
        assertEquals("coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void approvesAnAdmission() throws Exception {
        // Enquiry e1; approval moves it under the same key into student profiles.
        put(C + "student/admissions/e1", "{\"name\":\"Kiran Shah\",\"gender\":\"Male\",\"contact\":\"5550999\",\"dob\":900,\"doa\":1000,"
                + "\"permanentAddress\":\"\",\"currentAddress\":\"\",\"father\":{\"address\":\"\"},\"mother\":{\"address\":\"\"}}");
        AdmissionListActivity admissions = drawer(staff(), R.id.nav_admissions, AdmissionListActivity.class);
        row(admissions.findViewById(R.id.recyclerView), 0).findViewById(R.id.cardViewParent).performClick();
        AdmissionEnquiryActivity enquiry = follow(admissions, AdmissionEnquiryActivity.class);
        assertEquals("Kiran Shah", text(enquiry, R.id.textViewName));
        click(enquiry, R.id.buttonApprove);
        // Approving asks for an id and roll before saving.
        type(enquiry, R.id.editTextId, "A104");
        type(enquiry, R.id.editTextRoll, "4");
        click(enquiry, R.id.buttonSave);
        // The enquiry is removed, and the profile gets the typed id and the batch name Morning
        // from the staff role.
        assertNull(get(C + "student/admissions/e1"));
        assertEquals("A104", get(C + "student/profile/e1/id"));
        assertEquals("Morning", get(C + "student/profile/e1/batchName"));
    }

    @Test
    public void rejectsAnAdmission() throws Exception {
        put(C + "student/admissions/e1", "{\"name\":\"Kiran Shah\",\"gender\":\"Male\",\"dob\":900,\"doa\":1000,"
                + "\"permanentAddress\":\"\",\"currentAddress\":\"\",\"father\":{\"address\":\"\"},\"mother\":{\"address\":\"\"}}");
        AdmissionListActivity admissions = drawer(staff(), R.id.nav_admissions, AdmissionListActivity.class);
        row(admissions.findViewById(R.id.recyclerView), 0).findViewById(R.id.cardViewParent).performClick();
        AdmissionEnquiryActivity enquiry = follow(admissions, AdmissionEnquiryActivity.class);
        click(enquiry, R.id.buttonDecline);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(get(C + "student/admissions/e1"));
        // Rejection copies the enquiry to the archive under e1 and writes no profile.
        assertEquals("Kiran Shah", get(C + "student/archive/e1/name"));
        assertNull(get(C + "student/profile/e1"));
    }
}
