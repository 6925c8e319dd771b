/*
 * Loads one staff profile once and fills the toolbar title, text views and photo from it. onCreate
 * passes the "key" intent extra to readProfile, which uses a single-value listener, so later edits
 * to the profile show only when the screen is opened again. init must run first, because
 * readProfile uses localDB and the views it looks up.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StaffModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Shows one staff member's profile, center/<center>/staff/profile/<key>, with the fields the staff
 * dashboard shows: name, ID, email, contact, designation and photo.
 */
public class StaffProfileActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ImageView imageViewStaff;
    private TextView textViewName, textViewID, textViewEmail, textViewContact, textViewDesignation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);
        init();
        // The profile key arrives as the "key" intent extra and becomes the last path segment in
        // readProfile.
        readProfile(getIntent().getStringExtra("key"));
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        imageViewStaff = findViewById(R.id.imageViewStaff);
        textViewName = findViewById(R.id.textViewName);
        textViewID = findViewById(R.id.textViewID);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewContact = findViewById(R.id.textViewContact);
        textViewDesignation = findViewById(R.id.textViewDesignation);
    }

    private void readProfile(String key) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("profile").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // When no profile exists, a toast is shown and the views keep their layout
                        // defaults.
                        if (!dataSnapshot.exists()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        StaffModel staff = dataSnapshot.getValue(StaffModel.class);
                        // The name is shown in the toolbar title as well as in its own text view.
                        toolbar.setTitle(staff.getName());
                        textViewName.setText(staff.getName());
                        textViewID.setText(staff.getId());
                        textViewEmail.setText(staff.getEmail());
                        textViewContact.setText(staff.getContact());
                        textViewDesignation.setText(staff.getDesignation());
                        // The photo loads only when the image field is neither null nor empty;
                        // otherwise the image view keeps its layout default.
                        if (staff.getImage() != null && !staff.getImage().equals(""))
                            MyUtils.loadStudentImageGlide(context, imageViewStaff, staff.getImage());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Failures are only logged, and the screen stays empty.
                        MyUtils.logThis(databaseError.getMessage());
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
