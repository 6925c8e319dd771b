/*
 * Attaches one persistent value listener to the admissions node in onCreate. Both the reference
 * and the listener are kept in fields so onDestroy can detach them. Each change rebuilds the whole
 * list from the snapshot and installs a new adapter, so the rows always match the node as it
 * stands. The adapter is an anonymous subclass that keeps the parent's binding and then swaps the
 * row's click target.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ListAdmissionsAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.AttendeeViewHolder;
import com.rallenix.edu.model.StudentModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the admission enquiries of the current center, center/<center>/student/admissions, in
 * ListAdmissionsAdapter rows. A tap opens AdmissionEnquiryActivity with the enquiry key as "key",
 * where the enquiry is approved or rejected; the list follows the node, so a handled enquiry
 * leaves it.
 */
public class AdmissionListActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private RecyclerView recyclerView;
    /**
     * Kept with admissionsListener so the same pair can be removed in onDestroy.
     */
    private DatabaseReference admissionsRef;
    private ValueEventListener admissionsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission_list);
        init();
        readAdmissions();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void readAdmissions() {
        admissionsRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("admissions");
        // The listener stays attached while the activity lives, so it fires once with the current
        // data and again on every add, change or removal under this node.
        admissionsListener = admissionsRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An empty node shows a toast but still goes on to set an empty adapter,
                        // which clears any rows left from the previous update.
                        if (!dataSnapshot.hasChildren())
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        ArrayList<StudentModel> enquiries = new ArrayList<>();
                        // Children come in key order, and push keys are time-ordered, so the
                        // oldest enquiry is listed first.
                        for (DataSnapshot snapEnquiry : dataSnapshot.getChildren()) {
                            StudentModel enquiry = snapEnquiry.getValue(StudentModel.class);
                            // The key is not part of the stored value, so it is copied onto the
                            // model for the row's tap to send.
                            enquiry.key = snapEnquiry.getKey();
                            enquiries.add(enquiry);
                        }
                        // The adapter's own tap opens the student profile, so each row's tap is
                        // replaced after binding with one that opens the enquiry.
                        recyclerView.setAdapter(new ListAdmissionsAdapter(context, enquiries) {
                            @Override
                            public void onBindViewHolder(@NonNull AttendeeViewHolder holder, int index) {
                                super.onBindViewHolder(holder, index);
                                // Read at bind time and captured as final, so each listener keeps
                                // its own row's key even when holders are recycled.
                                final String key = getItem(index).key;
                                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, AdmissionEnquiryActivity.class);
                                        intent.putExtra("key", key);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A cancelled read, such as a permission denial, is only logged; the list
                        // keeps what it last showed.
                        MyUtils.logThis(databaseError.getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The null checks matter only if readAdmissions never ran; removing the listener stops
        // updates reaching a destroyed activity.
        if (admissionsRef != null && admissionsListener != null)
            admissionsRef.removeEventListener(admissionsListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the list; the listener is detached in onDestroy.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
