/*
 * Lets a signed-in user mark one day's attendance for every staff member of the center held in
 * LocalDB, stored in Firebase Realtime Database. Pressing Show reads the short staff profiles and
 * lists them. It then queries each staff member's records for that day; once all those queries
 * have answered, staff already marked present are preselected. Submit writes one present or absent
 * record per staff member in a single multi-path update, and only after that succeeds does it
 * write one notification entry per staff member. An auth state listener supplies the signed-in
 * user, loads the drawer rights once, and leaves for OutActivity on sign-out.
 */
package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.StaffRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.NotificationModel;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class StaffAttendanceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private Context context;
    private LocalDB localDB;
    private DrawerLayout drawer;
    private Menu navMenu;
    private ProgressDialog progressDialog;
    /**
     * Date chosen in the picker; it starts at the current moment, and the picker changes only
     * year, month and day, so its time of day stays as it was.
     */
    private Calendar calendarDOA=Calendar.getInstance();
    private EditText editTextDOA;
    private Button buttonShow,buttonSubmit,buttonSelectNone,buttonSelectAll;
    private TextView textViewSummary;
    private RecyclerView recyclerViewAttendees;
    private CheckBox checkBoxNotifications,checkBoxSmsPresent,checkBoxSmsAbsent;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Staff rows from the latest Show read, in the order Firebase returned them; adapter positions
     * index into this list when Submit turns the selection into keys.
     */
    private ArrayList<StaffModelShort> attendeeList=new ArrayList<>();
    private StaffRecyclerAdapter attendeesAdapter;
    /**
     * readCount counts per-staff attendance queries that have answered and totalAttendees the
     * staff listed; showGeneration rises on every Show read so answers from an older read can be
     * recognised and dropped.
     */
    private int readCount=0,totalAttendees=0,showGeneration=0;
    /**
     * Staff key to whether that day's record says present; every listed staff member is first put
     * as false, so a lookup for a listed key never yields null.
     */
    private Map<String, Boolean> mapKeyAttendance=new HashMap<>();
    /**
     * Staff key to the push key of that day's existing record; a staff member missing here gets a
     * new key on Submit, so submitting the same day again overwrites rather than adds.
     */
    private Map<String, String> mapKeyAttendanceKey=new HashMap<>();
    /**
     * Notification entries built on Submit and written by notifyUsers after the attendance update
     * succeeds.
     */
    private Map<String, Object> updatesNotification;
    /**
     * Midnight of the chosen day in the CST zone, in milliseconds; null until the first Show, and
     * Submit refuses until then because the list is still empty.
     */
    Long dateOfAttendance;
    /**
     * Guards readUser so the user listener is attached only once, although the auth listener fires
     * again on each onStart.
     */
    private Boolean authFlag=false;
    /**
     * Kept with userListener so onDestroy can detach the persistent listener.
     */
    private DatabaseReference userReference;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_attendance);
        // init must run first, because the later setup steps use the views and Firebase instances
        // it looks up.
        init();
        setupNavigationDrawer();
        setOnClickListeners();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        context=this;
        localDB=new LocalDB(context);
        // Shown here and dismissed by readUser's callback once the user record has loaded or
        // failed.
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        toolbar=findViewById(R.id.toolbar);
        editTextDOA=findViewById(R.id.editTextDOA);
        // Default date is today. Show parses this text back with MyUtils.getLongDate, so the text,
        // not calendarDOA, is the date Show uses.
        editTextDOA.setText(MyUtils.getSimpleDate(System.currentTimeMillis()));
        buttonShow=findViewById(R.id.buttonShow);
        buttonSubmit=findViewById(R.id.buttonSubmit);
        buttonSelectAll=findViewById(R.id.buttonSelectAll);
        buttonSelectNone=findViewById(R.id.buttonSelectNone);
        recyclerViewAttendees=findViewById(R.id.recyclerViewAttendees);
        textViewSummary=findViewById(R.id.textViewSummary);
        checkBoxNotifications=findViewById(R.id.checkBoxNotifications);
        checkBoxSmsPresent=findViewById(R.id.checkBoxSmsPresent);
        checkBoxSmsAbsent=findViewById(R.id.checkBoxSmsAbsent);
        firebaseAuth=FirebaseAuth.getInstance();
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        attendeeList=new ArrayList<>();
        recyclerViewAttendees.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewAttendees.setHasFixedSize(true);
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewAttendees.addItemDecoration(itemDecor);
        // Placeholder over an empty list, not attached to the RecyclerView; Show replaces it, and
        // Select All/None act on it until then.
        attendeesAdapter = new StaffRecyclerAdapter(context, attendeeList, true);
    }

    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The picker's month is zero-based like Calendar.MONTH, so it is passed straight
            // through.
            calendarDOA.set(year,month,dayOfMonth);
            editTextDOA.setText(MyUtils.getSimpleDate(calendarDOA.getTimeInMillis()));
        }};

    private void setOnClickListeners() {
        editTextDOA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker on the date last chosen.
                DatePickerDialog datePickerDialog=new DatePickerDialog(context,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, onDateSetListener,
                        calendarDOA.get(Calendar.YEAR),calendarDOA.get(Calendar.MONTH),calendarDOA.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonSubmit.setEnabled(true);
                progressDialog.show();
                long longDate=MyUtils.getLongDate(editTextDOA.getText().toString());
                GregorianCalendar gc=new GregorianCalendar();
                gc.setTimeInMillis(longDate);
                // The zone is set after the instant, so the hour, minute and second fields that
                // follow are cleared in CST, giving midnight of the day the parsed instant falls
                // on in that zone.
                gc.setTimeZone(TimeZone.getTimeZone("CST"));
                gc.set(Calendar.HOUR_OF_DAY,0);
                gc.set(Calendar.MINUTE,0);
                gc.set(Calendar.SECOND,0);
                dateOfAttendance=gc.getTimeInMillis();
                // endTime is one millisecond before the next midnight, so the inclusive day query
                // covers the whole day; on a 24-hour day that is start + 86,399,999 ms.
                gc.add(Calendar.DATE ,1);
                final Long endTime=gc.getTimeInMillis()-1;
                // Resets list, counters and maps before the read starts; the callback resets them
                // again before filling them.
                attendeeList=new ArrayList<>();
                attendeesAdapter.notifyDataSetChanged();
                totalAttendees=0;readCount=0;
                mapKeyAttendance=new HashMap<>();
                mapKeyAttendanceKey=new HashMap<>();
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getCenter()).child("staff").child("profile_short");
                // keepSynced keeps this path cached locally, so the read can be answered from the
                // cache when offline.
                databaseReference.keepSynced(true);
                // The list is read once per button press.
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DataSnapshot ds;StaffModelShort tempModel;
                        // Raising showGeneration before issuing the per-staff queries stamps them
                        // with the new generation; answers to queries from an earlier Show then
                        // fail the generation check and are dropped.
                        attendeeList=new ArrayList<>();totalAttendees=0;readCount=0;showGeneration++;
                        mapKeyAttendance=new HashMap<>();mapKeyAttendanceKey=new HashMap<>();
                        for(Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator(); iterator.hasNext();) {
                            // The snapshot key is copied into the model because it is not part of
                            // the stored value and is needed for every attendance path.
                            ds=iterator.next();tempModel = ds.getValue(StaffModelShort.class);tempModel.key=ds.getKey();
                            attendeeList.add(tempModel);totalAttendees++;mapKeyAttendance.put(tempModel.key,false);
                            // One query per staff member; each answer raises readCount, and the
                            // last one triggers preselection. With no staff, no query is issued,
                            // so the summary is left unchanged.
                            getStaffAttendance(tempModel.key,dateOfAttendance,endTime);
                        }
                        // A new adapter is built over the new list, so the selection starts afresh
                        // for this read.
                        attendeesAdapter =new StaffRecyclerAdapter(context, attendeeList,true);
                        recyclerViewAttendees.setAdapter(attendeesAdapter);
                        attendeesAdapter.setOnClickListener(new StaffRecyclerAdapter.ClickListener() {
                            @Override
                            public void onItemClick(View view, StaffModelShort obj, int pos) {
                                // Tapping a row flips present/absent; the summary is recomputed
                                // from the selected count, e.g. 5 staff with 3 selected gives
                                // Present 3, Absent 2.
                                attendeesAdapter.toggleSelection(pos);
                                textViewSummary.setText(String.valueOf("Total : "+totalAttendees+"\nPresent : " +attendeesAdapter.getSelectedItemCount()+
                                        "\nAbsent : "+(totalAttendees-attendeesAdapter.getSelectedItemCount())));
                            }
                        });
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(context,"Error",databaseError.getMessage(),null);
                    }
                });
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // attendeeList is empty before the first Show and when the center has no staff,
                // which also keeps a null dateOfAttendance from being used.
                if(attendeeList.size()<1) {
                    Toast.makeText(context,"invalid selection",Toast.LENGTH_LONG).show(); return;
                }
                // Counts come from the adapter selection at this moment and the date from the last
                // Show, not from the date field's current text.
                new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.DialogWhite)).setTitle("Confirm Submission").setMessage("Total Staff : "+totalAttendees+
                        "\nPresent : "+attendeesAdapter.getSelectedItemCount()+"\nAbsent : "+(totalAttendees-attendeesAdapter.getSelectedItemCount())+
                        "\n\nDate : "+MyUtils.getFormattedDate(dateOfAttendance))
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //handle submission
                                ArrayList<Integer> selection=attendeesAdapter.getSelectedItems();
                                // Selected positions are turned into staff keys, because the write
                                // loop walks the adapter's items and checks membership by key.
                                Map<String,Boolean> mapSelectedKeys=new HashMap<String, Boolean>();
                                for (int x=0;x<selection.size();x++) {
                                    mapSelectedKeys.put(attendeeList.get(selection.get(x)).key,true);}
                                String tempKey;Map<String, Object> updates = new HashMap<>();StaffModelShort tempModel;
                                StringBuilder sb=new StringBuilder();boolean flag;
                                updatesNotification=new HashMap<>();NotificationModel tempModelNotification;
                                String notificationKey="",smsNumbers="No",message="";String key;String smsType="";
                                boolean selectedPresent=checkBoxSmsPresent.isChecked();boolean selectedAbsent=checkBoxSmsAbsent.isChecked();
                                for (int x=0;x<attendeesAdapter.getItemCount();x++) {
                                    message="";smsType="";
                                    tempModel=attendeesAdapter.getItem(x);
                                    // A staff member is present only if selected; everyone else is
                                    // written as absent.
                                    flag=(mapSelectedKeys.get(tempModel.key)==null ? false : true);
                                    tempKey=mapKeyAttendanceKey.get(tempModel.key);
                                    // No key means no record was read for that day;
                                    // push().getKey() makes a new unique key on the client without
                                    // writing anything.
                                    if(tempKey==null)
                                        tempKey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                                                .child(localDB.getCenter()).child("staff").child("attendance").child(tempModel.key).push().getKey();
                                    // Paths are relative to staff/attendance, giving
                                    // staff/attendance/<staff>/<record>/<field>, so all staff go
                                    // out in one updateChildren call; each record carries the day
                                    // start and the signed-in user's uid.
                                    updates.put(tempModel.key+"/" + tempKey+ "/date", dateOfAttendance);
                                    updates.put(tempModel.key+"/" + tempKey + "/status", flag);
                                    updates.put(tempModel.key+"/" + tempKey + "/description", flag ? "" : "unknown");
                                    updates.put(tempModel.key+"/" + tempKey + "/lecturer", firebaseUser.getUid());
                                    // Collects keys as a comma-separated list with a trailing
                                    // comma, e.g. "k1,k2,", for the action log.
                                    sb.append(tempModel.key+",");
                                    // When notifications are ticked each entry carries the staff
                                    // key; otherwise notificationKey stays empty.
                                    if(checkBoxNotifications.isChecked())notificationKey=tempModel.key;
                                    String dateAsString=MyUtils.getSimpleDate(dateOfAttendance);
                                    // smsType is "Both" only when the SMS box matching this staff
                                    // member's status is ticked, else empty; smsNumbers records
                                    // which status matched and stays "No" if none did.
                                    if(flag) {
                                        message=tempModel.getName()+" was marked Present for "+dateAsString;
                                        if(selectedPresent){smsType="Both";smsNumbers="Present";}
                                    } else {
                                        message=tempModel.getName()+" was marked Absent for "+dateAsString;
                                        if(selectedAbsent){smsType="Both";smsNumbers="Absent";}
                                    }
                                    tempModelNotification=new NotificationModel(notificationKey,"Attendance marked","staffAttendance",
                                            message,tempModel.key,smsType);
                                    // Each staff member gets its own notification entry under a
                                    // fresh push key in center/notification.
                                    key = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                                            .child(localDB.getCenter()).child("notification").push().getKey();
                                    updatesNotification.put(key, tempModelNotification);
                                }
                                final String keys=sb.toString();
                                // Label for the result message: with both SMS boxes ticked it is
                                // "Present, Absent"; with only Absent ticked and at least one
                                // absent staff it is "Absent"; with nothing matched it stays "No".
                                final String selection2SMSNumbers=(selectedPresent&&selectedAbsent ? "Present, Absent": smsNumbers);
                                message="Attendance Marked Offline";
                                // The progress dialog is shown only when MyUtils.handleOfflineTask
                                // returns true.
                                if(MyUtils.handleOfflineTask(context,message,null)) progressDialog.show();
                                // One multi-path update, so the records are written together or
                                // not at all.
                                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter())
                                        .child("staff").child("attendance").updateChildren(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        progressDialog.dismiss();
                                        MyUtils.logAction(context,"add",firebaseUser.getUid(),keys,
                                                "attendance marked , date="+ MyUtils.getSimpleDate(dateOfAttendance),"staff attendance");
                                        // Notifications are written only after attendance is
                                        // stored, so a failed attendance write sends none.
                                        notifyUsers(selection2SMSNumbers);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        progressDialog.dismiss();
                                        MyUtils.notifyTask(context,"Error",e.getMessage(),null);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });

        buttonSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectNone();
            }
        });
        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeesAdapter.selectAll();
            }
        });
    }

    /**
     * Writes the notification entries prepared on Submit in one update under center/notification;
     * smsNumbers is used only in the text shown to the user.
     */
    private void notifyUsers(final String smsNumbers) {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter())
                .child("notification").updateChildren(updatesNotification).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Both outcomes are titled Attendance marked, because attendance was already
                // stored before this call.
                String message=(checkBoxNotifications.isChecked()? "Notifications sent\n": "")+"SMS sent to "+smsNumbers+" Staff";
                progressDialog.dismiss();
                MyUtils.notifyTask(context,"Attendance marked",message,new GetUserCallback() {public void done() {}});
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();String message="Notifications ,SMS Error : "+e.getMessage();
                MyUtils.notifyTask(context,"Attendance marked",message,new GetUserCallback() {public void done() {}});
            }
        });
    }

    /**
     * Reads one staff member's records whose date lies in [startTime, endTime], both ends
     * inclusive, and feeds the result into the shared maps. The generation is captured at call
     * time, so a reply arriving after a newer Show is ignored.
     */
    public void getStaffAttendance(final String key, Long startTime, Long endTime) {
        final int generation=showGeneration;
        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter())
                .child("staff").child("attendance").child(key).orderByChild("date").startAt(startTime).endAt(endTime);
        query.keepSynced(true);
        MyUtils.logThis(startTime+" , "+endTime);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MyUtils.logThis("attendance for "+key +" = "+dataSnapshot.toString());
                // Stale answers return before touching readCount, so they cannot complete the
                // count of a newer read.
                if(generation!=showGeneration) return;
                readCount++;
                for (Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator(); iterator.hasNext();) {
                    DataSnapshot ds = iterator.next();AttendanceModel tempModel = ds.getValue(AttendanceModel.class);
                    // If several records fall in the day, the last in date order decides both the
                    // status and the record key that Submit overwrites.
                    if(tempModel.getStatus()) mapKeyAttendance.put(key,true); else mapKeyAttendance.put(key,false);
                    mapKeyAttendanceKey.put(key,ds.getKey());
                }
                preselectIfAllRead();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query still counts as answered and leaves that staff member
                // unselected, so one failure does not block preselection.
                if(generation!=showGeneration) return;
                readCount++;preselectIfAllRead();
            }
        });
    }

    private void preselectIfAllRead() {
        // The selection is applied only once every per-staff query has answered, which is
        // when readCount reaches totalAttendees. Each query raises readCount by one,
        // whether it found a record, found none or was cancelled, so with 5 staff the fifth
        // answer triggers this block. Answers to queries issued for an earlier list read are
        // ignored. If one query never answers, no selection is applied and the summary is
        // not shown.
        if(totalAttendees==readCount) {
            int presents=0;
            // Staff whose record says present are toggled on the adapter and counted; every
            // adapter item is a listed key, so the map lookup never unboxes null.
            for (int x=0;x<attendeesAdapter.getItemCount();x++){
                if(mapKeyAttendance.get(attendeesAdapter.getItem(x).key)) {
                    attendeesAdapter.toggleSelection(x);presents++;}
            }
            // Counts come from the records read, e.g. 5 staff with 2 present gives Present 2,
            // Absent 3.
            textViewSummary.setText(String.valueOf("Total : "+totalAttendees+"\nPresent : " +presents+
                    "\nAbsent : "+(totalAttendees-presents)));
        }
    }

    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's menu icon to the drawer; syncState draws the icon in its current
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can show or hide drawer items by the user's rights.
        navMenu = navigationView.getMenu();
    }

    private void readUser() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(
                firebaseUser.getUid());
        databaseReference.keepSynced(true);
        userReference=databaseReference;
        // A persistent listener, not a single read, so the drawer is rendered again whenever the
        // user's record changes; onDestroy detaches it.
        userListener=databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rights are per center; with no entry for the current center the drawer is left
                // as it is, and the loading dialog is still dismissed.
                if(dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(
                            AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu,authorizationModel);
                }
                progressDialog.dismiss();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context,"Error",databaseError.getMessage(),null);
            }
        });
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Signed out: start OutActivity with CLEAR_TOP and finish this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");// User is signed out
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);finish();
                } else {
                    // firebaseUser is set here and used on Submit for the lecturer uid and the
                    // action log.
                    firebaseUser=FirebaseAuth.getInstance().getCurrentUser();
                    // The listener is added again on every onStart, so authFlag keeps readUser
                    // from attaching a second user listener.
                    if(firebaseUser!=null&&!authFlag) {
                        authFlag=true;
                        readUser();
                    }
                }
            }
        };
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Navigation is delegated to MyUtils.navigate; returning true marks the item as handled.
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Paired with onStop, so auth changes are handled only while the activity is started.
     */
    @Override
    protected void onStart() {super.onStart();firebaseAuth.addAuthStateListener(authStateListener);}
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {firebaseAuth.removeAuthStateListener(authStateListener);}
    }
    /**
     * Glide image requests are paused and resumed with the activity.
     */
    @Override
    protected void onPause() {super.onPause();Glide.with(context).pauseRequests();}
    @Override
    protected void onResume() {super.onResume();Glide.with(context).resumeRequests();}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the user listener, which would otherwise keep calling back after the activity
        // is gone.
        if (userListener != null) userReference.removeEventListener(userListener);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
