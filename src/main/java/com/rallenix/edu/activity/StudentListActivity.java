/*
 * Lists the students of one batch at the user's current center and offers actions on each student.
 * In onStart the auth listener either sends a signed-out user to login or calls readUser once per
 * activity. readUser renders the drawer from the user's authorization, hides the add action when
 * the user lacks student write rights, and builds the course and batch data from the user's roles.
 * Picking a course refills the batch spinner, and picking a batch runs showStudents, which queries
 * short profiles for that batch and rebuilds the list. Optional courseKey and batchKey extras
 * preselect both spinners.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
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

public class StudentListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;
    private LocalDB localDB;
    private Context context;

    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new list on every query result, so the list created here and in init only
     * matters until the first result arrives.
     */
    private ArrayList<StudentShortModel> attendeeList = new ArrayList<>();
    /**
     * Recreated in each showStudents result; the search filter in onCreateOptionsMenu always acts
     * on whichever instance is current.
     */
    private StudentRecyclerAdapter attendeesAdapter;

    /**
     * Assigned in onCreateOptionsMenu and reassigned whenever the menu is rebuilt; readUser hides
     * its add item for users without student write permission.
     */
    private Menu optionsMenu;
    /**
     * Taken from the navigation view in setupNavigationDrawer and filled in by
     * MyUtils.renderDrawerUI once the user's authorization is read.
     */
    private Menu navMenu;

    /**
     * Built from the roles snapshot in initProgramme and null until then; both spinner listeners
     * read course and batch keys from it.
     */
    private ProgrammeModel programmeModel;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;

    private Toolbar toolbar;
    private Spinner spinnerCourse, spinnerBatch;
    private RecyclerView recyclerViewAttendees;
    private TextView textViewSummary;
    private CardView card1;

    /**
     * Key of the batch shown in the batch spinner, used as the equalTo value of the student query.
     */
    private String selectedBatchKey;
    /**
     * Read from the intent extras in initProgramme; batchKey is used again when the course
     * listener restores the batch selection.
     */
    String courseKey, batchKey;
    /**
     * Set only when the intent's courseKey matches a course, so that the next course selection
     * also restores the intent's batch; cleared after one use.
     */
    boolean isCourseChanged;

    /**
     * Keeps readUser to a single call even though the auth listener fires again on every onStart.
     */
    private Boolean authFlag = false;

    private Query studentQuery;
    private ValueEventListener studentListener;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    private boolean canWriteStudent = true;


    /**
     * init must run first, because the drawer setup needs the toolbar and the listeners need the
     * spinners; the auth listener is only created here and is registered in onStart.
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

    //init view references and variables
    private void init() {
        //setup toolbar
        toolbar = findViewById(R.id.toolbar);

        // The toolbar must be the support action bar before setupNavigationDrawer attaches the
        // drawer toggle to it.
        setSupportActionBar(toolbar);

        // Every listener and helper in the class uses this context, so it is set before LocalDB
        // and the dialog are created.
        context = this;
        localDB = new LocalDB(context);

        //init firebase auth and analytics
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //loader
        progressDialog = new ProgressDialog(context);
        // The loader is shown at once and stays up until readUser's first result dismisses it;
        // back cancels it, an outside touch does not.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();


        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);
        card1 = findViewById(R.id.card1);
        textViewSummary = findViewById(R.id.textViewSummary);

        attendeeList = new ArrayList<>();
        // The adapter starts with an empty list and is not attached to the RecyclerView here;
        // showStudents attaches a fresh adapter when data arrives.
        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(StudentListActivity.this));
        recyclerViewAttendees.setHasFixedSize(true);
    }

    //set listeners for views
    private void setOnClickListeners() {

        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Course names and course keys are parallel lists, so the spinner position indexes
                // the keys; choosing the second course name gives getCourseKeys().get(1).
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());

                // Setting a new adapter makes the batch spinner report a selection, which runs its
                // listener and so loads the students of the first batch unless a selection is set
                // below.
                spinnerAdapterBatch =
                        new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);

                if (isCourseChanged) {
                    // Finds the intent's batch among this course's batches; with batch keys [b1,
                    // b2, b3] and batchKey b2, the batch spinner moves to position 1.
                    for (int i = 0; i < programmeModel.getBatchKeys(selectedCourseKey).size(); i++) {
                        if (programmeModel.getBatchKeys(selectedCourseKey).get(i).equals(batchKey)) {
                            spinnerBatch.setSelection(i);
                        }
                    }
                    // Cleared so that later manual course changes fall back to the batch spinner's
                    // default first entry.
                    isCourseChanged = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Both spinner positions are needed to resolve the batch key, because batch keys
                // are stored per course.
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());

                showStudents();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    //init programme
    private void initProgramme(DataSnapshot snapshot) {
        if (!snapshot.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(snapshot);

            // Filling the course spinner triggers its listener, which starts the chain down to
            // showStudents.
            spinnerAdapterCourse = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                courseKey = extras.getString("courseKey");
                batchKey = extras.getString("batchKey");

                // Preselection happens only when both extras are non-empty; otherwise the first
                // course and its first batch are shown.
                if (!TextUtils.isEmpty(courseKey) && !TextUtils.isEmpty(batchKey)) {
                    for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
                        if (programmeModel.getCourseKeys().get(i).equals(courseKey)) {
                            isCourseChanged = true;
                            spinnerCourse.setSelection(i);
                        }
                    }
                }
            }

        }
    }

    /**
     * Queries the center's short profiles whose batch child equals selectedBatchKey, then rebuilds
     * the list, its click handlers and the count.
     */
    private void showStudents() {
        progressDialog.show();

        attendeesAdapter.notifyDataSetChanged();

        // Reads center/<center>/student/profile_short; addValueEventListener stays attached, so
        // this callback runs again whenever matching data changes.
        if (studentQuery != null) {
            studentQuery.removeEventListener(studentListener);
        }
        studentQuery = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter())
                .child("student").child("profile_short")
                .orderByChild("batch").equalTo(selectedBatchKey);
        studentListener = studentQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        attendeeList = new ArrayList<>();
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            StudentShortModel attendee = postSnapshot.getValue(StudentShortModel.class);
                            // The student key comes from the snapshot key rather than the stored
                            // value, and every action below passes it on as the "key" extra.
                            attendee.key = postSnapshot.getKey();
                            attendeeList.add(attendee);
                        }

                        // A new adapter is created for each result, so the click and long-click
                        // listeners must be attached again below.
                        attendeesAdapter = new StudentRecyclerAdapter(context, attendeeList, false);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);

                        attendeesAdapter.setOnClickListener(new StudentRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View v, StudentShortModel attendee, int pos) {
                                Intent intent = new Intent(context, StudentProfileActivity.class);
                                intent.putExtra("key", attendee.key);
                                context.startActivity(intent);
                            }
                        });

                        attendeesAdapter.setOnLongClickListener(new StudentRecyclerAdapter.LongClickListener() {
                            @Override
                            public void onItemLongClick(View v, final StudentShortModel attendee, int pos) {

                                // The popup is anchored to the long-pressed row view.
                                PopupMenu popup = new PopupMenu(context, v);

                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.menu_student_options, popup.getMenu());

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.action_view_as:
                                                // Switches the app to viewing as this student by
                                                // storing the student key and the current center as
                                                // defaults, then opens the dashboard.
                                                localDB.setTempStudentView();

                                                MyUtils.logThis("abcd = " + attendee.key + " , " + localDB.getCenter());
                                                localDB.setDefaultStudent(attendee.key);
                                                localDB.setDefaultStudentCenter(localDB.getCenter());

                                                Intent intent = new Intent(context, UserDashboardActivity.class);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_edit:
                                                // StudentAddActivity gets the student key here,
                                                // unlike the toolbar add action, which passes no
                                                // key.
                                                intent = new Intent(context, StudentAddActivity.class);
                                                intent.putExtra("key", attendee.key);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_view:
                                                intent = new Intent(context, StudentProfileActivity.class);
                                                intent.putExtra("key", attendee.key);
                                                startActivity(intent);
                                                break;
                                            case R.id.action_call:
                                                // ACTION_DIAL only opens the dialer with the number
                                                // filled in; it does not place the call.
                                                intent = new Intent(Intent.ACTION_DIAL);
                                                intent.setData(Uri.parse("tel:" + attendee.getContact()));
                                                startActivity(intent);
                                                break;
                                            case R.id.action_delete:

                                                // Deletion asks for confirmation first; the write
                                                // runs only from the positive button.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog));
                                                builder.setTitle("Confirm delete");
                                                builder.setMessage("are you sure you want to delete this student");
                                                builder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        progressDialog.show();
                                                        //delete profile
                                                        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                                                .child("center").child(localDB.getCenter()).child("student").child("profile").child(attendee.key)
                                                                .setValue(null)
                                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                    @Override
                                                                    public void onSuccess(Void aVoid) {

                                                                        progressDialog.dismiss();
                                                                        // firebaseUser was set by the auth listener before
                                                                        // readUser could run, so it is available once
                                                                        // students are listed.
                                                                        MyUtils.logAction(context, "delete", firebaseUser.getUid(), attendee.key, "student deleted " + attendee.getName(), "student profile");
                                                                        MyUtils.showDialog(context, "Student deleted", new GetUserCallback() {
                                                                            @Override
                                                                            public void done() {

                                                                            }
                                                                        });
                                                                    }
                                                                })
                                                                .addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {
                                                                        progressDialog.dismiss();
                                                                        MyUtils.showSimpleDialog(context, "OOPS", "unable to delete student");
                                                                    }
                                                                });

                                                        // The confirmation dialog closes right after the
                                                        // write starts, not after its result, while the
                                                        // loader stays up until a listener fires.
                                                        dialog.cancel();
                                                    }
                                                });
                                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                builder.show();
                                                break;
                                            default:
                                                break;
                                        }
                                        // Returning true marks every popup click as handled,
                                        // including unknown items.
                                        return true;
                                    }
                                });

                                popup.show();
                            }
                        });

                        // The count comes from the new adapter, so it shows how many students the
                        // query returned.
                        textViewSummary.setText(String.valueOf("Students (" + attendeesAdapter.getItemCount() + ")"));

                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        MyUtils.showSimpleDialog(context, "OOPS", "unable to load students");
                    }
                });

    }

    //read user and set nav drawer
    private void readUser() {
        DatabaseReference firebase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        // keepSynced keeps a local copy of the user record current; the listener stays attached,
        // so a later change re-renders the drawer and rebuilds the spinners through initProgramme.
        firebase.keepSynced(true);
        userReference = firebase;
        userListener = firebase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //nav drawer
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                    //hide add option without student write permission
                    if (!authorization.isW_student()) {
                        canWriteStudent = false;
                        if (optionsMenu != null) optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }

                //init programme
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));

                // Dismisses the loader shown in init, once the user record has been applied.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "OOPS", "unable to read user");
            }
        });
    }

    //firebase auth state listener
    private void setupAuthStateListener() {
        // Registered in onStart and removed in onStop; Firebase calls it on registration with the
        // current state, so it also runs on every return to the screen.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP with finish keeps the back button from returning to this screen
                    // after sign-out.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    progressDialog.dismiss();
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    //read user only once
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }

            }
        };
    }

    //init navigation drawer and drawer sync state
    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer; syncState draws the icon
        // to match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //nav drawer listener
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        //nav menu
        navMenu = navigationView.getMenu();
    }

    //create options menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_add, menu);

        optionsMenu = menu;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        final MenuItem addItem = menu.findItem(R.id.action_add);
        addItem.setVisible(canWriteStudent);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // A maximum width lets the expanded search view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hiding the add action and card1 during search leaves the toolbar and screen to
                // the search results.
                addItem.setVisible(false);
                card1.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                addItem.setVisible(canWriteStudent);
                card1.setVisibility(View.VISIBLE);
                // invalidateOptionsMenu rebuilds the menu, so onCreateOptionsMenu runs again and
                // optionsMenu points at the new menu.
                invalidateOptionsMenu();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke filters the current adapter's rows; returning false keeps the
                // SearchView's default handling.
                attendeesAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    //options menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens StudentAddActivity without a key, which is how creating a student differs from the
        // edit action.
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(context, StudentAddActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    //nav drawer item click listener
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Navigation is handed to MyUtils.navigate with the analytics and auth instances, and the
        // drawer closes after any choice.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //add auth state listener
    @Override
    protected void onStart() {
        super.onStart();
        // Registering here triggers the auth callback and so starts the whole loading chain.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    //remove auth state listener
    @Override
    protected void onStop() {
        super.onStop();
        // The check guards removal in case the listener was never created.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide image requests are paused while the screen is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    //nav drawer back button handling
    @Override
    public void onBackPressed() {
        // The drawer is looked up again here; back closes an open drawer first and only leaves the
        // screen when it is closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared before the activity is destroyed.
        Glide.get(this).clearMemory();
        if (studentQuery != null) {
            studentQuery.removeEventListener(studentListener);
        }
        if (userReference != null) {
            userReference.removeEventListener(userListener);
        }
        super.onDestroy();
    }

}
