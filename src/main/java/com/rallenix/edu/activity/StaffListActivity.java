/*
 * Shows the center's staff as a list that rebuilds whenever profile_short changes. readStaff
 * attaches a ValueEventListener, and each result builds a fresh StaffRecyclerAdapter with its own
 * tap handler. onDestroy detaches that listener through the stored staffRef and staffListener. The
 * center key comes from the LocalDB that init creates, so init must run before readStaff.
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
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StaffModelShort;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the staff of the current center from center/<center>/staff/profile_short. A tap opens
 * StaffAuthorizationActivity for that staff member, with the staff key as "key".
 */
public class StaffListActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Kept together with staffListener so that onDestroy can remove the listener; both stay null
     * until readStaff runs.
     */
    private DatabaseReference staffRef;
    private ValueEventListener staffListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_list);
        init();
        readStaff();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void readStaff() {
        staffRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("profile_short");
        // addValueEventListener returns the listener it was given, and it is stored for removal;
        // the listener fires once with the current data and again on every change.
        staffListener = staffRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An empty node only shows a toast; the code goes on to set an empty
                        // adapter, which clears any list shown before.
                        if (!dataSnapshot.hasChildren())
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        ArrayList<StaffModelShort> staffList = new ArrayList<>();
                        for (DataSnapshot snapStaff : dataSnapshot.getChildren()) {
                            StaffModelShort staff = snapStaff.getValue(StaffModelShort.class);
                            // The key is not part of the stored value, so it is taken from the
                            // snapshot; the tap handler passes it on.
                            staff.key = snapStaff.getKey();
                            staffList.add(staff);
                        }
                        // The adapter copies the list when it is built, so each result gets a new one.
                        StaffRecyclerAdapter adapter = new StaffRecyclerAdapter(context, staffList, false);
                        adapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View v, StaffModelShort staff, int pos) {
                                Intent intent = new Intent(context, StaffAuthorizationActivity.class);
                                // StaffAuthorizationActivity receives the staff key under the
                                // extra name "key".
                                intent.putExtra("key", staff.key);
                                startActivity(intent);
                            }
                        });
                        recyclerView.setAdapter(adapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Errors are only logged; the list stays as it was last shown.
                        MyUtils.logThis(databaseError.getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Both are null if readStaff never attached a listener, so the null check avoids a removal
        // call with nothing to remove.
        if (staffRef != null && staffListener != null)
            staffRef.removeEventListener(staffListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
