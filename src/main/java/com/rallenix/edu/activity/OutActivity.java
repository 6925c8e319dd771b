/*
 * Home screen for a visitor who is not signed in. It shows one learning center's profile,
 * circulars, study materials, packages and today's exam papers, all read from Firebase Realtime
 * Database under the center code kept in resources. onCreate binds the views and builds an auth
 * listener, which onStart registers. When no user is signed in, the listener stores the open-user
 * defaults and starts the center info, circular and package reads; the center info callback then
 * starts the study material and exam reads with the open batch and course it found. A signed-in
 * user is sent once to the dashboard instead. The exam read is a chain of nested single reads
 * ending in one read per paper, and two counter fields decide when the last of those has answered
 * so the exam card can be built.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.rallenix.edu.model.CircularModel;
import com.rallenix.edu.model.PackageModel;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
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

import java.util.ArrayList;

/**
 * Implements the drawer's item listener so menu taps arrive in onNavigationItemSelected. Views and
 * lists are fields because the Firebase callbacks that fill them run after the method that started
 * each read has returned.
 */
public class OutActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in init to this activity; listeners, adapters and MyUtils calls all use it, so init
     * has to run before anything else in onCreate.
     */
    private Context context;
    /**
     * Created in init; the signed-out branch of the auth listener writes the center code and the
     * open student into it.
     */
    private LocalDB localDB;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Taken at construction; only the signed-out branch of the auth listener writes breadcrumbs to
     * it.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private DrawerLayout drawer;
    /**
     * Null until the first center info answer arrives. The study materials button checks it and
     * adds the batch key only once it is set; the map and link buttons read it again at click
     * time.
     */
    private CenterInfoModel centerInfo;

    /**
     * Turns true the first time a signed-in user is seen and is never reset, so the dashboard is
     * started at most once per instance even though the listener is called again on every onStart.
     */
    private Boolean authFlag = false;

    //announcements
    private CircularRecyclerAdapter circularAdapter;
    /**
     * Created in readStudyMaterials, replaced when its data arrives, and released in onDestroy
     * together with circularAdapter.
     */
    private CircularRecyclerAdapter studyMaterialsAdapter;
    /**
     * Created empty in init and replaced by showExamsCard each time the exam card is built.
     */
    private ExamRecyclerAdapter examsAdapter;


    /**
     * Replaced by a new list on each circular answer and holds at most four items.
     */
    private ArrayList<CircularModel> arrayCircular = new ArrayList<>();
    /**
     * Points at the list that the most recent readExams run is filling; showExamsCard builds the
     * card from whatever this field holds when it runs.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams = new ArrayList<>();
    /**
     * Count of per-paper reads issued; it is raised before each read is sent.
     */
    private int paperToRead = 0;
    /**
     * Count of per-paper reads that have answered, by data or by cancel. With two papers, both
     * counters reach 2 after the second answer, and that answer builds the card.
     */
    private int paperReadComplete = 0;

    /**
     * Replaced by a new list on each study materials answer and holds at most four items.
     */
    private ArrayList<CircularModel> arrayStudyMaterials = new ArrayList<>();

    //packages model
    private PackageRecyclerAdapter packageAdapter;
    /**
     * Filled from the offers child of the packages node on each answer.
     */
    private ArrayList<PackageModel> arrayPackages = new ArrayList<>();


    //ui elements
    private ProgressDialog progressDialog;
    /**
     * The textViewNo* views are the placeholders made visible when their section has nothing to
     * show.
     */
    private TextView textViewCenterTiming, textViewCenterName, textViewCenterDescription, textViewCenterAddress, textViewNoExams,
            textViewNoCircular, textViewNoStudyMaterials;
    private Button buttonViewAllCircular, buttonViewAllStudyMaterials, buttonRegister;
    private ImageView imageViewCenterLogo, imageViewMap, imageViewShare, imageViewRefreshExams;
    private ImageButton imageButtonFacebook, imageButtonGoogle, imageButtonTwitter, imageButtonLinkedIn,
            imageButtonJD, imageButtonEmail, imageButtonWebsite, imageButtonCall;
    private LinearLayout linearLayoutTestSeries, linearLayoutPackages;
    private RecyclerView recyclerViewCircular, recyclerViewLearning, recyclerViewExams, recyclerViewPackages;
    /**
     * System layout inflater handed to both circular-style adapters.
     */
    private LayoutInflater inflater;

    /**
     * Logs the SELECT_CONTENT events from the share button and the About menu item.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out);

        // Binds views and creates the Firebase handles. The click listeners and the auth callback
        // use those fields, so this must come first.
        init();

        setOnClickListeners();

        // Only builds the listener. onStart registers it, and Firebase calls a newly added auth
        // listener with the current state, so data loading begins when the activity starts.
        setupAuthStateListener();

        setupNavigationDrawer();

        MyUtils.internetStateListener(context);

    }

    /**
     * Binds views and sets up the list layouts. It also shows the blocking progress dialog, which
     * is hidden only after the center info read finishes or the activity pauses.
     */
    private void init() {
        // The toolbar becomes the action bar before anything else so menus and the drawer toggle
        // can attach to it.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = OutActivity.this;
        localDB = new LocalDB(context);

        // The dialog is built here once and never rebuilt; onPause dismisses it.
        progressDialog = new ProgressDialog(OutActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by the user. Only the callbacks of readCenterInfo or
        // onPause dismiss it.
        MyUtils.showProgress(context, progressDialog);


        // Obtained here so that onStart, which registers the listener, always finds it set.
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
        imageViewMap = findViewById(R.id.imageViewMap);
        imageButtonFacebook = findViewById(R.id.imageButtonFacebook);
        imageButtonGoogle = findViewById(R.id.imageButtonGoogle);
        imageButtonTwitter = findViewById(R.id.imageButtonTwitter);
        imageButtonLinkedIn = findViewById(R.id.imageButtonLinkedIn);
        imageButtonJD = findViewById(R.id.imageButtonJD);
        imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonWebsite = findViewById(R.id.imageButtonWebsite);
        imageButtonCall = findViewById(R.id.imageButtonCall);

        imageViewShare = findViewById(R.id.imageViewShare);
        linearLayoutTestSeries = findViewById(R.id.linearLayoutTestSeries);
        linearLayoutPackages = findViewById(R.id.linearLayoutPackages);


        textViewNoExams = findViewById(R.id.textViewNoExams);
        textViewNoCircular = findViewById(R.id.textViewNoCircular);
        buttonViewAllCircular = findViewById(R.id.buttonViewAllCircular);
        textViewNoStudyMaterials = findViewById(R.id.textViewNoStudyMaterials);
        buttonViewAllStudyMaterials = findViewById(R.id.buttonViewAllStudyMaterials);
        buttonRegister = findViewById(R.id.buttonRegister);

        // Passed to the circular adapters, which inflate their rows with it.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Circular
        recyclerViewCircular = findViewById(R.id.recyclerViewCircular);
        // Each list's size does not change with its content, so RecyclerView can skip a full
        // relayout when items change.
        recyclerViewCircular.setHasFixedSize(true);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(OutActivity.this);
        // Reverse layout with stack-from-end puts the last adapter item at the top. Query results
        // arrive in ascending date order, so the newest circular shows first; with dates 3, 4, 5
        // and 6 the top row is 6.
        layoutManager2.setStackFromEnd(true);
        layoutManager2.setReverseLayout(true);
        recyclerViewCircular.setLayoutManager(layoutManager2);
        //Study Materials
        recyclerViewLearning = findViewById(R.id.recyclerViewLearning);
        recyclerViewLearning.setHasFixedSize(true);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(OutActivity.this);
        // Same reversed order as the circulars, so the newest study material sits at the top.
        layoutManager3.setStackFromEnd(true);
        layoutManager3.setReverseLayout(true);
        recyclerViewLearning.setLayoutManager(layoutManager3);

        //exams
        recyclerViewExams = findViewById(R.id.recyclerViewExams);
        recyclerViewExams.setHasFixedSize(true);
        imageViewRefreshExams = findViewById(R.id.imageViewRefreshExams);
        // Exams keep normal top-to-bottom order, with a divider drawn between rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewExams.setLayoutManager(layoutManager);
        recyclerViewExams.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(OutActivity.this, DividerItemDecoration.VERTICAL);
        recyclerViewExams.addItemDecoration(divider);
        // A fresh list wrapped in an adapter, so the exam list has an adapter before any data
        // comes; readExams clears it and showExamsCard replaces it.
        arrayAvailableExams = new ArrayList<>();
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);

        //packages
        recyclerViewPackages = findViewById(R.id.recyclerViewPackages);
        recyclerViewPackages.setHasFixedSize(true);
        LinearLayoutManager layoutManager4 = new LinearLayoutManager(OutActivity.this);
        // Reversed like the circulars, so the last offer child read appears at the top.
        layoutManager4.setStackFromEnd(true);
        layoutManager4.setReverseLayout(true);
        recyclerViewPackages.setLayoutManager(layoutManager4);
    }

    /**
     * Wires the buttons whose action does not depend on fetched data; the center contact buttons
     * are wired in readCenterInfo once their values are known.
     */
    private void setOnClickListeners() {
        buttonViewAllCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserCircularActivity.class);
                startActivity(intent);
            }
        });
        buttonViewAllStudyMaterials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserStudyMaterialsActivity.class);
                // Before the center info read answers, centerInfo is null and the activity starts
                // without a batchKey extra.
                if (centerInfo != null) {
                    intent.putExtra("batchKey", centerInfo.getOpenBatch());
                }
                startActivity(intent);
            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering goes through the login screen; after sign-in the auth listener sends
                // the user on to the dashboard.
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }
        });

        imageViewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is built from the app name and this app's own package id, so it
                // names the right store page in any build.
                final String appPackageName = context.getPackageName();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'am using this learning app "
                        + getString(R.string.app_name)
                        + " it's very informative. Download at: https://play.google.com/store/apps/details?id=" + appPackageName);

                sendIntent.setType("text/plain");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sharing");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "App sharing");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Promotion");
                // The analytics event is logged before the send intent starts, so the tap is
                // counted even if the user backs out of the share.
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                context.startActivity(sendIntent);
            }
        });

    }

    /**
     * Builds the auth listener but does not register it; onStart and onStop add and remove it.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // No user signed in: store the center code and the open student, then start the
                // three reads that need no batch. Since the listener runs again on every onStart,
                // these reads repeat each time the screen returns to the foreground while signed
                // out.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("onAuthStateChanged User logged out");
                    crashlytics.log("center " + getResources().getString(R.string.center_code) + " Local App");
                    crashlytics.log("user open user");
                    localDB.setDefaultStudentCenter(getResources().getString(R.string.center_code));
                    localDB.setDefaultStudent("open");
                    // Study materials and exams are not started here because they need the open
                    // batch and course that this read returns.
                    readCenterInfo();
                    readCircular();
                    readPackages();

                } else {
                    // The user is kept in a field; the email button uses it to sign the message
                    // body.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // Guarded by authFlag so repeated callbacks for the same signed-in session
                        // do not stack dashboard screens.
                        if (!authFlag) {
                            authFlag = true;
                            Intent intent = new Intent(context, UserDashboardActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        };
    }

    /**
     * One-time read of the center's info node. Its callback fills the profile card, shows or hides
     * each contact button, starts the dependent reads and hides the progress dialog.
     */
    private void readCenterInfo() {
        DatabaseReference refCenterInfo = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(getString(R.string.center_code))
                .child("info");
        // keepSynced asks the client to keep this location synced locally, so later single reads
        // of it can be answered from the local copy.
        refCenterInfo.keepSynced(true);
        refCenterInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The node is mapped onto CenterInfoModel and kept in the field that the click
                // handlers read later.
                centerInfo = dataSnapshot.getValue(CenterInfoModel.class);

                textViewCenterName.setText(centerInfo.getName());
                // A logo is loaded only when a value is present; otherwise the image view keeps
                // whatever the layout gave it.
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }

                // The label joins the timings prefix, the formatted start time, " to " and the
                // formatted end time.
                textViewCenterTiming.setText(String.valueOf(getResources().getString(R.string.timings)
                        + MyUtils.getFormattedTime(centerInfo.getStartTime())
                        + " to "
                        + MyUtils.getFormattedTime(centerInfo.getEndTime())));
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                // The map button is made visible and wired only when both coordinates are present;
                // otherwise it keeps its layout visibility.
                if (centerInfo.getLatitude() != null && centerInfo.getLongitude() != null) {
                    imageViewMap.setVisibility(View.VISIBLE);
                    MyUtils.logThis(centerInfo.getLatitude() + " , " + centerInfo.getLongitude());
                    imageViewMap.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The coordinates are joined with a comma into a maps query, so
                            // latitude 12.5 and longitude 77.25 give "loc:12.5,77.25"; ACTION_VIEW
                            // then lets the system choose the app.
                            String uri = "http://maps.google.com/maps?q=loc:"
                                    + centerInfo.getLatitude()
                                    + ","
                                    + centerInfo.getLongitude();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            context.startActivity(intent);
                        }
                    });
                }


                // Every link button follows one pattern: a non-empty value wires a click that
                // opens the value in WebViewActivity under the "URL" extra, and an empty value
                // hides the button. Only Facebook is set VISIBLE here; the others keep their
                // layout visibility when a value exists.
                if (!TextUtils.isEmpty(centerInfo.getFacebook())) {
                    imageButtonFacebook.setVisibility(View.VISIBLE);
                    imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, WebViewActivity.class);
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
                        public void onClick(View view) {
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
                        public void onClick(View view) {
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
                        public void onClick(View view) {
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
                        public void onClick(View view) {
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
                        public void onClick(View view) {
                            // EXTRA_EMAIL takes an array of addresses, so the single center
                            // address is put in a one-element array.
                            String[] emails = new String[1];
                            emails[0] = centerInfo.getEmail();
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            // ACTION_SENDTO with a mailto: URI limits the match to mail apps; the
                            // recipient travels in the extra.
                            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                            intent.putExtra(Intent.EXTRA_EMAIL, emails);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Greetings");
                            // firebaseUser is set only in the signed-in branch of the auth
                            // listener, so on this screen the body is usually the plain greeting.
                            if (firebaseUser != null) {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello from " + firebaseUser.getDisplayName());
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, "Hello ");
                            }
                            // When no app can handle the intent the tap does nothing, which avoids
                            // the ActivityNotFoundException startActivity would throw.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    imageButtonEmail.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(centerInfo.getWebsite())) {
                    imageButtonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                        public void onClick(View view) {
                            // ACTION_DIAL opens the dialer with the number filled in and places no
                            // call itself, so it needs no call permission.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + centerInfo.getContact()));
                            startActivity(intent);
                        }
                    });
                } else {
                    imageButtonCall.setVisibility(View.GONE);
                }

                // Both reads take their keys from this snapshot and so can start only here; each
                // one treats an empty key as nothing to show.
                readStudyMaterials(centerInfo.getOpenBatch());
                readExams(centerInfo.getOpenCourse(), centerInfo.getOpenBatch());

                // The progress dialog is hidden here on a successful read. A cancelled read
                // hides it in onCancelled.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the dialog is hidden and the error text shown; study
                // materials and exams are not read in that case.
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the four newest circulars and binds them to the circular list, or shows the
     * placeholder when there are none.
     */
    private void readCircular() {
        DatabaseReference refCircular = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(getString(R.string.center_code))
                .child("announcements")
                .child("circular");
        refCircular.keepSynced(true);

        // limitToLast(4) after orderByChild("date") keeps the four children with the largest date,
        // delivered in ascending order; with dates 1 to 6 the result is 3, 4, 5, 6.
        Query queryCircular = refCircular.orderByChild("date").limitToLast(4);
        queryCircular.keepSynced(true);
        queryCircular.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A new list on every answer, so a repeated read does not add to an earlier one.
                arrayCircular = new ArrayList<>();
                // With no circulars the adapter is left unset; the placeholder shows and the
                // view-all button is hidden.
                if (!dataSnapshot.exists()) {
                    textViewNoCircular.setVisibility(View.VISIBLE);
                    buttonViewAllCircular.setVisibility(View.GONE);
                } else {
                    for (DataSnapshot snapChild : dataSnapshot.getChildren()) {
                        CircularModel model = snapChild.getValue(CircularModel.class);
                        // The node key is set on the model by hand because getValue maps only the
                        // child values.
                        model.setKey(snapChild.getKey());
                        arrayCircular.add(model);
                    }

                    // The adapter also gets the circular reference itself.
                    circularAdapter = new CircularRecyclerAdapter(context, arrayCircular, refCircular, inflater);
                    recyclerViewCircular.setAdapter(circularAdapter);
                }
            }

            // A cancelled read leaves the section as it was laid out.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads the center's packages node and binds its offers to the package list, or hides the
     * whole packages section when the node is absent.
     */
    private void readPackages() {
        DatabaseReference refPackages = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(getString(R.string.center_code))
                .child("packages");
        refPackages.keepSynced(true);

        refPackages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Existence is checked on the packages node but items are taken from its offers
                // child; if the node exists without offers, an empty adapter is set and the
                // section stays visible.
                if (!dataSnapshot.exists()) {
                    linearLayoutPackages.setVisibility(View.GONE);
                } else {

                    arrayPackages = new ArrayList<>();
                    for (DataSnapshot snapChild : dataSnapshot.child("offers").getChildren()) {
                        PackageModel model = snapChild.getValue(PackageModel.class);
                        model.setKey(snapChild.getKey());
                        arrayPackages.add(model);
                    }
                    packageAdapter = new PackageRecyclerAdapter(context, arrayPackages);
                    recyclerViewPackages.setAdapter(packageAdapter);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the four newest study materials of the open batch; an empty batch key skips the read
     * and shows the placeholder.
     */
    private void readStudyMaterials(String openBatch) {
        if (TextUtils.isEmpty(openBatch)) {
            textViewNoStudyMaterials.setVisibility(View.VISIBLE);
            buttonViewAllStudyMaterials.setVisibility(View.GONE);
        } else {

            // The study materials of one batch sit under batch/studyMaterials/<openBatch> of the
            // center.
            DatabaseReference refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(getResources().getString(R.string.center_code)).child("batch").child("studyMaterials").child(openBatch);
            refStudyMaterials.keepSynced(true);
            // Same newest-four query as the circulars: ordered by date and limited to the last
            // four.
            Query queryStudyMaterials = refStudyMaterials.orderByChild("date").limitToLast(4);
            queryStudyMaterials.keepSynced(true);

            // An empty adapter is bound right away, so the list shows nothing while the read is
            // pending.
            arrayStudyMaterials = new ArrayList<>();
            studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
            recyclerViewLearning.setAdapter(studyMaterialsAdapter);

            queryStudyMaterials.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    arrayStudyMaterials = new ArrayList<>();
                    // hasChildren also treats a node with no children as empty, not just a missing
                    // one.
                    if (!dataSnapshot.hasChildren()) {
                        textViewNoStudyMaterials.setVisibility(View.VISIBLE);
                        buttonViewAllStudyMaterials.setVisibility(View.GONE);
                    } else {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            CircularModel model = snapshot.getValue(CircularModel.class);
                            model.setKey(snapshot.getKey());
                            arrayStudyMaterials.add(model);
                        }

                        // A new adapter is built with the filled list instead of notifying the
                        // empty one.
                        studyMaterialsAdapter = new CircularRecyclerAdapter(context, arrayStudyMaterials, refStudyMaterials, inflater);
                        recyclerViewLearning.setAdapter(studyMaterialsAdapter);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Walks five nested single reads: course details for the subject structure key, the subject
     * structure, the batch's exam structure, the batch's open exams, and one read per open paper.
     * Each paper dated today is then classed as running, upcoming or finished against the current
     * time of day.
     */
    private void readExams(final String openCourse, String openBatch) {
        long currentMilli = System.currentTimeMillis();
        // Today's date uses the same formatter as each paper's date below, so the two strings can
        // be compared for equality.
        String stringDateToday = MyUtils.getFormattedDate(currentMilli);
        long longDateToday = MyUtils.getLongDate(stringDateToday);

        // The current time is cut down to a time-of-day string and turned back into a number, so
        // it can be compared with paper times.
        String string24TimeNow = MyUtils.get24Time(currentMilli);
        // times are shifted by 5 h 30 min (19800000 ms)
        long longTimeNow = MyUtils.getLongTime(string24TimeNow) + 19800000L;

        // The list is emptied and the current adapter rebound before the async chain, so earlier
        // entries are not repeated when showExamsCard replaces it. Each run then fills its own
        // list, so a run still in flight adds nothing to this one.
        arrayAvailableExams.clear();
        // The adapter holding the now-cleared list is rebound, so the screen shows no exams while
        // the chain runs.
        recyclerViewExams.setAdapter(examsAdapter);
        final ArrayList<ExamUiModel> examsFound = new ArrayList<>();
        arrayAvailableExams = examsFound;


        // Without both a course and a batch no path can be built; only the placeholder is shown.
        if (TextUtils.isEmpty(openCourse) || TextUtils.isEmpty(openBatch)) {
            textViewNoExams.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
            MyUtils.logThis("Empty course batch for exam");
        } else {

            //get Course information
            DatabaseReference refCourse = FirebaseDatabase.getInstance()
                    .getReferenceFromUrl(getString(R.string.database_url))
                    .child("center")
                    .child(getString(R.string.center_code))
                    .child("course")
                    .child("details")
                    .child(openCourse);
            refCourse.keepSynced(true);

            refCourse.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapCourse) {
                    // The course's subject child names the subject structure that holds the paper
                    // names.
                    final String subjectStructureKey = snapCourse.child("subject").getValue(String.class);

                    // A course with no subject key shows the placeholder and stops the chain here.
                    if (subjectStructureKey == null) {
                        textViewNoExams.setVisibility(View.VISIBLE);
                        imageViewRefreshExams.setVisibility(View.GONE);
                        MyUtils.logThis("Empty subjectStructureKey");
                    } else {

                        DatabaseReference refSubjectStructure = FirebaseDatabase.getInstance()
                                .getReferenceFromUrl(getString(R.string.database_url))
                                .child("center")
                                .child(getString(R.string.center_code))
                                .child("subjectStructure")
                                .child(subjectStructureKey);
                        refSubjectStructure.keepSynced(true);
                        refSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull final DataSnapshot snapSubjectStructure) {

                                DatabaseReference refExamStructure = FirebaseDatabase.getInstance()
                                        .getReferenceFromUrl(getString(R.string.database_url))
                                        .child("center")
                                        .child(getString(R.string.center_code))
                                        .child("exam")
                                        .child("structure")
                                        .child(openBatch);
                                refExamStructure.keepSynced(true);
                                refExamStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull final DataSnapshot snapExamStructure) {

                                        //get exams information
                                        DatabaseReference refOpenExams = FirebaseDatabase.getInstance()
                                                .getReferenceFromUrl(getString(R.string.database_url))
                                                .child("center")
                                                .child(getString(R.string.center_code))
                                                .child("exam")
                                                .child("open")
                                                .child(openBatch);
                                        refOpenExams.keepSynced(true);
                                        refOpenExams.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapOpenExams) {
                                                // With no open exams the test series section is
                                                // hidden; the loop below runs zero times and
                                                // showExamsCard is never called.
                                                if (!snapOpenExams.exists()) {
                                                    linearLayoutTestSeries.setVisibility(View.GONE);
                                                    imageViewRefreshExams.setVisibility(View.GONE);
                                                    recyclerViewExams.setVisibility(View.GONE);
                                                }
                                                // Children of open/<batch> are exam structure keys,
                                                // and each of their children is a paper key.
                                                for (DataSnapshot snapExams : snapOpenExams.getChildren()) {
                                                    final String examStructureKey = snapExams.getKey();

                                                    for (DataSnapshot snapPapers : snapExams.getChildren()) {
                                                        final String paperKey = snapPapers.getKey();
                                                        if ((examStructureKey != null) && (paperKey != null)) {
                                                            // Counted before the read is issued, so a fast
                                                            // answer cannot find the two counters equal while
                                                            // papers are still being issued.
                                                            paperToRead++;
                                                            DatabaseReference refExamSubjects = FirebaseDatabase.getInstance()
                                                                    .getReferenceFromUrl(getString(R.string.database_url))
                                                                    .child("center")
                                                                    .child(getString(R.string.center_code))
                                                                    .child("exam")
                                                                    .child("subjects")
                                                                    .child(examStructureKey)
                                                                    .child(paperKey);
                                                            refExamSubjects.keepSynced(true);
                                                            refExamSubjects.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(@NonNull DataSnapshot snapExamSubject) {

                                                                    // Counted before the existence check, so an absent
                                                                    // paper node still moves the count toward
                                                                    // paperToRead.
                                                                    paperReadComplete++;
                                                                    if (snapExamSubject.exists()) {

                                                                        // The exam title comes from the exam structure by
                                                                        // exam key; the paper itself is read from the
                                                                        // subject snapshot.
                                                                        String paperTitle = snapExamStructure.child(examStructureKey).child("name").getValue(String.class);
                                                                        int minMarks = snapExamStructure.child(examStructureKey).child("min").getValue(int.class);
                                                                        int weightage = snapExamStructure.child(examStructureKey).child("weight").getValue(int.class);

                                                                        String paperCode = snapExamSubject.getKey();
                                                                        long paperDate = snapExamSubject.child("date").getValue(long.class);
                                                                        int maxMarks = snapExamSubject.child("max").getValue(int.class);
                                                                        int minMarks2 = snapExamSubject.child("min").getValue(int.class);
                                                                        long paperStart = snapExamSubject.child("start").getValue(long.class);
                                                                        long paperEnd = snapExamSubject.child("end").getValue(long.class);
                                                                        boolean paperHasResult = snapExamSubject.child("open").getValue(boolean.class);

                                                                        // The paper's display name is found in the subject
                                                                        // structure under the paper code.
                                                                        String paperName = snapSubjectStructure.child("subjects").child(paperCode).child("name").getValue(String.class);
                                                                        String strDate = MyUtils.getFormattedDate(paperDate);

                                                                        // Start and end millis go to a 24-hour string, to a
                                                                        // number and then to a 12-hour string, which is what
                                                                        // the row shows.
                                                                        String stringSubjectTimeStart = MyUtils.get24Time(paperStart);
                                                                        String stringSubjectTimeEnd = MyUtils.get24Time(paperEnd);
                                                                        long startTime = MyUtils.getLongTime(stringSubjectTimeStart);
                                                                        long endTime = MyUtils.getLongTime(stringSubjectTimeEnd);
                                                                        stringSubjectTimeStart = MyUtils.get12Time(startTime);
                                                                        stringSubjectTimeEnd = MyUtils.get12Time(endTime);

                                                                        MyUtils.logThis("stringSubjectTimeStart=" + stringSubjectTimeStart + " stringSubjectTimeEnd=" + stringSubjectTimeEnd);

                                                                        // Only papers whose formatted date matches today are
                                                                        // added; other days are logged, counted and skipped.
                                                                        if (stringDateToday.equals(strDate)) {
                                                                            MyUtils.logThis("exam is today");

                                                                            // The same offset is added on both sides, so this
                                                                            // compares getLongTime of the current time string
                                                                            // with the stored start and end, both inclusive.
                                                                            // With start 32,400,000 and end 39,600,000, a time
                                                                            // of 36,000,000 lands here and the paper can start.
                                                                            if (longTimeNow >= paperStart + 19800000L && longTimeNow <= paperEnd + 19800000L) {
                                                                                MyUtils.logThis("exam is now");
                                                                                ExamUiModel examUiModel = new ExamUiModel();
                                                                                examUiModel.setExamKey(examStructureKey);
                                                                                examUiModel.setExamName(paperTitle);
                                                                                examUiModel.setCanStart(true);
                                                                                examUiModel.setPaperKey(paperCode);
                                                                                examUiModel.setPaperName(paperName);
                                                                                examUiModel.setPaperDate(strDate);
                                                                                examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);

                                                                                examsFound.add(examUiModel);
                                                                            } else if (longTimeNow < paperStart + 19800000L) {
                                                                                MyUtils.logThis("exam is upcoming");
                                                                                ExamUiModel examUiModel = new ExamUiModel();
                                                                                examUiModel.setExamKey(examStructureKey);
                                                                                examUiModel.setExamName(paperTitle);
                                                                                examUiModel.setCanStart(false);
                                                                                examUiModel.setUpcoming(true);
                                                                                examUiModel.setPaperKey(paperCode);
                                                                                examUiModel.setPaperName(paperName);
                                                                                examUiModel.setPaperDate(strDate);
                                                                                examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);

                                                                                examsFound.add(examUiModel);
                                                                            } else {
                                                                                MyUtils.logThis("exam is finished");
                                                                                ExamUiModel examUiModel = new ExamUiModel();
                                                                                examUiModel.setExamKey(examStructureKey);
                                                                                examUiModel.setExamName(paperTitle);
                                                                                examUiModel.setCanStart(false);
                                                                                examUiModel.setUpcoming(false);
                                                                                examUiModel.setPaperKey(paperCode);
                                                                                examUiModel.setPaperName(paperName);
                                                                                examUiModel.setPaperDate(strDate);
                                                                                examUiModel.setPaperTime(stringSubjectTimeStart + " - " + stringSubjectTimeEnd);

                                                                                examsFound.add(examUiModel);
                                                                            }

                                                                        } else {
                                                                            MyUtils.logThis("exam not today");
                                                                        }
                                                                    }
                                                                    // This check runs after every paper answer,
                                                                    // including ones whose node is absent. The card is
                                                                    // therefore built once, when the last outstanding
                                                                    // read returns. A cancelled read is counted in
                                                                    // onCancelled below.
                                                                    if (paperToRead == paperReadComplete) {
                                                                        showExamsCard();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                    // A cancelled paper read counts as answered, so one
                                                                    // failure does not stop the card from being built.
                                                                    paperReadComplete++;
                                                                    if (paperToRead == paperReadComplete) {
                                                                        showExamsCard();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // A child without a key hides the test series
                                                            // section and stops handling this open-exams answer.
                                                            linearLayoutTestSeries.setVisibility(View.GONE);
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
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        }
    }

    /**
     * Builds the exam card from arrayAvailableExams and attaches a click handler that starts only
     * the papers marked startable.
     */
    private void showExamsCard() {
        // An empty list shows the placeholder and hides refresh, but an empty adapter is still
        // bound below.
        if (arrayAvailableExams.isEmpty()) {
            textViewNoExams.setVisibility(View.VISIBLE);
            imageViewRefreshExams.setVisibility(View.GONE);
        }
        for (ExamUiModel exam : arrayAvailableExams) {
            // Papers listed under exam/open are published; the adapter hides unpublished rows.
            exam.setPublished(true);
        }
        // A new adapter each time, so the click listener is attached again to the adapter now on
        // screen.
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerViewExams.setAdapter(examsAdapter);
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, ExamUiModel examUiModel, int position) {
                // Only rows inside their time window open the exam; upcoming and finished rows
                // show a toast.
                if (examUiModel.isCanStart()) {

                    Intent intent = new Intent(context, UserExaminationActivity.class);
                    // The exam screen gets "exam - paper" as its name, the exam key as "key" and
                    // the paper key as "key2".
                    intent.putExtra("name", examUiModel.getExamName() + " - " + examUiModel.getPaperName());
                    intent.putExtra("key", examUiModel.getExamKey());
                    intent.putExtra("key2", examUiModel.getPaperKey());

                    startActivity(intent);
                } else {
                    Toast.makeText(context, "cannot start this exam", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Links the drawer to the toolbar's toggle icon and routes menu taps to this activity.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toggle icon match whether the drawer is currently open.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Three items open screens; any other id starts nothing, and the drawer is closed either
        // way.
        if (id == R.id.nav_admission) {
            Intent intent = new Intent(context, AdmissionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_change_language) {
            Intent intent = new Intent(context, LanguageActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            // The About tap is logged as SELECT_CONTENT before the web page opens.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About Us");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Like");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("URL", "https://www.learning-center.example");
            startActivity(intent);
        }

        // Closing the drawer and returning true leave the tapped item shown as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering calls the listener at once, so each start re-runs the signed-out reads or
        // the dashboard check.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed here to pair with onStart, so no auth callback reaches the activity while it is
        // stopped.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache and lets the circular and study material adapters release
        // their resources before the activity is torn down.
        Glide.get(this).clearMemory();
        if (circularAdapter != null) {
            circularAdapter.onDestroy();
        }
        if (studyMaterialsAdapter != null) {
            studyMaterialsAdapter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing shows the dialog again after this, so if a pause comes before the center info
        // answers, loading goes on without it.
        progressDialog.dismiss();
        // Image loads are paused here and resumed in onResume, so Glide does no work while the
        // screen is not in front.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // shut.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
