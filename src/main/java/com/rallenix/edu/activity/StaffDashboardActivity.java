/*
 * Builds the staff home screen of a multi-center school app from Firebase Realtime Database data:
 * the signed-in staff member's profile, the selected center's info and social links, today's
 * attendance badge, a session attendance percentage, batch-wise student counts, recent staff
 * circulars and, for admins, center-wide totals. Everything starts from the auth listener attached
 * in onStart. Its first signed-in callback runs readUser, readCenterInfo, readStaffInfo and
 * showTodaysAttendance, and picking another center from the toolbar dropdown runs the same four
 * again. The selected center lives in LocalDB, and every database path is built from it when a
 * read starts, so reads follow whichever center was stored last. Persistent listeners are kept in
 * fields so that a re-run or onDestroy can detach them. One-shot reads fill the counters, flags
 * and views that later callbacks, such as the percentage calculation, depend on.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CircularRecyclerAdapter;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.HolidayModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StaffModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the navigation drawer's item listener, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class StaffDashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private TextView textViewStaffId, textViewContact, textViewCenter, textViewDesignation, textViewEmail;
    private TextView textViewCenterAddress, textViewCenterDescription, textViewCenterTiming, textViewCenterName, textViewAttendanceStatus, textViewAttendancePercentage;
    private ImageView imageViewStaff, imageViewCenterLogo, imageViewMap, imageViewShare;
    private ImageButton imageButtonFacebook, imageButtonTwitter, imageButtonGoogle, imageButtonLinkedin, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonChat;
    private TextView textViewCircularDescription, textViewCircularCount;
    private Button buttonViewAllCircular;
    private RecyclerView recyclerViewCircular;
    private CircularRecyclerAdapter circularAdapter;
    /**
     * Holds at most the four circulars loaded by readCircular. Each load replaces it with a new
     * list rather than appending to it.
     */
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
    private ProgrammeModel programmeModel;
    /**
     * Set once the first complete set of linked-student profile reads has arrived, so the "my
     * students" submenu is added to the drawer only once per activity instance.
     */
    private Boolean isCurrentStudentReadCompletedOnce = false;
    /**
     * Becomes true on the first signed-in auth callback. The auth listener fires again every time
     * onStart registers it, so this flag keeps the initial reads from starting twice.
     */
    private Boolean authFlag = false;
    /**
     * Keys of the user's authorization node, one per center this account can open. They become the
     * entries of the toolbar center dropdown.
     */
    private ArrayList<String> centers = new ArrayList<>();
    private HashMap<String, String> mapUserStudentsCenter = new HashMap<>();
    private HashMap<String, String> mapUserStudentsName = new HashMap<>();
    /**
     * Permissions for the stored center, taken from the user node. It is assigned only when that
     * node has an entry for the center, and the gated reads in readUser check it for null first.
     */
    private AuthorizationModel authorization;
    private Context context;
    /**
     * Latest snapshot of the global user node. showBatchesStudentCount reads the roles of the
     * stored center from it, so it must be assigned before that method runs; readUser ensures this
     * by starting readAllStudentsShort inside its own callback, after the assignment.
     */
    private DataSnapshot snapUser;
    private LocalDB localDB;
    private FirebaseUser firebaseUser;
    private DrawerLayout drawer;
    private TextView textViewAllStudentsCount, textViewAllStaffCount, textViewAllAnnouncementsCount, textViewAllUsersCount;
    private TextView textViewSmsLeftCount;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Menu navMenu;
    private SubMenu subMenu;
    private NavigationView navigationView;
    /**
     * Readiness flags and totals for the attendance percentage. Each flag turns true when its
     * one-shot read returns, and calculateAttendancePercentage does nothing until both are true.
     */
    private Boolean hasHolidays = false;
    private int countPreviousHolidays = 0;
    private Boolean hasAttendancePresents = false;
    private int countAttendancePresents = 0;
    private TableLayout tableLayoutBatchCount;
    /**
     * Maps a batch key to the number of students in that batch. readAllStudentsShort rebuilds it
     * and showBatchesStudentCount reads it.
     */
    private HashMap<String, Integer> hashMapBatchKeyStudentsCount = new HashMap<>();
    private CardView cardViewBatchStudentList;
    private ProgressDialog progressDialog;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private FirebaseAnalytics firebaseAnalytics;
    private ArrayList<StudentShortModel> arrayListUsersStudent = new ArrayList<>();
    private LinearLayout linearLayoutScheduleContainer;
    private WrapContentHeightViewPager viewPagerSchedule;
    private TabLayout tabLayoutSchedule;
    /**
     * Session start in milliseconds, taken from the center info. Holidays and present days count
     * only when dated after this instant, and the percentage counts days from it.
     */
    private long sessionStartDate;
    private LayoutInflater inflater;
    /**
     * toReadStudent counts the linked-student profile reads requested and readStudentShortProfile
     * counts the ones answered. The drawer submenu is built when the two are equal.
     */
    int toReadStudent = 0, readStudentShortProfile = 0;
    /**
     * Posts the delayed rating screen. onPause clears all of its pending callbacks.
     */
    private Handler appRatingHandler = new Handler();
    private DatabaseReference refUserListened;
    /**
     * The user-node listener and the reference it is attached to, kept so readUser can detach the
     * earlier listener before attaching a new one, and onDestroy can detach it at the end.
     */
    private ValueEventListener userListener;
    // The center's persistent listeners; a center switch and onDestroy remove them.
    private Query refStaffInfoListened, queryAttendanceListened, queryHolidaysListened, queryPresentsListened;
    private ValueEventListener staffInfoListener, attendanceListener, holidaysListener, presentsListener;

    /**
     * init must run first because the listener and drawer setup below use the views and LocalDB it
     * creates. The auth listener is only built here; onStart attaches it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_dashboard);
        init();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    /**
     * Binds the views, creates the helpers and shows the loading dialog. The dialog stays up until
     * readUser's callback, a read failure, the percentage calculation, a sign-out, a student
     * deletion or onStop dismisses it.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        context = this;

        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Called before getOpen is read below, so the counter checked for the rating prompt, and
        // later for the optional update prompt, is the value this call leaves.
        localDB.setOpen();

        // Show Rating every 40th time
        if (localDB.getOpen() % 40 == 0 && !localDB.getRating()) {
            // Runs after 5,000 ms. Because onPause removes every pending callback of this handler,
            // leaving the screen within five seconds cancels the prompt. Example: with a stored
            // count of 80 and no rating recorded, 80 % 40 == 0, so the rating screen opens.
            appRatingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, AppRatingActivity.class);
                    startActivity(i);
                }
            }, 5000);
        }

        // set language
        String lang = localDB.getDefaultLanguage();
        // Only the JVM default locale is changed here, to the language code stored in LocalDB.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The back key can cancel the dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        imageViewStaff = findViewById(R.id.imageViewStaff);

        textViewAttendanceStatus = findViewById(R.id.textViewAttendanceStatus);
        textViewAttendancePercentage = findViewById(R.id.textViewAttendancePercentage);

        textViewStaffId = findViewById(R.id.textViewStaffId);
        textViewContact = findViewById(R.id.textViewContact);
        textViewDesignation = findViewById(R.id.textViewDesignation);
        textViewCenter = findViewById(R.id.textViewCenter);
        // Shows the stored center code at once, before any network data has arrived.
        textViewCenter.setText(localDB.getCenter());
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedin = findViewById(R.id.imageButtonLinkedin);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonChat = findViewById(R.id.imageButtonChat);
        imageViewShare = findViewById(R.id.imageViewShare);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);

        imageViewMap = findViewById(R.id.imageViewMap);

        tableLayoutBatchCount = findViewById(R.id.tableLayoutBatchCount);
        cardViewBatchStudentList = findViewById(R.id.cardViewBatchStudentList);

        textViewCircularDescription = findViewById(R.id.textViewCircularDescription);
        textViewCircularCount = findViewById(R.id.textViewCircularCount);
        buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
        recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
        // Reverse layout, stacked from the end, puts the last adapter item at the top.
        // readCircular supplies circulars in ascending date order, so the newest appears first.
        recyclerViewCircular.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(linearLayoutManager);

        // Kept for CircularRecyclerAdapter, which receives it each time readCircular builds a new
        // adapter.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        textViewAllStudentsCount = findViewById(R.id.textViewAllStudentsCount);
        textViewAllStaffCount = findViewById(R.id.textViewAllStaffCount);
        textViewAllAnnouncementsCount = findViewById(R.id.textViewAllAnnouncementsCount);
        textViewAllUsersCount = findViewById(R.id.textViewAllUsersCount);
        textViewSmsLeftCount = findViewById(R.id.textViewSmsLeftCount);

        linearLayoutScheduleContainer = findViewById(R.id.linearLayoutScheduleContainer);
        viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
        tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);
    }

    /**
     * Each of these listeners only opens another screen. No extras are passed, so those screens do
     * their own reads.
     */
    private void setOnClickListeners() {
        buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StaffCircularActivity.class);
                startActivity(intent);
            }
        });

        imageButtonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StaffChatActivity.class);
                startActivity(intent);
            }
        });

        // Logs a SELECT_CONTENT analytics event and then sends plain text through ACTION_SEND,
        // with a store link built from this app's package name.
        imageViewShare.setOnClickListener(v -> {
            String packageName = context.getPackageName();
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, "I'am using this app " + getString(R.string.app_name) + " it's awesome. Download at: https://play.google.com/store/apps/details?id=" + packageName);
            i.setType("text/plain");

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            context.startActivity(i);
        });

        textViewAllStudentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StaffDashboardActivity.this, StudentListActivity.class);
                startActivity(intent);
            }
        });

        textViewAllStaffCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StaffDashboardActivity.this, StaffListActivity.class);
                startActivity(intent);
            }
        });

        textViewAllAnnouncementsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StaffDashboardActivity.this, StaffCircularActivity.class);
                startActivity(intent);
            }
        });

        // The percentage text and the status badge below both open the staff calendar.
        textViewAttendancePercentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StaffDashboardActivity.this, CalendarStaffActivity.class);
                startActivity(intent);
            }
        });

        textViewAttendanceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StaffDashboardActivity.this, CalendarStaffActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The listener handles only two cases: the signed-out case and the first signed-in callback.
     * Later signed-in callbacks do nothing because authFlag stays true for the life of the
     * activity.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth user) {
                // Reached whenever the user is signed out, including after the sign-outs triggered
                // by a missing staff profile or a missing center code. The screen closes and
                // OutActivity opens.
                if (user.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    MyUtils.hideProgress(context, progressDialog);

                    Intent i = new Intent(context, OutActivity.class);
                    // CLEAR_TOP together with finish leaves no dashboard instance behind the
                    // sign-in flow.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        MyUtils.logThis(firebaseUser.getUid() + " " + firebaseUser.getEmail() + " " + firebaseUser.getDisplayName());
                        authFlag = true; // to avoid duplicate code run by authStateListner
                        crashlytics.log("center " + getResources().getString(R.string.center_code) + " Local App");
                        crashlytics.log("user " + firebaseUser.getUid());

                        // These four start independent asynchronous reads and do not wait for each
                        // other. readCenterInfo starts the holiday and present-day counts only
                        // after the center info arrives, because those counts filter on
                        // sessionStartDate.
                        readUser();
                        readCenterInfo();
                        readStaffInfo();

                        showTodaysAttendance();
                    }
                }
            }
        };
    }

    /**
     * Listens continuously to this staff member's profile under the stored center and repaints the
     * title, contact fields and photo on every change. keepSynced keeps the path in the local
     * cache so the profile is also served offline.
     */
    private void readStaffInfo() {
        DatabaseReference refStaffInfo = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("profile").child(firebaseUser.getUid());
        refStaffInfo.keepSynced(true);
        // Detaches the listener left by the previous center first. Without this, a center switch
        // would leave two profile listeners painting the same views.
        if (refStaffInfoListened != null && staffInfoListener != null) refStaffInfoListened.removeEventListener(staffInfoListener);
        refStaffInfoListened = refStaffInfo;
        staffInfoListener = refStaffInfo.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapStaff) {
                // A missing profile only shows the dialog, which signs the user out.
                if (!snapStaff.exists()) {
                    MyUtils.showSimpleDialog(context, "Error", "you don't have a profile in this center contact admin", new GetUserCallback() {
                        @Override
                        public void done() {
                            firebaseAuth.signOut();
                        }
                    });
                    return;
                }

                // All the fields below come from this model. The photo's click handler is set
                // again on every change, replacing the earlier one.
                StaffModel staffModel = snapStaff.getValue(StaffModel.class);

                CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
                collapsingToolbar.setTitle(staffModel.getName());
                toolbar.setTitle(staffModel.getName());

                textViewEmail.setText(staffModel.getEmail());
                textViewStaffId.setText(staffModel.getId());
                textViewContact.setText(staffModel.getContact());
                textViewDesignation.setText(staffModel.getDesignation());

                imageViewStaff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, StaffProfileActivity.class);
                        // The profile screen is keyed by the auth uid, which is also this profile
                        // node's key.
                        intent.putExtra("key", firebaseUser.getUid());
                        startActivity(intent);
                    }
                });

                // if no profile info then just add it
                if ((firebaseUser.getDisplayName() == null || firebaseUser.getDisplayName().length() < 1)) {
                    // Copies the staff name into the auth profile only when the auth display name
                    // is null or empty, so a name already set there is never overwritten.
                    MyUtils.logThis("Update Name");
                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                            .setDisplayName(staffModel.getName()).build();

                    firebaseUser.updateProfile(profileUpdates);
                }

                // The auth photo URL takes priority when present. Otherwise, a non-empty staff
                // image is copied into the auth profile and loaded. With neither, the image view
                // keeps what it showed before.
                if (firebaseUser.getPhotoUrl() == null) {
                    if ((staffModel.getImage() != null && !staffModel.getImage().equals(""))) {
                        MyUtils.logThis("Update Photo");
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setPhotoUri(Uri.parse(staffModel.getImage())).build();
                        firebaseUser.updateProfile(profileUpdates);

                        MyUtils.loadStudentImageGlide(context, imageViewStaff, staffModel.getImage());
                    }
                } else {
                    MyUtils.loadStudentImageGlide(context, imageViewStaff, firebaseUser.getPhotoUrl().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Persistent listener on the global user node. Each change rebuilds the center list and the
     * authorization, starts the permission-gated counts for the stored center, refreshes topic
     * subscriptions and the FCM token, and reloads the circulars.
     */
    private void readUser() {
        //centers
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // keepSynced keeps the user node cached locally, so the dashboard can be built offline
        // from the last known data.
        refUser.keepSynced(true);
        if (refUserListened != null && userListener != null) refUserListened.removeEventListener(userListener);
        refUserListened = refUser;
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                snapUser = snapshot;
                // A new list is built for every snapshot, so a center removed from the
                // authorization node also disappears from the dropdown.
                centers = new ArrayList<>();
                for (DataSnapshot snapAuth : snapUser.child("authorization").getChildren()) {
                    String key = snapAuth.getKey();
                    centers.add(key);
                }

                // The authorization for the stored center drives which drawer items render.
                // Without it, a dialog asks the user to get access, and every gated read below
                // checks authorization for null before running.
                if (snapUser.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = snapUser.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);

                    // Topic subscribe
                    FirebaseMessaging.getInstance().subscribeToTopic(localDB.getCenter() + "query").addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Records the center's query-topic subscription in LocalDB once the
                            // subscribe task completes. The subscribe call itself runs on every
                            // snapshot that has an authorization entry.
                            localDB.setSubscription(localDB.getCenter() + "Query");
                        }
                    });
                } else {
                    MyUtils.showSimpleDialog(context, "Permission Denied", "You don't have proper permissions. Ask institute's admin to authorize this account", null);
                }

                crashlytics.log("accessing center " + localDB.getCenter());

                // Each linked student is read from that student's own center. toReadStudent counts
                // the requests so readStudentShortProfile can tell when the last one has answered.
                // Example: with two linked students it becomes 2, and the submenu waits for both
                // callbacks.
                if (snapUser.child("students").exists()) {
                    for (DataSnapshot snapStuCtr : snapUser.child("students").getChildren()) {
                        String studentKey = snapStuCtr.getKey();
                        String center = snapStuCtr.getValue(String.class);
                        toReadStudent++;
                        readStudentShortProfile(studentKey, center);
                    }
                }

                // Batch counts need both read-student and admin rights. The staff count needs
                // read-staff only, although its label becomes visible only for admins. Circular
                // and app-user totals need admin.
                if (authorization != null && authorization.isR_student() && authorization.isAdmin()) {
                    readAllStudentsShort();
                }

                if (authorization != null && authorization.isR_staff()) {
                    readAllStaffShort();
                }

                if (authorization != null && authorization.isAdmin()) {
                    readAllCircular();
                    readAppUsers();
                }

                //fcm
                handleFcmToken();

                //subscribing user topic
                if (!localDB.getSubscription(firebaseUser.getUid())) {
                    // The user and staff topic subscriptions are guarded by LocalDB flags that are
                    // set only after a successful subscribe. A failed attempt is therefore tried
                    // again on the next snapshot.
                    FirebaseMessaging.getInstance().subscribeToTopic(firebaseUser.getUid()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful())
                                localDB.setSubscription(firebaseUser.getUid());
                        }
                    });
                }

                if (!localDB.getSubscription("staff" + localDB.getCenter())) {
                    FirebaseMessaging.getInstance().subscribeToTopic("staff" + localDB.getCenter()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful())
                                localDB.setSubscription("staff" + localDB.getCenter());
                        }
                    });
                }

                // Circulars are reloaded on every change to the user node, not only at start.
                readCircular();

                // The normal path dismisses the loading dialog here, whether or not the other
                // reads started above have finished.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        refUser.addValueEventListener(userListener);
    }

    /**
     * One-shot read of every short student profile in the stored center, tallied by batch key.
     * Example: students in batches b1, b1 and b2 give {b1=2, b2=1}. The table is redrawn from the
     * tally only after the whole snapshot has been counted.
     */
    private void readAllStudentsShort() {
        DatabaseReference refAllStudents = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("profile_short");
        refAllStudents.keepSynced(true);
        refAllStudents.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Starts from a fresh map so that counts from a previous center or an earlier read
                // never add up.
                hashMapBatchKeyStudentsCount = new HashMap<>();
                for (DataSnapshot snapStudent : snapshot.getChildren()) {
                    MyUtils.logThis(snapStudent.toString());

                    StudentShortModel studentShortModel = snapStudent.getValue(StudentShortModel.class);
                    // The first student of a batch puts 1 and each later one increments it. A
                    // student with a null batch is tallied under the null key, which HashMap
                    // allows.
                    if (hashMapBatchKeyStudentsCount.get(studentShortModel.getBatch()) == null) {
                        hashMapBatchKeyStudentsCount.put(studentShortModel.getBatch(), 1);
                    } else {
                        int count = hashMapBatchKeyStudentsCount.get(studentShortModel.getBatch());
                        hashMapBatchKeyStudentsCount.put(studentShortModel.getBatch(), count + 1);
                    }
                }

                showBatchesStudentCount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * One-shot count of the staff short profiles in the stored center. The text is always set, but
     * the label becomes visible only for admins.
     */
    private void readAllStaffShort() {
        DatabaseReference refAllStaff = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("profile_short");
        refAllStaff.keepSynced(true);
        refAllStaff.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (authorization.isAdmin()) textViewAllStaffCount.setVisibility(View.VISIBLE);
                // The count is the number of direct children. Example: 12 profiles give "12
                // Staff".
                textViewAllStaffCount.setText(String.valueOf(dataSnapshot.getChildrenCount() + " Staff"));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    private void readAllCircular() {
        DatabaseReference refAllCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("announcements").child("circular");
        refAllCircular.keepSynced(true);
        refAllCircular.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                textViewAllAnnouncementsCount.setVisibility(View.VISIBLE);
                textViewAllAnnouncementsCount.setText(String.valueOf(dataSnapshot.getChildrenCount() + " Announcements"));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * One-shot count of app users across the center's student relations. Every child under each
     * student's user node adds one.
     */
    private void readAppUsers() {
        DatabaseReference refAppUsers = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("relation");
        refAppUsers.keepSynced(true);
        refAppUsers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Example: one student with two user entries and another with one give "3 using
                // App". Students without a user node add nothing.
                int userCount = 0;
                for (DataSnapshot snapStudent : dataSnapshot.getChildren()) {
                    if (snapStudent.child("user").exists()) {
                        for (DataSnapshot snapUser : snapStudent.child("user").getChildren()) {
                            userCount++;
                        }
                    }
                }

                if (authorization.isAdmin()) textViewAllUsersCount.setVisibility(View.VISIBLE);
                textViewAllUsersCount.setText(String.valueOf(userCount + " using App"));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Fetches the current instance-ID token and registers it under this staff member's relation
     * node in the stored center, with the uid as its value.
     */
    private void handleFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String tokenNow = instanceIdResult.getToken();

                // The token itself is used as the child key, so one staff member can have several
                // token entries, one per registered token.
                DatabaseReference refUserToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("relation").child(firebaseUser.getUid()).child("user").child(tokenNow);
                refUserToken.keepSynced(true);
                refUserToken.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapShot) {
                        MyUtils.logThis("firebaseUser.getUid() = " + firebaseUser.getUid());
                        MyUtils.logThis("current token = " + tokenNow);
                        MyUtils.logThis("saved fcm is = " + snapShot.getKey());

                        // Writes only when this token key is absent, so an unchanged token causes
                        // no database write.
                        if (!snapShot.exists()) {
                            refUserToken.setValue(firebaseUser.getUid());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });

    }

    /**
     * Draws one table row per batch of every course in the user's roles for the stored center.
     * Each row shows the batch's count from the tally, or 0, and the counts are summed into the
     * total label.
     */
    private void showBatchesStudentCount() {
        DataSnapshot snapRoles = snapUser.child("roles").child(localDB.getCenter());
        // Without roles for this center, a dialog asks for permission and the table keeps its
        // earlier rows. The card below is made visible either way.
        if (!snapRoles.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel((snapRoles));
            tableLayoutBatchCount.removeAllViews();
            int studentTotal = 0;
            // Course keys and names, and batch keys and names, are read side by side by index, so
            // ProgrammeModel must return lists of matching lengths.
            for (int i = 0; i < programmeModel.getCourseKeys().size(); i++) {
                final String courseKey = programmeModel.getCourseKeys().get(i);
                final String courseName = programmeModel.getCourseNames().get(i);
                for (int j = 0; j < programmeModel.getBatchKeys(courseKey).size(); j++) {
                    final String batchKey = programmeModel.getBatchKeys(courseKey).get(j);
                    final String batchName = programmeModel.getBatchNames(courseKey).get(j);

                    /* Create a new row to be added. */
                    View view = getLayoutInflater().inflate(R.layout.row_table, null);
                    TextView col1 = view.findViewById(R.id.textViewCol1);
                    TextView col2 = view.findViewById(R.id.textViewCol2);

                    col1.setText(String.valueOf(courseName + " - " + batchName));

                    // A batch missing from the tally shows 0 and adds nothing. Students tallied
                    // under a batch not in the roles are not part of the total. Example: rows of
                    // 3, 0 and 5 give "8 Students".
                    if (hashMapBatchKeyStudentsCount.get(batchKey) == null) {
                        col2.setText("0");
                    } else {
                        col2.setText(String.valueOf(hashMapBatchKeyStudentsCount.get(batchKey)));
                        studentTotal += hashMapBatchKeyStudentsCount.get(batchKey);
                    }

                    // Both cells open the student list filtered to this course and batch.
                    col1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, StudentListActivity.class);
                            i.putExtra("courseKey", courseKey);
                            i.putExtra("batchKey", batchKey);
                            startActivity(i);
                        }
                    });

                    col2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, StudentListActivity.class);
                            i.putExtra("courseKey", courseKey);
                            i.putExtra("batchKey", batchKey);
                            startActivity(i);
                        }
                    });

                    /* Add row to the TableLayout. */
                    tableLayoutBatchCount.addView(view);
                }
            }

            if (authorization.isAdmin()) textViewAllStudentsCount.setVisibility(View.VISIBLE);
            textViewAllStudentsCount.setText(String.valueOf(studentTotal + " Students"));

        }
        cardViewBatchStudentList.setVisibility(View.VISIBLE);
    }

    /**
     * One-shot read of the staff circulars in the stored center, limited to the four with the
     * greatest date values and returned in ascending date order. A new adapter is built each time
     * and given the circular node reference.
     */
    private void readCircular() {
        DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("circular");
        refCircular.keepSynced(true);
        // limitToLast(4) on the date ordering selects the latest four. Example: with dates 1 to 6
        // it returns 3, 4, 5 and 6.
        Query queryCircular = refCircular.orderByChild("date").limitToLast(4);
        queryCircular.keepSynced(true);
        queryCircular.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                arrayCircular = new ArrayList<>();

                // When there are no circulars, the adapter is still set below with an empty list,
                // so the recycler no longer shows an earlier center's circulars.
                if (!dataSnapshot.exists()) {
                    textViewCircularDescription.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);

                } else {
                    for (DataSnapshot snapCircular : dataSnapshot.getChildren()) {
                        CircularModel circularModel = snapCircular.getValue(CircularModel.class);
                        // The database key is not part of the stored value, so it is copied into
                        // the model here.
                        circularModel.setKey(snapCircular.getKey());
                        arrayCircular.add(circularModel);
                    }
                }

                // The adapter built on the previous load is dropped for this one. Only the current
                // adapter receives onDestroy later.
                circularAdapter = new CircularRecyclerAdapter(context, arrayCircular, refCircular, inflater);
                recyclerViewCircular.setAdapter(circularAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * The toggle ties the toolbar's hamburger icon to the drawer's open state.
     */
    private void setupNavigationDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //nav menu
        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Captured so that readUser can later pass it to renderDrawerUI along with the
        // authorization.
        navMenu = navigationView.getMenu();
    }

    /**
     * Adds a submenu listing the user's linked students. Each item's id and order are its index in
     * arrayListUsersStudent, and the click handler uses that index to read the key and center
     * back.
     */
    private void addStudentsToNavigationDrawer() {
        // Adding group and its items programatically
        subMenu = navigationView.getMenu().addSubMenu(getResources().getString(R.string.my_students));
        for (int i = 0; i < arrayListUsersStudent.size(); i++) {
            final StudentShortModel myStudent = arrayListUsersStudent.get(i);
            // Items go into the nav_group_students group, with their list index as both item id
            // and order.
            MenuItem item = subMenu.add(R.id.nav_group_students, i, i, myStudent.getName());
            item.setIcon(R.drawable.ic_face);

            final int index = i;
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Toast.makeText(context, getResources().getString(R.string.switched_to) + " " + myStudent.getName(), Toast.LENGTH_SHORT).show();
                    // Makes the tapped student the default, together with that student's center,
                    // before opening the user dashboard.
                    localDB.setDefaultStudent(arrayListUsersStudent.get(index).key);
                    localDB.setDefaultStudentCenter(arrayListUsersStudent.get(index).center);

                    Intent i = new Intent(context, UserDashboardActivity.class);
                    startActivity(i);
                    // Returning false leaves the click unconsumed, so the menu's normal item
                    // handling also runs.
                    return false;
                }
            });
        }
    }

    /**
     * One-shot read of one linked student's short profile, taken from that student's own center. A
     * missing profile removes the link and restarts the screen. An existing one is added to the
     * list, and once every requested read has answered, the drawer submenu is built.
     */
    private void readStudentShortProfile(final String studentKey, final String studentCenter) {
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(studentCenter).child("student").child("profile_short").child(studentKey);
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapShot) {
                // Counted before the existence check, so a missing profile also counts as
                // answered.
                readStudentShortProfile++;

                if (!snapShot.exists()) {
                    // delete user prolile id in user db
                    applyStudentDeletion(studentKey);
                } else {
                    StudentShortModel studentShortModel = snapShot.getValue(StudentShortModel.class);
                    studentShortModel.key = studentKey;
                    studentShortModel.center = studentCenter;
                    arrayListUsersStudent.add(studentShortModel);

                    // The equality test runs only for found profiles. A missing profile goes to
                    // deletion instead, and that restarts the activity.
                    if (toReadStudent == readStudentShortProfile) {
                        if (!isCurrentStudentReadCompletedOnce) {
                            addStudentsToNavigationDrawer();
                        }
                        isCurrentStudentReadCompletedOnce = true;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Removes a student link from the user node with a multi-path update, where a null value
     * deletes the child. If the removed student was the default, or no default was set, the
     * default student and center are also cleared in the database and in LocalDB. On success the
     * activity restarts, so every read runs again.
     */
    private void applyStudentDeletion(final String studentKey) {
        MyUtils.logThis("no student - deleting student " + studentKey);
        //delete student
        //updating user
        DatabaseReference refUkey = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        MyUtils.logThis("localDB.getDefaultStudent() " + localDB.getDefaultStudent());

        Map updateUserMap = new HashMap<>();
        // The path is relative to the user node, so this deletes user/uid/students/studentKey.
        updateUserMap.put("students/" + studentKey, null);

        // The LocalDB defaults are cleared right away, before the database update is confirmed.
        if (localDB.getDefaultStudent() == null || localDB.getDefaultStudent().equals(null) || localDB.getDefaultStudent().equals(studentKey)) {
            updateUserMap.put("profile/defaultStudent", null);
            updateUserMap.put("profile/defaultStudentCenter", null);
            localDB.setDefaultStudent(null);
            localDB.setDefaultStudentCenter(null);
        }

        refUkey.updateChildren(updateUserMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();

                Intent newIntent = getIntent();
                // finish followed by startActivity with this activity's own intent replaces this
                // instance with a fresh one.
                finish();
                startActivity(newIntent);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * One-shot read of the stored center's info. It fills the name, logo, timings, description,
     * address, map link and social buttons, then starts the holiday and present-day counts, which
     * need sessionStartDate from this info.
     */
    private void readCenterInfo() {
        // A missing center code signs the user out, which sends the auth listener to OutActivity.
        if (localDB.getCenter() == null) {
            firebaseAuth.signOut();
        }

        //firebase
        DatabaseReference current_center_ref = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("info");
        current_center_ref.keepSynced(true);
        current_center_ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    Toast.makeText(context, "Admin panel is not configured properly", Toast.LENGTH_LONG).show();
                } else {
                    final CenterInfoModel center = snapshot.getValue(CenterInfoModel.class);

                    // Runs before the views are filled. It may show a dialog but does not stop the
                    // rest of this callback.
                    checkAppVersion(center);

                    // Must be set before countHolidays and countAttendancePresents run at the end
                    // of this callback, because their filters and the percentage use it.
                    sessionStartDate = center.getSessionStart();
                    //Name or Logo
                    textViewCenterName.setText(center.getName());
                    // The launcher icon stays in place when the logo string is null or empty.
                    imageViewCenterLogo.setImageResource(R.mipmap.ic_launcher); //default image
                    if (!TextUtils.isEmpty(center.getLogo())) {
                        MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, center.getLogo());
                    }

                    //Timing
                    textViewCenterTiming.setText(String.valueOf("Timings : " + MyUtils.getFormattedTime(center.getStartTime()) + " to " + MyUtils.getFormattedTime(center.getEndTime())));

                    //Description
                    textViewCenterDescription.setText(center.getDescription());

                    //Map Address
                    textViewCenterAddress.setText(center.getAddress());

                    //navigation
                    if (center.getLatitude() != null && center.getLongitude() != null) {
                        // The map icon gets a click handler only when both coordinates are set.
                        // The tap opens a maps query for that point in whichever app handles the
                        // URL.
                        imageViewMap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String uriString = "http://maps.google.com/maps?q=loc:" + center.getLatitude() + "," + center.getLongitude();
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
                                context.startActivity(intent);
                            }
                        });
                    }

                    //Buttons
                    if (center.getFacebook().length() > 1) {
                        // Each social button is shown only when its string is longer than one
                        // character, and it opens that string in WebViewActivity. An empty or
                        // one-character value hides the button.
                        imageButtonFacebook.setVisibility(View.VISIBLE);
                        imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getFacebook());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonFacebook.setVisibility(View.GONE);
                    }

                    if (center.getGoogle().length() > 1) {
                        imageButtonGoogle.setVisibility(View.VISIBLE);
                        imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getGoogle());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonGoogle.setVisibility(View.GONE);
                    }

                    if (center.getTwitter().length() > 1) {
                        imageButtonTwitter.setVisibility(View.VISIBLE);
                        imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getTwitter());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonTwitter.setVisibility(View.GONE);
                    }

                    if (center.getLinkedin().length() > 1) {
                        imageButtonLinkedin.setVisibility(View.VISIBLE);
                        imageButtonLinkedin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getLinkedin());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonLinkedin.setVisibility(View.GONE);
                    }

                    if (center.getJustdial().length() > 1) {
                        imageButtonJD.setVisibility(View.VISIBLE);
                        imageButtonJD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getJustdial());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonJD.setVisibility(View.GONE);
                    }

                    if (center.getEmail().length() > 1) {
                        imageButtonEmail.setVisibility(View.VISIBLE);
                        imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] TO = {center.getEmail()};
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());

                                // Starts the mail app only if some activity can handle the mailto
                                // intent. On devices with none, the tap does nothing.
                                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(emailIntent);
                                }
                            }
                        });
                    } else {
                        imageButtonEmail.setVisibility(View.GONE);
                    }

                    if (center.getWebsite().length() > 1) {
                        imageButtonWebsite.setVisibility(View.VISIBLE);
                        imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("URL", center.getWebsite());
                                startActivity(intent);
                            }
                        });
                    } else {
                        imageButtonWebsite.setVisibility(View.GONE);
                    }

                    // Both counts reset their readiness flags before reading, so after a center
                    // switch the percentage waits for fresh results from both.
                    countHolidays();
                    countAttendancePresents();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Listens to this staff member's attendance records within today's window and colours the
     * status badge: green with PRESENT, or red with ABSENT.
     */
    private void showTodaysAttendance() {
        // Today's start in milliseconds, derived from the current time. todayEnd is one day,
        // 86,400,000 ms, later.
        long todayStart = MyUtils.getLongDate(MyUtils.getSimpleDate(System.currentTimeMillis()));
        long todayEnd = todayStart + DateUtils.DAY_IN_MILLIS;
        // 19,800,000 ms is 5 h 30 min. Adding it to both ends keeps a one-day window but shifts
        // it. Example: a todayStart of T queries dates from T+19,800,000 to T+106,200,000, both
        // ends inclusive.
        long offset = 19800000; //fix for +5:30 GMT

        //for showing today's attendance
        DatabaseReference refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("attendance").child(firebaseUser.getUid());
        // This listener stays attached until the center changes or the screen is destroyed, so any
        // later change to today's record repaints the badge.
        // If several records fall in the window, the last child in date order sets the final text.
        // If none match, the badge keeps whatever it showed before.
        Query queryAttendance = refAttendance.orderByChild("date").startAt(todayStart + offset).endAt(todayEnd + offset);
        if (queryAttendanceListened != null && attendanceListener != null) queryAttendanceListened.removeEventListener(attendanceListener);
        queryAttendanceListened = queryAttendance;
        attendanceListener = queryAttendance.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapAttendance) {
                for (DataSnapshot snapDay : snapAttendance.getChildren()) {
                    // Each record in the window is expected to hold a boolean status, which is
                    // unboxed straight into a primitive.
                    boolean isPresent = snapDay.child("status").getValue(Boolean.class);
                    if (isPresent) {
                        textViewAttendanceStatus.setBackgroundResource(R.drawable.round_green);
                        textViewAttendanceStatus.setText("PRESENT");
                    } else {
                        textViewAttendanceStatus.setBackgroundResource(R.drawable.round_red);
                        textViewAttendanceStatus.setText("ABSENT");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.logThis("error = " + databaseError.getMessage());

            }
        });

    }

    /**
     * Counts the center's past holidays since the session start with a persistent listener. A
     * separate one-shot read on the same query marks the holiday side ready and triggers the
     * percentage.
     */
    private void countHolidays() {
        // Reset before reading so that calculateAttendancePercentage cannot run on a previous
        // center's holiday state.
        hasHolidays = false;
        countPreviousHolidays = 0;
        DatabaseReference refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("calendar");
        Query queryOrderByDate = refAttendance.orderByChild("date");
        queryOrderByDate.keepSynced(true);
        if (queryHolidaysListened != null && holidaysListener != null) queryHolidaysListened.removeEventListener(holidaysListener);
        queryHolidaysListened = queryOrderByDate;
        holidaysListener = queryOrderByDate.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // countPreviousHolidays is reset inside this callback, so each change to the
                // calendar recounts the full matching set.
                countPreviousHolidays = 0;
                for (DataSnapshot snapDate : dataSnapshot.getChildren()) {
                    HolidayModel holidayModel = snapDate.getValue(HolidayModel.class);
                    // A day counts only if it is before now, flagged as a holiday, and after
                    // sessionStartDate. The comparisons are strict, so a holiday stamped exactly
                    // at the session start is not counted.
                    if (holidayModel.getDate() < System.currentTimeMillis() && holidayModel.getIsHoliday() && holidayModel.getDate() > sessionStartDate) {
                        countPreviousHolidays++;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Only this one-shot read calls calculateAttendancePercentage. Later calendar changes
        // update countPreviousHolidays, but the shown percentage is recomputed only when these
        // reads run again.
        queryOrderByDate.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hasHolidays = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Needs both readiness flags. Whichever of the two one-shot reads returns first does nothing
     * here, and the second computes the value. Working days are the days since session start minus
     * past holidays and Sundays.
     */
    private void calculateAttendancePercentage() {
        if (hasHolidays && hasAttendancePresents) {
            long count_sundays = MyUtils.countSundaysBetween(sessionStartDate, System.currentTimeMillis());
            long all_days_count = MyUtils.countDaysBetween(sessionStartDate, System.currentTimeMillis()) - (countPreviousHolidays + count_sundays);
            // Raising zero to one keeps the division below from dividing by zero.
            if (all_days_count == 0) all_days_count = 1;
            // The integer division happens before widening to double, so the value is a whole
            // number shown with ".0". Example: 100 days, 14 Sundays and 6 holidays leave 80
            // working days; 60 presents give 6000 / 80 = 75, shown as "75.0% ".
            double percent = (countAttendancePresents * 100) / all_days_count;
            String fomratedMessage = String.valueOf(getResources().getString(R.string.attendance) + " " + percent + "% ");

            textViewAttendancePercentage.setText(fomratedMessage);
            // Dismisses the loading dialog here too, so it closes even if readUser's callback has
            // not yet done so.
            progressDialog.dismiss();
        }

    }

    /**
     * Counts this staff member's present days since the session start, excluding Sundays and
     * future dates. It uses the same pattern as countHolidays: a persistent listener for the count
     * and a one-shot read for readiness.
     */
    private void countAttendancePresents() {
        hasAttendancePresents = false;
        countAttendancePresents = 0;
        DatabaseReference refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("attendance").child(firebaseUser.getUid());
        Query queryOrderByDate = refAttendance.orderByChild("date");
        queryOrderByDate.keepSynced(true);
        if (queryPresentsListened != null && presentsListener != null) queryPresentsListened.removeEventListener(presentsListener);
        queryPresentsListened = queryOrderByDate;
        presentsListener = queryOrderByDate.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // countAttendancePresents is reset per snapshot, so each update of the
                // attendance node recounts its matches.
                countAttendancePresents = 0;
                for (DataSnapshot snapDate : dataSnapshot.getChildren()) {
                    AttendanceModel attendanceModel = snapDate.getValue(AttendanceModel.class);
                    // Sundays are skipped because calculateAttendancePercentage subtracts them
                    // from the working days. A present mark on a Sunday would otherwise count
                    // toward a day missing from the denominator.
                    if (attendanceModel.getStatus() && attendanceModel.getDate() < System.currentTimeMillis() && !MyUtils.isSunday(attendanceModel.getDate()) && attendanceModel.getDate() > sessionStartDate) {
                        countAttendancePresents++;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Only this one-shot callback sets the presents flag and asks for the percentage. The
        // persistent listener above only keeps the count current.
        queryOrderByDate.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hasAttendancePresents = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Compares the installed versionCode with the center's stableVersion and latestVersion. It
     * does this only when the stored center matches the app's own center_code resource.
     */
    public void checkAppVersion(CenterInfoModel model) {
        PackageInfo info = null;
        boolean uptodate = true;

        // For any other center the method returns before reading package info, so no update dialog
        // appears there.
        if (!localDB.getCenter().equals(getResources().getString(R.string.center_code))) {
            // don't mess up for other centers
            return;
        }

        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            MyUtils.logThis("cant get package info");
        }

        if (info != null) {
            long stable_version = model.getStableVersion();
            // Below the stable version, a dialog appears that the back key and outside taps cannot
            // close. Its only button opens the store page.
            if (info.versionCode < stable_version) {
                uptodate = false;
                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AlertDialog);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
                alertDialogBuilder.setTitle("Update Required");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage("A newer version of this application is available, please update for latest features");
                alertDialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme needs a store app. Without one, startActivity throws
                        // ActivityNotFoundException and a toast is shown instead.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialogBuilder.show();
            }
        }

        //recommend for latest
        if (info != null && uptodate) {
            long beta_version = model.getLatestVersion();

            // The optional prompt appears only when the forced one did not, a newer latestVersion
            // exists, and the launch count is a multiple of 3. Example: versionCode 12, stable 10,
            // latest 14 and a count of 9 show it; a count of 10 does not.
            if (info.versionCode < beta_version && localDB.getOpen() % 3 == 0) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AlertDialog);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
                alertDialogBuilder.setTitle("Update Available");
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage("A newer version of this application is available, please update for latest features");
                alertDialogBuilder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialogBuilder.show();
            }
        }
    }

    /**
     * Adding the auth listener makes Firebase call it at once with the current state, and that
     * call is what starts the first reads.
     */
    @Override
    protected void onStart() {
        firebaseAuth.addAuthStateListener(authStateListener);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Dismisses the dialog and detaches the auth listener while the screen is hidden. The
        // persistent database listeners stay attached until onDestroy.
        progressDialog.dismiss();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pauses image loading while hidden and cancels the pending rating prompt. onResume
        // resumes image loading only, so the rating prompt is not posted again.
        Glide.with(context).pauseRequests();
        appRatingHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Drawer items are routed through MyUtils.navigate. The drawer then closes and the selection
     * is reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it. Otherwise the normal back behaviour runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dropdown, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears Glide's memory cache, lets the circular adapter release its resources, and detaches
     * every persistent listener kept in fields, so none of them call back into this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        Glide.get(this).clearMemory();
        if (circularAdapter != null) circularAdapter.onDestroy();
        // Each removal checks both the reference and the listener, because a listener exists only
        // if its read has started at least once.
        if (refUserListened != null && userListener != null) refUserListened.removeEventListener(userListener);
        if (refStaffInfoListened != null && staffInfoListener != null) refStaffInfoListened.removeEventListener(staffInfoListener);
        if (queryAttendanceListened != null && attendanceListener != null) queryAttendanceListened.removeEventListener(attendanceListener);
        if (queryHolidaysListened != null && holidaysListener != null) queryHolidaysListened.removeEventListener(holidaysListener);
        if (queryPresentsListened != null && presentsListener != null) queryPresentsListened.removeEventListener(presentsListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass result is ignored, and this method returns false for every item, the
        // dropdown included.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.action_dropdown) {
            PopupMenu popup = new PopupMenu(context, findViewById(R.id.action_dropdown));
            // Each popup item's title is a center code from the authorization node, and the click
            // handler reads the chosen center back from that title.
            for (int i = 0; i < centers.size(); i++) {
                popup.getMenu().add(centers.get(i));
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The title is compared with the stored center, so choosing the current center
                    // does nothing.
                    String clickedCenter = item.getTitle().toString();
                    // Switching centers repeats the same reads that the auth listener runs once;
                    // each read first removes the persistent listener of the earlier center.
                    if (!localDB.getCenter().equals(clickedCenter)) {
                        Toast.makeText(context, "center changed to " + clickedCenter, Toast.LENGTH_LONG).show();
                        localDB.setCenter(clickedCenter);
                        textViewCenter.setText(clickedCenter);
                        readUser();
                        readCenterInfo();
                        readStaffInfo();
                        showTodaysAttendance();
                    }
                    return true;
                }
            });

            popup.show();
        }

        // Returned for every item once the popup has been shown, or for any other option.
        return false;
    }
}
