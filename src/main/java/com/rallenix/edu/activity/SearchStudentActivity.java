/*
 * Searching checks both fields, reads every short profile of the typed center in one call, and
 * keeps the matches in two parallel lists: students for the adapter and studentKeys for their
 * database keys. showStudents sets a new adapter whose rows, when tapped, pass their key and
 * center to linkStudent. linkStudent writes the link, and only after the write succeeds does it
 * store the student and center as defaults in LocalDB and start the dashboard. The options menu
 * adds Sign out, and Up sends a staff account to the staff dashboard.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StudentSearchRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.SearchStudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Finds a student of a center by admission ID or contact number in
 * center/<center>/student/profile_short and, on a tap, links it to the signed-in user as
 * user/<uid>/students/<studentKey> = <center>, then opens the student dashboard on that student.
 */
public class SearchStudentActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    /**
     * Read once in init; linkStudent writes under this user's uid.
     */
    private FirebaseUser firebaseUser;
    /**
     * Can be cancelled with back, but the pending read or write still finishes and its handler
     * still runs.
     */
    private ProgressDialog progressDialog;
    private EditText editTextCenter, editTextSearch;
    private Button buttonSearch;
    private RecyclerView recyclerView;

    /**
     * The matched students' keys, in the same order as the adapter's rows.
     */
    private ArrayList<String> studentKeys = new ArrayList<>();
    /**
     * Parallel to studentKeys: index i in both lists describes the same student. Both lists are
     * replaced together on each search.
     */
    private ArrayList<SearchStudentModel> students = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_student);
        init();
        // Set after init, which looks up buttonSearch.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchStudent();
            }
        });
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = SearchStudentActivity.this;
        localDB = new LocalDB(context);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        editTextCenter = findViewById(R.id.editTextCenter);
        // Prefilled from the center code resource; the user can edit it to search another center.
        editTextCenter.setText(getString(R.string.center_code));
        editTextSearch = findViewById(R.id.editTextSearch);
        buttonSearch = findViewById(R.id.buttonSearch);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Reads the center's short profiles once and lists those whose ID or contact equals the typed
     * text.
     */
    private void searchStudent() {
        final String center = editTextCenter.getText().toString().trim();
        final String text = editTextSearch.getText().toString().trim();
        // The checks stop at the first empty field, so if both are empty only the center field is
        // marked.
        if (TextUtils.isEmpty(center)) {
            editTextCenter.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(text)) {
            editTextSearch.setError(getString(R.string.error_field_required));
            return;
        }
        MyUtils.showProgress(context, progressDialog);
        // Downloads the whole profile_short node of the typed center and filters it on the device.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(center).child("student").child("profile_short")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        // Fresh lists for every search, so no results from an earlier search
                        // remain.
                        studentKeys = new ArrayList<>();
                        students = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // Maps each child onto StudentShortModel's fields.
                            StudentShortModel student = snapshot.getValue(StudentShortModel.class);
                            // The typed text is trimmed. The ID match ignores case while the
                            // contact match is exact, so typing ab12 matches ID AB12, but a
                            // contact must be typed exactly as stored.
                            if (text.equalsIgnoreCase(student.getId()) || text.equals(student.getContact())) {
                                SearchStudentModel model = new SearchStudentModel();
                                model.setName(student.getName());
                                model.setCenter(center);
                                model.setProgramme(student.getCourseName() + " - " + student.getBatchName());
                                model.setImage(student.getImage());
                                students.add(model);
                                studentKeys.add(snapshot.getKey());
                            }
                        }
                        // Even with no matches the list is still shown, so the results of an
                        // earlier search are replaced by an empty list.
                        if (students.isEmpty()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        }
                        showStudents();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showStudents() {
        // The adapter reports no taps, so each bound row gets its own click listener here.
        recyclerView.setAdapter(new StudentSearchRecyclerAdapter(context, students, false) {
            @Override
            public void onBindViewHolder(@NonNull SearchStudentViewHolder holder, final int position) {
                // The base class fills the row; only the tap handling is added here.
                super.onBindViewHolder(holder, position);
                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // studentKeys and the adapter's rows share the same order, so the same
                        // position gives this row's key. The center is the searched one, which was
                        // put on each model.
                        linkStudent(studentKeys.get(position), getItem(position).getCenter());
                    }
                });
            }
        });
    }

    /**
     * Writes the link the dashboards read (student key to center), makes the student the default
     * and opens the student dashboard.
     */
    private void linkStudent(final String studentKey, final String center) {
        // The value is the center, under the student's key. Linking the same student again
        // overwrites the same entry, so it never appears twice.
        MyUtils.showProgress(context, progressDialog);
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("students").child(studentKey)
                .setValue(center)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        // Defaults change only after the write succeeds, so a failed link leaves
                        // the previous defaults in place.
                        localDB.setDefaultStudentCenter(center);
                        localDB.setDefaultStudent(studentKey);
                        Intent intent = new Intent(context, UserDashboardActivity.class);
                        // Activities above an existing student dashboard in the task are cleared
                        // instead of a second dashboard being stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen has no drawer: an account without students signs out here.
        menu.add(Menu.NONE, R.id.nav_logout, Menu.NONE, "Sign out");
        // Returning true is what makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_logout) {
            // Signs out of Firebase before starting OutActivity, which then sits with this screen
            // finished beneath it.
            FirebaseAuth.getInstance().signOut();
            startActivity(new Intent(context, OutActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // A staff account with no students of its own lands here when the app reopens; Up
            // takes it to the staff home.
            if (localDB.getIsStaffAccount()) {
                startActivity(new Intent(context, StaffDashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes in both cases; for an account that is not staff, Up just shows whatever
            // screen is below.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Hides the dialog if the screen closes while a search or link is still pending.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
