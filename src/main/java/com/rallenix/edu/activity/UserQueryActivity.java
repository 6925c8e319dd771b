/*
 * Shows a student's message thread with the center, stored in the Firebase Realtime Database, and
 * lets the student post new messages from the toolbar's add action. onCreate opens a loading
 * dialog, then wires sign-in checks, the navigation drawer and the list, and starts two reads: a
 * one-time read of the student's short profile into the student field, and a live, date-ordered
 * query on the student's messaging node. Every change under that node rebuilds a
 * FirebaseRecyclerAdapter over the same query. A message key left in local storage by a
 * notification picks one row to scroll to and highlight once. Sending needs the profile read to
 * have returned data, because the message subject is built from it.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.QueryViewHolder;
import com.rallenix.edu.model.QueryModel;
import com.rallenix.edu.model.StudentShortModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * Handles its own drawer item clicks. The drawer, the auth listener, the loading dialog and the
 * two database listeners all live in fields, so the lifecycle methods at the end of the class can
 * close or remove them.
 */
public class UserQueryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private RecyclerView recyclerView;
    /**
     * Stays null until readStudentShortProfile finds a profile, and submitQuery refuses to send
     * while it is null.
     */
    StudentShortModel student;
    private Context context;
    private LocalDB localDB;
    private android.app.ProgressDialog progressDialog;
    /**
     * One query object is shared by the live value listener, every adapter built on a change, and
     * onDestroy, which removes the listener from it.
     */
    private Query querySortedChild;
    private DatabaseReference databaseReferenceStudentQueries;
    /**
     * Key of the message to highlight. It is read once from local storage and set to "" after its
     * row has been animated, so later binds match no row.
     */
    private String notificationKey;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Set to true the first time the auth listener sees a signed-in user.
     */
    private Boolean authFlag = false;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Kept so onDestroy can detach the live query listener.
     */
    private ValueEventListener queryListener;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);

        // init must run first because it sets context and localDB, which every later step reads.
        // setupAuthStateListener only builds the listener; onStart registers it. The list is set
        // up before readQuery so the recycler view exists when the first data arrives.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        initializeUIComponents();
        readStudentShortProfile();
        readQuery();
    }

    private void readQuery() {
        // Path is center/<default center>/student/messaging/<default student>, both ids taken from
        // local storage. The same reference is used later to push new messages.
        databaseReferenceStudentQueries = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("messaging")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps this node in the local cache, so the thread can be read from cache when
        // the device is offline.
        databaseReferenceStudentQueries.keepSynced(true);

        // Orders children by their date field, ascending. submitQuery writes that field as epoch
        // milliseconds.
        querySortedChild = databaseReferenceStudentQueries.orderByChild("date");
        querySortedChild.keepSynced(true);
        // This fires once with the current data and again on every later change under this
        // student's messaging node. Each call rebuilds the adapter, so the list and its listeners
        // are set up again after each change. onDestroy removes this listener.
        queryListener = querySortedChild.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.hide();
                progressDialog.dismiss();

                // An empty node still goes on to build an adapter, so the list is emptied as well
                // as the toast being shown.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }

                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A denied or cancelled read also closes the loading dialog, which cannot be
                // cancelled by the user.
                progressDialog.hide();
                progressDialog.dismiss();
            }
        });
    }


    /**
     * The loading dialog shown here is closed by the first of these: data arriving, a cancelled
     * read, the first row bound, or a sign-out.
     */
    private void init() {
        context = UserQueryActivity.this;
        localDB = new LocalDB(context);
        // Marks the messaging data as seen in local storage as soon as the screen opens.
        localDB.setNewDataSeen("studentMessaging");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void initializeUIComponents() {
        recyclerView = findViewById(R.id.recyclerView);
        // The row count does not change the RecyclerView's own size, which lets layout skip a full
        // pass on each insert.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        // Reverse layout draws the list in the opposite order to the query, so the latest dates
        // come first in the list.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        notificationKey = localDB.getString("studentMessaging");
        // The key is removed right after it is read, so opening this screen again later does not
        // highlight the same message.
        localDB.removeString("studentMessaging");
    }

    private void setupFirebaseRecyclerAdapter() {
        // The adapter built on the previous change stops listening before it is replaced.
        if (adapter != null)
            adapter.stopListening();
        // Binds the adapter to the same date-ordered query, turning each child into a QueryModel.
        FirebaseRecyclerOptions<QueryModel> options =
                new FirebaseRecyclerOptions.Builder<QueryModel>()
                        .setQuery(querySortedChild, QueryModel.class)
                        .build();

        // Set up FirebaseRecyclerAdapter with the Query
        adapter = new FirebaseRecyclerAdapter<QueryModel, QueryViewHolder>(options) {

            @Override
            public QueryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with attachToRoot false, because the RecyclerView adds the row itself.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_query, parent, false);
                return new QueryViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(QueryViewHolder holder, int position, QueryModel model) {
                // The loading dialog is closed again here in case rows are bound before the value
                // listener has fired.
                progressDialog.hide();
                progressDialog.dismiss();

                MyUtils.logThis("----------------------------------------------");
                MyUtils.logThis("Message : " + model.getMessage());
                MyUtils.logThis("Reply : " + model.getReply());

                holder.textViewQueryDate.setText(MyUtils.getFormattedDate(model.getDate()));
                holder.textViewMessage.setText(model.getMessage());
                holder.textViewReply.setText(model.getReply());
                // Makes any link spans in the reply text respond to taps.
                holder.textViewReply.setMovementMethod(LinkMovementMethod.getInstance());

                // Handle Reply Received or not
                holder.linearLayoutTeam.setVisibility(View.VISIBLE);
                // Both panes are made visible first because holders are reused. Without this, a
                // pane hidden for an earlier row would stay hidden on the row bound into the same
                // holder.
                holder.linearLayoutYou.setVisibility(View.VISIBLE);

                // If we don't receive reply
                if (model.getReply() == null || TextUtils.isEmpty(model.getReply()))
                    holder.linearLayoutTeam.setVisibility(View.GONE);

                // If we haven't type any message
                if (model.getMessage() == null || TextUtils.isEmpty(model.getMessage()))
                    holder.linearLayoutYou.setVisibility(View.GONE);


                // if notificationKey is got from Firebase then highlight the view holder row
                if (getRef(position).getKey().equals(notificationKey)) {
                    // For the notified row, a 1500 ms fade-in plays on the container while its
                    // background fades from amber to the activity background color over 2000 ms.
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(holder.linearLayoutContainer);

                    ObjectAnimator.ofObject(holder.linearLayoutContainer, "backgroundColor",
                            new ArgbEvaluator(), getResources().getColor(R.color.amber),
                            getResources().getColor(R.color.activityBackground))
                            .setDuration(2000)
                            .start();

                    // Clearing the key makes the highlight happen once. Scroll rebinds and
                    // adapters rebuilt on later changes then skip it.
                    notificationKey = "";
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // startListening makes the adapter read the query itself and notify the RecyclerView as
        // children are added, changed or removed.
        adapter.startListening();

        // Scroll RecyclerList to the notified item when it is inserted
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Only the first position of each inserted range is compared with the notification
                // key. A failed lookup is logged and ignored, so the list keeps working without
                // the scroll.
                try {
                    // if notificationKey is got from Firebase then scroll the RecyclerView
                    // to the corresponding item
                    if (adapter.getRef(positionStart).getKey().equals(notificationKey)) {
                        recyclerView.scrollToPosition(positionStart);
                    }
                } catch (Exception e) {
                    MyUtils.logThis(e.getMessage());
                }
            }
        });
    }

    private void showInputAlert() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(getString(R.string.write_to_us));

        // Built in code rather than from a layout and set as the dialog's whole content, three
        // lines tall.
        final EditText editTextMessage = new EditText(this);
        editTextMessage.setHint(getString(R.string.type_a_message));
        editTextMessage.setHintTextColor(getResources().getColor(R.color.greyDarken2));
        editTextMessage.setTextColor(getResources().getColor(R.color.black));
        editTextMessage.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editTextMessage.setLines(3);
        builder.setView(editTextMessage);

        // Add the buttons
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is read before the dialog is cancelled. TextUtils.isEmpty only checks
                // length, so input made only of spaces is still sent.
                String message = editTextMessage.getText().toString();

                // Handle the Input message
                dialog.cancel();

                if (TextUtils.isEmpty(message))
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                else {
                    // The loading dialog opened here is closed in submitQuery on success, on
                    // failure, or when the profile is missing.
                    progressDialog.show();
                    submitQuery(message);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // 3. Show the dialog and bring up the keyboard
        builder.show();
        editTextMessage.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type straight into the focused field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void submitQuery(String message) {
        QueryModel queryModel = new QueryModel();
        // Epoch milliseconds; this is the field that orders the thread and that rows show as a
        // formatted date.
        queryModel.setDate(System.currentTimeMillis());
        queryModel.setMessage(message);
        // The subject is built from the profile read in readStudentShortProfile(), for example
        // "Name (Course - Batch)". Until that read has found a profile nothing is sent.
        if (student == null) {
            progressDialog.dismiss();
            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            return;
        }
        queryModel.setSubject(student.getName() + " (" + student.getCourseName() + " - " + student.getBatchName() + ")");

        // The student id comes from local storage, the same id used in the messaging path.
        queryModel.setStudent(localDB.getDefaultStudent());

        // An empty reply makes the row hide the team pane until a reply is written.
        queryModel.setReply("");

        // push creates a new time-ordered child key under this student's node. The live query
        // listener then sees the change and rebuilds the list, which shows the new message.
        databaseReferenceStudentQueries.push().setValue(queryModel)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                        Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.hide();
                progressDialog.dismiss();

                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads center/<default center>/student/profile_short/<default student> once.
     */
    private void readStudentShortProfile() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());

        // Keeps the profile node cached locally, as for the messaging node.
        databaseReference.keepSynced(true);

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A single read is enough here because the profile is only used to build the
                // subject when a message is sent. A missing profile leaves student null, so
                // nothing is sent.
                student = dataSnapshot.getValue(StudentShortModel.class);
                // The snapshot's key is copied onto the model, since getValue fills only the
                // fields stored under the node.
                if (student != null) student.key = dataSnapshot.getKey();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void setupAuthStateListener() {

        firebaseAuth = FirebaseAuth.getInstance();
        // Only created here; onStart adds it and onStop removes it, so it reacts only while the
        // screen is visible.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    // With no signed-in user the loading dialog is closed, OutActivity is started
                    // with CLEAR_TOP, and this screen finishes.
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag)
                            authFlag = true;
                    }
                }

            }

        };

    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.messaging));

        setSupportActionBar(toolbar);

        //Exposing a Navigation Drawer
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        //Responding to Navigation Drawer Item Clicks
        //The below code instructs the NavigationView to notify this activity when an item in the navigation drawer is clicked.
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Item handling is passed to the shared helper along with this context, the toolbar and
        // the auth instance.
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);

        // Hide the leftnav bar
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the clicked item as selected.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is handled here. Every item, including add, is then passed to the
        // superclass.
        if (item.getItemId() == R.id.action_add) {
            showInputAlert();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both listeners are detached so database callbacks stop reaching this activity's views
        // after it is destroyed.
        if (adapter != null)
            adapter.stopListening();
        // queryListener and querySortedChild are both set in readQuery, so a non-null listener
        // means the query exists.
        if (queryListener != null)
            querySortedChild.removeEventListener(queryListener);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on each start and removed in onStop, so the listener is registered once per
        // visible period.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
