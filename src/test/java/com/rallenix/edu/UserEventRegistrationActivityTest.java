/*
 * Checks registering end to end, starting from the details screen that
 * UserEventDetailsActivityTest.details opens. The register button there leads to the registration
 * screen with the event key. That screen's own register button writes the student's submission and
 * finishes the screen, and the still-open details screen then shows its button as Registered and
 * disabled.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.rallenix.edu.activity.UserEventDetailsActivity;
import com.rallenix.edu.activity.UserEventRegistrationActivity;

import org.junit.Test;

import java.util.Map;

/** Registering for an event from its details. */
public class UserEventRegistrationActivityTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void registerWritesTheStudentsSubmission() throws Exception {
        UserEventDetailsActivity details = UserEventDetailsActivityTest.details(this);
        // No submission is stored yet, so the details screen starts out unregistered.
        assertNull(get(C + "batch/eventSubmission/b1/e1/s1"));
        click(details, R.id.buttonRegister);
        UserEventRegistrationActivity registration = follow(details, UserEventRegistrationActivity.class);
        assertEquals("e1", registration.getIntent().getStringExtra("key"));
        click(registration, R.id.buttonRegister);
        Map<String, Object> submission = (Map<String, Object>) get(C + "batch/eventSubmission/b1/e1/s1");
        assertEquals("Asha Rao", submission.get("name"));
        assertTrue(registration.isFinishing());
        // The details screen was never restarted, so its button changes only because it reacts to
        // the newly written submission.
        Button register = details.findViewById(R.id.buttonRegister);
        assertEquals("Registered", register.getText().toString());
        assertFalse(register.isEnabled());
    }
}
