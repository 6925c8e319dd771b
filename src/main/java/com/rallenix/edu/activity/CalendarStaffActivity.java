/*
 * Shows a staff member's own attendance and their center's calendar entries on an agenda calendar,
 * and lets them give a reason for an absence whose reason is still unknown. Once the auth listener
 * sees a signed-in user, readUser loads that user's node, renders drawer items from their
 * authorization for the current center, and on its first delivery calls initCalendar to start the
 * holiday and attendance reads. Child listeners fill the holiday and attendance lists,
 * single-value listeners then turn those lists into calendar events and set the hasHolidays and
 * hasAttendance flags, and the calendar view is built only when both flags are true. Every child
 * listener is recorded so onDestroy can detach it.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HolidayModel;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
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
 * Serves as its own drawer item listener and as the CalendarPickerController passed to the agenda
 * view, which calls back into onDaySelected, onEventSelected and onScrollToDate.
 */
public class CalendarStaffActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CalendarPickerController {

    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    /**
     * Set to this activity in init; the anonymous listeners use it for toasts and intents.
     */
    private Context context;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseAnalytics firebaseAnalytics;
    private DrawerLayout drawer;
    /**
     * Shared loading indicator: several read and write callbacks dismiss it, and it is shown only
     * while an absence reason is being written.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private Menu navMenu;
    private LocalDB localDB;
    private AgendaCalendarView mAgendaCalendarView;
    /**
     * Events handed to the agenda view; holiday and attendance events are appended to it, and it
     * is replaced by a new empty list before a re-read.
     */
    private List<CalendarEvent> calendarEventList;
    private ArrayList<HolidayModel> arrayListHolidays;
    /**
     * Filled by the attendance child listener with records whose status is false; records with a
     * true status go to arrayListPresentAttendance.
     */
    private ArrayList<AttendanceModel> arrayListAbsentAttendance;
    /**
     * addAttendanceEvents copies every absent record here, whatever its description;
     * showInputAlert searches it by date.
     */
    private ArrayList<AttendanceModel> arrayListUnknownReason;
    private ArrayList<AttendanceModel> arrayListPresentAttendance;
    /**
     * queryAttendance also marks that initCalendar has run: it stays null until then, and readUser
     * checks it.
     */
    private Query queryAttendance, queryHolidays;
    /**
     * Each flag turns true when its read completes; checkAndShowCalendar builds the view only when
     * both are true.
     */
    private Boolean hasAttendance, hasHolidays;
    private TextView textViewMonthName;
    private Calendar minDate, maxDate;
    /**
     * Holds the last reason typed; the asynchronous write reads this field when it runs, not the
     * value at the time Send was pressed.
     */
    String dialogMessage;
    /**
     * Stops readUser from running more than once, because the auth listener is re-registered on
     * every onStart and fires again each time.
     */
    private Boolean authFlag = false;
    private DatabaseReference userReference;
    private ValueEventListener userListener;
    /**
     * Parallel lists: entry i of listenedQueries pairs with entry i of childListeners, and only
     * addTrackedListener appends to them, so their lengths stay equal.
     */
    private final List<Query> listenedQueries = new ArrayList<>();
    private final List<ChildEventListener> childListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_calendar);

        // init must run first, since the drawer setup, the auth listener and the internet listener
        // all use fields it assigns.
        init();
        setupNavigationDrawer();
        // Only builds the listener; it is registered in onStart and removed in onStop.
        setupAuthStateListener();
        MyUtils.internetStateListener(context);

        Toast.makeText(context, "Scroll down for history", Toast.LENGTH_SHORT).show();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        drawer = findViewById(R.id.drawer_layout);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The back button can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        firebaseAuth = FirebaseAuth.getInstance();
        calendarEventList = new ArrayList<>();
        arrayListHolidays = new ArrayList<>();
        arrayListAbsentAttendance = new ArrayList<>();
        arrayListPresentAttendance = new ArrayList<>();
        arrayListUnknownReason = new ArrayList<>();
        // Both flags start false, so the calendar waits for both reads to finish.
        hasAttendance = false;
        hasHolidays = false;
    }

    /**
     * The toggle keeps the toolbar icon in step with the drawer; navMenu is kept so readUser can
     * show or hide items by authorization.
     */
    private void setupNavigationDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user, opens the login screen and finishes this one so it is
                // not left on the back stack.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag ensures readUser runs once per activity instance, even though this
                    // callback fires on every onStart.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                } 
            }
        };
    }

    /**
     * Attaches a persistent listener to this user's node and keeps it in userListener and
     * userReference so onDestroy can remove it.
     */
    private void readUser() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        // keepSynced keeps a local copy of the node current, so later reads can be answered from
        // the cache.
        databaseReference.keepSynced(true);
        userReference = databaseReference;
        // This is a persistent listener, so every later change to the user node runs onDataChange
        // again; the calendar and its listeners are set up only on the first delivery.
        userListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Authorization is stored per center under the user node; if none exists for the
                // current center, the drawer menu is left unchanged.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = dataSnapshot.child("authorization")
                            .child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }
                if (queryAttendance == null) {
                    initCalendar();
                }
                // Dismissed on every delivery, including later changes to the user node.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds both queries under the current center, ordered by date so child events arrive in date
     * order, then starts the reads and prepares the calendar view and its date range.
     */
    private void initCalendar() {
        queryHolidays = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("calendar").orderByChild("date");
        queryHolidays.keepSynced(true);

        queryAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("attendance")
                .child(firebaseUser.getUid()).orderByChild("date");
        queryAttendance.keepSynced(true);

        // One-shot check for a staff member with no attendance records at all, so the calendar can
        // still appear with holidays alone.
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With no records, attendance counts as done and the calendar is shown as soon as
                // holidays are done too.
                if (!dataSnapshot.hasChildren()) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    Toast.makeText(context, firebaseUser.getDisplayName() + " " + getString(R.string.no_previous_attendance), Toast.LENGTH_LONG).show();
                    hasAttendance = true;
                    checkAndShowCalendar();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The reads start before mAgendaCalendarView is looked up below, but Firebase delivers
        // callbacks on the main thread only after this method returns, so the view is set before
        // checkAndShowCalendar uses it.
        readHolidays();
        readAttendance();

        mAgendaCalendarView = findViewById(R.id.agendaCalendarView);
        textViewMonthName = findViewById(R.id.textViewMonthName);
        minDate = Calendar.getInstance();
        maxDate = Calendar.getInstance();

        // The range is one year back from the first of this month to the first of the month a year
        // ahead; on the 15th of a month, minDate is the 1st of that month a year earlier and
        // maxDate the 1st of that month a year later.
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        minDate.add(Calendar.YEAR, -1);
        maxDate.add(Calendar.YEAR, 1);
        maxDate.set(Calendar.DAY_OF_MONTH, 1);

        // Forces the day-names row to 40 dp; at a density of 2.0 that is 80 pixels, and the int
        // cast drops any fraction.
        LinearLayout dayNames = mAgendaCalendarView.findViewById(R.id.cal_day_names);
        ViewGroup.LayoutParams layoutParams = dayNames.getLayoutParams();
        layoutParams.height =
                (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        dayNames.setLayoutParams(layoutParams);
    }

    /**
     * The child listener sorts each record into the absent or present list; the single-value
     * listener then runs once the current data has been read, turns both lists into events and
     * tries to show the calendar.
     */
    private void readAttendance() {
        addTrackedListener(queryAttendance, new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                AttendanceModel attendanceModel = dataSnapshot.getValue(AttendanceModel.class);
                MyUtils.logThis("CalendarActivity - all attendance : date = " +
                        attendanceModel.getFormattedDate() + " status = "
                        + attendanceModel.getStatus() + " desc = " + attendanceModel.getDescription());
                // A false status means absent; anything else counts as present.
                if (!attendanceModel.getStatus()) {
                    arrayListAbsentAttendance.add(attendanceModel);
                } else {
                    arrayListPresentAttendance.add(attendanceModel);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // addAttendanceEvents reads the lists filled by the child listener above, so those lists
        // must be filled by the time this callback runs.
        queryAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("CalendarActivity - we have read all the Attendances");
                // With no attendance records the listener in initCalendar has already marked
                // attendance done and checked the calendar.
                if (!dataSnapshot.hasChildren() && hasAttendance) {
                    return;
                }
                hasAttendance = true;
                addAttendanceEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On failure the flag stays false, so the calendar is never built for this read.
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same pattern as readAttendance for the center's calendar entries; an empty holiday list
     * still sets hasHolidays, so it never blocks the calendar.
     */
    private void readHolidays() {
        addTrackedListener(queryHolidays, new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                HolidayModel holidayModel = dataSnapshot.getValue(HolidayModel.class);
                arrayListHolidays.add(holidayModel);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        queryHolidays.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("CalendarActivity - we have read all the Holidays");
                hasHolidays = true;
                addHolidayEvents();
                checkAndShowCalendar();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns each stored calendar entry into an event on its own timestamp, with the same start and
     * end time.
     */
    private void addHolidayEvents() {
        for (int index = 0; index < arrayListHolidays.size(); index++) {
            HolidayModel holiday = arrayListHolidays.get(index);

            Calendar startTime1 = Calendar.getInstance();
            startTime1.setTimeInMillis(holiday.getDate());
            Calendar endTime1 = Calendar.getInstance();
            endTime1.setTimeInMillis(holiday.getDate());

            // The two branches differ only in colour: entries whose isHoliday is false get the
            // header colour, holidays get yellow.
            if (!holiday.getIsHoliday()) {
                MyUtils.logThis("not a holiday " + holiday.getDescription());
                CustomCalendarEvent ev =
                        new CustomCalendarEvent(
                                holiday.getDescription(),
                                "holiday",
                                "location",
                                ContextCompat.getColor(this, R.color.calendar_header),
                                startTime1, endTime1, false, R.drawable.absent_student);
                calendarEventList.add(ev);
            } else {
                CustomCalendarEvent ev =
                        new CustomCalendarEvent(
                                holiday.getDescription(),
                                "holiday",
                                "location",
                                ContextCompat.getColor(this, R.color.yellow),
                                startTime1, endTime1, false, R.drawable.absent_student);
                calendarEventList.add(ev);
            }
        }
    }

    /**
     * Absent records become events whose title joins the absent label, a line break, the reason
     * label and the stored description; present records get the present label, colour and icon.
     */
    private void addAttendanceEvents() {
        for (int index=0; index<arrayListAbsentAttendance.size(); index++) {
            AttendanceModel attendanceModel = arrayListAbsentAttendance.get(index);

            Calendar startTimeA = Calendar.getInstance();
            startTimeA.setTimeInMillis(attendanceModel.getDate());
            Calendar endTimeA = Calendar.getInstance();
            endTimeA.setTimeInMillis(attendanceModel.getDate());

            CustomCalendarEvent ev =
                    new CustomCalendarEvent(
                            getString(R.string.absent) + "\n" +
                                    getResources().getString(R.string.reason) + " " +
                                    attendanceModel.getDescription(),
                            "",
                            "location",
                            ContextCompat.getColor(this, R.color.absent),
                            startTimeA, endTimeA, true, R.drawable.absent_student);
            calendarEventList.add(ev);
            // Every absent record is kept here so an absence event chosen later can be matched
            // back to its stored date.
            arrayListUnknownReason.add(attendanceModel);
        }
        for (int index=0; index<arrayListPresentAttendance.size(); index++) {
            AttendanceModel attendanceModel = arrayListPresentAttendance.get(index);

            Calendar startTimeA = Calendar.getInstance();
            startTimeA.setTimeInMillis(attendanceModel.getDate());
            Calendar endTimeA = Calendar.getInstance();
            endTimeA.setTimeInMillis(attendanceModel.getDate());

            CustomCalendarEvent ev =
                    new CustomCalendarEvent(
                            getString(R.string.present),
                            "",
                            "location",
                            ContextCompat.getColor(this, R.color.holiday),
                            startTimeA, endTimeA, true, R.drawable.present_student);
            calendarEventList.add(ev);
        }
    }

    /**
     * Called by each read's completion step and acts only once both flags are true; after a
     * re-read it runs again and passes the new event list to the view.
     */
    private void checkAndShowCalendar() {
        if (hasAttendance && hasHolidays) {
            progressDialog.hide();
            progressDialog.dismiss();
            mAgendaCalendarView.init(calendarEventList, minDate, maxDate, Locale.getDefault(), this);
            mAgendaCalendarView.addEventRenderer(new CalendarEventRenderer());
        }
    }

    /**
     * Day taps are only logged.
     */
    @Override
    public void onDaySelected(DayItem dayItem) {
        MyUtils.logThis(String.format("Selected day: %s", dayItem));
    }

    /**
     * Opens the reason dialog only for absence events whose title still shows an unknown reason;
     * other events are only logged.
     */
    @Override
    public void onEventSelected(CalendarEvent event) {
        MyUtils.logThis(String.format("Selected event: %s", event));
        // Titles containing "No events" are skipped, since they are not stored records.
        if (event.getTitle().contains("No events")) {
            return;
        }
        MyUtils.logThis("event getDayReference tostring " + event.getDayReference().toString());
        // The event's start time in milliseconds is the value matched against the stored record
        // dates.
        Long date = event.getStartTime().getTime().getTime();
        MyUtils.logThis("date getStartTime " + event.getStartTime().getTime().getTime());
        // The title must contain both substrings; absence titles are built in addAttendanceEvents
        // from the absent and reason labels plus the stored description.
        if (event.getTitle().contains("absent") && event.getTitle().contains("Reason : unknown")) {
            showInputAlert(date);
        }
    }

    /**
     * Asks for a reason and, on Send, writes it to each matching absent record of this staff
     * member that still has an unknown reason, then reloads the calendar.
     */
    private void showInputAlert(final Long date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.absence_reason));
        final EditText input = new EditText(this);
        // A raw multi-line input type allows line breaks, and the box is sized to two lines.
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setLines(2);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogMessage = input.getText().toString();
                dialog.cancel();
                // With empty input the dialog is already cancelled, so the error is set on an
                // EditText that is no longer visible. The same message is also shown as a toast.
                if (TextUtils.isEmpty(dialogMessage)) {
                    input.setError(getString(R.string.error_field_required));
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog.show();
                    // Each stored absent record whose date matches starts its own query, so
                    // duplicate records on one date each start a lookup.
                    for (int index = 0; index < arrayListUnknownReason.size(); index++) {
                        MyUtils.logThis("checking " + arrayListUnknownReason.get(index).getDate() + "==" + String.valueOf(date));
                        if (arrayListUnknownReason.get(index).getDate() == date) {
                            MyUtils.logThis("Match found");
                            final DatabaseReference databaseReferenceStudentAttendance =
                                    FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                            .child("center").child(localDB.getCenter()).child("staff").child("attendance")
                                            .child(firebaseUser.getUid());

                            // Ordering by date with equalTo selects only the records at this exact
                            // timestamp.
                            Query queryUpdate = databaseReferenceStudentAttendance.orderByChild("date").equalTo(date);
                            MyUtils.logThis("update attendance " + queryUpdate.getRef().toString());
                            // Tracked so onDestroy detaches it along with the other child
                            // listeners.
                            addTrackedListener(queryUpdate, new ChildEventListener() {
                                @Override
                                public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String s) {
                                    AttendanceModel attendanceModelUpdate = dataSnapshot.getValue(AttendanceModel.class);
                                    MyUtils.logThis(String.valueOf(date) + " date === " + attendanceModelUpdate.getFormattedDate() + " status = " + attendanceModelUpdate.getStatus() + " desc = " + attendanceModelUpdate.getDescription());
                                    // Only absent records whose description still contains
                                    // "unknown" are updated, so a reason already given is not
                                    // overwritten.
                                    if (!attendanceModelUpdate.getStatus() && attendanceModelUpdate.getDescription().contains("unknown")) {
                                        MyUtils.logThis("absent");
                                        MyUtils.logThis(dataSnapshot.getRef().toString());
                                        MyUtils.logThis(dataSnapshot.getRef().getKey());
                                        // Writes to the description field of the matched record,
                                        // found through the snapshot's key under this staff
                                        // member's attendance node.
                                        databaseReferenceStudentAttendance
                                                .child(dataSnapshot.getRef().getKey())
                                                .child("description")
                                                .setValue(dialogMessage)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Toast.makeText(context, getResources().getString(R.string.received), Toast.LENGTH_LONG).show();
                                                        progressDialog.hide();
                                                        progressDialog.dismiss();

                                                        // After the write succeeds, every list and both
                                                        // flags are reset and both reads restart, so the
                                                        // calendar is rebuilt from fresh data.
                                                        calendarEventList = new ArrayList<>();
                                                        arrayListHolidays = new ArrayList<>();
                                                        arrayListAbsentAttendance = new ArrayList<>();
                                                        arrayListPresentAttendance = new ArrayList<>();
                                                        arrayListUnknownReason = new ArrayList<>();
                                                        hasAttendance = false;
                                                        hasHolidays = false;
                                                        readHolidays();
                                                        readAttendance();
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                }

                                @Override
                                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                                }

                                @Override
                                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
            }
        });
        // Cancel closes the dialog without writing anything.
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows the full month name and year of the scrolled-to date in the default locale, for
     * example "March" followed by its year in an English locale.
     */
    @Override
    public void onScrollToDate(Calendar calendar) {
        textViewMonthName.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
    }

    /**
     * Navigation is handled by MyUtils.navigate; returning true marks the item as selected before
     * the drawer closes.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering the listener calls it right away with the current user, which either sends
        // the user to login or starts readUser.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed while stopped, so a sign-out during that time is handled on the
        // next onStart.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Detaches the user listener and every recorded child listener so none of them outlives this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userListener != null) {
            userReference.removeEventListener(userListener);
        }
        // Pairs each query with the listener at the same index, relying on addTrackedListener
        // keeping the two lists in step.
        for (int index = 0; index < listenedQueries.size(); index++) {
            listenedQueries.get(index).removeEventListener(childListeners.get(index));
        }
    }

    /**
     * The only place child listeners are attached; any new child listener should go through here
     * so onDestroy can remove it.
     */
    private void addTrackedListener(Query query, ChildEventListener listener) {
        query.addChildEventListener(listener);
        listenedQueries.add(query);
        childListeners.add(listener);
    }

    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
