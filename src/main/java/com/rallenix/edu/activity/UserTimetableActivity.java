/*
 * Builds a tabbed, per-day timetable by chaining single-value reads. First the student's profile
 * is read, then every staff short profile into staffMap, then the course's subject names into
 * subjectMap, and finally the batch's timetable. Each step starts the next from its own callback,
 * so both maps are filled before any TimetableFragment receives them. The student field, set by
 * the first read, is used by the later ones. A missing course or subject structure skips the
 * subject lookup rather than stopping the chain. A missing profile or batch, or an empty
 * timetable, ends in showNothing, and a cancelled read only dismisses the dialog.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ViewPagerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.TimetableFragment;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.StaffModelShort;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * The batch's timetable, opened from the dashboard's timetable card. Each child of
 * center/<center>/batch/timetable/<batch> is one day of LectureModel rows and becomes one
 * TimetableFragment page with a tab named by the day's key. Subject names come from the course's
 * subject structure and staff names from the staff short profiles; course and batch come from the
 * student's short profile.
 */
public class UserTimetableActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private TabLayout tabLayoutSchedule;
    /**
     * The pager that holds one page per timetable day.
     */
    private WrapContentHeightViewPager viewPagerSchedule;
    /**
     * Collects every day's fragment and tab title before it is attached to the pager in
     * readTimetable.
     */
    private ViewPagerAdapter adapterSchedule;
    private DatabaseReference refCenter;
    /**
     * Set by readStudent and read by readSubjects and readTimetable. Once the chain passes
     * readStudent, it and its batch are non-null.
     */
    private StudentShortModel student;
    /**
     * Maps each staff profile's child key to the staff name. It is filled in full by readStaff
     * before subjects are read.
     */
    private final HashMap<String, String> staffMap = new HashMap<>();
    /**
     * Maps subject key to subject name. It stays empty when the course or its subject structure is
     * missing, and pages are still built with it.
     */
    private final HashMap<String, String> subjectMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_timetable);
        init();
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Timetable");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);
        viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
        adapterSchedule = new ViewPagerAdapter(getSupportFragmentManager());

        refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter());
    }

    private void readStudent() {
        progressDialog.show();
        DatabaseReference refStudent = refCenter.child("student").child("profile_short").child(localDB.getDefaultStudent());
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                student = dataSnapshot.getValue(StudentShortModel.class);
                // Only the batch is required, because it forms the timetable path. A missing
                // course is handled later by skipping subject names.
                if (student == null || student.getBatch() == null) {
                    showNothing();
                    return;
                }
                readStaff();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void readStaff() {
        // Reads every staff short profile under the center in one request, rather than one request
        // per lecture.
        DatabaseReference refStaff = refCenter.child("staff").child("profile_short");
        refStaff.keepSynced(true);
        refStaff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapStaff : dataSnapshot.getChildren()) {
                    staffMap.put(snapStaff.getKey(), snapStaff.getValue(StaffModelShort.class).getName());
                }
                // Called only after every staff entry is in the map, so pages built later see all
                // names.
                readSubjects();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The course's "subject" value names the subject structure whose "subjects" children map
     * subject keys to names. A course without one leaves the map empty.
     */
    private void readSubjects() {
        // With no course, the chain goes straight to the timetable and subjectMap stays empty.
        if (student.getCourse() == null) {
            readTimetable();
            return;
        }
        refCenter.child("course").child("details").child(student.getCourse()).child("subject")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // As on the syllabus screen, the course's "subject" value is the key of a
                        // subject structure.
                        String subjectStructureKey = dataSnapshot.getValue(String.class);
                        if (subjectStructureKey == null) {
                            readTimetable();
                            return;
                        }
                        // This nested read runs only once the structure key is known; its callback
                        // is what moves the chain on to the timetable.
                        refCenter.child("subjectStructure").child(subjectStructureKey).child("subjects")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapSubjects) {
                                        for (DataSnapshot snapSubject : snapSubjects.getChildren()) {
                                            // Each subject's child key maps to its "name" child,
                                            // e.g. key s1 with name Physics gives s1 → Physics.
                                            subjectMap.put(snapSubject.getKey(), snapSubject.child("name").getValue(String.class));
                                        }
                                        readTimetable();
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // A cancelled read here, or in the outer read, stops the
                                        // chain, so no timetable pages are built.
                                        progressDialog.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });
    }

    private void readTimetable() {
        // getBatch() is non-null here because readStudent stopped the chain otherwise.
        DatabaseReference refSchedule = refCenter.child("batch").child("timetable").child(student.getBatch());
        refSchedule.keepSynced(true);
        refSchedule.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapSchedule) {
                if (!snapSchedule.hasChildren()) {
                    showNothing();
                    return;
                }
                // Dismissed only once there is something to show; the empty case dismisses it
                // through showNothing.
                progressDialog.dismiss();
                // One page per day, in the snapshot's order.
                for (DataSnapshot snapDay : snapSchedule.getChildren()) {
                    TimetableFragment timetableFragment = new TimetableFragment();
                    // Each page receives only its own day's snapshot, but both shared maps, to
                    // resolve names.
                    timetableFragment.setupTimetableFragment(context, snapDay, subjectMap, staffMap);
                    // The day's key becomes the page title, which then becomes the tab text.
                    adapterSchedule.addFragment(timetableFragment, snapDay.getKey());
                }
                // Attached after every fragment is added, so the pager sees the full page count.
                // setupWithViewPager then builds one tab per page from the adapter's page titles.
                viewPagerSchedule.setAdapter(adapterSchedule);
                tabLayoutSchedule.setupWithViewPager(viewPagerSchedule);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Leaves the pager without an adapter, so no tabs appear; only the toast tells the student
     * why.
     */
    private void showNothing() {
        progressDialog.dismiss();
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
