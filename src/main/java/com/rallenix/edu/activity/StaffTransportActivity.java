/*
 * Shows staff the transport vehicles of a center in a spinner; choosing one loads that vehicle's
 * tracking address in a WebView and subscribes to the stoppages on its route, listing their names
 * and fares in a bottom sheet. onCreate runs init first because every later step uses the views,
 * lists, LocalDB and progress dialog it creates. readTransport then fills vehicleMaster and the
 * two parallel key and name lists, which the spinner listener reads by position. An auth listener
 * sends a signed-out user to login and, on the first signed-in callback, starts a live read of the
 * user record that renders the drawer. Live listeners are kept in fields so they can be detached
 * on a new selection or in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.HelloWebViewClient;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaffTransportActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private Context context;
    private Menu navMenu;
    private Menu optionsMenu;
    private DrawerLayout drawer;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics firebaseAnalytics;

    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Boolean authFlag = false;
    /**
     * Snapshot of every vehicle child from readTransport; the spinner listener reads route,
     * tracking, vehicleName and vehicleNo from it by key, so it must be set before a selection is
     * handled.
     */
    private DataSnapshot vehicleMaster;
    /**
     * Kept index-aligned with allVehicleKey: entry i in both lists comes from the same vehicle
     * child, and the spinner position indexes both.
     */
    private List<String> allVehicleName;
    private List<String> allVehicleKey;
    /**
     * Target of the save button; while it is null the save handler only shows a toast and writes
     * nothing.
     */
    private DatabaseReference databaseReferenceTransportRoute;
    private GoogleMap mMap;
    /**
     * Points written by the save button as marker1000, marker1001 and so on; emptied together with
     * the map by the clear button.
     */
    private ArrayList<LatLng> markerPoints;
    /**
     * Query and listener are stored as a pair so the listener can be removed from the same query
     * it was added to.
     */
    private Query stoppageQuery;
    private ValueEventListener stoppageListener;
    /**
     * Same pairing for the live user-record listener, removed in onDestroy.
     */
    private DatabaseReference userReference;
    private ValueEventListener userListener;

    private Spinner spinnerBusRoutes;
    private WebView webViewTransport;
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView bottomSheetHeading;
    private TextView textViewTransportFare;
    private TextView textViewTransportName;

    Boolean flagMapInteraction = false;
    boolean flagRoutesReady = false;
    boolean flagMapsReady = false;

    Bitmap bitmap;
    Marker busMarker;
    int mPosition;
    BitmapDescriptor icon;

    private Button buttonSave;
    private Button buttonClear;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_transport);

        // init must come first: the listeners, readTransport and the drawer setup all dereference
        // fields it assigns.
        init();
        setOnClickListeners();
        readTransport();
        setupNavigationDrawer();
        setupAuthStateListener();
    }

    /**
     * Reads center/<center>/transport/vehicle once, fills the vehicle lists and spinner, then
     * chains a one-time read of the stoppage node.
     */
    private void readTransport(){
        DatabaseReference databaseReferenceTransport = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("transport").child("vehicle");
        // keepSynced makes Firebase keep this path cached and synced locally, so the single read
        // can be answered from the local copy.
        databaseReferenceTransport.keepSynced(true);
        databaseReferenceTransport.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stored before the exists check so the spinner listener always has the latest
                // snapshot to read from.
                vehicleMaster = dataSnapshot;
                if(vehicleMaster.exists()) {
                    // Keys and names are appended at the same index; children k1 named Bus A and
                    // k2 named Bus B give keys [k1, k2] and names [Bus A, Bus B], so spinner
                    // position 1 maps to k2. A child with no vehicleName still adds a null name,
                    // which keeps the indexes aligned.
                    for (DataSnapshot ds : vehicleMaster.getChildren()) {
                        String key = ds.getKey();
                        String vehicleName = ds.child("vehicleName").getValue(String.class);
                        allVehicleKey.add(key);
                        allVehicleName.add(vehicleName);
                        // Creating adapter for spinner
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, allVehicleName);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // attaching data adapter to spinner
                        spinnerBusRoutes.setAdapter(dataAdapter);
                    }
                    // The dialog is dismissed in both branches, so loading ends whether or not any
                    // vehicle exists.
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                // Runs after either branch, and reads under getDefaultStudentCenter rather than
                // the getCenter path used for vehicles; its cancel handler only dismisses the
                // dialog.
                DatabaseReference databaseReferenceStoppage = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("stoppage");
                databaseReferenceStoppage.keepSynced(true);
                databaseReferenceStoppage.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Long fare = dataSnapshot.child("fare").getValue(Long.class);
                        String stoppageName = dataSnapshot.child("name").getValue(String.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                    }
                });
            }

            // On a failed vehicle read the error text is shown and the stoppage read is never
            // started.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Wires the bottom sheet, spinner and both buttons; relies on init having found every view.
     */
    private void setOnClickListeners() {
        // Keeps the heading text in step with the sheet state for drags as well as taps.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetHeading.setText(getString(R.string.available_vehicles));
                } else {
                    bottomSheetHeading.setText(getString(R.string.expand_for_vehicles));
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        bottomSheetHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the expanded state collapses; any other state, such as collapsed or
                // half-dragged, expands.
                if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    bottomSheetHeading.setText(getString(R.string.expand_for_vehicles));
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheetHeading.setText(getString(R.string.available_vehicles));
                }
            }
        });
        // The sheet starts expanded with the matching heading.
        bottomSheetHeading.setText(getString(R.string.available_vehicles));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        spinnerBusRoutes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                flagRoutesReady = true;
                // Position comes from the spinner whose adapter wraps allVehicleName, so it
                // indexes the aligned key list.
                String vehicleMasterKey = allVehicleKey.get(position);
                // The route value links the vehicle to stoppages whose route child equals it.
                String routeKey = vehicleMaster.child(vehicleMasterKey).child("route").getValue().toString();
                String trackingKey = vehicleMaster.child(vehicleMasterKey).child("tracking").getValue(String.class);
                String vehicleName = vehicleMaster.child(vehicleMasterKey).child("vehicleName").getValue(String.class);
                String vehicleNo = vehicleMaster.child(vehicleMasterKey).child("vehicleNo").getValue(String.class);

                MyUtils.logThis(vehicleMasterKey + " , " + trackingKey + " , " + vehicleName  + " , " + vehicleNo);

                // The tracking field is loaded directly as a URL; a non-empty value enables
                // JavaScript, wide viewport and zoom first, while a missing or empty one blanks
                // the view and tells the user.
                if(trackingKey!=null && trackingKey.length()>0){
                    webViewTransport.getSettings().setJavaScriptEnabled(true);
                    webViewTransport.getSettings().setLoadWithOverviewMode(true);
                    webViewTransport.getSettings().setUseWideViewPort(true);
                    webViewTransport.getSettings().setBuiltInZoomControls(true);
                    webViewTransport.getSettings().setPluginState(WebSettings.PluginState.ON);
                    webViewTransport.setWebViewClient(new HelloWebViewClient());
                    webViewTransport.loadUrl(trackingKey);
                } else {
                    webViewTransport.loadUrl("about:blank");
                    Toast.makeText(context, "Tracking not linked for this vehicle", Toast.LENGTH_LONG).show();
                }
                // Stoppages under the default student center are filtered by route; a vehicle with
                // route r1 gets only stoppages whose route child is r1.
                Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                        .child("transport").child("stoppage").orderByChild("route").equalTo(routeKey);
                query.keepSynced(true);
                // The previous vehicle's listener is removed before replacement; otherwise the
                // older route would keep writing its stoppages into the same two text views.
                if (stoppageQuery != null) {
                    stoppageQuery.removeEventListener(stoppageListener);
                }
                // This listener stays attached until another vehicle is selected or the screen is
                // destroyed, so any change to the matching stoppages redraws the two text views.
                stoppageQuery = query;
                stoppageListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Builds two newline-separated columns that line up row by row; stoppages
                        // Gate at 500 and Market at 700 give names "Gate\nMarket\n" and fares ":
                        // 500 Rs/mo\n: 700 Rs/mo\n".
                        if (dataSnapshot.hasChildren()) {
                            String strFare = "";
                            String strNames = "";
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                strFare = strFare + ": " + ds.child("fare").getValue() + " Rs/mo\n";
                                strNames = strNames + ds.child("name").getValue() + "\n";
                            }
                            textViewTransportName.setText(strNames);
                            textViewTransportFare.setText(strFare);
                        } else {
                            textViewTransportName.setText(getString(R.string.nothing_to_show));
                            textViewTransportFare.setText("");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a cancelled query both columns are cleared so stale stoppages from
                        // earlier data are not left on screen.
                        textViewTransportName.setText("");
                        textViewTransportFare.setText("");
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                };
                // Attached only after both fields hold the new pair, so the next selection or
                // onDestroy removes exactly this listener.
                query.addValueEventListener(stoppageListener);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a route reference there is nowhere to write, so the handler stops before
                // building any update.
                if (databaseReferenceTransportRoute == null) {
                    Toast.makeText(context, "Select a route first", Toast.LENGTH_LONG).show();
                    return;
                }
                Map<String, Object> childUpdates = new HashMap<>();
                // Each point becomes one child keyed by its index plus 1000; the third point, i =
                // 2, goes to "/marker1002/". Suffixes keep four digits up to i = 8999, so the keys
                // sort in list order as strings.
                for (int i = 0; i < markerPoints.size(); i++) {
                    Map<String, Object> postValues = new HashMap<>();
                    postValues.put("latitude", markerPoints.get(i).latitude);
                    postValues.put("longitude", markerPoints.get(i).longitude);
                    childUpdates.put("/marker" + ((i) + 1000) + "/", postValues);
                }
                // updateChildren writes only the listed children; other children of the route node
                // are left as they are.
                databaseReferenceTransportRoute.updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Toast.makeText(context, "saved", Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(context, "failure", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the map overlays and the local point list only; markers already saved in
                // the database stay.
                mMap.clear();
                markerPoints.clear();
            }
        });

    }

    /**
     * Creates the shared state and finds every view used later; progress dialog and lists must
     * exist before any callback runs.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);

        MyUtils.internetStateListener(context);
        markerPoints = new ArrayList<>();
        allVehicleName = new ArrayList<>();
        allVehicleKey = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Loading progress dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Bus image decoded once from resources and kept in the bitmap field.
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bus);

        buttonSave = findViewById(R.id.buttonSave);
        buttonClear = findViewById(R.id.buttonClear);
        spinnerBusRoutes = findViewById(R.id.spinnerBusRoutes);
        // BottomSheetBehavior.from requires the view to carry a bottom sheet behavior inside a
        // CoordinatorLayout and throws otherwise.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheetHeading = findViewById(R.id.bottomSheetHeading);
        textViewTransportFare = findViewById(R.id.textViewTransportFare);
        textViewTransportName = findViewById(R.id.textViewTransportName);
        webViewTransport = findViewById(R.id.webViewTransport);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    // Private methods
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    private void setupNavigationDrawer() {
        // Set navigation view click listener
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's drawer icon to the drawer; syncState matches the icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);

        // Item clicks go back to this activity's onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // Access menu items (For Navigation Drawer)
        navMenu = navigationView.getMenu();
    }

    // Authentication Listener for session validation
    private void setupAuthStateListener() {
        // Firebase calls this once on registration and again on each sign-in change, so a
        // signed-out user is redirected straight away.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    // FirebaseUser is logged out
                    Intent i = new Intent(context, LoginActivity.class);
                    // CLEAR_TOP together with finish removes this screen, so back from login does
                    // not return to it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    // FirebaseUser is logged in
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag makes readUser attach its listener only once, although the callback
                    // can fire several times while signed in.
                    if(firebaseUser != null && authFlag==false) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    // For navigation drawer
    private void readUser() {
        DatabaseReference databaseReferenceUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user")
                .child(firebaseUser.getUid());
        databaseReferenceUser.keepSynced(true);
        userReference = databaseReferenceUser;
        userListener = databaseReferenceUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Without an authorization entry for the current center the drawer is left as it
                // is, but the dialog is still dismissed.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                    MyUtils.logThis("readUser");
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying up after the screen leaves the foreground.
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Each live listener is removed from the reference it was added to; the null checks cover
        // a screen closed before any vehicle was selected or user read began.
        if (stoppageQuery != null) {
            stoppageQuery.removeEventListener(stoppageListener);
        }
        if (userReference != null) {
            userReference.removeEventListener(userListener);
        }
        // Removing the auth listener stops it from starting activities or calling finish on this
        // destroyed screen.
        firebaseAuth.removeAuthStateListener(authStateListener);
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    // Navigation Drawer Selection
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onNavigationItemSelected(MenuItem navigationItem) {
        // Navigation itself is handed to MyUtils with the shared analytics, toolbar and auth
        // objects; returning true marks the item as handled.
        MyUtils.navigate(navigationItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        //close navigation drawer
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

}
