/*
 * Shows the student's stoppage, fare and vehicle by chaining reads under one transport reference.
 * The chain reads the attendee's stoppage key, then that stoppage's node, then the whole vehicle
 * list, which is scanned for a matching route. The progress dialog opened in readStoppage stays up
 * across the chain. It is dismissed in readVehicle, or at whichever step stops or is cancelled.
 * The Track button starts hidden and is shown, with its click handler, only when the matched
 * vehicle has a non-empty tracking value.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The student's transport, opened from the dashboard's transport card. The stoppage key is read
 * from center/<center>/transport/attendees/<student>/stoppage, its name, fare and route from
 * transport/stoppage/<key>, and the vehicle from the first transport/vehicle child on that route.
 * Track opens the vehicle's tracking URL in WebViewActivity when it has one.
 */
public class UserTransportActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Filled step by step as the chain advances; each keeps its layout text if the chain stops
     * before reaching it.
     */
    private TextView textViewStoppage, textViewFare, textViewVehicle;
    private Button buttonTrack;
    /**
     * The center's transport subtree, shared by every read in the chain.
     */
    private DatabaseReference refTransport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_transport);
        init();
        readStoppage();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Transport");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        textViewStoppage = findViewById(R.id.textViewStoppage);
        textViewFare = findViewById(R.id.textViewFare);
        textViewVehicle = findViewById(R.id.textViewVehicle);
        buttonTrack = findViewById(R.id.buttonTrack);
        // Hidden up front, so it stays hidden unless readVehicle finds a vehicle that has
        // tracking.
        buttonTrack.setVisibility(View.GONE);

        refTransport = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("transport");
        // Syncing the whole transport subtree keeps the attendee, stoppage and vehicle nodes all
        // cached for the single-value reads.
        refTransport.keepSynced(true);
    }

    private void readStoppage() {
        progressDialog.show();
        // This read returns one string, the student's stoppage key, which drives every later step.
        refTransport.child("attendees").child(localDB.getDefaultStudent()).child("stoppage")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        String stoppageKey = dataSnapshot.getValue(String.class);
                        // A student without a stoppage ends the chain here, and the fare and
                        // vehicle views are left untouched.
                        if (stoppageKey == null) {
                            progressDialog.dismiss();
                            textViewStoppage.setText(getString(R.string.nothing_to_show));
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Runs only once the stoppage key is known; the dialog is left up, because
                        // readVehicle still follows.
                        refTransport.child("stoppage").child(stoppageKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapStoppage) {
                                textViewStoppage.setText("Stoppage : " + snapStoppage.child("name").getValue(String.class));
                                // The fare is read untyped, so a stored number or a stored string
                                // prints the same way, e.g. 500 gives "Fare : 500 Rs/mo".
                                textViewFare.setText("Fare : " + snapStoppage.child("fare").getValue() + " Rs/mo");
                                // String.valueOf turns the route into text, so a numeric route
                                // such as 3 becomes "3" and can be compared with vehicles' routes
                                // read the same way.
                                readVehicle(String.valueOf(snapStoppage.child("route").getValue()));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Vehicles name their route as stoppages do; the first vehicle on the stoppage's route is
     * shown.
     */
    private void readVehicle(final String routeKey) {
        // Reads every vehicle and filters by route on the device, since the route is compared as
        // text.
        refTransport.child("vehicle").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Dismissed before the scan, because no read follows this one whether a vehicle
                // matches or not.
                progressDialog.dismiss();
                for (DataSnapshot snapVehicle : dataSnapshot.getChildren()) {
                    // Both sides go through String.valueOf, so a route stored as 3 on one node and
                    // "3" on the other still match.
                    if (!routeKey.equals(String.valueOf(snapVehicle.child("route").getValue())))
                        continue;
                    String vehicleName = snapVehicle.child("vehicleName").getValue(String.class);
                    String vehicleNo = snapVehicle.child("vehicleNo").getValue(String.class);
                    final String tracking = snapVehicle.child("tracking").getValue(String.class);
                    MyUtils.logThis(snapVehicle.getKey() + " , " + tracking + " , " + vehicleName + " , " + vehicleNo);

                    textViewVehicle.setText("Vehicle : " + vehicleName + " (" + vehicleNo + ")");
                    // A null or empty tracking value leaves the button hidden, so Track never
                    // opens WebViewActivity without a URL.
                    if (tracking != null && tracking.length() > 0) {
                        buttonTrack.setVisibility(View.VISIBLE);
                        buttonTrack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", tracking);
                                startActivity(intent);
                            }
                        });
                    }
                    // Stops at the first match, so later vehicles on the same route are never
                    // shown.
                    return;
                }
                // Reached only when no vehicle's route equals the stoppage's route, including when
                // there are no vehicles at all.
                textViewVehicle.setText("Vehicle : not assigned");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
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
