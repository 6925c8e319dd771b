/*
 * Shows a staff member, for one homework post in one batch, each student's submission: the
 * student's name, comment, date and any attached images. onCreate builds the views and reads the
 * post and batch keys from the intent extras. The auth listener is attached in onStart, and its
 * first signed-in callback reads the user's authorization to shape the drawer menu and loads the
 * batch's short student profiles. The submissions are read only if that load returns students, and
 * the list adapter is started only if submissions exist. Each row finds its student's name in the
 * cached profile snapshot and runs its own nested image adapter, kept in a set so onDestroy can
 * stop them all, while a signed-out state sends the user to the login screen.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HomeworkSubmissionModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StaffHomeworkSubmissionActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Set on the first signed-in callback so readUser and readStudents run once, even though the
     * listener is attached again on every onStart.
     */
    private boolean authFlag = false;
    /**
     * The signed-in user's uid, used as the child key under "user" in readUser.
     */
    private String staffKey;
    private FirebaseUser firebaseUser;
    private ProgressDialog progressDialog;
    private Context context;
    private Menu navMenu;
    private RecyclerView recyclerView;
    /**
     * Comes from the "key2" extra; it filters the student profiles and, with postKey, selects the
     * submission node.
     */
    private String batchKey;
    /**
     * Comes from the "key" extra; it names the post whose submissions are listed under the batch.
     */
    private String postKey;
    /**
     * Null until readSubmissions runs; it is both the row adapter's query and the base for each
     * row's image query.
     */
    private DatabaseReference refHomeworkSubmission;
    private FirebaseRecyclerAdapter adapter;
    private LocalDB localDB;

    /**
     * Created in init(), once the activity has its Context.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private DatabaseReference refUser;
    private ValueEventListener userListener;
    /**
     * Holds every nested image adapter that is still listening; an adapter is removed when its row
     * is rebound.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    /**
     * The batch's short profiles, keyed by student key; set before the row adapter exists so
     * onBindViewHolder can always read it.
     */
    private DataSnapshot studentsSnap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_homework_submission);

        init();
        setupNavigationDrawer();
        // Only builds the listener; it is attached in onStart, so data loading starts there rather
        // than here.
        setupAuthStateListener();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A null user sends the user to LoginActivity with CLEAR_TOP and closes this
                // screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser(); //get main firebaseUser object

                    // Later callbacks, after a restart or a token refresh, skip the reads because
                    // authFlag is already true.
                    if (firebaseUser != null && authFlag == false) { //other setups
                        authFlag = true;
                        staffKey = firebaseUser.getUid();

                        readUser();
                        readStudents();
                    }
                }
            }
        };
    }

    private void readUser() {
        refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(staffKey);
        refUser.keepSynced(true);
        // A persistent listener, so a change to the user's authorization redraws the drawer until
        // onDestroy removes it.
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Authorization is read under the center key held in LocalDB; if that node is
                // missing the drawer menu is left unchanged.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);

                }
                // Dismissed whether or not authorization exists; readStudents and readSubmissions
                // also dismiss it, and the first dismiss wins.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(context);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Reverse layout together with stack-from-end puts the adapter's last item, the highest
        // key, at the top of the list.
        lm.setStackFromEnd(true);
        lm.setReverseLayout(true);

        recyclerView.setLayoutManager(lm); //set the linearlayout to recyclerView
        recyclerView.setHasFixedSize(true);

        // Expects the intent to carry extras; without them getExtras() returns null and this line
        // throws.
        postKey = getIntent().getExtras().getString("key");
        batchKey = getIntent().getExtras().getString("key2");

        MyUtils.logThis("batchKey = " + batchKey + " , postKey = " + postKey);


    }

    private void readStudents() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile_short");
        reference.keepSynced(true);
        // Filters the profiles to students whose "batch" child equals batchKey, read once rather
        // than kept live.
        reference.orderByChild("batch").equalTo(batchKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Stored even when empty; in that case only a toast is shown, no submissions are
                // read, and the dialog is left to readUser's callback.
                studentsSnap = dataSnapshot;
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }

                MyUtils.logThis("students = " + dataSnapshot.toString());

                readSubmissions();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readSubmissions() {
        refHomeworkSubmission = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getCenter()).child("batch").child("homeworkSubmission").child(batchKey).child(postKey);
        refHomeworkSubmission.keepSynced(true);

        // This one-off read only checks that the post has submissions; the live adapter then reads
        // the same node again.
        refHomeworkSubmission.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();

                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }

                MyUtils.logThis("snapshot = " + dataSnapshot.toString());

                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        // Each child of the post node is keyed by a student key, and its value maps to
        // HomeworkSubmissionModel.
        FirebaseRecyclerOptions<HomeworkSubmissionModel> options = new FirebaseRecyclerOptions.Builder<HomeworkSubmissionModel>()
                .setQuery(refHomeworkSubmission, HomeworkSubmissionModel.class).build();
        adapter = new FirebaseRecyclerAdapter<HomeworkSubmissionModel, HomeworkViewHolder>(options) {

            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent,
                        false);
                return new HomeworkViewHolder(v);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder holder, final int position, HomeworkSubmissionModel model) {
                // The submission's key is the student key; a student missing from the batch
                // snapshot gives null, and the name is then left blank.
                final String studentKey = getRef(position).getKey();
                final StudentShortModel studentShortModel = studentsSnap.child(studentKey).getValue(StudentShortModel.class);

                holder.textViewPostTitle.setText(studentShortModel != null ? studentShortModel.getName() : "");
                holder.textViewDescription.setText(model.getComment());
                holder.textViewPostDate.setText(model.getDate());

                // The button is hidden; if shown, its click would reopen this activity with the
                // student key passed as "key".
                holder.buttonResponse.setText("View Submissions");
                holder.buttonResponse.setVisibility(View.GONE);
                holder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, StaffHomeworkSubmissionActivity.class);
                        intent.putExtra("key", studentKey);
                        intent.putExtra("key2", batchKey);
                        startActivity(intent);
                    }
                });


                // Rows are recycled, so every optional part is hidden on each bind before the
                // images are shown again.
                holder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                holder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                holder.imageViewPostSingleImage.setVisibility(View.GONE);
                holder.recyclerViewImage.setVisibility(View.GONE);
                holder.buttonExpandCollapse.setVisibility(View.GONE);
                holder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(ExpandableTextView view) {
                        holder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(ExpandableTextView view) {
                        holder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        holder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });

                holder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.textViewDescription.toggle();
                    }
                });

                // Stops the nested adapter left from this row's last bind so its listener doesn't
                // keep running, and drops it from the set.
                RecyclerView.Adapter previousImageAdapter = holder.recyclerViewImage.getAdapter();
                if (previousImageAdapter instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter) previousImageAdapter).stopListening();
                    imageAdapters.remove(previousImageAdapter);
                }
                Map<String, String> images = model.getImages();
                // With no images map the bind ends here; the image list was already hidden above,
                // so a recycled row shows no stale images.
                if (images == null) {
                    holder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    holder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }
                int imageCount = images.size();

                // The string form of this row's images node is passed to ImageDetailsActivity as
                // "url".
                DatabaseReference pushRef = getRef(position).child("images");
                pushRef.keepSynced(true);
                final String imageDbRef = pushRef.getRef().toString();


                // Points at the same node as pushRef, ordered by key, so the images appear in the
                // order their keys sort.
                Query imageQuery = refHomeworkSubmission.child(studentKey).child("images").orderByKey();
                imageQuery.keepSynced(true);
                {
                    holder.recyclerViewImage.setVisibility(View.VISIBLE);
                    FirebaseRecyclerOptions<String> options =
                            new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();

                    // A new nested adapter is created and starts listening on every bind. The one
                    // from this row's previous bind is stopped before the images are read, and the
                    // rest in onDestroy.
                    FirebaseRecyclerAdapter<String, ImageViewHolder> adapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {

                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                            return new ImageViewHolder(v);
                        }

                        @Override
                        protected void onBindViewHolder(final ImageViewHolder holder, int position, final String model) {

                            // Each child value is an image string handed to the thumbnail loader.
                            MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);

                            holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", imageDbRef);
                                    intent.putExtra("imageUrl", model);
                                    startActivity(intent);
                                }
                            });

                        }
                    };
                    holder.recyclerViewImage.setAdapter(adapter);
                    adapter.startListening();
                    imageAdapters.add(adapter);
                }
            }
        };
        // startListening keeps the list live, so submissions added or changed after the first read
        // update the rows.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void setupNavigationDrawer() {
        // Looks up the same toolbar view init already set as the action bar.
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Saved for readUser's callback; this runs in onCreate, before the auth listener is
        // attached, so the menu exists before it is rendered.
        navMenu = navigationView.getMenu();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Navigation is handled by MyUtils; returning true shows the item as selected.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching here fires the listener with the current auth state, which starts the first
        // load.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed on every stop and attached again on start; authFlag keeps that from repeating
        // the reads.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onDestroy() {
        //clear glide memory
        Glide.get(this).clearMemory();

        // The adapter is null if loading stopped before setupFirebaseRecyclerAdapter, for example
        // when there were no students or no submissions.
        if (adapter != null) {
            adapter.stopListening();
        }
        // Nested adapters still in the set are those not replaced by a rebind, so each is stopped
        // here.
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        // Only the user listener is persistent; the student and submission reads were single-event
        // and need no removal.
        if (refUser != null && userListener != null) {
            refUser.removeEventListener(userListener);
        }

        super.onDestroy();
    }
}
