/*
 * Shows the log entries of the current center for one chosen day. On creation it shows a loading
 * dialog, builds the navigation drawer and starts a one-time read of the center's staff short
 * profiles into a static snapshot that getStaff reads from. The auth listener, attached in
 * onStart, sends a signed-out user to OutActivity; for a signed-in user it starts one continuing
 * read of the user record, which renders the drawer menu from the authorization stored for this
 * center. Pressing Show queries the center's logs by date between the picked day's start and one
 * day later. It swaps out any earlier search listener and rebuilds the list and adapter on every
 * change. The remaining value listeners are removed in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.LogsAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.LogsModel;
import com.rallenix.edu.model.StaffModelShort;
import com.bumptech.glide.Glide;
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

/**
 * The activity is its own drawer item listener; setupNavigationDrawer registers it on the
 * NavigationView.
 */
public class LogsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private Toolbar toolbar;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;

    private Context context;
    private ProgressDialog progressDialog;

    private EditText editTextDate;
    private Button buttonShow;
    /**
     * Holds the date last picked in the dialog; it starts at the current time and also seeds the
     * dialog's initial year, month and day.
     */
    private Calendar calendarDate = Calendar.getInstance();
    private LocalDB localDB;
    /**
     * Start of the queried range, set on each Show press from the text in editTextDate.
     */
    private Long dateOfAttendance;
    private Menu navMenu;
    /**
     * Set once the user record has been requested, so later auth callbacks, which fire again on
     * every onStart, do not attach a second user listener.
     */
    private Boolean authFlag = false;

    private RecyclerView recyclerView;
    private LogsAdapter logsAdapter;
    private ArrayList<LogsModel> logsList = new ArrayList<>();
    /**
     * The current search's query and listener are kept together, so the listener can be detached
     * from that same query on a new search and in onDestroy.
     */
    private Query logsQuery;
    private ValueEventListener logsListener;
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    /**
     * Static snapshot of all staff short profiles of the center, shared with getStaff; it stays
     * null until readAllStaff's read returns.
     */
    static DataSnapshot staffMaster;
    private TextView textViewSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        // init must run first, because the later setup steps use the views, the FirebaseAuth
        // instance and the LocalDB it creates.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        readAllStaff();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        // The dialog can be dismissed with Back but not by touching outside; it is dismissed when
        // the user record or a logs result arrives.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        toolbar = findViewById(R.id.toolbar);
        textViewSummary = findViewById(R.id.textViewSummary);
        editTextDate = findViewById(R.id.editTextDate);
        // Starts on today's date, so pressing Show before picking a date searches the current day.
        editTextDate.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow = findViewById(R.id.buttonShow);
        recyclerView = findViewById(R.id.recyclerView);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        logsList = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout stacked from the end puts the last list entry at the top, so with results
        // sorted by date ascending the latest log is listed first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // This adapter is not attached to the recycler view; the view only receives an adapter
        // once a logs result arrives.
        logsAdapter = new LogsAdapter(context,logsList);
    }

    private void setOnClickListeners() {

        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // month is zero-based in both DatePickerDialog and Calendar, so it is passed
                // through unchanged.
                new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendarDate.set(year, month, day);
                        editTextDate.setText(MyUtils.getSimpleDate(calendarDate.getTimeInMillis()));
                    }

                }, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This only warns; the search below still runs.
                if(staffMaster == null){
                    Toast.makeText(context, "please wait. initializing...", Toast.LENGTH_LONG).show();
                }

                progressDialog.show();
                String fromDate = editTextDate.getText().toString();
                dateOfAttendance = MyUtils.getLongDate(fromDate);
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it
                // is added to the long start.
                long toDate = dateOfAttendance + (1000 * 60 * 60 * 24);

                logsList = new ArrayList<>();
                logsAdapter.notifyDataSetChanged();

                DatabaseReference refAttendanceFilter = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(LogsActivity.this.getString(R.string.database_url))
                        .child("center").child(localDB.getCenter()).child("logs");

                // startAt and endAt are both inclusive, so a log dated exactly one day after the
                // start is also listed.
                Query queryAttendanceFilter = refAttendanceFilter.orderByChild("date")
                        .startAt(dateOfAttendance)
                        .endAt(toDate);
                queryAttendanceFilter.keepSynced(true);
                // Detaches the previous search's listener so that a change to an earlier date's
                // logs cannot replace the list for the new date.
                if (logsQuery != null) {
                    logsQuery.removeEventListener(logsListener);
                }
                logsQuery = queryAttendanceFilter;
                logsListener = queryAttendanceFilter.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Runs on the first result and again on every change inside the range, so
                        // the list is rebuilt from the whole snapshot each time.
                        logsList.clear();

                        textViewSummary.setText(String.valueOf("Total " + dataSnapshot.getChildrenCount() + " logs"));

                        for (DataSnapshot it : dataSnapshot.getChildren()) {
                            LogsModel model = it.getValue(LogsModel.class);
                            String key = it.getKey();
                            logsList.add(model);
                        }

                        // A new adapter is made and attached on each result instead of notifying
                        // the old one.
                        logsAdapter = new LogsAdapter(context,logsList);
                        recyclerView.setAdapter(logsAdapter);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // The dialog is dismissed on failure too, so it does not stay on screen.
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * One-time read, so staffMaster is not refreshed when profiles change later; on failure it
     * stays null.
     */
    private void readAllStaff() {
        DatabaseReference refStaff = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(LogsActivity.this.getString(R.string.database_url))
                .child("center").child(localDB.getCenter())
                .child("staff").child("profile_short");
        refStaff.keepSynced(true);
        refStaff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot allStaff) {
                staffMaster = allStaff;
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Returns null when no profile exists under staffKey; callers must wait until readAllStaff has
     * filled staffMaster, since before that the dereference throws a NullPointerException.
     */
    public static StaffModelShort getStaff(String staffKey) {

        return staffMaster.child(staffKey).getValue(StaffModelShort.class);
    }

    private void setupNavigationDrawer() {

        drawer = findViewById(R.id.drawer_layout);

        // Links the toolbar's drawer button to the drawer; syncState matches the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can render the menu items from the user's authorization.
        navMenu = navigationView.getMenu();
    }

    /**
     * Requires firebaseUser to be set; the auth listener is its only caller.
     */
    private void readUser() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        ref.keepSynced(true);
        userRef = ref;
        // A continuing listener, so the drawer is re-rendered whenever the user record changes; it
        // is removed in onDestroy through userRef.
        userListener = ref.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot data) {
                // Authorization is stored per center, and the drawer is only changed when the user
                // has an entry for the current center.
                if (data.child("authorization").child(localDB.getCenter()).exists()) {

                    AuthorizationModel model = data.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                        MyUtils.renderDrawerUI(navMenu, model);
                }
                // Dismisses the loading dialog from init whether or not an entry exists.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void setupAuthStateListener() {
        // Firebase calls this on registration in onStart and on each later sign-in or sign-out.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // finish removes this screen so Back cannot return to it after sign-out.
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

        // MyUtils.navigate does the navigation; returning true marks the item as selected.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on start and removed on stop, so the auth checks only run while the screen is
        // visible.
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
        // Glide image loads are paused while the activity is in the background and resumed on
        // return.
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
        // Removes the value listeners that addValueEventListener left attached; single-value reads
        // need no removal.
        if (logsQuery != null) {
            logsQuery.removeEventListener(logsListener);
        }
        if (userRef != null) {
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen once the drawer is closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
