/*
 * Lets a signed-in user pick a course and a batch, load that batch's students from the Realtime
 * Database, select some of them, and send each one a message and a notification. onCreate builds
 * the views, the drawer, the click listeners and the auth listener. Once onStart attaches the auth
 * listener, it calls readUser, and the user snapshot fills the course spinner through
 * initProgramme. Choosing a course refills the batch spinner, and choosing a batch replaces the
 * live student query and rebuilds the list adapter. Submit writes every message field in one
 * update and, only if that succeeds, all notifications in a second update. programmeModel,
 * attendeeList, attendeesAdapter and the query/listener pairs are shared across these steps, and
 * onDestroy removes both database listeners.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that is also the navigation drawer's item listener; one instance holds the UI, the
 * selection state and the database listeners for its whole lifetime.
 */
public class StudentMessageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    private Toolbar toolbar;
    /**
     * Drawer menu kept from setupNavigationDrawer so that readUser can hand it to
     * MyUtils.renderDrawerUI.
     */
    private Menu navMenu;
    //Other
    private LocalDB localDB;
    /**
     * Single loading dialog shared by several paths: init shows it, and the user snapshot, the
     * batch snapshot and the submit callbacks each dismiss it.
     */
    private ProgressDialog progressDialog;

    //Firebase
    private FirebaseAuth firebaseAuth;
    /**
     * Built in setupAuthStateListener, attached in onStart and detached in onStop, so it only
     * receives events while the activity is started.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set by the auth listener once a user is signed in; readUser and the submit success callback
     * both read its uid.
     */
    private FirebaseUser firebaseUser;
    //Realtime Database
    private DatabaseReference refNotification;
    //Viewgroup
    private DrawerLayout drawer;
    private Spinner spinnerCourse, spinnerBatch;
    private Button buttonShow, buttonSubmit, buttonSelectAll, buttonSelectNone;
    private TextView textViewSummary;
    private EditText editTextMessage;
    private CheckBox checkBoxApp, checkBoxNonApp;
    private RecyclerView recyclerViewAttendees;
    /**
     * Students of the selected batch in query order; the adapter's selected positions index into
     * this list when the message keys are built.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    /**
     * Replaced on every batch snapshot; the Submit, Select All and Select None handlers work on
     * whichever instance is current.
     */
    private StudentRecyclerAdapter attendeesAdapter;
    /**
     * Number of children in the latest batch snapshot, shown as the Total line of the summary.
     */
    private int totalAttendees = 0;
    /**
     * Maps each loaded student key to false and is refilled from every batch snapshot.
     */
    private Map<String, Boolean> mapStudentKeyAttendance = new HashMap<>();
    //Students
    private String selectedBatchKey;
    /**
     * The live query and its listener are kept as a pair so the old listener can be removed before
     * a new batch is queried and again in onDestroy.
     */
    private Query batchQuery;
    private ValueEventListener batchListener;
    /**
     * Same pairing for the user node listener added in readUser, removed in onDestroy.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    private ArrayAdapter<String> spinnerAdapterCourse;
    private ArrayAdapter<String> spinnerAdapterBatch;
    /**
     * Parsed from the roles snapshot; the spinner listeners look up its course and batch keys by
     * spinner position.
     */
    private ProgrammeModel programmeModel;
    /**
     * Guards readUser so that repeated auth callbacks, including those after each onStart
     * re-attaches the listener, do not add more user listeners.
     */
    private Boolean authFlag = false;
    //Notification
    Map<String, Object> updatesNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks every view up with findViewById.
        setContentView(R.layout.activity_add_message);

        // Order matters: init creates context, localDB, the views and firebaseAuth, which the
        // drawer setup, the click listeners and the auth listener all use.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        // The auth listener is only created here; it starts receiving events when onStart attaches
        // it.
        setupAuthStateListener();

        //Listen to internet connectivity changes
        MyUtils.internetStateListener(context);
    }

    /**
     * Builds the course spinner from the current center's roles snapshot; if that snapshot is
     * missing, the user is told roles are required and no course adapter is set.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
            return;
        }

        programmeModel = new ProgrammeModel(dataSnapshot);

        // The course listener indexes getCourseKeys by this spinner's position, so names and keys
        // are read as parallel lists.
        spinnerAdapterCourse = new ArrayAdapter<String>(StudentMessageActivity.this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
        spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCourse.setAdapter(spinnerAdapterCourse);
    }

    /**
     * Creates the helpers, the loading dialog, the view bindings, the Firebase handles and the
     * list setup; it must run before the other setup methods because they all read these fields.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown at start and dismissed when the user snapshot arrives or the read fails.
        progressDialog.show();

        //Link Views
        toolbar = findViewById(R.id.toolbar);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        buttonShow = findViewById(R.id.buttonShow);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonSelectAll = findViewById(R.id.buttonSelectAll);
        buttonSelectNone = findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        textViewSummary = findViewById(R.id.textViewSummary);
        editTextMessage = findViewById(R.id.editTextMessage);
        checkBoxApp = findViewById(R.id.checkBoxApp);
        checkBoxNonApp = findViewById(R.id.checkBoxNonApp);
        //Firebase
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The notification path is center/<center>/notification, with the center read from localDB
        // once here; submit writes its notifications through this reference.
        refNotification = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("notification");

        attendeeList = new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAttendees.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(dividerItemDecoration);
        // Initial adapter so the buttons have an instance before any batch loads; it is not
        // attached to the RecyclerView, and the batch listener replaces it.
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
    }

    private void setOnClickListeners() {
        // Each course choice rebuilds the batch spinner for that course; setting a new adapter on
        // spinnerBatch normally selects its first entry, which fires the batch listener that loads
        // students.
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Uses the spinner's current position rather than the position argument; choosing
                // the third course name reads getCourseKeys().get(2).
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());

                // Batch names for the chosen course; the batch listener later indexes getBatchKeys
                // for the same course key by the batch spinner's position.
                spinnerAdapterBatch = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The course key is read again from the course spinner because only the batch
                // position arrives in this callback.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());

                //Reset
                attendeeList = new ArrayList<StudentShortModel>();
                attendeesAdapter.notifyDataSetChanged();
                totalAttendees = 0;//Counter for total students in this batch
                mapStudentKeyAttendance = new HashMap<>();//Map of students with present or not-present

                //Get Students of this Batch
                if (batchQuery != null && batchListener != null) {
                    batchQuery.removeEventListener(batchListener);
                }
                // Matches every short profile under center/<center>/student/profile_short whose
                // batch child equals the selected batch key.
                batchQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("profile_short").orderByChild("batch").equalTo(selectedBatchKey);
                // keepSynced keeps this query's data cached locally and updated.
                batchQuery.keepSynced(true);

                // A value listener fires again on every change to the batch, and each firing
                // rebuilds the current list and counter from all children.
                batchListener = batchQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //Parse Attendees
                        attendeeList.clear();
                        totalAttendees = 0;
                        mapStudentKeyAttendance.clear();
                        // Each child becomes one student; the snapshot key is stored in
                        // student.key, which later builds the message and notification paths.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            StudentShortModel student = snapshot.getValue(StudentShortModel.class);
                            student.key = snapshot.getKey();

                            attendeeList.add(student);
                            totalAttendees++;

                            mapStudentKeyAttendance.put(student.key, false);
                        }

                        //Show summary
                        String summary = "Total : " + totalAttendees + "\nSelected : 0";
                        // The Selected line is written as 0 whenever a snapshot arrives.
                        textViewSummary.setText(String.valueOf(summary));

                        //Set up Recycler View
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, true);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);
                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StudentShortModel model, int position) {
                                // After each toggle, the summary is rebuilt from the adapter's
                                // selected count; 12 students with a count of 4 show "Total : 12"
                                // and "Selected : 4" on two lines.
                                attendeesAdapter.toggleSelection(position);

                                //Show summary
                                String summary = "Total : " + totalAttendees + "\nSelected : " + attendeesAdapter.getSelectedItemCount();
                                textViewSummary.setText(String.valueOf(summary));
                            }
                        });

                        //Remove progress
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Submit reads the selected positions, asks for confirmation, then writes messages and
        // notifications in two steps.
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are adapter positions and are used as indexes into attendeeList.
                final ArrayList<Integer> selectedKeys = attendeesAdapter.getSelectedItems();

                // When no student is selected, nothing is written and no dialog appears.
                if (selectedKeys.size() < 1) {
                    Toast.makeText(context, "You have not selected any student", Toast.LENGTH_LONG).show();
                    return;
                }

                // The text is captured once so that the dialog, the updates and the log all use
                // the same value; an empty message is not rejected.
                final String message = editTextMessage.getText().toString();
                AlertDialog confirmDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                        .setTitle("Confirm submission")
                        .setMessage("Selected students : " + selectedKeys.size() + "\n\n" + "Message :\n" + message)
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //initiate progress dialog
                                if (MyUtils.handleOfflineTask(context, "Message saved Offline", null)) {
                                    progressDialog.show();
                                }

                                //Map of selected student keys
                                Map<String, Boolean> mapSelectedStudentKeys = new HashMap<>();
                                // Converts positions to keys; positions [0, 2] become the keys of
                                // attendeeList entries 0 and 2, each mapped to true.
                                for (int i = 0; i < selectedKeys.size(); i++) {
                                    mapSelectedStudentKeys.put(attendeeList.get(selectedKeys.get(i)).key, true);
                                }

                                Map<String, Object> updates = new HashMap<>();
                                // push().getKey() generates a unique key locally without writing;
                                // that one key is the message id for every selected student.
                                String updateKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("messaging").push().getKey();

                                //NOTIFICATION
                                StringBuilder recipientKeys = new StringBuilder();
                                // Reset on each confirmation so that entries from an earlier
                                // submit are not written again.
                                updatesNotification = new HashMap<>();

                                // The boxes map to label/subscriber values as follows: App only
                                // gives "App"/"App", NonApp only gives "NonApp"/"NonApp", both
                                // give "App & NonApp"/"Both", and neither gives "No"/"No".
                                boolean flagApp = checkBoxApp.isChecked();
                                boolean flagNonApp = checkBoxNonApp.isChecked();
                                String audienceLabel = "App";
                                String subscribers = "No";
                                if (flagApp) {
                                    subscribers = "App";
                                } else {
                                    audienceLabel = "No";
                                }

                                if (flagNonApp) {
                                    audienceLabel = "NonApp";
                                    subscribers = "NonApp";
                                }

                                if (flagApp && flagNonApp) {
                                    audienceLabel = "App & NonApp";
                                    subscribers = "Both";
                                }

                                // Walks the adapter's items and keeps those whose key is in the
                                // selected map; each selected student gets five fields under
                                // <studentKey>/<updateKey>, so a single updateChildren call writes
                                // them all atomically.
                                for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {
                                    StudentShortModel student = attendeesAdapter.getItem(i);
                                    boolean isSelected = mapSelectedStudentKeys.get(student.key) != null;
                                    if (isSelected) {
                                        updates.put(student.key + "/" + updateKey + "/" + "date", ServerValue.TIMESTAMP);
                                        // The message field is stored empty, while the entered
                                        // text goes into reply.
                                        updates.put(student.key + "/" + updateKey + "/" + "message", "");
                                        updates.put(student.key + "/" + updateKey + "/" + "reply", message);
                                        updates.put(student.key + "/" + updateKey + "/" + "student", student.key);
                                        // The subject is "Message from " followed by the center
                                        // value from localDB.
                                        updates.put(student.key + "/" + updateKey + "/" + "subject", "Message from " + localDB.getCenter());

                                        // Keys are appended with no separator, so two students
                                        // logged as k1 and k2 become "k1k2".
                                        recipientKeys.append(student.key);

                                        // One notification per selected student, each under its
                                        // own push key; two students give two entries in
                                        // updatesNotification.
                                        NotificationModel notificationModel = new NotificationModel(student.key, localDB.getCenter() + " sent you a message", "studentMessaging", message, updateKey, subscribers);
                                        String notificationKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("notification").push().getKey();
                                        updatesNotification.put(notificationKey, notificationModel);
                                    }
                                }
                                // Copied into final locals so the anonymous success callbacks can
                                // read them.
                                final String recipients = recipientKeys.toString();
                                final String notification = audienceLabel;

                                // First write: every message field under
                                // center/<center>/student/messaging in one update; notifications
                                // are written only if this write succeeds.
                                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("messaging").updateChildren(updates)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                //Log
                                                MyUtils.logAction(context, "add", firebaseUser.getUid(), recipients, "Message sent to " + selectedKeys.size() + " students, Message : " + message, "student messaging");

                                                editTextMessage.setText("");
                                                // Clears the selection through the same handler the
                                                // Select None button uses.
                                                buttonSelectNone.performClick();
                                                progressDialog.dismiss();

                                                /*Send Notification*/
                                                refNotification.updateChildren(updatesNotification)
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                progressDialog.dismiss();
                                                                MyUtils.notifyTask(context, "Message sent", "Notifications sent\nSMS sent to " + notification + " Users", new GetUserCallback() {
                                                                    @Override
                                                                    public void done() {
                                                                        finish();
                                                                    }
                                                                });
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                progressDialog.dismiss();

                                                                MyUtils.notifyTask(context, "Message sent", "Notifications ,SMS Error " + e.getMessage(), new GetUserCallback() {
                                                                    @Override
                                                                    public void done() {
                                                                        finish();
                                                                    }
                                                                });
                                                            }
                                                        });
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            // The message write failed: the error is shown with no
                                            // callback, so the activity stays open and no
                                            // notifications are written.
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
        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the adapter; the summary text is not updated here, and the Select
                // All handler below does not update it either.
                attendeesAdapter.selectNone();
            }
        });

        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectAll();
            }
        });
    }

    /**
     * Connects the drawer toggle to the toolbar and keeps the menu for readUser.
     */
    private void setupNavigationDrawer() {
        //Find Views
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(actionBarDrawerToggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * Listens to user/<uid> for as long as the activity lives, so firebaseUser must already be
     * set; each snapshot renders the drawer from the center's authorization entry, if present, and
     * rebuilds the course spinner from the center's roles.
     */
    private void readUser() {
        //Read Data
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        refUser.keepSynced(true);
        userRef = refUser;
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //Authorization UI
                if (snapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = snapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);

                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }

                //Programme
                initProgramme(snapshot.child("roles").child(localDB.getCenter()));

                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On a read failure, the dialog is removed and the database error message is
                // shown; no course list is built.
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "Error", error.getMessage());
            }
        });
    }

    /**
     * Signed-out users are sent to OutActivity and this activity finishes; for signed-in users,
     * readUser runs at most once per activity instance.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");

                    //Start Intent
                    Intent intent = new Intent(context, OutActivity.class);
                    // CLEAR_TOP closes any activities above an existing OutActivity in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    // authFlag is never reset, so later auth callbacks only refresh firebaseUser.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // MyUtils.navigate handles the chosen item; the drawer is then closed, and returning true
        // marks the item as handled.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase calls the listener with the current auth state right after it is added, which
        // is what first triggers readUser.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image loads are paused while the activity is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detach both database listeners so they stop updating the views of a destroyed activity.
        if (batchQuery != null && batchListener != null) {
            batchQuery.removeEventListener(batchListener);
        }
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does back act as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
