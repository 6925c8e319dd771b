/*
 * Drives sign-in and sign-out through the screens. One test links the new account to one student,
 * signs in to the student home, checks the name and center shown, and then logs out through the
 * drawer back to the launcher. The other reaches the sign-in screen from the launcher, enters a
 * wrong password, and expects no navigation and an error toast.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.rallenix.edu.activity.LoginActivity;
import com.rallenix.edu.activity.OutActivity;
import com.rallenix.edu.activity.UserDashboardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-in from the launcher and sign-out from the student drawer; staff: StaffLoginTest. */
public class LoginTest extends AppTest {

    @Test
    public void studentSignsInToTheStudentHomeAndSignsOutToTheLauncher() throws Exception {
        String uid = account("parent@x.example");
        // Links student key s1 to center DEMO; the home's name and center text are expected to
        // come from this link.
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        UserDashboardActivity home = signIn("parent@x.example", UserDashboardActivity.class);
        assertEquals("Asha Rao", text(home, R.id.textViewName));
        assertEquals("Demo Learning Center", text(home, R.id.textViewCenterName));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        // Lets the logout handling run before the launcher intent is checked.
        idle();
        follow(home, OutActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void wrongPasswordStaysOnTheSignInScreen() {
        account("wrong@x.example");
        OutActivity out = launch();
        click(out, R.id.buttonRegister);
        LoginActivity login = follow(out, LoginActivity.class);
        type(login, R.id.editTextEmail, "wrong@x.example");
        type(login, R.id.editTextPassword, "wrong");
        click(login, R.id.buttonSignIn);
        // No started intent means the sign-in screen kept the user.
        assertNull(nextIntent(login));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
    }
}
