/*
 * Shows a student's batch events from the Firebase Realtime Database in a RecyclerView, on a
 * screen with a navigation drawer. An auth state listener is attached in onStart. It picks the
 * student and calls readStudyMaterials, which takes the batch key either from the launching intent
 * or from the student's short profile. readMaterials checks once that the batch has any events.
 * Only then does setupFirebaseRecyclerAdapter bind a live adapter to the same date-sorted query. A
 * notification key taken from LocalDB marks one event to highlight and scroll to.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.rallenix.edu.holder.EventShortViewHolder;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class UserEventListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Live adapter over querySortedChild. It is replaced each time setupFirebaseRecyclerAdapter
     * runs and stopped in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    private DrawerLayout drawer;
    private ProgressDialog progressDialog;
    private DatabaseReference refStudyMaterials;
    private Query querySortedChild;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;

    /**
     * Set once a signed-in user has started a read. Each onStart re-adds the auth listener, which
     * fires again, and this flag keeps those later callbacks from reloading the list.
     */
    private Boolean authFlag = false;

    private LocalDB localDB;
    private Toolbar toolbar;

    /**
     * Key of the event to highlight. It is taken from LocalDB in init and set to an empty string
     * after its first highlight.
     */
    private String notificationKey;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    private LayoutInflater inflater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);

        // init runs first because it sets context and localDB for the later steps. The auth
        // listener is only attached in onStart, so toolbar and drawer from setupNavigationDrawer
        // exist before readStudyMaterials uses them.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        localDB.setNewDataSeen("events");
        mThumbnailViewToLoaderMap = new HashMap<>();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);

        // The stored key is read and then removed, so a later visit to this screen does not
        // highlight the same event again.
        notificationKey = localDB.getString("events");
        localDB.removeString("events");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(true);
        // The query sorts dates in ascending order, and reversing the layout shows its last items,
        // the latest dates, at the top.
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    private void readStudyMaterials() {
        // A non-null batchKey extra means the batch was chosen by the caller; null means the
        // current student's own batch is looked up.
        String batchKey = getIntent().getStringExtra("batchKey");
        if (batchKey != null) {
            //opened for a given batch: hide the drawer toggle and lock the drawer
            toolbar.setNavigationIcon(null);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // An empty extra leaves nothing to read, so the spinner is dismissed and a message is
            // shown instead.
            if (!TextUtils.isEmpty(batchKey)) {
                crashlytics.log("batchKey open batch " + batchKey);
                readMaterials(batchKey);
            } else {
                Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        } else {
            //get student batch key and proceed
            DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                    .child("center").child(localDB.getDefaultStudentCenter())
                    .child("student").child("profile_short")
                    .child(localDB.getDefaultStudent());

            // keepSynced keeps this profile path cached locally, so the single read can still be
            // answered offline.
            ref.keepSynced(true);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                        crashlytics.log("batchKey student batch " + studentShortModel.getBatch());
                        readMaterials(studentShortModel.getBatch());
                    } else {
                        // The "open" guest student has no Firebase user, so the literal "open" is
                        // logged in place of a uid.
                        String id = localDB.getDefaultStudent().equals("open") ? "open" : firebaseUser.getUid();
                        MyUtils.logError(context, "read", id, localDB.getDefaultStudent(), "no snapshot for " + dataSnapshot.getRef().toString(), "UserStudyMaterialsActivity");
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void readMaterials(String batchKey) {
        crashlytics.log("readMaterials of " + localDB.getDefaultStudentCenter());

        // Events live under center/<center>/batch/event/<batchKey>, using the same default center
        // as the profile lookup.
        refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("event")
                .child(batchKey);

        // Children are ordered by their date child, and this same query later feeds the adapter.
        querySortedChild = refStudyMaterials.orderByChild("date");
        querySortedChild.keepSynced(true);
        // This one-shot read only decides between the empty message and building the adapter.
        // After that, the adapter's own listener keeps the list live.
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    setupFirebaseRecyclerAdapter();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        // Stops any earlier adapter so two listeners are not left on the query when this runs
        // again. That can happen, for example, after a second signed-out auth callback.
        if (adapter != null) adapter.stopListening();
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, EventShortViewHolder>(options) {
            @Override
            public EventShortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_short, parent, false);
                return new EventShortViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final EventShortViewHolder holder, int position, final CircularModel model) {
                // The child's database key drives both the highlight check and the key extra
                // passed to the details screen.
                final String postKey = getRef(position).getKey();


                //highlight the event the notification pointed to
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(holder.linearLayoutContainer);

                    ObjectAnimator colorFade = ObjectAnimator.ofObject(holder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorFade.setDuration(2000);
                    colorFade.start();
                    // Clearing the key makes the highlight one-time, so rebinding this row while
                    // scrolling does not animate it again.
                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());
                holder.textViewTitle.setText(model.getTitle());
                holder.textViewDescription.setText(model.getDescription());
                holder.textViewDate.setText(model.getDate());

                holder.linearLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, UserEventDetailsActivity.class);
                        // The details screen receives only the event key under "key".
                        intent.putExtra("key", postKey);
                        context.startActivity(intent);
                    }
                });

                Map<String, String> map = model.getImages();
                // A null image map returns before any thumbnail is loaded. The image is cleared
                // first so a recycled row does not keep the previous event's thumbnail.
                Glide.with(context).clear(holder.imageViewEvent);
                if (map == null) return;
                int count = map.size();
                String url = "";
                // Only the first value the map yields is used, since the loop breaks after one
                // entry.
                for (Object key : map.keySet()) {
                    url = map.get(key.toString());
                    break;
                }

                // Example: two images give count 2, and the first URL is loaded. An empty map
                // leaves count 0 and url empty, so nothing loads and the row keeps its cleared
                // image.
                if (count >= 1) {
                    MyUtils.loadThumbnailGlide(context, holder.imageViewEvent, url);
                }
            }
        };

        recyclerView.setAdapter(adapter);
        // startListening attaches the query listener, and rows then arrive as insert events that
        // the observer below sees.
        adapter.startListening();

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Only the first position of each inserted range is checked. If that child is the
                // notification event, the list scrolls to it.
                String id = adapter.getRef(positionStart).getKey();

                if (id.equals(notificationKey))
                    recyclerView.scrollToPosition(positionStart);
            }
        });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // With no user, the screen falls back to a guest: the center code from resources
                // and the student "open". This branch does not check authFlag, so each such
                // callback reads again.
                if (firebaseAuth.getCurrentUser() == null) {
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    readStudyMaterials();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag lets only the first signed-in callback start the read.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readStudyMaterials();
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.events));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);

        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // The chosen menu id is handed to MyUtils.navigateStudent with the toolbar and auth.
        // Returning true marks the item as handled.
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Image loading is paused while the screen is hidden and resumed in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        //release thumbnail loaders and stop listening for data
        Glide.get(this).clearMemory();
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
        if (youTubeThumbnailLoader != null) youTubeThumbnailLoader.release();

        // Stops the adapter's database listener before the activity is torn down.
        if (adapter != null) adapter.stopListening();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached here rather than in onCreate, so auth callbacks follow the
        // visible lifecycle. onStop detaches it again.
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
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
