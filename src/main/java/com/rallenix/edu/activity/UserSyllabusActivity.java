/*
 * Finds the syllabus through three chained single-value reads and shows the subjects as a numbered
 * list in one TextView. The reads are the student's profile for the course, the course's details
 * for the subject-structure key, and that structure's subjects for their names. Each step starts
 * the next only from its success callback, so the reads run strictly in order. All three share
 * refCenter, which init builds once. A missing value at any step ends the chain in showNothing,
 * while a cancelled read only dismisses the progress dialog.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.model.StudentShortModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The student's syllabus, opened from the dashboard's syllabus card: the subjects of the
 * student's course. The course comes from the short profile; its "subject" value under
 * center/<center>/course/details/<course> names the subject structure whose "subjects" children
 * hold each subject's name, as the result and exam screens read them.
 */
public class UserSyllabusActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private TextView textViewSyllabus;
    /**
     * Root of the student's center, built in init and used as the base of all three reads.
     */
    private DatabaseReference refCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_syllabus);
        init();
        // Must follow init, because readStudent uses refCenter and progressDialog.
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Syllabus");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        textViewSyllabus = findViewById(R.id.textViewSyllabus);

        refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter());
    }

    private void readStudent() {
        progressDialog.show();
        // keepSynced on each node read lets the chain be served from the local cache when that
        // data is already synced.
        DatabaseReference refStudent = refCenter.child("student").child("profile_short").child(localDB.getDefaultStudent());
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                StudentShortModel student = dataSnapshot.getValue(StudentShortModel.class);
                // The syllabus hangs off the course, so a missing profile or a profile without a
                // course ends the chain here.
                if (student == null || student.getCourse() == null) {
                    showNothing();
                    return;
                }
                // The dialog stays up, because the chain goes on; only readSubjects or showNothing
                // dismisses it on success.
                readCourse(student.getCourse());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void readCourse(String courseKey) {
        // The course's "subject" child holds a single string: the key of a subject structure, not
        // a list of subjects.
        DatabaseReference refCourse = refCenter.child("course").child("details").child(courseKey).child("subject");
        refCourse.keepSynced(true);
        refCourse.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String subjectStructureKey = dataSnapshot.getValue(String.class);
                // A course with no subject structure has nothing to list.
                if (subjectStructureKey == null) {
                    showNothing();
                    return;
                }
                readSubjects(subjectStructureKey);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void readSubjects(String subjectStructureKey) {
        DatabaseReference refSubjects = refCenter.child("subjectStructure").child(subjectStructureKey).child("subjects");
        refSubjects.keepSynced(true);
        refSubjects.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A structure with no subjects is shown the same way as a missing course or
                // profile.
                if (!dataSnapshot.hasChildren()) {
                    showNothing();
                    return;
                }
                progressDialog.dismiss();
                // One numbered line per subject, for example "1. Physics".
                StringBuilder syllabus = new StringBuilder();
                int number = 1;
                for (DataSnapshot snapSubject : dataSnapshot.getChildren()) {
                    syllabus.append(number++).append(". ")
                            .append(snapSubject.child("name").getValue(String.class)).append("\n");
                }
                textViewSyllabus.setText(syllabus.toString());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sets the "nothing to show" text in the view and also shows it as a toast, ending whichever
     * step called it.
     */
    private void showNothing() {
        progressDialog.dismiss();
        textViewSyllabus.setText(getString(R.string.nothing_to_show));
        Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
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
