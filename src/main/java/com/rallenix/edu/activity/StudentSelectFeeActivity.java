/*
 * Shows a drawer screen where a signed-in staff user picks a course and then a batch from two
 * spinners and sees that batch's students, with search filtering and per-student actions.
 * Attaching the auth listener in onStart leads, on the first signed-in callback, to readUser,
 * which reads the user's record for the LocalDB center, renders the drawer from its authorization
 * and passes the roles node to initProgramme. initProgramme fills the course spinner and may
 * preselect a course and batch given as intent extras. A course selection rebuilds the batch
 * spinner, and a batch selection calls showStudents, which queries the center's short student
 * profiles and rebuilds the list adapter with tap and long-press actions.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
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

public class StudentSelectFeeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Read from the intent extras in initProgramme; batchKey is also used by the course listener
     * to preselect the batch once.
     */
    String batchKey, courseKey;
    /**
     * Set true only when initProgramme selects the intent's course, then cleared by the course
     * listener after one use, so later manual course changes are not forced back to the intent's
     * batch.
     */
    boolean isCourseChanged;
    /**
     * Replaced by a new list on every query result rather than cleared, and a new adapter is then
     * built around it.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    private RecyclerView recyclerViewAttendees;
    private StudentRecyclerAdapter attendeesAdapter;
    private Context context;
    /**
     * Keeps readUser to one call, although the auth listener fires again on every onStart and
     * every sign-in change.
     */
    private Boolean authFlag = false;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private ProgressDialog progressDialog;
    private DrawerLayout drawer;
    private Menu navMenu;
    private Menu optionsMenu;
    private Spinner spinnerCourse, spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse;
    private ArrayAdapter<String> spinnerAdapterBatch;
    /**
     * Null until readUser delivers an existing roles snapshot; both spinner listeners use it, and
     * neither spinner has items to select before initProgramme gives the course spinner its
     * adapter.
     */
    private ProgrammeModel programmeModel;
    /**
     * The value that showStudents matches against each student's "batch" child.
     */
    private String selectedBatchKey;
    private Query studentQuery;
    private ValueEventListener studentListener;
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    private boolean canAddStudent = true;
    private CardView card1;
    private FirebaseAnalytics firebaseAnalytics;
    private TextView textViewSummary;
    private LocalDB localDB;
    private Toolbar toolbar;

    /**
     * init must run first because the later steps use the views, toolbar and context it sets;
     * setupAuthStateListener only builds the listener, which takes effect when onStart registers
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);

        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    /**
     * The progress dialog shown here stays up until readUser's first result dismisses it. The
     * adapter made here is bound to an empty list and is never set on the RecyclerView; it only
     * gives the search filter something to call until showStudents replaces it.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // context must be set before LocalDB and the ProgressDialog, which both take it.
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog can be dismissed with back but not by a touch outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        card1 = findViewById(R.id.card1);
        textViewSummary = findViewById(R.id.textViewSummary);

        attendeeList = new ArrayList<>();
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAttendees.setHasFixedSize(true);
    }

    /**
     * Picking a course gives the batch spinner a new adapter, which resets its selection to the
     * first batch and so fires the batch listener, which loads that batch's students.
     */
    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes getCourseKeys, so course keys and course names from
                // ProgrammeModel must share the same order.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);

                // The scan checks every batch key; if several match, the last match wins, and if
                // none match the batch stays at the first item. With keys [b1, b2, b3] and
                // batchKey b2, setSelection(1) is applied.
                if (isCourseChanged) {
                    for (int j = 0; j < programmeModel.getBatchKeys(selectedCourseKey).size(); j++) {
                        if (programmeModel.getBatchKeys(selectedCourseKey).get(j).equals(batchKey)) {
                            spinnerBatch.setSelection(j);
                        }
                    }
                    isCourseChanged = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Both positions map back to keys; the batch key list matches the batch spinner's
                // items because both come from the same selectedCourseKey.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());
                showStudents();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Receives the roles node for the current center. If it is missing, only the permission dialog
     * is shown and the spinners stay empty, so no students are listed.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            programmeModel = new ProgrammeModel(dataSnapshot);
            spinnerAdapterCourse = new ArrayAdapter<>(StudentSelectFeeActivity.this,
                    android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                courseKey = extras.getString("courseKey");
                batchKey = extras.getString("batchKey");

                // TextUtils.isEmpty treats null as empty, so both extras must be present and
                // non-empty for any preselection; if no course key matches, the first course stays
                // selected and the flag stays false.
                if (!TextUtils.isEmpty(courseKey) && !TextUtils.isEmpty(batchKey)) {
                    for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
                        if (programmeModel.getCourseKeys().get(i).equals(courseKey)) {
                            isCourseChanged = true;
                            spinnerCourse.setSelection(i);
                        }
                    }
                }
            }
        } else {
            MyUtils.showSimpleDialog(context,"Permission Required",getString(R.string.no_roles));
        }
    }

    /**
     * Queries center/<center>/student/profile_short ordered by "batch" and equal to
     * selectedBatchKey. The listener stays registered, so onDataChange runs again whenever
     * matching data changes and rebuilds the list each time.
     */
    private void showStudents() {
        progressDialog.show();
        attendeesAdapter.notifyDataSetChanged();
        if (studentQuery != null) {
            studentQuery.removeEventListener(studentListener);
        }
        studentQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student")
                .child("profile_short").orderByChild("batch").equalTo(selectedBatchKey);
        studentListener = studentQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // An empty result gives an empty list and a summary of "Students (0)".
                        attendeeList = new ArrayList<>();
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                            StudentShortModel newAttendee = dataSnapshot1.getValue(StudentShortModel.class);
                            // The record key comes from the snapshot, not from the stored value,
                            // and the click actions below depend on it.
                            newAttendee.key = dataSnapshot1.getKey();
                            attendeeList.add(newAttendee);
                        }

                        // A new adapter is made for each result, so the click and long-click
                        // listeners must be attached to it again below. The search box reads the
                        // attendeesAdapter field when it fires, so it always filters the newest
                        // adapter.
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);

                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, final StudentShortModel model, int position) {
                                // A tap opens StaffAccountingActivity with the student's key under
                                // "key".
                                Intent intent = new Intent(context, StaffAccountingActivity.class);
                                intent.putExtra("key", model.key);
                                context.startActivity(intent);
                            }
                        });

                        attendeesAdapter.setOnLongClickListener(new StudentRecyclerAdapter.LongClickListener() {
                            @Override
                            public void onItemLongClick(View view, final StudentShortModel attendee, int position) {
                                //creating a popup menu
                                PopupMenu popup = new PopupMenu(context, view);
                                //inflating menu from xml resource
                                popup.getMenuInflater().inflate(R.menu.menu_student_options, popup.getMenu());
                                //adding click listener
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Every menu choice returns true below, so the popup
                                        // treats each click as handled.
                                        switch (item.getItemId()) {
                                            case R.id.action_edit:
                                                Intent intent = new Intent(context, StudentAddActivity.class);
                                                intent.putExtra("key", attendee.key);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_delete:
                                                // Deleting asks for confirmation first, then writes
                                                // null to the student's node under "profile", which
                                                // removes that node.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
                                                builder.setTitle("Confirm delete");
                                                builder.setMessage("are you sure you want to delete this student");
                                                builder.setPositiveButton("CONFIRM",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // The progress dialog stays up until the write
                                                                // reports success or failure.
                                                                progressDialog.show();
                                                                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                                        .child("center").child(localDB.getCenter()).child("student").child("profile").child(attendee.key)
                                                                        .setValue(null)
                                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                            @Override
                                                                            public void onSuccess(Void aVoid) {
                                                                                progressDialog.dismiss();
                                                                                // firebaseUser was set by the auth listener before
                                                                                // readUser ran, and the list can only load after
                                                                                // that, so the uid is available here.
                                                                                MyUtils.logAction(context, "delete", firebaseUser.getUid(), attendee.key, "student deleted " + attendee.getName(), "student profile");
                                                                                MyUtils.showDialog(context, "Student deleted", new GetUserCallback() {
                                                                                    @Override
                                                                                    public void done() {
                                                                                    }
                                                                                });
                                                                            }
                                                                        }).addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(Exception e) {
                                                                        progressDialog.dismiss();
                                                                        MyUtils.showSimpleDialog(context, "OOPS", "unable to delete student");
                                                                    }
                                                                });
                                                                // The confirm dialog closes right after the write
                                                                // starts, without waiting for its result.
                                                                dialog.cancel();
                                                            }
                                                        });
                                                builder.setNegativeButton("CANCEL",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                builder.show();
                                                break;
                                            case R.id.action_call:
                                                Intent intentDial = new Intent(Intent.ACTION_DIAL);
                                                // ACTION_DIAL only opens the dialer with the number
                                                // filled in; it does not place the call.
                                                intentDial.setData(Uri.parse("tel:" + attendee.getContact()));
                                                startActivity(intentDial);
                                                break;
                                            case R.id.action_view_as:
                                                // LocalDB records the chosen student and the current
                                                // center as defaults, after setTempStudentView,
                                                // before UserDashboardActivity opens.
                                                localDB.setTempStudentView();
                                                MyUtils.logThis("abcd = " + attendee.key + " , " + localDB.getCenter());
                                                localDB.setDefaultStudent(attendee.key);
                                                localDB.setDefaultStudentCenter(localDB.getCenter());
                                                Intent intent1 = new Intent(context, UserDashboardActivity.class);
                                                startActivity(intent1);
                                                break;
                                            case R.id.action_view:
                                                Intent intent2 = new Intent(context, StudentProfileActivity.class);
                                                intent2.putExtra("key", attendee.key);
                                                startActivity(intent2);
                                                break;
                                        }
                                        return true;
                                    }
                                });
                                //displaying the popup
                                popup.show();
                            }
                        });


                        // The count comes from the new adapter's item count, after the list has
                        // been rebuilt.
                        textViewSummary.setText(String.valueOf("Students (" + attendeesAdapter.getItemCount() + ")"));
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
                    }
                });
    }

    /**
     * Reads user/<uid>; keepSynced keeps this node cached and up to date locally. Because the
     * listener is persistent, every change to the user record renders the drawer again and
     * rebuilds the course spinner.
     */
    private void readUser() {
        DatabaseReference dr = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        dr.keepSynced(true);
        userRef = dr;
        userListener = dr.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Drawer and menu rendering only happen when the user has an authorization entry
                // for this center; without one the drawer keeps its inflated state.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authModel = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authModel);
                    canAddStudent = authModel.isW_student();
                    // A user without student write permission loses the add action in the options
                    // menu; a menu created later reads canAddStudent.
                    if (optionsMenu != null && !authModel.isW_student()) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                // Runs whether or not authorization exists; initProgramme handles a missing roles
                // node itself.
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });
    }

    /**
     * Signing out sends the user to LoginActivity with CLEAR_TOP and finishes this screen. A
     * signed-in callback calls readUser only the first time, guarded by authFlag.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                if (auth.getCurrentUser() == null) {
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

    /**
     * The toggle links the toolbar's drawer button to the drawer; navMenu is kept so readUser can
     * render it by authorization.
     */
    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        // Kept so readUser can hide the add item after checking permissions.
        optionsMenu = menu;
        MenuItem item = menu.findItem(R.id.action_search);
        final MenuItem addItem = menu.findItem(R.id.action_add);
        if (!canAddStudent) {
            addItem.setVisible(false);
        }
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Integer.MAX_VALUE lets the expanded search field use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While searching, the add action and the summary card are hidden so the search
                // field and the list have the room.
                addItem.setVisible(false);
                card1.setVisibility(View.GONE);
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                addItem.setVisible(canAddStudent);
                card1.setVisibility(View.VISIBLE);
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the
                // menu is inflated anew and optionsMenu is replaced.
                invalidateOptionsMenu();
                return true;  // Return true to collapse action view
            }
        });

        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {

                        // filter the student list by the search text
                        attendeesAdapter.getFilter().filter(query);
                        // The list is filtered on every keystroke; returning false leaves the
                        // default handling to the SearchView.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Submitting adds nothing, since typing has already filtered the list.
                        return false;
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The add action opens StudentAddActivity without a "key" extra, unlike the edit action, which
     * passes the student's key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent intent = new Intent(context, StudentAddActivity.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation for every drawer item is handled by MyUtils.navigate, and the drawer is then
        // closed.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering the listener makes Firebase call it with the current auth state, so the
        // first onStart is what starts readUser.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed while the screen is stopped, so sign-out redirects only happen
        // while the screen is visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing Glide stops pending image loads while the screen is not in the foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared before the activity is destroyed.
        Glide.get(this).clearMemory();
        if (userRef != null) {
            userRef.removeEventListener(userListener);
        }
        if (studentQuery != null) {
            studentQuery.removeEventListener(studentListener);
        }
        super.onDestroy();
    }
}
