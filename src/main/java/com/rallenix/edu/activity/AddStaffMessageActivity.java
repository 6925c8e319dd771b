/*
 * Lets a signed-in user pick staff members of the current center from a live list and send them
 * one text message as a single database write. onCreate builds the views, drawer, click handlers
 * and auth listener, then starts the staff query. Its listener rebuilds the list, the summary text
 * and the adapter on every remote change. The auth listener is attached in onStart and removed in
 * onStop; it either sends a signed-out user to OutActivity or reads the user record once to show
 * drawer items from that user's authorization for the center. Both database listeners stay
 * attached until onDestroy, and whichever read finishes first dismisses the shared progress
 * dialog.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.StaffModelShort;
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
 * Also acts as the drawer's item listener, so the navigation view calls onNavigationItemSelected
 * on this activity.
 */
public class AddStaffMessageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private Menu navMenu;
    private Context context;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private ProgressDialog progressDialog;

    private Button buttonShow, buttonSubmit, buttonSelectAll, buttonSelectNone;
    /**
     * Matched against the batch child of each short staff profile in readAllStaff's query.
     */
    private String selectedBatchKey;

    private TextView textViewSummary;

    private RecyclerView recyclerViewAttendees;
    /**
     * Replaced by a new list on each data change; the adapter's selected positions index into it
     * when the message is submitted.
     */
    private ArrayList<StaffModelShort> attendeeList = new ArrayList<>();
    private StaffRecyclerAdapter attendeesAdapter;
    private EditText editTextMessage;
    /**
     * Row count shown in the summary text; reset to zero and recounted on each data change.
     */
    private int totalAttendees = 0;
    /**
     * Holds every loaded staff key mapped to false; rebuilt alongside the list.
     */
    private Map<String, Boolean> mapStudentKeyAttendance = new HashMap<>();

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set on the first signed-in callback so readUser attaches only one user listener per activity
     * instance, even though the auth listener is added again on every onStart.
     */
    private Boolean authFlag = false;
    /**
     * The query and listener are kept so onDestroy can detach them.
     */
    private Query staffQuery;
    private ValueEventListener staffListener;
    /**
     * Kept for the same reason as the staff query above.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_message);

        // init must run first, because it creates the adapter, progress dialog, toolbar and
        // LocalDB that the later steps and readAllStaff use.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();

        readAllStaff();
    }

    /**
     * Reads center/<center>/staff/profile_short, filtered to profiles whose batch child equals
     * selectedBatchKey, and keeps listening for changes.
     */
    private void readAllStaff()
    {
        attendeeList = new ArrayList<>();
        // Refreshes the adapter built in init so the list is empty before any data arrives.
        attendeesAdapter.notifyDataSetChanged();
        totalAttendees = 0;
        mapStudentKeyAttendance = new HashMap<>();

        Query q = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getCenter())
                .child("staff")
                .child("profile_short")
                .orderByChild("batch")
                .equalTo(selectedBatchKey);
        // Keeps this location mirrored in the local cache so it stays current even while nothing
        // else reads it.
        q.keepSynced(true);
        staffQuery = q;
        // addValueEventListener returns the listener it was given; storing it lets onDestroy
        // remove exactly this one.
        staffListener = q.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener stays attached, so every remote change runs this loop again;
                // the list, map and counter are reset first so entries are not duplicated.
                attendeeList = new ArrayList<>();
                mapStudentKeyAttendance = new HashMap<>();
                totalAttendees = 0;
                for (DataSnapshot staffSnap : dataSnapshot.getChildren()) {
                    StaffModelShort sms = staffSnap.getValue(StaffModelShort.class);
                    // getValue fills only the child's fields, so the node key is copied in by
                    // hand; submit uses it as the recipient path.
                    sms.key = staffSnap.getKey();
                    attendeeList.add(sms);

                    totalAttendees++;
                    mapStudentKeyAttendance.put(sms.key, false);
                }

                // With two profiles this reads "Total : 2" and "Selected : 0"; the count starts at
                // zero because a new adapter is built just below.
                textViewSummary.setText("Total : " + totalAttendees+"\nSelected : 0");

                // A new adapter drops every earlier selection, so the click listener must be set
                // again on it each time.
                attendeesAdapter = new StaffRecyclerAdapter(context, attendeeList, true);
                recyclerViewAttendees.setAdapter(attendeesAdapter);

                attendeesAdapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemClick(View view, StaffModelShort sms, int position) {
                        // Example: selecting 3 of 5 rows updates the summary to "Total : 5" and
                        // "Selected : 3".
                        attendeesAdapter.toggleSelection(position);
                        textViewSummary.setText("Total : " + totalAttendees+"\nSelected : "+ attendeesAdapter.getSelectedItemCount());
                    }
                });
                // Dismissed once data arrives; on a read error onCancelled dismisses it and
                // shows the error.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Dismisses the dialog opened in init and shows the database error text.
                progressDialog.dismiss();
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Wires views, Firebase instances and the list before any data is read.
     */
    private void init()
    {
        context = this;
        localDB = new LocalDB(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can close the dialog, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        toolbar = findViewById(R.id.toolbar);

        buttonShow = findViewById(R.id.buttonShow);
        buttonSubmit = findViewById(R.id.buttonSubmit);

        buttonSelectAll = findViewById(R.id.buttonSelectAll);
        buttonSelectNone = findViewById(R.id.buttonSelectNone);

        recyclerViewAttendees = findViewById(R.id.recyclerViewAttendees);

        textViewSummary = findViewById(R.id.textViewSummary);
        editTextMessage = findViewById(R.id.editTextMessage);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The adapter is created here, before data arrives, so readAllStaff can notify it at once.
        attendeeList = new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAttendees.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(dividerItemDecoration);

        attendeesAdapter = new StaffRecyclerAdapter(context, attendeeList, true);
    }

    private void setOnClickListeners()
    {
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions of checked rows in the adapter; with none, a toast is shown and no
                // dialog opens.
                final ArrayList<Integer> selectedItems = attendeesAdapter.getSelectedItems();
                if (selectedItems.size() < 1) {
                    Toast.makeText(context, "You have not selected any staff", Toast.LENGTH_LONG).show();
                    return;
                }

                // The text is read before the dialog opens, so the dialog shows exactly what will
                // be sent.
                final String message = editTextMessage.getText().toString();


                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite))
                        .setTitle("Confirm !")
                        .setMessage("Selected Staff : " + selectedItems.size()
                                + "\n\nMessage-\n" + message)
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Turns selected positions into a set of staff keys; only true
                                // values are stored, so a non-null lookup means selected.
                                Map<String, Boolean> selection = new HashMap<>();
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    selection.put(attendeeList.get(selectedItems.get(i)).key, true);
                                }


                                // paths relative to messaging: <staffKey>/<messageKey>/<field>
                                Map<String, Object> messageUpdates = new HashMap<>();

                                // push().getKey() makes a new unique key on the client without
                                // writing, and the same key names the message under every
                                // recipient.
                                String messageKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center")
                                        .child(localDB.getCenter())
                                        .child("staff")
                                        .child("messaging")
                                        .push().getKey();

                                StringBuilder recipientKeys = new StringBuilder();

                                // Walks all adapter rows and adds five fields for each selected
                                // one. Example: keys A and B with message key M give ten entries
                                // such as "A/M/date" and "B/M/reply", and a recipient string of
                                // "A,B,".
                                for (int i = 0; i < attendeesAdapter.getItemCount(); i++) {

                                    StaffModelShort sms = attendeesAdapter.getItem(i);
                                    Boolean isSelected = selection.get(sms.key) != null;

                                    if (isSelected) {
                                        // The server replaces this marker with its own time when
                                        // the write is applied.
                                        messageUpdates.put(sms.key + "/" + messageKey + "/date", ServerValue.TIMESTAMP);
                                        messageUpdates.put(sms.key + "/" + messageKey + "/message", "");
                                        // The typed text is stored under reply, and the message
                                        // field is left empty.
                                        messageUpdates.put(sms.key + "/" + messageKey + "/reply", message);
                                        messageUpdates.put(sms.key + "/" + messageKey + "/staff", sms.key);
                                        messageUpdates.put(sms.key + "/" + messageKey + "/subject", "Message from institute");

                                        recipientKeys.append(sms.key + ",");
                                    }
                                }

                                // Final copy so the success callback can log it.
                                final String recipientKeyList = recipientKeys.toString();

                                // updateChildren writes all the paths under messaging as one
                                // atomic update, so either every recipient gets the message or
                                // none does.
                                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center")
                                        .child(localDB.getCenter())
                                        .child("staff")
                                        .child("messaging")
                                        .updateChildren(messageUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Toast.makeText(context, "message sent", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();

                                        // Records the send with the current user's id, the
                                        // comma-joined recipient keys and a short description;
                                        // firebaseUser was set by the auth listener.
                                        MyUtils.logAction(context, "add",firebaseUser.getUid(), recipientKeyList, "message sent to " + selectedItems.size() + " staff , Message : " + message, "staff messaging");

                                        // When the helper calls done, the message box is cleared
                                        // and Select None is clicked, which clears the adapter's
                                        // selections.
                                        MyUtils.showDialog(context, "Message sent", new GetUserCallback() {
                                            @Override
                                            public void done() {
                                                editTextMessage.setText("");
                                                buttonSelectNone.performClick();
                                                progressDialog.dismiss();
                                            }
                                        });

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // On failure nothing is cleared, so the text and selection
                                        // stay for another try.
                                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                });

                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();

            }
        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only changes the adapter's selection state.
                attendeesAdapter.selectNone();
            }
        });


        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only changes the adapter's selection state.
                attendeesAdapter.selectAll();
            }
        });
    }


    /**
     * The toggle links the drawer to the toolbar's menu button, and the menu is kept so readUser
     * can show or hide items.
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

    /**
     * Listens on user/<uid>; the uid comes from firebaseUser, so this runs only from the signed-in
     * branch of the auth listener.
     */
    private void readUser() {

        DatabaseReference dbUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        dbUser.keepSynced(true);
        userRef = dbUser;
        userListener = dbUser.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When the user has an authorization entry for this center, the drawer menu is
                // rendered from it; without one, the menu is left as it is.
                if (dataSnapshot.child("authorization")
                        .child(localDB.getCenter()).exists()) {

                    AuthorizationModel auth1 = dataSnapshot.child("authorization")
                            .child(localDB.getCenter())
                            .getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, auth1);
                }

                // Dismissed on every update, whether or not an authorization entry was found.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Only builds the listener; it starts firing once onStart adds it to FirebaseAuth.
     */
    private void setupAuthStateListener() {

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // A signed-out user is sent to OutActivity with CLEAR_TOP, and this activity
                // finishes.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag limits readUser to the first signed-in callback of this instance.
                    if(firebaseUser!=null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }

            }
        };

    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is delegated to MyUtils; returning true marks the item as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener makes FirebaseAuth call it right away with the current state, which
        // starts the sign-in check.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops auth callbacks while the activity is not visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide image loads tied to this context while in the background.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the image loads paused in onPause.
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both value listeners, which would otherwise keep delivering updates to this
        // activity's views after it is gone.
        if (staffQuery != null && staffListener != null) {
            staffQuery.removeEventListener(staffListener);
        }
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
