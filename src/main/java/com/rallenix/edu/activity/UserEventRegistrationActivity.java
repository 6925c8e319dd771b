/*
 * Registers the default student for the event in the intent's "key" extra. onCreate runs init,
 * which wires the Register button, then readStudent, which loads the student's profile once into
 * the student field. register depends on that field: it builds a map of the name and a server
 * timestamp, writes it under the student's batch, and finishes the screen on success. The read and
 * the write both use LocalDB's default student center and default student key.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the student for one event ("key"), opened from UserEventDetailsActivity. Register
 * writes {name, date} to center/<center>/batch/eventSubmission/<batch>/<event>/<student>, whose
 * existence the details screen shows as "Registered". The batch and name come from the student's
 * profile, where the details screen takes the batch for that check.
 */
public class UserEventRegistrationActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private TextView textViewName;
    private Button buttonRegister;
    private String eventKey;
    /**
     * Null until readStudent's callback delivers the profile, and stays null if that read fails or
     * finds nothing.
     */
    private StudentModel student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_event_registration);
        init();
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        eventKey = getIntent().getStringExtra("key");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.events));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        // Back can dismiss the dialog but a tap outside cannot, which limits accidental dismissal
        // during the read or the write.
        progressDialog.setCanceledOnTouchOutside(false);

        textViewName = findViewById(R.id.textViewName);
        buttonRegister = findViewById(R.id.buttonRegister);
        // The button is live before the profile arrives; the guard in register handles a tap made
        // too early.
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void readStudent() {
        progressDialog.show();
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile").child(localDB.getDefaultStudent());
        // keepSynced keeps the profile cached, so later reads can be answered from the local copy.
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                // getValue returns null for a missing node, which leaves the prompt text unchanged
                // and makes register refuse.
                student = dataSnapshot.getValue(StudentModel.class);
                if (student != null)
                    textViewName.setText("Register " + student.getName() + " for this event");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the student stays null, so Register only shows the failure
                // toast.
                progressDialog.dismiss();
            }
        });
    }

    private void register() {
        // Without the profile there is no batch to write under.
        if (student == null || student.getBatch() == null) {
            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, Object> registration = new HashMap<>();
        registration.put("name", student.getName());
        // The server fills in its own time when the write lands, so the date does not depend on
        // the device clock.
        registration.put("date", ServerValue.TIMESTAMP);

        progressDialog.show();
        // setValue replaces the whole entry, so registering again overwrites the earlier name and
        // date instead of adding a second registration.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("eventSubmission").child(student.getBatch()).child(eventKey)
                .child(localDB.getDefaultStudent())
                .setValue(registration).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logThis("registered for event = " + eventKey);
                Toast.makeText(context, "Registered", Toast.LENGTH_LONG).show();
                // The screen closes after success; the failure path keeps it open for another
                // attempt.
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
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
