/*
 * Checks that each dashboard links this device's push token to the signed-in person. The student
 * dashboard stores the parent's uid under the student's relation, and the staff dashboard stores
 * the staff uid under the staff relation, both at an entry named by the token.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;
import com.rallenix.edu.activity.StaffDashboardActivity;
import com.rallenix.edu.activity.UserDashboardActivity;

import org.junit.Test;

/** Each dashboard links this device's push token to the signed-in user. */
public class TokenLinkTest extends AppTest {
    /**
     * The token is read once per test instance and is the last path segment of both relation
     * entries checked below.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @Test
    public void studentDashboardLinksTheTokenToTheStudent() throws Exception {
        String uid = account("parent@x.example");
        put("user/" + uid + "/students/s1", "\"DEMO\"");
        signIn("parent@x.example", UserDashboardActivity.class);
        // The parent's uid is stored at the token's entry under s1's relation.
        assertEquals(uid, get(C + "student/relation/s1/user/" + token));
    }

    @Test
    public void staffDashboardLinksTheTokenToTheStaff() throws Exception {
        String uid = account("staff@x.example");
        // The staff account gets an admin authorization on DEMO, a role with one batch and a
        // profile before it signs in.
        put("user/" + uid + "/authorization/DEMO", "{\"admin\":true}");
        put("user/" + uid + "/roles/DEMO", "{\"c1\":{\"name\":\"Class X\",\"batches\":{\"b1\":\"Morning\"}}}");
        put(C + "staff/profile/" + uid, "{\"name\":\"Asha\"}");
        signIn("staff@x.example", StaffDashboardActivity.class);
        // The staff uid is stored under its own relation at the token's entry.
        assertEquals(uid, get(C + "staff/relation/" + uid + "/user/" + token));
    }
}
