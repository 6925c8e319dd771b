package com.rallenix.edu.activity;

import android.os.Bundle;

import com.rallenix.edu.R;
import com.google.firebase.database.DatabaseReference;

/**
 * Form that posts one staff circular under center/<center>/staff/circular, the node
 * StaffCircularActivity lists by date. A title is required; the description, YouTube video id,
 * file URL and image URL are optional, and the URLs go into the files and images maps the rows read.
 */
public class AddStaffCircularActivity extends PostAddActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_add_staff_circular, "staff circular", "Staff circular posted");
    }

    @Override
    DatabaseReference postsRef() {
        return centerRef().child("staff").child("circular");
    }
}
