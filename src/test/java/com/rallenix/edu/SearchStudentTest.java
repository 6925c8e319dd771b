/*
 * Covers an account with no linked students, whose sign-in lands on the student home and then
 * passes on to the search screen. One test searches for id A101, taps the single result, and
 * expects the account to link s1 under DEMO and a home showing that student. The other signs out
 * from the search screen's menu and expects no current user, with the launcher as the next screen.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.SearchStudentActivity;
import com.rallenix.edu.activity.UserDashboardActivity;

import org.junit.Test;

/** Linking a student to the account, reached from a home without students. */
public class SearchStudentTest extends AppTest {

    @Test
    public void anAccountWithoutStudentsFindsOneByIdAndLinksIt() throws Exception {
        String uid = account("search@ss.example");
        UserDashboardActivity home = signIn("search@ss.example", UserDashboardActivity.class);
        // With no students linked, the home moves straight on to the search screen.
        SearchStudentActivity search = follow(home, SearchStudentActivity.class);
        type(search, R.id.editTextSearch, "A101");
        click(search, R.id.buttonSearch);
        RecyclerView list = search.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).findViewById(R.id.cardViewParent).performClick();
        idle();
        // The link is written as student key to center key under the account.
        assertEquals("DEMO", get("user/" + uid + "/students/s1"));
        UserDashboardActivity linked = follow(search, UserDashboardActivity.class);
        assertEquals("Asha Rao", text(linked, R.id.textViewName));
    }

    @Test
    public void anAccountWithoutStudentsSignsOutFromTheSearch() {
        account("search@ss.example");
        UserDashboardActivity home = signIn("search@ss.example", UserDashboardActivity.class);
        SearchStudentActivity search = follow(home, SearchStudentActivity.class);
        shadowOf(search).clickMenuItem(R.id.nav_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(OutActivity.class.getName(), nextIntent(search).getComponent().getClassName());
    }
}
