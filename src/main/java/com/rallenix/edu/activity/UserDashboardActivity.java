/*
 * Runs the home screen for a signed-in user and the student chosen on this device, and routes to
 * other screens for the user's state. onStart registers an auth listener whose first signed-in
 * callback runs readUser. readUser settles the default student and center in localDB, subscribes
 * to their messaging topics, then starts three reads scoped to that center. The center read fills
 * the header and contact buttons, then checks the app version. The student read fills the profile,
 * subscribes course and batch topics and stores the push token; if the profile stays missing,
 * applyStudentDeletion drops that student and runs readUser again.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own drawer item listener, so navigation taps come back to onNavigationItemSelected
 * once setupNavigationDrawer has wired the NavigationView.
 */
public class UserDashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Device-side store that every read takes the default student and center from; readUser fills
     * them in and applyStudentDeletion clears them, so no center-scoped read may start before
     * readUser has stored a center.
     */
    private LocalDB localDB;
    /**
     * Shown from init until readStudentInfo has filled the profile; also hidden on pause, destroy,
     * sign-out and after the deletion write completes.
     */
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Context context;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView imageViewStudent;
    private TextView textViewName;
    private TextView textViewRollNumber;
    private TextView textViewId;
    private TextView textViewProgramme;
    private TextView textViewCenterName;
    private TextView textViewCenterTiming;
    private LinearLayout linearLayoutDynamicContent;
    private LayoutInflater inflater;
    /**
     * Holds the last center info read; checkAppStability and the contact button clicks read this
     * field when they run, not a copy taken at bind time.
     */
    private CenterInfoModel centerInfo;
    /**
     * Set by readStudentInfo; the course and batch subscribe callbacks read it again when they
     * complete.
     */
    private StudentShortModel student;
    /**
     * Set on the first signed-in callback so readUser starts only once per activity instance, even
     * though onStart adds the auth listener again on every return to the screen.
     */
    private Boolean authFlag = false;
    /**
     * The node the live categories listener is attached to, kept because removeEventListener must
     * be called on that same reference.
     */
    private DatabaseReference categoriesReference;
    private ValueEventListener categoriesListener;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Carries the delayed rating prompt; onPause clears all its callbacks, so leaving within five
     * seconds drops the prompt for that open.
     */
    private Handler appRatingHandler = new Handler();
    /**
     * Counts empty reads of the student profile; readStudentInfo compares it with 10 to decide
     * between retrying and applyStudentDeletion.
     */
    private int retry = 0;
    private DrawerLayout drawer;

    private LinearLayout linearLayoutExtra;
    private ImageView imageViewExtra1, imageViewExtra2, imageViewExtra3;
    private TextView textViewExtra1, textViewExtra2, textViewExtra3;
    private CardView cardViewExtra1, cardViewExtra2, cardViewExtra3;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn, imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;
    private CardView cardViewCenterProfile, cardViewAnnouncements, cardViewCalendar, cardViewStudyMaterials, cardViewExams, cardViewHomework, cardViewLiveClass, cardViewFee, cardViewResult,
            cardViewMessaging, cardViewTransport, cardViewSyllabus, cardViewEvents, cardViewTimetable;

    private ImageView imageViewShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dashboard2);
        init();
        // Only builds the listener; registration happens in onStart and removal in onStop, so no
        // data read starts before onStart.
        setupAuthStateListener();
        setupNavigationDrawer();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * Attaches a live listener on the center's dynamic categories and rebuilds one card per child
     * on each change; a card click opens UserDynamicContentActivity with that child's key. The
     * center comes from localDB, so this runs only after readUser has stored one.
     */
    private void readDynamicCategories() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("dynamic").child("categories");
        // keepSynced keeps this node cached locally, so the list can be built from the local copy
        // without a network round trip.
        databaseReference.keepSynced(true);
        // readUser runs again after a student is removed, so the listener of the earlier run is
        // removed first; onDestroy removes the last one.
        if (categoriesListener != null)
            categoriesReference.removeEventListener(categoriesListener);
        categoriesReference = databaseReference;
        categoriesListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty or missing node leaves the rows from the last non-empty snapshot in
                // place, because removeAllViews runs only inside this branch.
                if (dataSnapshot.hasChildren()) {
                    // Cleared first so each change replaces the rows instead of appending a second
                    // copy of every category.
                    linearLayoutDynamicContent.removeAllViews();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Held in a final local so each card's click listener captures the key of
                        // its own child, not the loop's last value.
                        final String key = snapshot.getKey();
                        String categoryName = snapshot.child("name").getValue(String.class);
                        String description = snapshot.child("description").getValue(String.class);
                        String image = snapshot.child("image").getValue(String.class);

                        // Inflated without a parent; addView at the end of the loop attaches it to
                        // the list in snapshot order.
                        View rowView = inflater.inflate(R.layout.row_dynamic_content, null);
                        CardView cardViewContainer = rowView.findViewById(R.id.cardViewContainer);
                        ImageView imageViewImage = rowView.findViewById(R.id.imageViewImage);
                        TextView textViewName = rowView.findViewById(R.id.textViewName);
                        TextView textViewDescription = rowView.findViewById(R.id.textViewDescription);
                        textViewName.setText(categoryName);
                        textViewDescription.setText(description);
                        MyUtils.loadFullImage(context, imageViewImage, image);
                        cardViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, UserDynamicContentActivity.class);
                                intent.putExtra("key", key);
                                startActivity(intent);
                            }
                        });
                        linearLayoutDynamicContent.addView(rowView);
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Binds every view, builds the loader and shows it at once, records this open and may schedule
     * the rating prompt, then sets the stored language as the default locale.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        // Must be set before LocalDB and the dialog are built, since both take it, and before any
        // listener that uses context.
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back can dismiss the loader, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.logThis("dash init");
        MyUtils.showProgress(context, progressDialog);

        imageViewStudent = findViewById(R.id.imageViewStudent);
        textViewName = findViewById(R.id.textViewName);
        textViewRollNumber = findViewById(R.id.textViewRollNumber);
        textViewId = findViewById(R.id.textViewId);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        linearLayoutDynamicContent = findViewById(R.id.linearLayoutDynamicContent);

        linearLayoutExtra = findViewById(R.id.linearLayoutExtra);
        cardViewExtra1 = findViewById(R.id.cardViewExtra1);
        cardViewExtra2 = findViewById(R.id.cardViewExtra2);
        cardViewExtra3 = findViewById(R.id.cardViewExtra3);
        imageViewExtra1 = findViewById(R.id.imageViewExtra1);
        imageViewExtra2 = findViewById(R.id.imageViewExtra2);
        imageViewExtra3 = findViewById(R.id.imageViewExtra3);
        textViewExtra1 = findViewById(R.id.textViewExtra1);
        textViewExtra2 = findViewById(R.id.textViewExtra2);
        textViewExtra3 = findViewById(R.id.textViewExtra3);
        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonCall = findViewById(R.id.imageButtonCall);

        imageViewShare = findViewById(R.id.imageViewShare);

        cardViewCenterProfile = findViewById(R.id.cardViewCenterProfile);
        cardViewAnnouncements = findViewById(R.id.cardViewAnnouncements);
        cardViewCalendar = findViewById(R.id.cardViewCalendar);
        cardViewStudyMaterials = findViewById(R.id.cardViewStudyMaterials);
        cardViewExams = findViewById(R.id.cardViewExams);
        cardViewHomework = findViewById(R.id.cardViewHomework);
        cardViewLiveClass = findViewById(R.id.cardViewLiveClass);
        cardViewFee = findViewById(R.id.cardViewFee);
        cardViewResult = findViewById(R.id.cardViewResult);
        cardViewMessaging = findViewById(R.id.cardViewMessaging);
        cardViewTransport = findViewById(R.id.cardViewTransport);
        cardViewSyllabus = findViewById(R.id.cardViewSyllabus);
        cardViewEvents = findViewById(R.id.cardViewEvents);
        cardViewTimetable = findViewById(R.id.cardViewTimetable);


        // Used only by readDynamicCategories to build the category rows.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Records this open before getOpen is read here for the rating prompt and later in
        // checkAppStability for the optional update prompt.
        localDB.setOpen();
        // ask for a rating on every 20th open until the user has rated
        if (localDB.getOpen() % 20 == 0 && !localDB.getRating()) {
            // Example: on the 40th open with no rating saved, AppRatingActivity starts 5000 ms
            // later, unless onPause has cleared the handler first.
            appRatingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, AppRatingActivity.class);
                    startActivity(intent);
                }
            }, 5000);

        }
        // set language
        Locale.setDefault(new Locale(localDB.getDefaultLanguage()));
    }

    /**
     * Builds the listener that drives the screen: with no user it hides the loader and replaces
     * this screen with OutActivity; with a user it stores firebaseUser and starts readUser the
     * first time only.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    // finish() drops the dashboard; CLEAR_TOP also removes any activities above an
                    // OutActivity already in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Stored in the field that readUser, handleFcmToken, applyStudentDeletion and
                    // the email button read.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            MyUtils.logThis("uid = " + firebaseUser.getUid() + " email = " + firebaseUser.getEmail());
                            readUser();
                        }
                    }
                }
            }
        };
    }

    /**
     * One-shot read of the user's node. With no students and no temporary view it sends the user
     * to SearchStudentActivity; otherwise it settles the default student and center, subscribes
     * their topics and starts the three center-scoped reads.
     */
    private void readUser() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user")
                .child(firebaseUser.getUid());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A temporary student view lets the dashboard open even when the user node holds
                // no students.
                if (!dataSnapshot.child("students").exists() && !localDB.getTempStudentView()) {
                    MyUtils.logThis("no student is added");
                    Intent intent = new Intent(context, SearchStudentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The loop keeps only the last child, whose key is the student and whose value
                    // is its center; e.g. students {a1: c9, b2: c4} leave key b2 and center c4,
                    // since children come back in key order.
                    String deaultStudentKey = "";
                    String defaultStudentCenter = "";
                    for (DataSnapshot snapshot : dataSnapshot.child("students").getChildren()) {
                        deaultStudentKey = snapshot.getKey();
                        defaultStudentCenter = snapshot.getValue(String.class);
                    }

                    // A stored default wins; the snapshot values only fill gaps left by an empty
                    // store.
                    if (localDB.getDefaultStudent() == null) {
                        localDB.setDefaultStudent(deaultStudentKey);
                        localDB.setDefaultStudentCenter(defaultStudentCenter);
                    }
                    // Covers a stored student with no stored center, which takes the center of the
                    // last child read above.
                    if (localDB.getDefaultStudentCenter() == null) {
                        localDB.setDefaultStudentCenter(defaultStudentCenter);
                    }

                    // Breadcrumb lines that Crashlytics attaches to later crash reports, recording
                    // the center, student and user in use.
                    crashlytics.log("center " + localDB.getDefaultStudentCenter());
                    crashlytics.log("student " + localDB.getDefaultStudent() + " from " + localDB.getDefaultStudentCenter());
                    crashlytics.log("user " + firebaseUser.getUid() + " , " + firebaseUser.getEmail());

                    if (!localDB.getSubscription(deaultStudentKey) && !localDB.getTempStudentView()) {
                        // The flag is written only when the subscribe succeeded, so a failed one is
                        // tried again on a later open.
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful())
                                    localDB.setSubscription(localDB.getDefaultStudent());
                            }
                        });
                    }
                    if (!localDB.getSubscription(defaultStudentCenter) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(localDB.getDefaultStudentCenter()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful())
                                    localDB.setSubscription(localDB.getDefaultStudentCenter());
                            }
                        });
                    }
                    // All three reads depend on the center now stored in localDB; they run side by
                    // side and their callbacks may arrive in any order.
                    readCenterInfo();
                    readStudentInfo();
                    readDynamicCategories();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.showSimpleDialog(context, "OOPS", databaseError.getMessage());
            }
        });
    }

    /**
     * One-shot read of the default student's short profile. A missing profile is retried; a
     * present one fills the header, checks the active flag, subscribes course and batch topics,
     * stores the push token and hides the loader.
     */
    private void readStudentInfo() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile_short").child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.logThis("student dataSnapshot=" + dataSnapshot);
                if (!dataSnapshot.exists()) {
                    // retry a few times before treating the student as deleted
                    retry++;
                    if (retry < 10) {
                        // Each retry is a new one-shot read after 1000 ms; starting from 0, empty
                        // reads 1 to 9 schedule another try and the 10th calls
                        // applyStudentDeletion, about nine seconds after the first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.logThis("retry");
                                readStudentInfo();
                            }
                        }, 1000);
                    } else {
                        applyStudentDeletion();
                    }
                } else {
                    // Maps the snapshot onto StudentShortModel by matching property names.
                    student = dataSnapshot.getValue(StudentShortModel.class);
                    if (!student.isActive()) {
                        Toast.makeText(context, "" + student.getName() + " is not allowed to use the application. contact admin", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, ManageStudentsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    collapsingToolbarLayout.setTitle(student.getName());
                    // The expanded title is made transparent, so the name in the toolbar shows
                    // only once the bar collapses.
                    collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.transparent));
                    // The male icon is the default; it is swapped for "Female" and then replaced
                    // by the stored photo when an image path is set.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if (student.getGender().equals("Female")) {
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);
                    }
                    if (student.getImage() != null && !student.getImage().equals("")) {
                        // Glide is not started for a finishing activity, for example after the
                        // inactive branch above has called finish().
                        if (!((Activity) context).isFinishing()) {
                            MyUtils.loadStudentImageGlide(context, imageViewStudent, student.getImage());
                        }
                    }
                    textViewName.setText(student.getName());
                    textViewRollNumber.setText(String.valueOf("Roll No : " + student.getRoll()));
                    textViewProgramme.setText(String.valueOf(student.getCourseName() + " - " + student.getBatchName()));
                    textViewId.setText(String.valueOf("ID : " + student.getId()));
                    MyUtils.logThis("course = " + student.getCourse() + " , " + student.getBatch());
                    // Course and batch topics follow the same one-time pattern as the student and
                    // center topics: skipped in a temporary view, flagged in onComplete once the
                    // subscribe succeeded.
                    if (!localDB.getSubscription(student.getCourse())) {
                        if (!localDB.getTempStudentView()) {
                            FirebaseMessaging.getInstance().subscribeToTopic(student.getCourse()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful())
                                        localDB.setSubscription(student.getCourse());
                                }
                            });
                        }
                    }

                    if (!localDB.getSubscription(student.getBatch()) && !localDB.getTempStudentView()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(student.getBatch()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful())
                                    localDB.setSubscription(student.getBatch());
                            }
                        });
                    }
                    // Token storage is skipped in a temporary view, like the topic subscriptions.
                    if (!localDB.getTempStudentView()) {
                        handleFcmToken();
                    }
                    // Of the three reads, only this one hides the loader, and only when the
                    // profile exists.
                    progressDialog.dismiss();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * One-shot read of the center's info node that sets the header name and hours, shows or hides
     * each contact button, fills up to three extra cards, then runs checkAppStability.
     */
    private void readCenterInfo() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("info");
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue returns null when the info node is missing, and the header then keeps
                // its layout text.
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
                if (centerInfo == null) return;
                textViewCenterName.setText(centerInfo.getName());
                textViewCenterTiming.setText(String.valueOf(getResources().getString(R.string.timings) + MyUtils.getFormattedTime(centerInfo.getStartTime()) + " to " + MyUtils.getFormattedTime(centerInfo.getEndTime())));
                // Each link button follows one rule: a null or empty value hides it with GONE,
                // otherwise a click opens the value in WebViewActivity; email and call below
                // instead hand off to outside apps.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())) {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            // The URL is read from centerInfo when clicked, so it reflects the
                            // most recent info read.
                            intent.putExtra("URL", centerInfo.getFacebook());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonFacebook.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getGoogle())) {
                    imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getGoogle());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonGoogle.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getTwitter())) {
                    imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getTwitter());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonTwitter.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getLinkedin())) {
                    imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getLinkedin());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonLinkedIn.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getJustdial())) {
                    imageButtonJD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getJustdial());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonJD.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getEmail())) {
                    imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps;
                            // the address goes in EXTRA_EMAIL as an array, and resolveActivity
                            // skips the launch when no app can take it.
                            String[] emails = {centerInfo.getEmail()};
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }
                        }
                    });
                } else {
                    imageButtonEmail.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getWebsite())) {
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getWebsite());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonWebsite.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(centerInfo.getContact())) {
                    imageButtonCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed and the user places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonCall.setVisibility(View.GONE);
                }
                // An extra card shows only when its text, image and URL are all non-empty, and any
                // shown card makes the row visible; hidden cards use INVISIBLE, so they keep their
                // place in the row.
                if (!TextUtils.isEmpty(centerInfo.getExtraText1()) && !TextUtils.isEmpty(centerInfo.getExtraImage1()) && !TextUtils.isEmpty(centerInfo.getExtraUrl1())) {
                    MyUtils.loadFullImage(context, imageViewExtra1, centerInfo.getExtraImage1());
                    textViewExtra1.setText(centerInfo.getExtraText1());
                    cardViewExtra1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl1());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra1.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                } else {
                    cardViewExtra1.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(centerInfo.getExtraText2()) && !TextUtils.isEmpty(centerInfo.getExtraImage2()) && !TextUtils.isEmpty(centerInfo.getExtraUrl2())) {
                    MyUtils.loadFullImage(context, imageViewExtra2, centerInfo.getExtraImage2());
                    textViewExtra2.setText(centerInfo.getExtraText2());
                    cardViewExtra2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl2());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra2.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                } else {
                    cardViewExtra2.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(centerInfo.getExtraText3()) && !TextUtils.isEmpty(centerInfo.getExtraImage3()) && !TextUtils.isEmpty(centerInfo.getExtraUrl3())) {
                    MyUtils.loadFullImage(context, imageViewExtra3, centerInfo.getExtraImage3());
                    textViewExtra3.setText(centerInfo.getExtraText3());
                    cardViewExtra3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("URL", centerInfo.getExtraUrl3());
                            startActivity(intent);
                        }
                    });
                    cardViewExtra3.setVisibility(View.VISIBLE);
                    linearLayoutExtra.setVisibility(View.VISIBLE);
                } else {
                    cardViewExtra3.setVisibility(View.INVISIBLE);
                }

                // Called last, so the version check compares against the centerInfo just read.
                checkAppStability();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Binds each fixed dashboard tile to its screen with an intent carrying no extras; the student
     * image opens the profile screen and the share icon sends plain text.
     */
    private void setOnClickListeners() {
        cardViewCenterProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CenterProfileActivity.class);
                startActivity(intent);
            }
        });
        cardViewAnnouncements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserCircularActivity.class);
                startActivity(intent);
            }
        });
        cardViewCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserCalendarActivity.class);
                startActivity(intent);
            }
        });
        cardViewStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudyMaterialsActivity.class);
                startActivity(intent);
            }
        });
        cardViewExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserExamListActivity.class);
                startActivity(intent);
            }
        });
        cardViewHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserHomeworkActivity.class);
                startActivity(intent);
            }
        });
        cardViewLiveClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserLiveClassActivity.class);
                startActivity(intent);
            }
        });
        cardViewFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeeActivity.class);
                startActivity(intent);
            }
        });
        cardViewResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserResultActivity.class);
                startActivity(intent);
            }
        });
        cardViewMessaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserQueryActivity.class);
                startActivity(intent);
            }
        });
        cardViewTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserTransportActivity.class);
                startActivity(intent);
            }
        });
        cardViewSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserSyllabusActivity.class);
                startActivity(intent);
            }
        });
        cardViewEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserEventListActivity.class);
                startActivity(intent);
            }
        });
        cardViewTimetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserTimetableActivity.class);
                startActivity(intent);
            }
        });
        imageViewStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudentProfileActivity.class);
                startActivity(intent);
            }
        });
        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text ends with a store link built from this app's own package name,
                // so it points at whichever build is installed.
                String packageName = context.getPackageName();
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app " + getString(R.string.app_name)
                        + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + packageName);
                sharingIntent.setType("text/plain");
                context.startActivity(sharingIntent);
            }
        });
    }

    /**
     * Gets this install's messaging token and records it under the default student's relation
     * node, keyed by the token with the user's uid as value, writing only when that key is absent.
     */
    private void handleFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                final DatabaseReference userToken = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("student").child("relation").child(localDB.getDefaultStudent())
                        .child("user").child(newToken);
                userToken.keepSynced(true);
                userToken.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Checking first avoids rewriting the same entry on every open; an entry
                        // that already exists keeps the uid it holds.
                        if (!dataSnapshot.exists()) {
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
     * Update prompts for the app's own center only: a build below the stable version gets a
     * blocking dialog, and one at or above it but below the latest version gets a dismissible
     * dialog on every third open.
     */
    private void checkAppStability() {
        // Any other center returns here with no prompt; the code compared against is read from
        // R.string.center_code.
        if (!localDB.getDefaultStudentCenter().equals(getResources().getString(R.string.center_code))) {
            return;
        }
        int upToDate = 0;
        PackageInfo pInfo = null;
        try {
            // Flags 0 is enough, since only versionCode is read; a lookup failure leaves pInfo
            // null and skips both prompts.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            // Example: versionCode 12 with stable version 14 shows the blocking dialog;
            // versionCode 14 with stable 14 and latest 16 sets upToDate and may show the optional
            // one.
            if (pInfo.versionCode < centerInfo.getStableVersion()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                        R.style.DialogWhite));
                builder.setTitle("Update Required");
                // Not cancelable and given only UPDATE, so Back and outside touches cannot dismiss
                // it.
                builder.setCancelable(false);
                builder.setMessage("A newer version of this application is available, please update for latest features");
                builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        // The market: URI opens the store page for this package; with no app to
                        // handle it, the catch shows a toast instead of crashing.
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
            } else {
                upToDate = 1;
            }
            // optional update prompt only when no forced update is shown
            if (upToDate == 1) {
                if (pInfo.versionCode < centerInfo.getLatestVersion()) {
                    // Uses the same open count as the rating prompt; e.g. opens 3, 6 and 9 show it
                    // for as long as the version gap remains.
                    if (localDB.getOpen() % 3 == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                                R.style.DialogWhite));
                        builder.setTitle("Update Available");
                        builder.setCancelable(true);
                        builder.setMessage("A newer version of this application is available, please update for latest features");
                        builder.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getPackageName();
                                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Links the toolbar's menu icon to the drawer; syncState sets the icon to match the drawer's
     * current state, and item taps arrive at onNavigationItemSelected.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Runs when the default student's profile never appears. One updateChildren call removes that
     * student from the user's students and clears the remote defaults, localDB is cleared too, and
     * on success readUser runs again to pick a new default or send the user to search.
     */
    private void applyStudentDeletion() {
        MyUtils.logThis("applyStudentDeletion");
        MyUtils.showProgress(context, progressDialog);
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        Map updateMap = new HashMap();
        // Keys are slash paths under the user node and a null value deletes that child; the path
        // is built before the defaults are cleared below, so it still names the old student.
        updateMap.put("students/" + localDB.getDefaultStudent(), null);
        // With localDB cleared here, the next readUser sees no stored default and takes one from
        // the remaining students.
        if (localDB.getDefaultStudent() != null || localDB.getDefaultStudentCenter() != null) {
            updateMap.put("profile/defaultStudent", null);
            updateMap.put("profile/defaultStudentCenter", null);
            localDB.setDefaultStudent(null);
            localDB.setDefaultStudentCenter(null);
        }

        databaseReference.updateChildren(updateMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                MyUtils.hideProgress(context, progressDialog);
                // Called directly because authFlag already stops the auth listener from starting
                // readUser a second time.
                readUser();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes each drawer item to MyUtils.navigateStudent with the toolbar and auth instance, then
     * closes the drawer; returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Hides the loader so it does not outlive the window, frees Glide's memory cache and detaches
     * the live categories listener; the one-shot reads remove themselves after firing.
     */
    @Override
    protected void onDestroy() {
        MyUtils.hideProgress(context, progressDialog);
        Glide.get(this).clearMemory();
        if (categoriesListener != null)
            categoriesReference.removeEventListener(categoriesListener);
        super.onDestroy();
    }

    /**
     * Cancels the pending rating prompt and pauses image loads while the screen is not in front;
     * onResume resumes them.
     */
    @Override
    protected void onPause() {
        MyUtils.hideProgress(context, progressDialog);
        appRatingHandler.removeCallbacksAndMessages(null);
        Glide.with(context).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Firebase calls the listener with the current auth state on registration, which is what
     * starts the first readUser.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * A temporary student view lasts only while the dashboard is visible, so its flag is cleared
     * on each stop; the auth listener removal pairs with onStart.
     */
    @Override
    protected void onStop() {
        if (localDB.getTempStudentView()) {
            localDB.removeTempStudentView();
        }
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
