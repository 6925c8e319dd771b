/*
 * Shows a student's attendance and the center's calendar entries on a scrollable agenda calendar,
 * and lets the student send a reason for an absence. On creation it builds a local store and a
 * loading dialog, then starts one-shot reads of the center's calendar entries and the student's
 * attendance records, each ordered by date. Each read fills its own lists, turns them into events
 * in one shared event list and sets its done flag. The calendar is drawn once both flags are set,
 * by whichever read finishes last. Sending a reason writes it to the matching record, then resets
 * all lists and flags and runs both reads again.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.calendar.CalendarEventRenderer;
import com.rallenix.edu.calendar.CustomCalendarEvent;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.HolidayModel;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity acts as its own calendar controller, receiving day, event and scroll callbacks, and
 * as the navigation drawer's item listener.
 */
public class UserCalendarActivity extends AppCompatActivity implements CalendarPickerController, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stored in a field, not a local, because the database write callbacks that send it run after
     * the dialog click handler has returned.
     */
    String dialogMessage;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Set to true on the first signed-in auth callback and never reset.
     */
    private Boolean authFlag = false;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private AgendaCalendarView mAgendaCalendarView;
    private Query queryHolidays;
    private LocalDB localDB;
    private Query queryAttendance;
    /**
     * Shared by both event builders; holidays and attendance are appended in whichever order their
     * reads finish.
     */
    private List<CalendarEvent> calendarEventList;
    private ArrayList<HolidayModel> arrayListHolidays;
    private ArrayList<AttendanceModel> arrayListPresentAttendance;
    private ArrayList<AttendanceModel> arrayListAbsentAttendance;
    /**
     * Filled with every absent record, whatever its description, and searched by date when a
     * reason is sent.
     */
    private ArrayList<AttendanceModel> arrayListUnknownReason;
    private ProgressDialog progressDialog;
    /**
     * Each flag turns true when its read succeeds or fails, so a failed read still lets the
     * calendar appear with the data the other read returned.
     */
    private Boolean flagAttendance, flagHolidays;
    private Context context;
    /**
     * Used by checkAndShowCalendar, so both must be set before either read's callback calls it.
     */
    private Calendar minDate;
    private Calendar maxDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_calendar);
        // init must run first because showCalendar uses localDB, and the read callbacks use
        // progressDialog and context.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        showCalendar();
        MyUtils.internetStateListener(context);
    }

    private void showCalendar() {

        // Reads the calendar entries of the student's default center; keepSynced keeps a local
        // copy of this location current for later reads.
        queryHolidays = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("calendar").orderByChild("date");
        queryHolidays.keepSynced(true);

        queryAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("attendance").child(localDB.getDefaultStudent()).orderByChild("date");
        queryAttendance.keepSynced(true);
        // This extra read only handles the empty case: it closes the loading dialog, shows a
        // notice, and marks attendance done so the calendar can appear with holidays alone.
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.hasChildren()) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    Toast.makeText(context, getString(R.string.no_previous_attendance), Toast.LENGTH_LONG).show();
                    flagAttendance = true;
                    checkAndShowCalendar();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Both reads are started before the calendar view and date range below are assigned; the
        // view is only drawn later from checkAndShowCalendar.
        readHolidays();
        readAttendance();

        // Calendar range: from the first of the month one year back to the first of the month one year ahead
        mAgendaCalendarView = findViewById(R.id.agendaCalendarView);
        minDate = Calendar.getInstance();
        maxDate = Calendar.getInstance();
        // If the current day is the 15th, minDate becomes the 1st of the same month a year earlier
        // and maxDate the 1st of the same month a year later. For minDate the day is set before
        // the year changes, for maxDate after, but either order gives the same result here.
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.add(Calendar.YEAR, -1);
        maxDate.add(Calendar.YEAR, +1);
        maxDate.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout daysInWeekLayout = (LinearLayout) (mAgendaCalendarView.findViewById(R.id.cal_day_names));
        ViewGroup.LayoutParams params = daysInWeekLayout.getLayoutParams();
        // Converts 40 dp to pixels for the current screen; at a density of 2.0 this gives 80 px
        // for the weekday header row.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        daysInWeekLayout.setLayoutParams(params);

        Toast.makeText(context, "Scroll down for history", Toast.LENGTH_LONG).show();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        localDB.setNewDataSeen("studentAttendance");

        calendarEventList = new ArrayList<>();
        arrayListHolidays = new ArrayList<>();

        arrayListAbsentAttendance = new ArrayList<>();
        arrayListPresentAttendance = new ArrayList<>();
        arrayListUnknownReason = new ArrayList<>();

        // Both flags start false, so checkAndShowCalendar draws nothing until each read has
        // reported.
        flagAttendance = flagHolidays = false;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The back key can close the loading dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    private void readAttendance() {
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no attendance records the single read in showCalendar has already marked
                // attendance done and checked the calendar.
                if (!dataSnapshot.hasChildren() && flagAttendance) {
                    return;
                }
                // A record whose status is false goes to the absent list and any other goes to the
                // present list.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    AttendanceModel attendanceModel = snapshot.getValue(AttendanceModel.class);
                    if (!attendanceModel.getStatus()) {
                        arrayListAbsentAttendance.add(attendanceModel);
                    } else {
                        arrayListPresentAttendance.add(attendanceModel);
                    }
                }
                // The flag is set before checkAndShowCalendar so this read counts as finished; the
                // events are added first so they are part of the list the calendar is built from.
                flagAttendance = true;
                addAttendanceEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read no events are added, but attendance is still marked done so
                // the loading dialog does not stay up.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                flagAttendance = true;
                checkAndShowCalendar();
            }
        });
    }

    private void readHolidays() {
        queryHolidays.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    HolidayModel holidayModel = snapshot.getValue(HolidayModel.class);
                    arrayListHolidays.add(holidayModel);
                }
                // An empty result still sets the flag, so a center with no entries does not block
                // the calendar.
                flagHolidays = true;
                addHolidayEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                flagHolidays = true;
                checkAndShowCalendar();
            }
        });
    }

    /**
     * Each entry becomes an event that starts and ends at the same instant, the stored date in
     * milliseconds.
     */
    private void addHolidayEvents() {
        for (int i = 0; i < arrayListHolidays.size(); i++) {
            HolidayModel holidayModel = arrayListHolidays.get(i);
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(holidayModel.getDate());
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(holidayModel.getDate());
            // Entries not marked as holidays use the header color, and real holidays use yellow;
            // both get the same title source and icon.
            if (!holidayModel.getIsHoliday()) {
                MyUtils.logThis("not a holiday " + holidayModel.getDescription());
                CalendarEvent calendarEvent = new CustomCalendarEvent(holidayModel.getDescription(), "holiday", "location", ContextCompat.getColor(this, R.color.calendar_header), calendarStart, calendarEnd, false, R.drawable.absent_student);
                calendarEventList.add(calendarEvent);
            } else {
                CalendarEvent calendarEvent = new CustomCalendarEvent(holidayModel.getDescription(), "holiday", "location", ContextCompat.getColor(this, R.color.yellow), calendarStart, calendarEnd, false, R.drawable.absent_student);
                calendarEventList.add(calendarEvent);
            }
        }
    }

    private void addAttendanceEvents() {
        for (int i = 0; i < arrayListAbsentAttendance.size(); i++) {
            AttendanceModel attendanceModel = arrayListAbsentAttendance.get(i);
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(attendanceModel.getDate());
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(attendanceModel.getDate());
            // The title is the absent label, a line break, the reason label and the stored
            // description; onEventSelected later searches this text to decide whether to ask for a
            // reason.
            CalendarEvent calendarEvent = new CustomCalendarEvent(getString(R.string.absent) + "\n" + getResources().getString(R.string.reason) + " " + attendanceModel.getDescription(), "", "location", ContextCompat.getColor(this, R.color.absent), calendarStart, calendarEnd, true, R.drawable.absent_student);
            calendarEventList.add(calendarEvent);
            // Every absent record is queued here, so the date match in showInputAlert can find it.
            arrayListUnknownReason.add(attendanceModel);
        }
        for (int i = 0; i < arrayListPresentAttendance.size(); i++) {
            AttendanceModel attendanceModel = arrayListPresentAttendance.get(i);
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(attendanceModel.getDate());
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(attendanceModel.getDate());
            CalendarEvent calendarEvent = new CustomCalendarEvent(getString(R.string.present), "", "location", ContextCompat.getColor(this, R.color.holiday), calendarStart, calendarEnd, true, R.drawable.present_student);
            calendarEventList.add(calendarEvent);
        }
    }

    private void checkAndShowCalendar() {
        // Runs after each read finishes; only the call that finds both flags true closes the
        // dialog and draws the calendar.
        if (flagAttendance && flagHolidays) {
            progressDialog.hide();
            progressDialog.dismiss();
            // After a reason is sent this runs again with the rebuilt event list, so the calendar
            // is set up anew with the fresh data.
            mAgendaCalendarView.init(calendarEventList, minDate, maxDate, Locale.getDefault(), this);
            mAgendaCalendarView.addEventRenderer(new CalendarEventRenderer());
        }
    }

    @Override
    public void onDaySelected(DayItem dayItem) {
        MyUtils.logThis(String.format("Selected day: %s", dayItem));
    }

    @Override
    public void onEventSelected(CalendarEvent event) {
        MyUtils.logThis(String.format("Selected event: %s", event));
        // Days without events get a placeholder item from the calendar library; tapping one does
        // nothing.
        if (event.getTitle().contains("No events")) {
            return;
        }

        MyUtils.logThis("event getDayReference tostring " + event.getDayReference().toString());

        // The event's start instant in milliseconds, the value that is compared with the stored
        // attendance dates.
        final Long date = event.getStartTime().getTime().getTime();
        MyUtils.logThis("date getStartTime " + event.getStartTime().getTime().getTime());

        // Only absent events whose title holds the unknown-reason text open the reason dialog; any
        // other event is only logged.
        if (event.getTitle().contains("absent") && event.getTitle().contains("Reason : unknown")) {
            //send reason dialog
            showInputAlert(date);
        }
    }

    private void showInputAlert(final Long date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.absence_reason));
        final EditText input = new EditText(this);
        // The text field takes multiline input and shows two lines by default.
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);//allows multiline data
        input.setLines(2);//allow only 2 lines by default
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogMessage = input.getText().toString();
                dialog.cancel();

                // The input dialog has already been cancelled at this point, so the error is
                // shown as a toast.
                if (TextUtils.isEmpty(dialogMessage)) {
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                } else {
                    // The loading dialog stays up until the write succeeds or fails.
                    progressDialog.show();

                    for (int j = 0; j < arrayListUnknownReason.size(); j++) {
                        MyUtils.logThis("checking " + arrayListUnknownReason.get(j).getDate() + "==" + String.valueOf(date));
                        // Each queued absent record with the tapped date starts its own lookup of
                        // that date in the database.
                        if (arrayListUnknownReason.get(j).getDate() == date) {
                            MyUtils.logThis("Match found");
                            final DatabaseReference databaseReferenceStudentAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("attendance").child(localDB.getDefaultStudent());
                            // Selects the student's attendance records whose date field equals the
                            // tapped date exactly.
                            Query queryAttendanceUpdate = databaseReferenceStudentAttendance.orderByChild("date").equalTo(date);

                            MyUtils.logThis("update attendance " + queryAttendanceUpdate.getRef().toString());

                            queryAttendanceUpdate.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                        AttendanceModel attendanceModel = ds.getValue(AttendanceModel.class);
                                        MyUtils.logThis(String.valueOf(date) + " date === " + attendanceModel.getFormattedDate() + " status = " + attendanceModel.getStatus() + " desc = " + attendanceModel.getDescription());

                                        // Only absent records whose description still contains
                                        // "unknown" are overwritten, so a reason that was already
                                        // given is kept.
                                        if (!attendanceModel.getStatus() && (attendanceModel.getDescription().contains("unknown"))) {
                                            MyUtils.logThis("absent");
                                            // Writes only the description child, so the record's
                                            // date and status are left unchanged.
                                            databaseReferenceStudentAttendance.child(ds.getKey()).child("description").setValue(dialogMessage).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                                                    progressDialog.hide();
                                                    progressDialog.dismiss();
                                                    // Fresh lists and cleared flags stop the reload from
                                                    // adding events on top of the old ones; the two
                                                    // reads below then rebuild the calendar.
                                                    calendarEventList = new ArrayList<>();
                                                    arrayListHolidays = new ArrayList<>();
                                                    arrayListAbsentAttendance = new ArrayList<>();
                                                    arrayListPresentAttendance = new ArrayList<>();
                                                    arrayListUnknownReason = new ArrayList<>();
                                                    flagAttendance = flagHolidays = false;
                                                    readHolidays();
                                                    readAttendance();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // A failed write leaves the lists unchanged, so the
                                                    // calendar keeps showing the old reason.
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    @Override
    public void onScrollToDate(Calendar calendar) {
        // Sets the toolbar title to the long month name and the year of the date scrolled to.
        toolbar.setTitle(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A signed-out user is sent to OutActivity with the activity stack above it
                // cleared, and this screen is closed.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the toggle icon with the drawer's open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // MyUtils handles the navigation for the chosen item; the drawer is then closed, and
        // returning true marks the item as handled.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the loading dialog when the screen leaves the foreground.
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The home button returns to the dashboard, clearing the activities above it, and
            // closes this screen.
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener built in onCreate is attached only while the activity is started and
        // detached in onStop.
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
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
