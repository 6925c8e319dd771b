/*
 * Runs the main dashboard screen. A Firebase auth listener picks between an open layout for
 * signed-out users and a signed-in layout, then starts chains of one-time Realtime Database reads
 * for center info, circulars, packages, study materials, exams and attendance. For a signed-in
 * user, readUser lists the user's students, fills the drawer with them and writes any missing
 * default student and center keys, then calls showDashboardData, which reads the default student's
 * profile and loads the student-level sections from it. Most database paths are built from the
 * default student and center keys held in LocalDB, so those keys must be stored before the readers
 * run. The attendance percentage waits for two independent counts, tracked by two flags. The one
 * live listener, on today's attendance, is kept in a map so that onStop can detach it and onStart
 * can attach it again.
 */
package com.rallenix.edu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CircularRecyclerAdapter;
import com.rallenix.edu.adapter.ExamRecyclerAdapter;
import com.rallenix.edu.adapter.ExamUiModel;
import com.rallenix.edu.adapter.PackageRecyclerAdapter;
import com.rallenix.edu.adapter.ViewPagerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.WrapContentHeightViewPager;
import com.rallenix.edu.model.AttendanceModel;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.HolidayModel;
import com.rallenix.edu.model.PackageModel;
import com.rallenix.edu.model.StaffModelShort;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own drawer listener, so static drawer items reach onNavigationItemSelected,
 * and student items added at runtime pass on to it when their own click listener returns false.
 */
public class UserDashboardActivityOld extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Built in onCreate, attached in onStart and removed in onStop; its callbacks are where all
     * data loading begins, so nothing is read from the database before onStart.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    private RecyclerView recyclerViewCircular,recyclerViewLearning,recyclerViewExams,recyclerViewPackages;
    private NavigationView navigationView;
    /**
     * Drawer menu taken from the NavigationView in setupNavigationDrawer; the auth callback and
     * addStudentsToNavigationDrawer change it, and both run only after onCreate has assigned it.
     */
    private Menu navMenu;
    private TextView textViewUsername,textViewUserEmail;
    private ImageView imageViewRefreshExams,imageViewUser;
    /**
     * Shown at once in initialiseUiVariables. It is closed by fetchCenterInfo's callback, by a
     * completed exam refresh, by applyStudentDeletion and by onPause, and
     * calculateAttendancePercentage hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on each circular read; onDestroy calls its onDestroy hook if one was created.
     */
    CircularRecyclerAdapter circularAdapter;
    /**
     * Set before the study-material query starts and replaced when it returns; onDestroy calls its
     * onDestroy hook as well.
     */
    private CircularRecyclerAdapter studyMaterialsAdapter;
    private PackageRecyclerAdapter packageAdapter;
    private ExamRecyclerAdapter examsAdapter;
    CollapsingToolbarLayout collapsingToolbarLayout;
    private LayoutInflater inflater;
    private Context context;
    private TabLayout tabLayoutSchedule;
    private WrapContentHeightViewPager viewPagerSchedule;
    private LinearLayout linearLayoutScheduleContainer,linearLayoutAttendance,linearLayoutNavigation,linearLayoutTestSeries,linearLayoutPackages;
    private RelativeLayout relativeLayoutHeaderInfo,relativeLayoutSignupPromo;
    private FirebaseAnalytics firebaseAnalytics;
    private SubMenu subMenu;
    private TextView textViewProgramme,textViewId,texViewAttendanceTitle,
            texViewAttendancePercentage,textViewRoll,textViewCenterTiming,textViewExamDescription,textViewCircularDescription,
            textViewCircularCount,textViewCalendarCount,textViewResultsCount,textViewCareerCount,
            textViewPaymentsCount,textViewMessagingCount,textViewCenterName,textViewCenterAddress,textViewCenterDescription,
            textViewStudyMaterialDescription,textViewStudyMaterialsCount,textViewHomeworkCount;
    private ImageView imageViewStudent,imageViewCenterLogo,imageViewCalendarImage,imageViewMap,imageViewShare;
    private ImageButton imageButtonFacebook,imageButtonGoogle, imageButtonTwitter , imageButtonLinkedin , imageButtonEmail
            , imageButtonWebsite, imageButtonJD,imageButtonChat;
    private RelativeLayout  rlResults, rlSyllabus ,rlCalendar, rlPayments, rlLiveClass ,rlTransport, rlCareer , rlMessaging ,
            rlStudyMaterials, rlHomework;
    private ProgressBar progressBarAttendance;
    private Button buttonViewAllCircular,buttonRegister,buttonViewAllStudyMaterials;
    /**
     * Profile of the default student, set in readDisplayStudentDetails; prepareSchedule,
     * showStudentSchedule, showTodaysAttendance and the exam refresh click read it later from
     * their own callbacks.
     */
    StudentModel student;
    /**
     * Set by fetchCenterInfo; the session start, the version limits, the open course and batch,
     * and the contact links shown in the header all come from it.
     */
    CenterInfoModel centerInfo;
    private Toolbar toolbar;
    /**
     * Captured once in init as the current epoch millis and used as the upper date bound in both
     * attendance counts and the percentage; readExams uses its own local value instead.
     */
    private long todaysDate;
    /**
     * Running totals for calculateAttendancePercentage; each counting method sets its own back to
     * zero before its query starts.
     */
    private int countPreviousHolidays =0,countAttendancePresents=0;
    /**
     * Each flag turns true when its count callback has finished, and the percentage is computed
     * only once both are true, whichever callback arrives second.
     */
    private Boolean hasHolidays =false,hasAttendancePresents=false;
    /**
     * Filled by readStudentShortProfile callbacks in the order they arrive, which need not be the
     * order of the keys; drawer items find their student by index in this list.
     */
    private ArrayList<StudentShortModel> arrayListUsersStudent = new ArrayList<>();
    /**
     * Lets the "my students" submenu be added only once per activity instance, even if readUser
     * runs again after another sign-in, so the drawer does not get a second copy.
     */
    private Boolean isCurrentStudentReadCompletedOnce =false;
    /**
     * Emptied at the start of showStudentSchedule each time a schedule is prepared.
     */
    private ViewPagerAdapter adapterSchedule = new ViewPagerAdapter(getSupportFragmentManager());
    private LinearLayout linearLayoutEventContainer;
    private Bundle bundle = new Bundle();
    /**
     * readUser overwrites both on every pass of its loop, so after the loop they hold the last
     * student child read and its center; they then serve as fallback defaults.
     */
    String defaultStudentKey= null , defaultStudentCenter = null;
    /**
     * toReadStudent counts short profiles requested and readStudentShortProfile counts those
     * found; the drawer is filled when they match. A missing profile goes to applyStudentDeletion
     * without adding to the second counter, so that pass never reaches the match.
     */
    int toReadStudent = 0 ,readStudentShortProfile = 0;
    /**
     * Count paper detail reads started and finished in readExams; showExamsCard runs when the two
     * are equal, after the last paper callback has returned.
     */
    int paperToRead =0,paperReadComplete=0;
    private DatabaseReference refPackages;
    private DatabaseReference refStudyMaterials;
    /**
     * Holds whichever listener was made last, in showStudentSchedule or showTodaysAttendance.
     */
    ValueEventListener valueEventListener;
    private LocalDB localDB;
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    /**
     * Posts the delayed rating prompt from init; onPause removes every pending callback, so the
     * prompt does not open once the screen has been left.
     */
    private Handler appRatingHandler = new Handler();
    /**
     * Keeps the signed-in branch of the auth callback to one run, so repeated callbacks for the
     * same user do not reload everything; the signed-out branch sets it back to false so the next
     * sign-in loads again.
     */
    private Boolean authFlag=false;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Maps each live query to its listener so onStop can detach and onStart can reattach them.
     * Only showTodaysAttendance adds to it, and it clears the map first, so it holds at most one
     * entry.
     */
    private HashMap<Query, ValueEventListener> hashMapRefEvent = new HashMap<>();
    /**
     * Set by the refresh icon's click; when true, showExamsCard closes the progress dialog and
     * shows an "exams updated" toast.
     */
    private boolean flagRefreshExam = false;
    /**
     * Replaced on each readExams call by the list its paper callbacks fill; showExamsCard builds
     * the adapter from it.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams = new ArrayList<>();
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
    private  ArrayList<CircularModel> arrayStudyMaterials = new ArrayList<>();
    private ArrayList<PackageModel> arrayPackages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup calls depend on order: init sets context, which the dialog and listeners built
        // next need, and setupNavigationDrawer gives navMenu and the header views that the auth
        // callback uses. That callback only fires after onStart attaches the listener, by which
        // time all of them are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dashboard);
        init();
        initialiseUiVariables();
        setOnClickListeners();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);

    }

    /**
     * Sets up the toolbar, helpers, rating prompt, locale and the four recycler views; it must run
     * before initialiseUiVariables because that method uses context.
     */
    private void init() {
        //setting tool-bar
        toolbar = findViewById(R.id.toolbar);
        // The toolbar title is set before setSupportActionBar hands the toolbar to the activity as
        // its action bar.
        toolbar.setTitle(getResources().getString(R.string.dashboard));
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(context);
        todaysDate = System.currentTimeMillis();
        arrayListUsersStudent = new ArrayList<>();
        linearLayoutScheduleContainer = findViewById(R.id.linearLayoutScheduleContainer);
        viewPagerSchedule = findViewById(R.id.viewPagerSchedule);
        tabLayoutSchedule = findViewById(R.id.tabLayoutSchedule);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        localDB.setOpen();
        // The rating prompt is scheduled when getOpen returns a multiple of 20, for example 20, 40
        // or 60, and getRating is false. It opens AppRatingActivity 5000 ms later unless onPause
        // has removed the callback first.
        int open = localDB.getOpen();
        // app rating dialog
        if (open % 20 == 0 && !localDB.getRating()) {
            appRatingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent ratingIntent = new Intent(context, AppRatingActivity.class);
                    startActivity(ratingIntent);
                }
            }, 5000);
        }
        // The stored language code becomes the process default Locale, which later default-locale
        // formatting in this process then uses.
        String defaultLanguage = localDB.getDefaultLanguage();
        Locale myLocale = new Locale(defaultLanguage);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;

        recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
        recyclerViewLearning = findViewById(R.id.recyclerViewLearning);
        recyclerViewExams = findViewById(R.id.recyclerViewExams);
        imageViewRefreshExams = findViewById(R.id.imageViewRefreshExams);
        recyclerViewPackages = findViewById(R.id.recyclerViewPackages);
        // Fixed size tells each RecyclerView that its own size does not depend on the adapter's
        // contents, so changes to the items skip a relayout of the list itself.
        recyclerViewCircular.setHasFixedSize(true);
        recyclerViewLearning.setHasFixedSize(true);
        recyclerViewExams.setHasFixedSize(true);
        recyclerViewPackages.setHasFixedSize(true);

        // Reverse layout with stack-from-end puts the last list element at the top. The circular,
        // study-material and package lists are filled in the order the snapshot gives them, so for
        // the date-ordered queries the newest item is shown first; for example, dates 1, 2, 3, 4
        // appear as 4, 3, 2, 1.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(mLinearLayoutManager);
        LinearLayoutManager mLinearLayoutManager2 = new LinearLayoutManager(this);
        mLinearLayoutManager2.setStackFromEnd(true);
        mLinearLayoutManager2.setReverseLayout(true);
        recyclerViewLearning.setLayoutManager(mLinearLayoutManager2);
        LinearLayoutManager mLinearLayoutManager3 = new LinearLayoutManager(this);
        mLinearLayoutManager3.setStackFromEnd(true);
        mLinearLayoutManager3.setReverseLayout(true);
        recyclerViewPackages.setLayoutManager(mLinearLayoutManager3);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //for exams
        recyclerViewExams.setLayoutManager(new LinearLayoutManager(this));
        // The exam list uses a plain forward layout with divider lines, so exams appear in the
        // order the paper callbacks added them.
        recyclerViewExams.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerViewExams.addItemDecoration(dividerItemDecoration);
        // An empty adapter is attached at once so the list has an adapter before any exam data
        // arrives; readExams attaches the current adapter again and showExamsCard replaces it.
        arrayAvailableExams = new ArrayList<>();
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);

    }

    /**
     * Creates the loading dialog and binds the dashboard views. The dialog can be closed with back
     * but not by a touch outside it, and it stays until a data callback or onPause closes it.
     */
    private void initialiseUiVariables() {
        //Progress Dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        textViewCenterName = findViewById(R.id.textViewCenterName);
        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);

        linearLayoutNavigation  = findViewById(R.id.linearLayoutNavigation);

        linearLayoutEventContainer = findViewById(R.id.linearLayoutEventContainer);
        imageViewCalendarImage = findViewById(R.id.imageViewCalendarImage);
        imageViewStudent = findViewById(R.id.imageViewStudent);

        texViewAttendanceTitle = findViewById(R.id.texViewAttendanceTitle);
        texViewAttendancePercentage = findViewById(R.id.texViewAttendancePercentage);
        textViewId = findViewById(R.id.textViewId);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewRoll = findViewById(R.id.textViewRoll);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        relativeLayoutSignupPromo = findViewById(R.id.relativeLayoutSignupPromo);
        relativeLayoutHeaderInfo = findViewById(R.id.relativeLayoutHeaderInfo);
        linearLayoutAttendance = findViewById(R.id.linearLayoutAttendance);
        linearLayoutTestSeries = findViewById(R.id.linearLayoutTestSeries);
        linearLayoutPackages = findViewById(R.id.linearLayoutPackages);

        textViewExamDescription = findViewById(R.id.textViewExamDescription);
        textViewCircularDescription = findViewById(R.id.textViewCircularDescription);
        buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
        textViewCircularCount = findViewById(R.id.textViewCircularCount);
        textViewStudyMaterialDescription = findViewById(R.id.textViewStudyMaterialDescription);
        buttonViewAllStudyMaterials = findViewById(R.id.buttonViewAllStudyMaterials);
        buttonRegister = findViewById(R.id.buttonRegister);
        rlCalendar = findViewById(R.id.rlCalendar);
        textViewCalendarCount = findViewById(R.id.textViewCalendarCount);
        rlStudyMaterials = findViewById(R.id.rlStudyMaterials);
        textViewStudyMaterialsCount = findViewById(R.id.textViewStudyMaterialsCount);
        rlHomework =  findViewById(R.id.rlHomework);
        textViewHomeworkCount = findViewById(R.id.textViewHomeworkCount);
        rlPayments = findViewById(R.id.rlPayments);
        textViewPaymentsCount = findViewById(R.id.textViewPaymentsCount);
        rlResults = findViewById(R.id.rlResults);
        textViewResultsCount = findViewById(R.id.textViewResultsCount);
        rlSyllabus = findViewById(R.id.rlSyllabus);
        rlMessaging =  findViewById(R.id.rlMessaging);
        textViewMessagingCount = findViewById(R.id.textViewMessagingCount);
        rlTransport = findViewById(R.id.rlTransport);
        rlCareer = findViewById(R.id.rlCareer);
        rlLiveClass = findViewById(R.id.rlLiveClass);
        textViewCareerCount = findViewById(R.id.textViewCareerCount);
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
        progressBarAttendance = findViewById(R.id.progressBarAttendance);
        // The collapsing title starts as the app name; readDisplayStudentDetails changes it to the
        // student's name, and sign-out sets the app name again.
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));
    }

    /**
     * Every tile and button here only opens another screen or shares the app; the handlers hold no
     * state apart from reading firebaseUser and centerInfo when clicked.
     */
    private void setOnClickListeners() {
        linearLayoutEventContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentCalendar = new Intent(context, UserCalendarActivity.class);
                startActivity(intentCalendar);
            }
        });
        imageViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentStudent = new Intent(context, UserStudentProfileActivity.class);
                startActivity(intentStudent);
            }
        });
        buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentCircular = new Intent(context, UserCircularActivity.class);
                startActivity(intentCircular);
            }
        });


        buttonViewAllStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentStudyMaterials = new Intent(context, UserStudyMaterialsActivity.class);
                // An open user has no student profile, so the study-materials screen is given the
                // center's open batch key in the "batchKey" extra; centerInfo is set by
                // fetchCenterInfo.
                if(firebaseUser == null){
                    //in case of open user
                    intentStudyMaterials.putExtra("batchKey",centerInfo.getOpenBatch());
                }
                startActivity(intentStudyMaterials);
            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentLogin =new Intent(context,LoginActivity.class);
                startActivity(intentLogin);
            }
        });

        rlCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent attendance = new Intent(context, UserCalendarActivity.class);
                startActivity(attendance);

            }
        });

        rlMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMessaging = new Intent(context, UserQueryActivity.class);
                startActivity(intentMessaging);
            }
        });
        rlSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent syllabus = new Intent(context, UserSyllabusActivity.class);
                startActivity(syllabus);
            }
        });
        rlPayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent fee = new Intent(context, FeeActivity.class);
                startActivity(fee);
            }
        });
        rlResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scores = new Intent(context, UserResultActivity.class);
                startActivity(scores);
            }
        });
         rlStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentLearningMaterial = new Intent(context, UserStudyMaterialsActivity.class);
                startActivity(intentLearningMaterial);
            }
        });
        rlLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent liveClass = new Intent(context, UserLiveClassActivity.class);
                startActivity(liveClass);
            }
        });
        rlHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentHomework = new Intent(context, UserHomeworkActivity.class);
                startActivity(intentHomework);
            }
        });
        rlTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentTransport = new Intent(context, UserTransportActivity.class);
                startActivity(intentTransport);
            }
        });

        imageButtonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMessages = new Intent(context, UserQueryActivity.class);
                startActivity(intentMessages);
            }
        });


        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share text ends with a store listing address built from this app's package
                // name, and a SELECT_CONTENT analytics event is logged before the send intent is
                // started.
                final String appPackageName = context.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app "+ getString(R.string.app_name)+ " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appPackageName);
                sendIntent.setType("text/plain");

                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                context.startActivity(sendIntent);
            }
        });
    }

    /**
     * Builds the listener that drives the whole screen: a signed-out state shows the open layout
     * and loads center-level data for the app's own center, and a signed-in state shows the
     * student layout and starts readUser.
     */
    private void setupAuthStateListener() {
        //setting user
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // The signed-out branch runs on every signed-out callback, because authFlag only
                // guards the signed-in branch.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("onAuthStateChanged User logged out");
                    firebaseUser = null;
                    authFlag = false;
                    //open user
                    crashlytics.log("center " + getResources().getString(R.string.center_code) +" Local App");
                    crashlytics.log("user open user");
                    linearLayoutScheduleContainer.setVisibility(View.GONE);
                    relativeLayoutSignupPromo.setVisibility(View.VISIBLE);
                    linearLayoutAttendance.setVisibility(View.GONE);
                    relativeLayoutHeaderInfo.setVisibility(View.GONE);
                    linearLayoutScheduleContainer.setVisibility(View.GONE);
                    linearLayoutNavigation.setVisibility(View.GONE);
                    imageButtonChat.setVisibility(View.GONE);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));
                    // Hides the first and third items of the drawer menu for open users.
                    navMenu.getItem(0).setVisible(false);
                    navMenu.getItem(2).setVisible(false);
                    // Stores the app's own center code and the literal "open" as the defaults, so
                    // the center-scoped reads in readAfterUser have a non-null center key without
                    // any user record.
                    localDB.setDefaultStudentCenter(getResources().getString(R.string.center_code));
                    localDB.setDefaultStudent("open");//open is member is not registered
                    imageViewUser.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
                    textViewUserEmail.setText(getResources().getString(R.string.welcome));
                    // Only center-level data loads here; with no student profile, fetchCenterInfo
                    // later takes exams and study materials from the center's open course and
                    // batch.
                    readAfterUser();
                } else {
                    //user logged in
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // Together with authFlag this lets the signed-in setup run once per sign-in
                    // even if the listener fires several times for the same user.
                    if (firebaseUser != null && !authFlag) {
                       authFlag =true;
                        crashlytics.log("center " + localDB.getDefaultStudentCenter());
                        crashlytics.log("user " + firebaseUser.getUid());
                        crashlytics.log("student " + localDB.getDefaultStudent());

                        relativeLayoutSignupPromo.setVisibility(View.GONE);
                        linearLayoutAttendance.setVisibility(View.VISIBLE);
                        relativeLayoutHeaderInfo.setVisibility(View.VISIBLE);
                        linearLayoutScheduleContainer.setVisibility(View.VISIBLE);
                        linearLayoutNavigation.setVisibility(View.VISIBLE);
                        //get user info
                        String name = firebaseUser.getDisplayName();
                        String email = firebaseUser.getEmail();
                        Uri image = firebaseUser.getPhotoUrl();
                        MyUtils.logThis("firebaseUser : " + name + ", " + firebaseUser.getUid() + ", " + email + ", " + image);

                        String welcome = getResources().getString(R.string.welcome);
                        // A display name is shown only when it is longer than one character;
                        // otherwise the welcome string stays, for example a one-letter name "A"
                        // shows the welcome text.
                        if (name != null && name.length() > 1) {
                            welcome = firebaseUser.getDisplayName();
                        }
                        // The header photo is loaded only when the account has one; otherwise the
                        // header image is left as it is.
                        if (image != null) {
                            MyUtils.loadStudentImageGlide(context, imageViewUser, image.toString());
                        }
                        imageViewUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            Intent userAccount = new Intent(context, UserAccountActivity.class);
                            startActivity(userAccount);
                            }
                        });
                        textViewUsername.setText(welcome);
                        textViewUserEmail.setText(firebaseUser.getEmail());
                        // Reads the user record, which loads the students and then the dashboard
                        // data.
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Reads the user's node once. With no students and no temporary student view, it sends the
     * user to student search and finishes. Otherwise it lists every student, subscribes to new
     * topics, writes missing profile defaults, falls back to local defaults, shows the dashboard
     * and starts the center-level reads.
     */
    private void readUser() {
        //get user details
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // keepSynced keeps a local copy of this node up to date, so later single-value reads can
        // be answered from the local copy when offline.
        refUser.keepSynced(true);
        arrayListUsersStudent = new ArrayList<>();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Student");
        refUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                // In the temporary student view a user with no students falls through; the loop
                // below then runs zero times and both default keys stay as they were.
                if (!snapUser.child("students").exists()) {
                    //no student is added for this user
                    if (!localDB.getTempStudentView()) {
                        //if tempStudentView is inactive then go to the student search
                        MyUtils.logThis("no student is added");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "None");
                        Intent authIntent = new Intent(context, SearchStudentActivity.class);
                        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(authIntent);
                        finish();
                        return;
                    }
                }
                // Both counters and the list are reset before the loop so an earlier readUser pass
                // cannot make the counts match early.
                toReadStudent = 0;
                readStudentShortProfile = 0;
                arrayListUsersStudent = new ArrayList<>();
                // Each child maps a student key to that student's center key. For children
                // {"s1":"c1","s2":"c2"}, toReadStudent ends at 2, two short-profile reads start,
                // and the fallback defaults end as s2 and c2.
                for (DataSnapshot snapshot : snapUser.child("students").getChildren()) {
                    // make list of all the students
                    defaultStudentKey = snapshot.getKey();
                    defaultStudentCenter = snapshot.getValue(String.class);
                    // Final copies are needed because defaultStudentKey and defaultStudentCenter
                    // change on the next pass, while the subscription callbacks run later and must
                    // record this pass's keys.
                    final String topicStudent = defaultStudentKey;
                    final String topicCenter = defaultStudentCenter;
                    MyUtils.logThis("Students added = " + defaultStudentKey);
                    toReadStudent++;
                    readStudentShortProfile(defaultStudentKey, defaultStudentCenter);
                    // Topic subscription is skipped once it has been recorded locally, and it is
                    // never done in temporary student view. The record is written in onComplete
                    // only when the task succeeded.
                    if (!localDB.getSubscription(defaultStudentKey) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(defaultStudentKey).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                //add the topic to localDB
                                if (task.isSuccessful())
                                    localDB.setSubscription(topicStudent);
                            }
                        });
                    }
                    if (!localDB.getSubscription(defaultStudentCenter) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(defaultStudentCenter).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                //add the topic to localDB
                                if (task.isSuccessful())
                                    localDB.setSubscription(topicCenter);
                            }
                        });
                    }
                }
                //check if user has default student
                if (!snapUser.child("profile").child("defaultStudent").exists() && !localDB.getTempStudentView()) {
                    //set the last read student as default student
                    MyUtils.logThis("defaultStudent not set");
                    // The last student read becomes the server-side default. On success it is
                    // stored locally and the dashboard is shown, so showDashboardData can run
                    // several times in one readUser pass: here, after the center write and at the
                    // end.
                    refUser.child("profile").child("defaultStudent").setValue(defaultStudentKey).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            MyUtils.logThis("Setting defaultStudentKey to localdb " + defaultStudentKey);
                            if (defaultStudentKey != null) {
                                localDB.setDefaultStudent(defaultStudentKey);
                            }
                            MyUtils.logThis("showDashboardData 1");
                            showDashboardData();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed write is only reported in a dialog; the local fallback
                            // below still runs, so the dashboard can show for this session without
                            // the server default.
                            MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                        }
                    });
                }

                // check if user has default student center
                if (!snapUser.child("profile").child("defaultStudentCenter").exists() && !localDB.getTempStudentView()) {
                    // Same as the default-student write, for the center key. On success the
                    // dashboard is shown only if a center key is stored locally after the write.
                    refUser.child("profile").child("defaultStudentCenter").setValue(defaultStudentCenter).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            MyUtils.logThis("Setting defaultStudentCenter to localdb " + defaultStudentCenter);
                            if (defaultStudentCenter != null) {
                                localDB.setDefaultStudentCenter(defaultStudentCenter);
                            }
                            if (localDB.getDefaultStudentCenter() != null) {
                                MyUtils.logThis("showDashboardData 2");
                                showDashboardData();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MyUtils.showSimpleDialog(context, "OOPS", e.getMessage());
                        }
                    });
                }

                // fall back to the last read student when nothing is stored locally
                if(localDB.getDefaultStudent() == null){
                    // Local defaults are filled only when empty, so a student chosen earlier in
                    // the drawer is kept. On a first run with no stored values and children s1 and
                    // s2, the defaults become s2 and its center.
                    localDB.setDefaultStudent(defaultStudentKey);
                }
                if(localDB.getDefaultStudentCenter() == null){
                    localDB.setDefaultStudentCenter(defaultStudentCenter);
                }
               // Shows the dashboard now, whether or not the profile writes above have finished;
               // showDashboardData does nothing unless both local keys are set.
               showDashboardData();

                // The center-level reads start after the local defaults are stored, so the center
                // key they use is set whenever the user has at least one student.
                readAfterUser();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.showSimpleDialog(context, "OOPS", error.getMessage());
            }
        });
    }

    /**
     * Starts three independent one-time reads of center data: info, the latest circulars and
     * packages. None waits for another; each paints its own section.
     */
    private void readAfterUser() {
        fetchCenterInfo();
        readCircular();
        readPackages();
    }

    /**
     * Reads one student's short profile from the center given for that student. When the profile
     * is gone, the student link is removed through applyStudentDeletion; otherwise the profile is
     * added to the drawer list and counted.
     */
    private void readStudentShortProfile(final String studentKey, final String centerKey) {
        DatabaseReference refProfileShort = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(centerKey).child("student").child("profile_short").child(studentKey);
        refProfileShort.keepSynced(true);
        refProfileShort.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudent) {
                if (!snapStudent.exists()) {
                    // in case student is deleted by admin
                    applyStudentDeletion(studentKey);
                    return;
                }
                StudentShortModel student = snapStudent.getValue(StudentShortModel.class);
                // The key and center are not part of the stored short profile, so they are set
                // from the arguments for the drawer's click handler to use.
                student.key = studentKey;
                student.center = centerKey;
                arrayListUsersStudent.add(student);
                readStudentShortProfile++;
                // The drawer is filled only after the last expected profile arrives. For two
                // students it runs when the second callback returns, in either order.
                if (toReadStudent == readStudentShortProfile) {
                    if (!isCurrentStudentReadCompletedOnce) {
                        addStudentsToNavigationDrawer();
                    }
                    isCurrentStudentReadCompletedOnce = true;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Reads the default student's full profile, then fans out: study materials and exams for the
     * student's batch, topic subscriptions, the header fields, the schedule lookups and today's
     * attendance. A missing profile removes the student link instead.
     */
    private void readDisplayStudentDetails() {
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile").child(localDB.getDefaultStudent());
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudent) {
                if (!snapStudent.exists()) {
                    // student does not exist, e.g. deleted by admin
                    MyUtils.logThis("student is deleted from admin panel - applyStudentDeletion()");
                    applyStudentDeletion(localDB.getDefaultStudent());
                    return;
                }
                // The profile is kept in a field because the refresh click, prepareSchedule,
                // showStudentSchedule and showTodaysAttendance read it later from their own
                // callbacks.
                student = snapStudent.getValue(StudentModel.class);
                readStudyMaterials(student.getBatch());
                readExams(student.getCourse(),student.getBatch());
                // The listener is set again on each profile read, so the refresh always reloads
                // exams for the student currently shown, including after a drawer switch.
                imageViewRefreshExams.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flagRefreshExam = true;
                        arrayAvailableExams = new ArrayList<>();
                        readExams(student.getCourse(),student.getBatch());
                        progressDialog.show();
                    }
                });

                // Course and batch topics follow the same rule as the student and center topics in
                // readUser: skipped when already recorded locally or in temporary student view,
                // and recorded only after a successful subscription.
                if (!localDB.getSubscription(student.getCourse()) && !localDB.getTempStudentView()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            //add the topic to localDB
                            if (task.isSuccessful())
                                localDB.setSubscription(student.getCourse());
                        }
                    });
                    MyUtils.logThis("subscribing to student.getCourse())" + student.getCourse());
                }
                if (!localDB.getSubscription(student.getBatch()) && !localDB.getTempStudentView()) {
                    FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful())
                                localDB.setSubscription(student.getBatch());
                        }
                    });
                    MyUtils.logThis("subscribing to student.getBatch()" + student.getBatch());
                }

                collapsingToolbarLayout.setTitle(student.getName());
                // The male icon is the default, replaced only for the exact value "Female"; a
                // stored photo then replaces either icon.
                imageViewStudent.setImageResource(R.drawable.ic_student_male);
                if (student.getGender().equals("Female")) {
                    imageViewStudent.setImageResource(R.drawable.ic_student_female);
                }
                // The photo is loaded only when the image field is non-empty and the activity is
                // not finishing.
                if(student.getImage() != null && !student.getImage().equals("") && !((Activity) context).isFinishing()) {
                    MyUtils.loadStudentImageGlide(context, imageViewStudent, student.getImage());
                }
                textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());
                textViewId.setText(student.getId());
                textViewRoll.setText(student.getRoll());
                prepareSchedule();
                // The snapshot key is the default student key this read was built from, so the
                // attendance listener follows the same student.
                showTodaysAttendance(snapStudent.getKey());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.showSimpleDialog(context, "OOPS", error.getMessage());
            }
        });
    }

    /**
     * Needs both stored keys; when either is missing it does nothing. Outside the temporary
     * student view it also registers this device's messaging token under the student before
     * reading the profile.
     */
    private void showDashboardData() {
        MyUtils.logThis("showDashboardData");
        if (localDB.getDefaultStudentCenter() != null && localDB.getDefaultStudent() != null) {
            MyUtils.logThis(localDB.getDefaultStudentCenter() + " , " + localDB.getDefaultStudent());

            if(!localDB.getTempStudentView()){
                //is parent view
                handleFcmToken();
            }

            readDisplayStudentDetails();
        }
    }

    /**
     * Gets this install's messaging token and stores the signed-in user's uid under
     * center/{center}/student/relation/{student}/user/{token}; the value is written only when that
     * node does not exist yet, so a repeat launch with the same token writes nothing.
     */
    private void handleFcmToken() {
        // get fcm token and save it under the student's relation
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        final DatabaseReference userToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center").child(localDB.getDefaultStudentCenter())
                                .child("student").child("relation").child(localDB.getDefaultStudent())
                                .child("user").child(token);
                        userToken.keepSynced(true);
                        userToken.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapChat) {
                                if (!snapChat.exists()) {
                                    userToken.setValue(firebaseUser.getUid());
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
     * Reads the center's info node once and fills the header, contact buttons and map link.
     * Signed-in users then get the version check and both attendance counts; open users get exams
     * and study materials from the center's open course and batch. The loading dialog is closed at
     * the end.
     */
    private void fetchCenterInfo() {
        DatabaseReference refCenter = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("info");
        refCenter.keepSynced(true);
        refCenter.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapCenter) {
                // A missing info node gives null here; the dialog is then closed and the header
                // keeps its layout text.
                centerInfo = snapCenter.getValue(CenterInfoModel.class);
                if (centerInfo == null) {
                    progressDialog.dismiss();
                    return;
                }

                textViewCenterName.setText(centerInfo.getName());
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }

                // Start and end times pass through MyUtils.getFormattedTime and are joined after
                // the timings label with " to ".
                textViewCenterTiming.setText(getResources().getString(R.string.timings) + MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to " + MyUtils.getFormattedTime(centerInfo.getEndTime()));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                // The map click is set only when both coordinates exist; it opens a map view
                // intent for a "q=loc:latitude,longitude" query.
                if ((centerInfo.getLatitude() != null) && (centerInfo.getLongitude() != null)) {
                    MyUtils.logThis(centerInfo.getLatitude() + " , " + centerInfo.getLongitude());
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String uri = "http://maps.google.com/maps?q=loc:" + centerInfo.getLatitude() + "," + centerInfo.getLongitude();
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            context.startActivity(mapIntent);
                        }
                    });
                }
                // The Facebook button is made visible when its link is set; the other contact
                // buttons keep their layout visibility when set and are hidden when empty, where
                // TextUtils.isEmpty counts null and "" as empty.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())) {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getFacebook());
                            startActivity(i);
                        }
                    });
                } else
                    imageButtonFacebook.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getGoogle()))
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getGoogle());
                            startActivity(i);
                        }
                    });
                else
                    imageButtonGoogle.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getTwitter()))
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getTwitter());
                            startActivity(i);
                        }
                    });
                else
                    imageButtonTwitter.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getLinkedin()))
                    imageButtonLinkedin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(i);
                        }
                    });
                else
                    imageButtonLinkedin.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getJustdial()))
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getJustdial());
                            startActivity(i);
                        }
                    });
                else
                    imageButtonJD.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getEmail()))
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The email intent uses ACTION_SENDTO with a bare mailto URI so that
                            // only mail apps match; the greeting includes the display name only
                            // when a user is signed in.
                            String[] TO = {centerInfo.getEmail()};
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));

                            intent.putExtra(Intent.EXTRA_EMAIL, TO);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            if (firebaseUser!= null) {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello ");
                            }
                            // resolveActivity returning null means no app can handle the intent,
                            // and then nothing is started.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                else
                    imageButtonEmail.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(centerInfo.getWebsite()))
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(context, WebViewActivity.class);
                            i.putExtra("URL", centerInfo.getWebsite());
                            startActivity(i);
                        }
                    });
                else
                    imageButtonWebsite.setVisibility(View.GONE);

                // The version check and attendance counts use the signed-in student's data; open
                // users have no attendance, so their exams and study materials come from the
                // center's open course and batch instead.
                if(firebaseUser != null) {
                    checkAppStability();
                    countHolidays();
                    countAttendancePresents();
                }else{
                    //user is open
                    readStudyMaterials(centerInfo.getOpenBatch());
                    readExams(centerInfo.getOpenCourse(),centerInfo.getOpenBatch());
                    // For open users the refresh click reloads exams from the same open course and
                    // batch.
                    imageViewRefreshExams.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flagRefreshExam = true;
                            arrayAvailableExams = new ArrayList<>();
                            readExams(centerInfo.getOpenCourse(),centerInfo.getOpenBatch());
                            progressDialog.show();
                        }
                    });
                }
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Runs only when the stored default center equals this app's own center code. It reads this
     * app's versionCode, forces an update below the center's stable version, and on every third
     * open offers an optional update below the latest version.
     */
    private void checkAppStability() {
        String cc = localDB.getDefaultStudentCenter();
        String app_center = getResources().getString(R.string.center_code);
        if (!cc.equals(app_center)){

        }
        else {
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                MyUtils.logThis("cant get package info");
            }
            boolean versionOutDated = false;
            // A versionCode below stableVersion shows a dialog that cannot be cancelled. For
            // example, versionCode 12 with stableVersion 14 is forced, and the optional prompt
            // below is then skipped.
            if(pkgInfo!= null && pkgInfo.versionCode < centerInfo.getStableVersion()){
                //ask to update by force
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                dialogBuilder.setTitle("Update Required");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage("A newer version of this application is available, please update for latest features");
                dialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The update button opens the store listing through a market URI; a toast
                        // is shown instead when no app can handle that URI.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialogBuilder.show();
                versionOutDated = true;
            }

            // if update available then ask to ignore - update
            if (pkgInfo!= null && !versionOutDated && pkgInfo.versionCode < centerInfo.getLatestVersion() && localDB.getOpen() % 3 == 0) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                dialogBuilder.setTitle("Update Available");
                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage("A newer version of this application is available, please update for latest features");
                dialogBuilder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialogBuilder.show();
            }
        }

    }

    /**
     * Builds the lookups that showStudentSchedule needs in three steps: a staff-key-to-name map
     * from the staff short profiles, the course's subject-structure key, then a
     * subject-key-to-name map from that structure; it stops quietly when the course has no subject
     * key.
     */
    private void prepareSchedule() {
        // get teacher name from short profile according to course
        DatabaseReference refShortProfile = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("staff").child("profile_short");
        refShortProfile.keepSynced(true);
        refShortProfile.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStaff) {
                // Every staff short profile is read here, not only those of the student's course.
                final HashMap<String, String> hashMapStaff = new HashMap<>();
                for (DataSnapshot snapShortStaff : snapStaff.getChildren()) {
                    StaffModelShort shortProfile = snapShortStaff.getValue(StaffModelShort.class);
                    hashMapStaff.put(snapShortStaff.getKey(), shortProfile.getName());
                }
                DatabaseReference courseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                        .child("course").child("details").child(student.getCourse());
                courseRef.keepSynced(true);
                courseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String courseId = snapshot.child("subject").getValue(String.class);
                        // Without a subject-structure key the chain ends and showStudentSchedule
                        // is never called.
                        if (courseId == null) {
                            return;
                        }
                        DatabaseReference subjectRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                                .child("subjectStructure").child(courseId).child("subjects");
                        subjectRef.keepSynced(true);
                        subjectRef.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapSubject) {
                                final HashMap<String, String> subjectMap = new HashMap<>();
                                for (DataSnapshot snapshot : snapSubject.getChildren()) {
                                    subjectMap.put(snapshot.getKey(), snapshot.child("name").getValue(String.class));
                                }
                                // Both maps are passed on only after the subject read returns, so
                                // showStudentSchedule always gets complete lookups.
                                showStudentSchedule(subjectMap, hashMapStaff);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Empties the schedule pager adapter, then reads the timetable for the student's batch once;
     * the listener is also stored in valueEventListener.
     */
    private void showStudentSchedule(final HashMap<String, String> subjectMap,
                                     final HashMap<String, String> staffMap) {
        adapterSchedule.removeFragments();
        DatabaseReference refSchedule = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("timetable").child(student.getBatch());
        refSchedule.keepSynced(true);
        refSchedule.addListenerForSingleValueEvent(valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapShedule) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Adds a "my students" submenu with one item per student, using the list index as item id and
     * order. A click stores that student and center as the defaults and reloads only the
     * student-level data through showDashboardData; center info, circulars and packages stay as
     * loaded.
     */
    private void addStudentsToNavigationDrawer() {
        subMenu = navMenu.addSubMenu(getResources().getString(R.string.my_students));
        for (int i = 0; i < arrayListUsersStudent.size(); i++) {
            final StudentShortModel myStudent = arrayListUsersStudent.get(i);
            final int index = i;
            MenuItem item = subMenu.add(R.id.nav_group_students, i, i, myStudent.getName());
            item.setIcon(R.drawable.ic_face);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    Toast.makeText(context, getResources().getString(R.string.switched_to)+" "+myStudent.getName(), Toast.LENGTH_SHORT).show();
                    // The item reads the list by the index captured when the item was built, so
                    // the list must not be reordered afterwards.
                    localDB.setDefaultStudent(arrayListUsersStudent.get(index).key);
                    localDB.setDefaultStudentCenter(arrayListUsersStudent.get(index).center);
                    showDashboardData();
                    // Returning false leaves the click unconsumed, so it passes on to
                    // onNavigationItemSelected, which closes the drawer.
                    return false;
                }
            });
        }
    }

    /**
     * Counts present records for the default student that are dated after the session start,
     * before todaysDate and not on a Sunday, then sets its flag and tries the percentage. For
     * example, records on a past Monday (present), a past Sunday (present) and a past Tuesday
     * (absent) give a count of 1.
     */
    private void countAttendancePresents() {
        hasAttendancePresents = false;
        countAttendancePresents = 0;
        Query refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("attendance").child(localDB.getDefaultStudent()).orderByChild("date");
        refAttendance.keepSynced(true);
        refAttendance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot snap : snapshot.getChildren()) {
                    AttendanceModel attendanceModel = snap.getValue(AttendanceModel.class);
                    // centerInfo must be set when this runs; it is, because this count is only
                    // started from fetchCenterInfo's callback after centerInfo is assigned.
                    if (attendanceModel.getStatus() && attendanceModel.getDate() < todaysDate && !MyUtils.isSunday(attendanceModel.getDate()) && attendanceModel.getDate() > centerInfo.getSessionStart()) {
                        countAttendancePresents++;
                    }
                }
                hasAttendancePresents = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads the four newest circulars by date, builds a new adapter from them and attaches it.
     * With no circulars the empty-state text is shown and the "view all" button hidden, and an
     * empty adapter is still attached.
     */
    private void readCircular() {
        final DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter())
                .child("announcements").child("circular");
        refCircular.keepSynced(true);
        // limitToLast on a date-ordered query keeps the four greatest dates, delivered oldest
        // first; the reversed layout then shows the newest at the top.
        Query query = refCircular.orderByChild("date").limitToLast(4);
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapCircular) {
                arrayCircular = new ArrayList<>();
                if (!snapCircular.exists()) {
                    textViewCircularDescription.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);
                } else {
                        for (DataSnapshot s : snapCircular.getChildren()) {
                            CircularModel circular = s.getValue(CircularModel.class);
                            circular.setKey(s.getKey());
                            arrayCircular.add(circular);
                        }

                    }
                    circularAdapter = new CircularRecyclerAdapter(context,arrayCircular,refCircular,inflater);
                    recyclerViewCircular.setAdapter(circularAdapter);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * A missing packages node hides the whole section; otherwise each child of "offers" becomes a
     * PackageModel keyed by its node key and a new adapter is attached.
     */
    private void readPackages() {
        refPackages = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("packages");
        refPackages.keepSynced(true);
        refPackages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(!snapshot.exists()) {
                    linearLayoutPackages.setVisibility(View.GONE);
                }
                else{
                    arrayPackages = new ArrayList<>();
                    for (DataSnapshot snapCourse : snapshot.child("offers").getChildren()) {
                        PackageModel packageModel = snapCourse.getValue(PackageModel.class);
                        packageModel.setKey(snapCourse.getKey());
                        arrayPackages.add(packageModel);
                    }
                    packageAdapter = new PackageRecyclerAdapter(context,arrayPackages);
                    recyclerViewPackages.setAdapter(packageAdapter);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads up to four of the newest study materials for a batch. An empty batch key shows the
     * empty-state text and hides "view all" without any read; unlike the other center reads, the
     * path uses this app's own center code rather than the stored default center.
     */
    private void readStudyMaterials(String batchKey) {
        if(TextUtils.isEmpty(batchKey)) {
            textViewStudyMaterialDescription.setVisibility(View.VISIBLE);
            buttonViewAllStudyMaterials.setVisibility(View.GONE);
            return;
        }
        refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getResources().getString(R.string.center_code)).child("batch").child("studyMaterials").child(batchKey);
        refStudyMaterials.keepSynced(true);
        Query query = refStudyMaterials.orderByChild("date").limitToLast(4);
        query.keepSynced(true);
        arrayStudyMaterials = new ArrayList<>();
        // An empty adapter is attached before the query so items from an earlier batch disappear
        // while the new read runs.
        studyMaterialsAdapter = new CircularRecyclerAdapter(context,arrayStudyMaterials,refStudyMaterials,inflater);
        recyclerViewLearning.setAdapter(studyMaterialsAdapter);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapStudyMaterial) {
                arrayStudyMaterials = new ArrayList<>();
                // hasChildren is false both for a missing node and for one without children, and
                // both show the empty state.
                if(!snapStudyMaterial.hasChildren()) {
                    textViewStudyMaterialDescription.setVisibility(View.VISIBLE);
                    buttonViewAllStudyMaterials.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot snapCourse : snapStudyMaterial.getChildren()) {
                        CircularModel studyMaterialsModel = snapCourse.getValue(CircularModel.class);
                        studyMaterialsModel.setKey(snapCourse.getKey());
                        arrayStudyMaterials.add(studyMaterialsModel);
                    }
                }
                studyMaterialsAdapter = new CircularRecyclerAdapter(context,arrayStudyMaterials,refStudyMaterials,inflater);
                recyclerViewLearning.setAdapter(studyMaterialsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
    /**
     * Walks five nested one-time reads: course details give the subject-structure key, then the
     * subject structure, the exam structure for the batch, the open exams for the batch, and
     * finally each open paper's details. Papers dated today go into examList, and the card is
     * shown when every paper read has returned.
     */
    private void readExams(final String courseKey, final String batchKey) {
        final ArrayList<ExamUiModel> examList = new ArrayList<>();
        // The field and the local list are the same object, so papers added by the callbacks are
        // what showExamsCard later finds in arrayAvailableExams.
        arrayAvailableExams = examList;

        long todaysDate = System.currentTimeMillis();
        // dateToday is today's date as a formatted string; papers match only when their date
        // formats to the same string. longTimeNow is the current time-of-day value from
        // getLongTime plus the fixed 19800000 offset.
        String dateToday = MyUtils.getFormattedDate(todaysDate);
        long longDateToday = MyUtils.getLongDate(dateToday);
        String timeNow = MyUtils.get24Time(todaysDate);
        long longTimeNow = MyUtils.getLongTime(timeNow) + 19800000;

        // papers dated today are listed as running, upcoming or finished

        recyclerViewExams.setAdapter(examsAdapter);
        // With no course or batch key, as for an open center without an open course, the exam
        // section shows its empty text and hides the refresh icon.
        if (TextUtils.isEmpty(courseKey) || TextUtils.isEmpty(batchKey)) {
            textViewExamDescription.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
            MyUtils.logThis("Empty course batch for exam");
            return;
        }
        DatabaseReference refCourseDetails = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("course").child("details").child(courseKey);
        refCourseDetails.keepSynced(true);
        refCourseDetails.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapCourseDetails) {
                final String subjectStructureKey = snapCourseDetails.child("subject").getValue(String.class);
                if (subjectStructureKey == null) {
                    textViewExamDescription.setVisibility(View.VISIBLE);
                    imageViewRefreshExams.setVisibility(View.GONE);
                    MyUtils.logThis("Empty subjectStructureKey");
                    return;
                }
                DatabaseReference refSubjectStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("subjectStructure").child(subjectStructureKey);
                refSubjectStructure.keepSynced(true);
                refSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull final DataSnapshot snapSubjectStructure) {
                        // The exam structure gives each exam key's name, min and weight; its
                        // snapshot is read from the paper callbacks, so it is captured as final.
                        DatabaseReference refExamStructure = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("structure").child(batchKey);
                        refExamStructure.keepSynced(true);

                        refExamStructure.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(@NonNull final DataSnapshot snapExamStructure) {
                                // The open-exams node maps each exam key to its open paper keys;
                                // every paper key starts one details read.
                                DatabaseReference openExamRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("open").child(batchKey);
                                openExamRef.keepSynced(true);
                                openExamRef.addListenerForSingleValueEvent(new ValueEventListener() {

                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapExam) {

                                        // With no open exams the loop below runs zero times, so
                                        // showExamsCard is not called and the section stays
                                        // hidden.
                                        if (!snapExam.exists()) {
                                            linearLayoutTestSeries.setVisibility(View.GONE);
                                            imageViewRefreshExams.setVisibility(View.GONE);
                                            recyclerViewExams.setVisibility(View.GONE);
                                        }

                                        for (DataSnapshot snapExamKey : snapExam.getChildren()) {
                                            final String examKey = snapExamKey.getKey();
                                            for (DataSnapshot snapPaperKey : snapExamKey.getChildren()) {
                                                final String paperId = snapPaperKey.getKey();
                                                if (localDB.getDefaultStudentCenter() != null && examKey != null && paperId != null) {
                                                    // The counter is raised before the read starts so
                                                    // paperToRead already holds the full count when the
                                                    // first callback arrives. For example, exam E1 with
                                                    // papers P1 and P2 and exam E2 with P3 give 3, and
                                                    // the card is shown by whichever of the three
                                                    // callbacks comes last.
                                                    paperToRead++;
                                                    DatabaseReference refExamDetails = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                                                            .child(localDB.getDefaultStudentCenter()).child("exam").child("subjects").child(examKey).child(paperId);
                                                    refExamDetails.keepSynced(true);
                                                    refExamDetails.addListenerForSingleValueEvent(new ValueEventListener() {

                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapPaper) {

                                                            // A paper whose details are missing still counts as
                                                            // finished, so one missing paper does not keep the
                                                            // card from showing.
                                                            paperReadComplete++;
                                                            if (!snapPaper.exists()) {
                                                                // no paper found
                                                            } else {
                                                                String stringExamName = snapExamStructure.child(examKey).child("name").getValue(String.class);
                                                                // Exam min and weight and the paper's max and min
                                                                // are read but do not affect which list entry is
                                                                // built.
                                                                int intExamMin = snapExamStructure.child(examKey).child("min").getValue(int.class);
                                                                int intExamWeight = snapExamStructure.child(examKey).child("weight").getValue(int.class);

                                                                String stringSubjectKey = snapPaper.getKey();
                                                                long longSubjectDate = snapPaper.child("date").getValue(long.class);
                                                                int intSubjectMax = snapPaper.child("max").getValue(int.class);
                                                                int intSubjectMin = snapPaper.child("min").getValue(int.class);
                                                                long longSubjectTimeStart = snapPaper.child("start").getValue(long.class);
                                                                long longSubjectTimeEnd = snapPaper.child("end").getValue(long.class);
                                                                boolean boolSubjectStatus = snapPaper.child("open").getValue(boolean.class);
                                                                //get subject name from subject structure
                                                                String stringSubjectName = snapSubjectStructure.child("subjects").child(stringSubjectKey).child("name").getValue(String.class);

                                                                String stringSubjectDate = MyUtils.getFormattedDate(longSubjectDate);
                                                                String stringTimeExamStart = MyUtils.get24Time(longSubjectTimeStart);
                                                                String stringTimeExamEnd = MyUtils.get24Time(longSubjectTimeEnd);
                                                                // The start and end values are turned into 24-hour
                                                                // strings, back into time values and then into
                                                                // 12-hour strings, which make up the "start - end"
                                                                // text shown on the card.
                                                                long longTimeExamStart = MyUtils.getLongTime(stringTimeExamStart);
                                                                long longTimeExamEnd = MyUtils.getLongTime(stringTimeExamEnd);
                                                                String stringSubjectTimeStart = MyUtils.get12Time(longTimeExamStart);
                                                                String stringSubjectTimeEnd = MyUtils.get12Time(longTimeExamEnd);
                                                                MyUtils.logThis("stringSubjectTimeStart=" + stringSubjectTimeStart + " stringSubjectTimeEnd=" + stringSubjectTimeEnd);

                                                                // Only papers whose formatted date equals today's
                                                                // are listed. The stored start and end are each
                                                                // shifted by the same fixed offset and compared with
                                                                // the shifted now: with shifted start 1000 and end
                                                                // 5000, a shifted now of 3000 gives a startable
                                                                // entry, 500 gives an upcoming one, and 6000 gives a
                                                                // finished one.
                                                                if (dateToday.equals(stringSubjectDate)) {
                                                                    MyUtils.logThis("exam is today");
                                                                    if ((longTimeNow >= longSubjectTimeStart + 19800000) && longTimeNow <= (longSubjectTimeEnd + 19800000)) {
                                                                        MyUtils.logThis("exam is now");
                                                                        ExamUiModel examUiModel = new ExamUiModel();
                                                                        examUiModel.setExamKey(examKey);
                                                                        examUiModel.setExamName(stringExamName);
                                                                        examUiModel.setCanStart(true);
                                                                        examUiModel.setPaperKey(paperId);
                                                                        examUiModel.setPaperName(stringSubjectName);
                                                                        examUiModel.setPaperDate(stringSubjectDate);
                                                                        examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                        examList.add(examUiModel);
                                                                    } else if (longTimeNow < (longSubjectTimeStart + 19800000)) {
                                                                        MyUtils.logThis("exam is upcoming");
                                                                        ExamUiModel examUiModel = new ExamUiModel();
                                                                        examUiModel.setExamKey(examKey);
                                                                        examUiModel.setExamName(stringExamName);
                                                                        examUiModel.setCanStart(false);
                                                                        examUiModel.setUpcoming(true);
                                                                        examUiModel.setPaperKey(paperId);
                                                                        examUiModel.setPaperName(stringSubjectName);
                                                                        examUiModel.setPaperDate(stringSubjectDate);
                                                                        examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                        examList.add(examUiModel);
                                                                    } else {// time has passed
                                                                        MyUtils.logThis("exam is finished");
                                                                        ExamUiModel examUiModel = new ExamUiModel();
                                                                        examUiModel.setExamKey(examKey);
                                                                        examUiModel.setExamName(stringExamName);
                                                                        examUiModel.setCanStart(false);
                                                                        examUiModel.setUpcoming(false);
                                                                        examUiModel.setPaperKey(paperId);
                                                                        examUiModel.setPaperName(stringSubjectName);
                                                                        examUiModel.setPaperDate(stringSubjectDate);
                                                                        examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);
                                                                        examList.add(examUiModel);
                                                                    }
                                                                } else {
                                                                    MyUtils.logThis("exam not today");
                                                                }
                                                            }

                                                            // Checked after every paper, found or not, so the
                                                            // card is built once the count of finished reads
                                                            // reaches the count started.
                                                            if (paperToRead == paperReadComplete) {
                                                                showExamsCard();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        }
                                                    });

                                                } else {
                                                    //missing center, exam or paper key
                                                    linearLayoutTestSeries.setVisibility(View.GONE);
                                                    // A null center, exam or paper key hides the section
                                                    // and returns from the open-exams callback, so no
                                                    // further papers of that snapshot are counted or
                                                    // read.
                                                    imageViewRefreshExams.setVisibility(View.GONE);
                                                    recyclerViewExams.setVisibility(View.GONE);
                                                    return;
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds a new adapter from the collected exams and sets its click listener. An empty list
     * shows the empty-state text and hides refresh, and a refresh started from the icon ends here
     * with the dialog closed and a toast.
     */
    private void showExamsCard() {
        if (arrayAvailableExams.isEmpty()) {
            textViewExamDescription.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
        }
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);
        if (flagRefreshExam){
            progressDialog.dismiss();
            Toast.makeText(context, "exams updated", Toast.LENGTH_SHORT).show();
        }
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, ExamUiModel examUiModel, int position) {

                // Only entries marked startable open the examination screen, with the exam and
                // paper names joined as "name" and the exam and paper keys as "key" and "key2";
                // upcoming and finished entries only show a toast.
                if (examUiModel.isCanStart()) {
                    Intent startExam = new Intent(context, UserExaminationActivity.class);
                    startExam.putExtra("name", examUiModel.getExamName()+" - "+examUiModel.getPaperName());
                    startExam.putExtra("key", examUiModel.getExamKey());
                    startExam.putExtra("key2",examUiModel.getPaperKey());
                    startActivity(startExam);
                } else {
                    Toast.makeText(context, "cannot start this exam", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Listens live to the student's attendance records for today and colours the event card: grey
     * and unmarked with no record, present or absent styling otherwise. Each record overwrites the
     * card, so when several fall in the window the last in date order decides.
     */
    private void showTodaysAttendance(String studentKey) {
        // The day string comes from the current time minus 19800000 ms, and the window runs from
        // that day's start value to one DAY_IN_MILLIS later; startAt and endAt both include their
        // ends.
        String strTodaysDate = MyUtils.getSimpleDate(new GregorianCalendar().getTimeInMillis() - 19800000L);
        long startDate = MyUtils.getLongDate(strTodaysDate),
                endDate = MyUtils.getLongDate(strTodaysDate) + DateUtils.DAY_IN_MILLIS;
        Query refAttendance = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("student").child("attendance").child(studentKey)
                .orderByChild("date").startAt(startDate).endAt(endDate);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {// attendanceModel not occurred
                    linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.greyLighten1));
                    imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.school));
                    texViewAttendanceTitle.setText(getString(R.string.unmarked));
                }
                for (DataSnapshot snap : snapshot.getChildren()) {
                    if (snap.child("status").getValue(Boolean.class)) {
                        linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.holiday));
                        imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.present_student));
                        texViewAttendanceTitle.setText(student.getName() + " " + getString(R.string.was_present_today));
                    } else {
                        linearLayoutEventContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.absent));
                        imageViewCalendarImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.absent_student));
                        texViewAttendanceTitle.setText(student.getName() + " " + getString(R.string.was_absent_today));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                MyUtils.logThis("error = " + error.getMessage());
            }
        };
        // Every older live listener is detached and the map cleared before the new one is
        // attached, so a drawer switch does not leave the previous student's listener running.
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        hashMapRefEvent.clear();
        refAttendance.addValueEventListener(valueEventListener);
        hashMapRefEvent.put(refAttendance, valueEventListener);
    }

    /**
     * Counts calendar events marked as holidays that fall after the session start and before
     * todaysDate, then sets its flag and tries the percentage; like the present count, it is only
     * started after centerInfo is set.
     */
    private void countHolidays() {
        hasHolidays = false;
        countPreviousHolidays = 0;
        Query refCalendarEvents = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("calendar").orderByChild("date");
        refCalendarEvents.keepSynced(true);
        refCalendarEvents.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapholidays) {
                for (DataSnapshot snap : snapholidays.getChildren()) {
                    HolidayModel model = snap.getValue(HolidayModel.class);
                    if (model.getDate() < todaysDate && model.getIsHoliday() && model.getDate() > centerInfo.getSessionStart()) {
                        countPreviousHolidays++;
                    }
                }
                hasHolidays = true;
                calculateAttendancePercentage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Runs only after both counts are done. Working days are the days from session start to today
     * minus Sundays and past holidays. For example, 100 days with 14 Sundays and 6 holidays leave
     * 80; 61 presents give 6100 / 80 = 76 in long division, shown as "76.0%" with the bar at 76.
     */
    private void calculateAttendancePercentage() {
        if (hasHolidays && hasAttendancePresents) {
            long totalSundays = MyUtils.countSundaysBetween(centerInfo.getSessionStart(), todaysDate);
            long totalDays = MyUtils.countDaysBetween(centerInfo.getSessionStart(), todaysDate) - (countPreviousHolidays + totalSundays);
            // A result of zero working days is replaced by 1 so the division below cannot divide
            // by zero; for example, 0 presents on the session's first day show 0.0%.
            if (totalDays == 0) {
                totalDays = 1;
            }
            double attendancePercentage = (countAttendancePresents * 100) / totalDays ;
            texViewAttendancePercentage.setText(getResources().getString(R.string.attendance_)+" "+attendancePercentage + "%");
            int primaryDark = ContextCompat.getColor(context, R.color.holiday);
            progressBarAttendance.getProgressDrawable().setColorFilter(primaryDark, PorterDuff.Mode.SRC_IN);
            progressBarAttendance.setProgress((int) attendancePercentage);
            progressDialog.hide();
        }
    }

    /**
     * Removes the student link from the user's record in one multi-path update. When the removed
     * student is the stored default, or no default is stored, the profile defaults are cleared
     * both on the server and in LocalDB. On success the activity restarts with its own intent, so
     * readUser picks new defaults.
     */
    private void applyStudentDeletion(final String studentKey) {
        MyUtils.logThis("no student - deleting student " + studentKey);
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        MyUtils.logThis("localDB.getDefaultStudent() " + localDB.getDefaultStudent());
        Map updateObject = new HashMap();
        // Writing null at a path in updateChildren deletes that child; all the paths are applied
        // together in one update.
        updateObject.put("students/" + studentKey, null);

        if (localDB.getDefaultStudent()== null || localDB.getDefaultStudent().equals(null) || localDB.getDefaultStudent().equals(studentKey)) {
            updateObject.put("profile/defaultStudent", null);
            updateObject.put("profile/defaultStudentCenter", null);
            localDB.setDefaultStudent(null);
            localDB.setDefaultStudentCenter(null);
        }
        refUser.updateChildren(updateObject).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                Intent myIntent = getIntent();
                finish();
                startActivity(myIntent);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Connects the drawer toggle to the toolbar, makes this activity the drawer's listener and
     * binds the header views the auth callback fills; it must finish before that callback first
     * runs.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navMenu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        imageViewUser = headerView.findViewById(R.id.imageViewUser);
        textViewUsername = headerView.findViewById(R.id.textViewUsername);
        textViewUserEmail = headerView.findViewById(R.id.textViewUserEmail);
    }

    /**
     * Shows a count badge on each tile whose LocalDB new-data count is above zero and hides it
     * otherwise; for example, a circular count of 3 shows "3" and a count of 0 hides the badge. It
     * runs on onResume and onRestart.
     */
    private void showNotificationBadges() {
        int circularNew = localDB.getNewData("circular");
        int attendanceNew = localDB.getNewData("studentAttendance");
        int paymentNew = localDB.getNewData("payment");
        int studyMaterialNew = localDB.getNewData("studyMaterial");
        int homeworkNew = localDB.getNewData("homework");
        int careerNew = localDB.getNewData("career");
        int messagingNew = localDB.getNewData("studentMessaging");
        int resultsNew = localDB.getNewData("score");

        if (circularNew > 0) {
            textViewCircularCount.setVisibility(View.VISIBLE);
            textViewCircularCount.setText(String.valueOf(circularNew));
        } else {
            textViewCircularCount.setVisibility(View.GONE);
        }
        if (attendanceNew > 0) {
            textViewCalendarCount.setVisibility(View.VISIBLE);
            textViewCalendarCount.setText(String.valueOf(attendanceNew));
        } else {
            textViewCalendarCount.setVisibility(View.GONE);
        }
        if (paymentNew > 0) {
            textViewPaymentsCount.setVisibility(View.VISIBLE);
            textViewPaymentsCount.setText(String.valueOf(paymentNew));
        } else {
            textViewPaymentsCount.setVisibility(View.GONE);
        }
        if (studyMaterialNew > 0) {
            textViewStudyMaterialsCount.setVisibility(View.VISIBLE);
            textViewStudyMaterialsCount.setText(String.valueOf(studyMaterialNew));
        } else {
            textViewStudyMaterialsCount.setVisibility(View.GONE);
        }

        if (homeworkNew > 0) {
            textViewHomeworkCount.setVisibility(View.VISIBLE);
            textViewHomeworkCount.setText(String.valueOf(homeworkNew));
        } else {
            textViewHomeworkCount.setVisibility(View.GONE);
        }

        if (careerNew > 0) {
            textViewCareerCount.setVisibility(View.VISIBLE);
            textViewCareerCount.setText(String.valueOf(careerNew));
        } else {
            textViewCareerCount.setVisibility(View.GONE);
        }
        if (messagingNew > 0) {
            textViewMessagingCount.setVisibility(View.VISIBLE);
            textViewMessagingCount.setText(String.valueOf(messagingNew));
        } else {
            textViewMessagingCount.setVisibility(View.GONE);
        }
        if (resultsNew > 0) {
            textViewResultsCount.setVisibility(View.VISIBLE);
            textViewResultsCount.setText(String.valueOf(resultsNew));
        } else {
            textViewResultsCount.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-internet message in a long snackbar anchored on the toolbar, with its text set
     * to white.
     */
    private void showNoInternetSnack() {
        String message;
        message = getResources().getString(R.string.no_internet_connection);
        int color = Color.WHITE;
        Snackbar snackbar = Snackbar
                .make(toolbar, message, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        snackbar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showNotificationBadges();
        // Glide requests paused in onPause start again here.
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching the auth listener makes Firebase report the current state, which starts the
        // data loading; the stored live queries are attached again after an earlier onStop.
        firebaseAuth.addAuthStateListener(authStateListener);
        // adding all the removed listeners
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            Query query = entry.getKey();
            ValueEventListener listener = entry.getValue();
            query.addValueEventListener(listener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The temporary student view ends whenever the screen stops, so the next start uses the
        // normal view, with its topic subscriptions and profile writes.
        if(localDB.getTempStudentView()){
            localDB.removeTempStudentView();
        }
        // Removing the auth listener and every stored live listener stops database callbacks while
        // the screen is not visible; onStart attaches them again.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        //removing all the listener which have been added to the database
        for (Map.Entry<Query, ValueEventListener> entry : hashMapRefEvent.entrySet()) {
            Query query = entry.getKey();
            ValueEventListener listener = entry.getValue();
            query.removeEventListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide's memory cache is cleared and each adapter that was created gets its onDestroy
        // call.
        Glide.get(this).clearMemory();
        if (circularAdapter != null) {
            circularAdapter.onDestroy();
        }
        if (studyMaterialsAdapter != null) {
            studyMaterialsAdapter.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the dialog here keeps it from staying attached to a window that is leaving, and
        // removing the handler callbacks cancels a pending rating prompt.
        progressDialog.dismiss();
        Glide.with(context).pauseRequests();
        appRatingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        showNotificationBadges();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Sign-out logs a LOGIN analytics event named "logout"; the auth listener's signed-out
        // branch then switches the screen to the open layout.
        if (id == R.id.nav_logout) {
            Bundle bundle2 = new Bundle();
            bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "logout");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle2);
            firebaseAuth.signOut();
        } else if (id == R.id.nav_admission) {
            Intent studentAddIntent = new Intent(context, AdmissionActivity.class);
            startActivity(studentAddIntent);
        } else if (id == R.id.nav_manage_students) {
            Intent manageStudentsIntent = new Intent(context, ManageStudentsActivity.class);
            startActivity(manageStudentsIntent);
        } else if (id == R.id.nav_change_language) {
            Intent language = new Intent(context, LanguageActivity.class);
            startActivity(language);
        } else if (id == R.id.nav_about) {
            Bundle bundle3 = new Bundle();
            bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
            bundle3.putString(FirebaseAnalytics.Param.ITEM_NAME, "About Us");
            bundle3.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Like");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle3);
            Intent intent= new Intent(context,WebViewActivity.class);
            intent.putExtra("URL","https://www.learning-studio.example");
            startActivity(intent);
        }
        // The drawer is closed and true returned for every item, including the student items added
        // at runtime that pass through here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
