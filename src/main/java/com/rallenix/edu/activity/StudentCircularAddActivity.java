package com.rallenix.edu.activity;

import android.os.Bundle;

import com.google.firebase.database.DatabaseReference;

/**
 * Form that posts one student circular under center/<center>/announcements/circular, the node
 * StudentCircularActivity, UserCircularActivity and OutActivity list by date. It is the staff
 * circular form with another node, log page and message.
 */
public class StudentCircularAddActivity extends AddStaffCircularActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPage = "student circular";
        doneMessage = "Circular posted";
    }

    @Override
    DatabaseReference postsRef() {
        return centerRef().child("announcements").child("circular");
    }
}
