/*
 * Shows the staff leave screen using the messaging layout, with no further setup.
 */
package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;

public class StaffLeaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
    }
}
