/*
 * Screen where a signed-in user picks a course, batch and date, loads that batch's students, marks
 * each present or absent, and saves the result to the Realtime Database. Control runs from the
 * auth listener attached in onStart, to readUser, to initProgramme, which fills the course and
 * batch spinners. Pressing Show runs one student query and then one attendance query per student;
 * preselectIfAllRead selects those already present once every reply is in. Submit writes all
 * records in one multi-path update, and only after that succeeds does notifyUsers write the
 * notification entries. The lists, maps, counters and showGeneration are shared by these
 * callbacks, and Submit relies on the date and record keys left by the latest Show.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.NotificationModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registered as the navigation view's item listener in setupNavigationDrawer; the fields below are
 * reset on each Show and read back on Submit.
 */
public class StudentAttendanceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    private Menu navMenu;
    private FirebaseAnalytics firebaseAnalytics;
    private Context context;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Spinner spinnerCourse, spinnerBatch;
    private EditText editTextDOA;
    /**
     * Seeds the date picker and receives the picked date; Show reads the date back from the text
     * field, not from this calendar.
     */
    private Calendar calendarDOA = Calendar.getInstance();
    private Button buttonShow, buttonSubmit, buttonSelectAll, buttonSelectNone;
    private ProgrammeModel programmeModel;
    private ArrayAdapter<String> spinnerAdapterCourse;
    private ArrayAdapter<String> spinnerAdapterBatch;
    private RecyclerView recyclerViewAttendees;
    private StudentRecyclerAdapter attendeesAdapter;
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    /**
     * Start of the selected day in milliseconds, computed by Show; Submit stores it as every
     * record's date and shows it in the confirmation text.
     */
    private Long dateOfAttendance;
    /**
     * Filled during Submit with one entry per student, and written by notifyUsers only after the
     * attendance write succeeds.
     */
    private Map<String, Object> updatesNotification;
    private LocalDB localDB;
    /**
     * Set by the batch spinner; the key filters the student query, and the two names are used only
     * for display and for the action log.
     */
    private String selectedBatchKey, selectedCourseName, selectedBatchName;
    private ProgressDialog progressDialog;
    private CheckBox checkBoxNotifications, checkBoxSmsPresent, checkBoxSmsAbsent;


    /**
     * Number of per-student attendance replies, data or failure, received for the current Show;
     * compared with totalAttendees.
     */
    private int readCount = 0;
    /**
     * Incremented on each Show press; every database callback captures the value current when it
     * was started and drops its reply if the value has changed since.
     */
    private int showGeneration = 0;
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    /**
     * Number of students returned by the latest student query; used as the total in both
     * summaries.
     */
    private int totalAttendees = 0;
    /**
     * Student key to whether that student's record in the selected day says present; each student
     * starts at false, so one with no record stays unselected.
     */
    private Map<String, Boolean> mapStudentKeyAttendance = new HashMap<>();
    /**
     * Student key to the key of that student's existing record for the day; Submit reuses it, so
     * submitting twice for one day overwrites the record instead of adding a second one.
     */
    private Map<String, String> mapStudentKeyAttendanceKey = new HashMap<>();
    /**
     * Makes readUser run only once, although the auth listener fires again on every onStart.
     */
    private Boolean authFlag = false;
    private TextView textViewSummary;

    /**
     * init must run first because the later steps use the views, context and Firebase instances it
     * sets; setupAuthStateListener only builds the listener, which is attached in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_attendance);
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    /**
     * Takes the user's roles node for the current center; when it exists, the course spinner is
     * rebuilt from it, otherwise a permission dialog is shown and the spinners stay as they were.
     */
    private void initProgramme(DataSnapshot center) {
        if (center.exists()) {
            programmeModel = new ProgrammeModel(center);
            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting this adapter leads the spinner to report its first item, which fills the
            // batch spinner and in turn sets the selected batch fields.
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        } else {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        }
    }

    /**
     * The progress dialog shown here stays up until readUser's first reply dismisses it. An empty
     * adapter is built now so Select All and Select None have an adapter before the first Show;
     * Show replaces it.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        toolbar = findViewById(R.id.toolbar);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        editTextDOA = findViewById(R.id.editTextDOA);
        // The date field starts at today's date.
        editTextDOA.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow = findViewById(R.id.buttonShow);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonSelectAll = findViewById(R.id.buttonSelectAll);
        buttonSelectNone = findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        textViewSummary = findViewById(R.id.textViewSummary);
        checkBoxNotifications = findViewById(R.id.checkBoxNotifications);
        checkBoxSmsPresent = findViewById(R.id.checkBoxSmsPresent);
        checkBoxSmsAbsent = findViewById(R.id.checkBoxSmsAbsent);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        attendeeList = new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAttendees.setHasFixedSize(true);
        DividerItemDecoration item = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(item);
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
    }

    private void setOnClickListeners() {
        // The picker opens on the date held in calendarDOA, and the chosen date is written back
        // both to it and to the text field.
        editTextDOA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                calendarDOA.set(year, monthOfYear, dayOfMonth);
                                editTextDOA.setText(MyUtils.getSimpleDate(calendarDOA.getTimeInMillis()));
                            }
                        }, calendarDOA
                        .get(Calendar.YEAR), calendarDOA.get(Calendar.MONTH),
                        calendarDOA.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used as an index into getCourseKeys, so the course name
                // and key lists are read as parallel lists in the same order.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // The batch list is rebuilt on each course change; setting it triggers the batch
                // listener below for that course's first batch.
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the key and both names at the same spinner positions, again treating the
                // name and key lists as parallel.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(spinnerBatch.getSelectedItemPosition());
                selectedCourseName = programmeModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchName = programmeModel.getBatchNames(courseKey).get(spinnerBatch.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Computes the bounds of the chosen day, clears the state from any earlier Show, and
        // starts the student query for the selected batch.
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit is enabled here, so a Show press is what makes Submit available.
                buttonSubmit.setEnabled(true);
                progressDialog.show();
                // The day comes from parsing the text field with MyUtils.getLongDate.
                long start = MyUtils.getLongDate(editTextDOA.getText().toString());
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(start);
                // Changing the zone keeps the instant but recomputes the calendar fields in that
                // zone, so the midnight set below is midnight in that zone.
                gregorianCalendar.setTimeZone(TimeZone.getTimeZone("CST"));
                // HOUR_OF_DAY is the 24-hour field, so a parsed time in the afternoon still lands
                // on midnight. MILLISECOND is not cleared.
                gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar.set(Calendar.MINUTE, 0);
                gregorianCalendar.set(Calendar.SECOND, 0);
                dateOfAttendance = gregorianCalendar.getTimeInMillis();
                // the selected day spans up to one millisecond before the next day starts
                gregorianCalendar.add(Calendar.DAY_OF_MONTH, 1);
                // Example: if the start of the day is S, end is S + 86,399,999, so both queries
                // cover exactly one 24-hour day.
                Long end = gregorianCalendar.getTimeInMillis() - 1;
                attendeeList = new ArrayList<>();
                attendeesAdapter.notifyDataSetChanged();
                // Counters and maps are reset so that reads from an earlier Show do not add to
                // this one's count. Replies still in flight from an earlier Show may still arrive,
                // and are ignored.
                totalAttendees = 0;
                readCount = 0;
                mapStudentKeyAttendance = new HashMap<>();
                mapStudentKeyAttendanceKey = new HashMap<>();
                // The new generation is captured for this press; later replies compare against it.
                final int generation = ++showGeneration;
                final Query studentQuery = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getCenter())
                        .child("student")
                        .child("profile_short").orderByChild("batch").equalTo(selectedBatchKey);
                // Keeps the local copy of this query synced by the Firebase client.
                studentQuery.keepSynced(true);
                final Long finalEnd = end;
                // This is a single read, so later changes under the batch do not append students
                // again. A reply from an earlier press of Show is ignored.
                studentQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (generation != showGeneration) {
                            return;
                        }
                        // Each student is added to the list, counted, given a default of absent,
                        // and then has its own attendance read started for the day's bounds.
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                            final StudentShortModel profile = dataSnapshot1.getValue(StudentShortModel.class);
                            // The key is taken from the snapshot because it is not part of the
                            // stored value.
                            profile.key = dataSnapshot1.getKey();
                            attendeeList.add(profile);
                            totalAttendees++;
                            mapStudentKeyAttendance.put(profile.key, false);
                            getStudentAttendance(profile.key, dateOfAttendance, finalEnd);

                        }
                        // A new adapter is built over the filled list so the list shows only this
                        // batch; the click handler toggles a row and recomputes the summary.
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);
                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StudentShortModel studentShortModel, int position) {
                                attendeesAdapter.toggleSelection(position);
                                // Example: with 30 students and 12 selected, this shows Total 30,
                                // Present 12 and Absent 18.
                                textViewSummary.setText(String.valueOf("Total : " + totalAttendees + "\nPresent : " + attendeesAdapter.getSelectedItemCount() + "\nAbsent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount())));
                            }
                        });
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if (generation != showGeneration) {
                            return;
                        }
                        // Only a failure for the current Show closes the dialog and shows the
                        // database message.
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting is refused while no students are loaded.
                if (attendeeList.size() < 1) {
                    Toast.makeText(context, "invalid selection", Toast.LENGTH_LONG).show();
                } else {
                    new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(context,
                            R.style.DialogWhite))
                            .setTitle("Confirm Submission")
                            .setMessage("Total Students : " + totalAttendees + "\nPresent : " + attendeesAdapter.getSelectedItemCount() + "\nAbsent : " + (totalAttendees - attendeesAdapter.getSelectedItemCount()) + "\n\nDate : " + MyUtils.getFormattedDate(dateOfAttendance) + "\nProgramme : " + selectedCourseName + " - " + selectedBatchName)
                            .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The selected positions become a set of present student keys;
                                    // any student missing from presentMap is saved as absent.
                                    ArrayList<Integer> selectedItemPositions = attendeesAdapter.getSelectedItems();
                                    Map<String, Boolean> presentMap = new HashMap<>();
                                    for (int i = 0; i < selectedItemPositions.size(); i++) {
                                        presentMap.put(attendeeList.get(selectedItemPositions.get(i)).key, true);
                                    }
                                    Map<String, Object> updates = new HashMap<>();
                                    StringBuilder affectedStudents = new StringBuilder();
                                    updatesNotification = new HashMap<>();
                                    boolean sendSms = checkBoxSmsPresent.isChecked();
                                    boolean sendSmsAbsent = checkBoxSmsAbsent.isChecked();
                                    String smsResponse = "No";
                                    String authorID="";
                                    // Every student shown gets exactly one attendance record and
                                    // one notification entry.
                                    for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                                        StudentShortModel student = attendeesAdapter.getItem(i);
                                        Boolean status;
                                        if (presentMap.get(student.key) != null) {
                                            status = true;
                                        } else {
                                            status = false;
                                        }
                                        String attendanceKey = mapStudentKeyAttendanceKey.get(student.key);
                                        // A student with no record found by the latest Show gets a
                                        // new key; push().getKey() generates a unique key on the
                                        // client without writing anything.
                                        if (attendanceKey == null) {
                                            attendanceKey = FirebaseDatabase.getInstance()
                                                    .getReferenceFromUrl(getString(R.string.database_url))
                                                    .child("center")
                                                    .child(localDB.getCenter())
                                                    .child("student")
                                                    .child("attendance")
                                                    .child(student.key)
                                                    .push().getKey();
                                        }
                                        // Paths are relative to the attendance node, so the single
                                        // updateChildren call below writes all students' fields
                                        // together. Absent records get the description unknown,
                                        // and each record stores the current user's uid as
                                        // lecturer.
                                        updates.put(student.key + "/" + attendanceKey + "/date", dateOfAttendance);
                                        updates.put(student.key + "/" + attendanceKey + "/status", status);
                                        updates.put(student.key + "/" + attendanceKey + "/description", status ? "" : "unknown");
                                        updates.put(student.key + "/" + attendanceKey + "/lecturer", firebaseUser.getUid());
                                        affectedStudents.append(student.key + ",");
                                        // Once the notifications box is checked, authorID becomes
                                        // each student's own key; otherwise it stays an empty
                                        // string.
                                        if (checkBoxNotifications.isChecked()) {
                                            authorID = student.key;
                                        }
                                        String notificationDescription = "";
                                        String smsType = "";
                                        String DATE = MyUtils.getSimpleDate(dateOfAttendance);
                                        // smsType is Both only when the box for this student's
                                        // status is checked, and is empty otherwise.
                                        if (status) {
                                            notificationDescription = student.getName() + " was marked Present for " + DATE;
                                            if (sendSms) {
                                                smsResponse = "Present";
                                                smsType = "Both";
                                            }
                                        } else {
                                            notificationDescription = student.getName() + " was marked Absent for " + DATE;
                                            if (sendSmsAbsent) {
                                                smsResponse = "Absent";
                                                smsType = "Both";
                                            }
                                        }
                                        NotificationModel notificationModel = new NotificationModel(authorID, "Attendance marked", "studentAttendance", notificationDescription, student.key, smsType);

                                        // Each student gets its own notification key, collected
                                        // into updatesNotification for notifyUsers to write.
                                        String key = FirebaseDatabase.getInstance()
                                                .getReferenceFromUrl(getString(R.string.database_url))
                                                .child("center")
                                                .child(localDB.getCenter())
                                                .child("notification")
                                                .push().getKey();
                                        updatesNotification.put(key, notificationModel);
                                    }
                                    final String keys = affectedStudents.toString();
                                    // smsResponse starts as No and is overwritten by each student
                                    // whose status matches a checked box. Example: with only the
                                    // present box checked and one present student, it ends as
                                    // Present. With both boxes checked, it is always Present,
                                    // Absent.
                                    if (sendSms && sendSmsAbsent) {
                                        smsResponse = "Present, Absent";
                                    }
                                    DatabaseReference studentAttendanceRef = FirebaseDatabase.getInstance()
                                            .getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center")
                                            .child(localDB.getCenter())
                                            .child("student")
                                            .child("attendance");
                                    // The progress dialog is shown only when
                                    // MyUtils.handleOfflineTask returns true; the success path
                                    // dismisses it through notifyUsers, and the failure path
                                    // dismisses it directly.
                                    if (MyUtils.handleOfflineTask(context, "Attendance Marked Offline", null)) {
                                        progressDialog.show();
                                    }
                                    final String finalSmsResponse = smsResponse;
                                    // On success the action is logged with the comma-joined
                                    // student keys before notifications are written; on failure no
                                    // notifications are written.
                                    studentAttendanceRef.updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            MyUtils.logAction(context, "add", firebaseUser.getUid(), keys, "attendance marked for " + selectedCourseName + " - " + selectedBatchName + " , date=" + MyUtils.getSimpleDate(dateOfAttendance), "student attendance");
                                            notifyUsers(finalSmsResponse);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });

        // Select All and Select None act on the current adapter only and do not recompute the
        // summary text.
        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendeesAdapter.selectNone();
            }
        });

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendeesAdapter.selectAll();
            }
        });
    }

    /**
     * Writes all collected notification entries under the center's notification node in one
     * update. Because it runs only after the attendance write succeeded, a failure here is still
     * reported under the Attendance marked title.
     */
    private void notifyUsers(final String smsType) {
        FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("notification").updateChildren(updatesNotification)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Example: with the notifications box checked and smsType Present, the
                        // text reads Notifications sent, then SMS sent to Present Students.
                        String description = (checkBoxNotifications.isChecked() == true ? "Notifications sent\n" : "") +
                                "SMS sent to " + smsType + " Students";
                        progressDialog.dismiss();
                        MyUtils.notifyTask(context, "Attendance marked", description, new GetUserCallback() {
                            @Override
                            public void done() {
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Attendance marked", "Notifications ,SMS Error : " + e.getMessage(), new GetUserCallback() {
                    @Override
                    public void done() {
                    }
                });
            }
        });
    }

    /**
     * Reads one student's records ordered by date within start and end inclusive. The generation
     * is captured when the call is made, which is inside the current Show's reply.
     */
    public void getStudentAttendance(final String studentShowKey, Long start, Long end) {
        final int generation = showGeneration;
        Query attendanceQuery = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("student").child("attendance")
                .child(studentShowKey).orderByChild("date")
                .startAt(start).endAt(end);
        attendanceQuery.keepSynced(true);
        MyUtils.logThis(start + " , " + end);
        attendanceQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The log line comes before the generation check, so stale replies are logged too.
                MyUtils.logThis("attendance for " + studentShowKey + " = " + dataSnapshot.toString());
                if (generation != showGeneration) {
                    return;
                }
                // Each reply counts once, whether it holds no records or several.
                readCount++;
                // When a student has several records in the day, the last child in date order,
                // with ties ordered by key, sets both the status and the reused key. Example:
                // records A absent and then B present leave true and B.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    AttendanceModel attendance = ds.getValue(AttendanceModel.class);
                    if (attendance.getStatus() == true) {
                        mapStudentKeyAttendance.put(studentShowKey, true);
                    } else {
                        mapStudentKeyAttendance.put(studentShowKey, false);
                    }
                    mapStudentKeyAttendanceKey.put(studentShowKey, ds.getKey());
                }
                preselectIfAllRead();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (generation != showGeneration) {
                    return;
                }
                // A failed read still counts, so preselection can run; that student keeps the
                // default absent.
                readCount++;
                preselectIfAllRead();
            }
        });
    }

    /**
     * Called after every per-student reply, but it acts only when the reply count matches the
     * student count. With zero students no read starts, so it never runs and the summary keeps its
     * earlier text.
     */
    private void preselectIfAllRead() {
        // once every student has been read, preselect those already marked present
        if (totalAttendees == readCount) {
            int present = 0;
            for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                StudentShortModel model = attendeesAdapter.getItem(i);
                // Every student had a default entry put before its read started, so unboxing finds
                // a value.
                boolean status = mapStudentKeyAttendance.get(model.key);
                if (status) {
                    present++;
                    // The adapter built for this Show starts with nothing selected, so a toggle
                    // here selects the row. Example: with 3 of 5 present, the summary shows Total
                    // 5, Present 3 and Absent 2.
                    attendeesAdapter.toggleSelection(i);
                }
            }
            textViewSummary.setText(String.valueOf("Total : " + totalAttendees + "\nPresent : " + present + "\nAbsent : " + (totalAttendees - present)));
        }
    }

    /**
     * Links the drawer to the toolbar's toggle, and keeps the menu in navMenu so readUser can
     * render it for the user's authorization.
     */
    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

    }

    /**
     * Keeps a persistent listener on the signed-in user's node; each change re-renders the drawer
     * when an authorization entry exists for the center, and rebuilds the course spinner from the
     * roles. The reference and listener are kept so onDestroy can remove them.
     */
    private void readUser() {
        final DatabaseReference currentUserRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        currentUserRef.keepSynced(true);
        userRef = currentUserRef;
        userListener = currentUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel auth = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, auth);
                }
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                // Dismisses the loading dialog shown in init.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * When the user is signed out, this opens the login screen with CLEAR_TOP and finishes this
     * one. When the user is signed in, it stores the user and starts readUser only the first time.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // MyUtils.navigate handles the chosen item; the drawer is then closed, and returning true
        // marks the selection as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);

        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image requests are paused and resumed together with the activity's visibility.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
                // Firebase calls an auth listener when it is added, so each start re-checks
                // whether the user is signed in.
                firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            // Removing the listener here pairs with adding it in onStart, so it is never
            // registered twice.
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userListener != null) {
            // The user listener is removed only if readUser attached it.
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
