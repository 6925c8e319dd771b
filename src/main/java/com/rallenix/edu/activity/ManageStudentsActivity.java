/*
 * Lists the students linked to the signed-in user and opens the dashboard for the one tapped. Once
 * the auth listener reports a user, readUserStudents reads user/<uid>/students and starts, for
 * each entry, a read of that student's short profile under the entry's center. The name, image,
 * programme text and center from these reads go into four maps keyed by student key. Two counters
 * track reads started and reads finished; when they match, setupStudentsAdapter builds a
 * FirebaseRecyclerAdapter on the same students node, and it binds each row from the maps. A
 * profile still missing after repeated one-second retries is deleted from the user's list, and the
 * whole read then starts over.
 */
package com.rallenix.edu.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class ManageStudentsActivity extends AppCompatActivity {

    FirebaseAuth.AuthStateListener authStateListener;
    FirebaseAuth firebaseAuth;

    private FirebaseRecyclerAdapter adapter;
    private FirebaseUser firebaseUser;

    private Context context;
    private LocalDB localDB;

    /**
     * The four maps hold each student's name, image, programme text and center, keyed by student
     * key; the rows are bound from them.
     */
    private HashMap<String, String> mapKeyName;
    private HashMap<String, String> mapKeyImage;
    private HashMap<String, String> mapKeyProgramme;

    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;

    /**
     * toReadStudent counts profile reads started and readStudentShortProfile counts reads
     * finished; the adapter is built when the two are equal.
     */
    int toReadStudent = 0;
    int readStudentShortProfile = 0;
    private HashMap<String, String> mapKeyCenter = new HashMap<>();
    DatabaseReference refMyStudents;
    /**
     * A single counter for all students, so missing profiles of different students count toward
     * the same limit.
     */
    private int retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_recyclerview);
        // Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        firebaseAuth = FirebaseAuth.getInstance();

        init();
        setupAuthStateListener();
    }

    private void init() {

        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Stays up until the students list read returns or fails.
        progressDialog.show();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout stacked from the end shows the last child of the students node at the
        // top.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Reads one student's short profile. A missing profile is retried on a one-second delay and,
     * past the limit, deleted from the user's list; a found one fills the maps and counts as
     * finished.
     */
    private void readStudentShortProfile(String studentKey, String studentCenter) {
        MyUtils.logThis("readStudentShortProfile");
        DatabaseReference refStudentProfileShort = FirebaseDatabase.getInstance().getReferenceFromUrl(ManageStudentsActivity.this.getString(R.string.database_url)).
                child("center").child(studentCenter)
                .child("student").child("profile_short").child(studentKey);
        refStudentProfileShort.keepSynced(true);
        refStudentProfileShort.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("ValueEventListener");

                // getValue gives null when nothing exists at the path; the model is only used in
                // the branch where the data exists.
                StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                if (!dataSnapshot.exists()) {
                    // Example: starting from 0, misses one to nine each schedule another read one
                    // second later; the tenth miss makes retry 10 and deletes the student instead.
                    retry++;
                    if (retry < 10) {
                        // run after 1 sec
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                MyUtils.logThis("retry " + retry);
                                readStudentShortProfile(studentKey, studentCenter);
                            }
                        }, 1000);
                    } else {
                        // This student never counts as finished; the deletion reloads the list,
                        // and readUserStudents then resets both counters and starts over.
                        applyStudentDeletion(studentKey);
                    }

                } else {
                    mapKeyName.put(studentKey, studentShortModel.getName());
                    mapKeyImage.put(studentKey, studentShortModel.getImage());
                    // The programme text is the course name and batch name joined by " - ".
                    mapKeyProgramme.put(studentKey, studentShortModel.getCourseName() + " - " + studentShortModel.getBatchName());
                    mapKeyCenter.put(studentKey, studentCenter);
                    readStudentShortProfile++;
                    // The last profile to arrive builds the adapter, so rows are bound only after
                    // every map is filled; with three students, for example, the adapter is built
                    // on the third successful callback.
                    if (toReadStudent == readStudentShortProfile) {
                        setupStudentsAdapter();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                // A failed read counts as done, so the other students are still listed.
                readStudentShortProfile++;
                if (toReadStudent == readStudentShortProfile) {
                    setupStudentsAdapter();
                }
            }
        });
    }

    /**
     * Deletes the student's entry from user/<uid>/students, then reloads the whole list so the
     * counters match the remaining students.
     */
    private void applyStudentDeletion(String studentKey) {
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context, progressDialog);
        DatabaseReference refmyStudents = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());

        String pushNodeString = "students/" + studentKey;

        Map<String, Object> deletionUpdates = new HashMap<>();
        // A null value in updateChildren deletes the node at that path.
        deletionUpdates.put(pushNodeString, null);

        refmyStudents.updateChildren(deletionUpdates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        readUserStudents();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Each child of this node has a student key as its key and that student's center as its String
     * value.
     */
    private void readUserStudents() {
        refMyStudents = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("students");
        refMyStudents.keepSynced(true);
        refMyStudents.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot sData) {
                MyUtils.logThis(sData.toString());
                progressDialog.hide();
                progressDialog.dismiss();

                // With no students the counters and maps keep their old values and no adapter is
                // built, so only the toast appears.
                if (!sData.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    // Counters and maps are reset before the loop, so a reload after a deletion
                    // starts from zero.
                    toReadStudent = 0;
                    readStudentShortProfile = 0;
                    mapKeyName = new HashMap<>();
                    mapKeyImage = new HashMap<>();
                    mapKeyProgramme = new HashMap<>();
                    mapKeyCenter = new HashMap<>();

                    for (DataSnapshot it : sData.getChildren()
                    ) {
                        // toReadStudent is raised before this student's read is started.
                        toReadStudent++;
                        String studentKey = it.getKey();
                        String studentCenter = it.getValue(String.class);
                        readStudentShortProfile(studentKey, studentCenter);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The adapter listens to the same students node, so its rows follow that node, while the row
     * text comes from the maps filled earlier.
     */
    private void setupStudentsAdapter() {

        FirebaseRecyclerOptions<String> myStudentsOptions =
                new FirebaseRecyclerOptions.Builder<String>()
                        .setQuery(refMyStudents, String.class)
                        .build();

        // Setup runs again after each reload, so the previous adapter's listener is stopped before
        // it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<String, SearchStudentViewHolder>(myStudentsOptions) {
            @Override
            public SearchStudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_search_student, parent, false);
                return new SearchStudentViewHolder(view);
            }

            @SuppressLint("SetTextI18n")
            @Override
            protected void onBindViewHolder(@NonNull SearchStudentViewHolder holder, int i, @NonNull final String studentCenter) {

                // The adapter's item is the center string; the student key comes from the row's
                // database reference.
                final String studentKey = getRef(i).getKey();
                holder.textViewName.setText(mapKeyName.get(studentKey));
                holder.textViewCenter.setText(mapKeyCenter.get(studentKey));
                // For a key missing from the map, get returns null and null + "" shows the text
                // "null", while the name and center views are set to null and show no text.
                holder.textViewProgramme.setText(mapKeyProgramme.get(studentKey) + "");

                // Reset to the default first because holders are reused; otherwise a row without
                // an image would keep the previous row's picture.
                holder.imageViewImage.setImageResource(R.drawable.ic_student_male); // default
                if (mapKeyImage.get(studentKey) != null && !mapKeyImage.get(studentKey).equals("")) {
                    MyUtils.loadThumbnailGlide(context, holder.imageViewImage, mapKeyImage.get(studentKey));
                }

                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the chosen student and center in LocalDB before opening the
                        // dashboard.
                        localDB.setDefaultStudentCenter(studentCenter);
                        localDB.setDefaultStudent(studentKey);
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        startActivity(intent);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Runs on each onStart registration, so the student list is read again each time
                // the screen returns.
                if (firebaseAuth.getCurrentUser() != null) {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                   readUserStudents();
                } else {
                    // Signed out: hides the dialog and replaces this screen with OutActivity.
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ones not handled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            if (item.getItemId() == R.id.action_add) {

                Intent intent = new Intent(context, SearchStudentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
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
    protected void onDestroy() {
        // Clears Glide's memory cache and stops the adapter's database listener before the
        // activity is destroyed.
        Glide.get(this).clearMemory();
        if (adapter != null) {
            adapter.stopListening();
        }
        super.onDestroy();
    }
}
