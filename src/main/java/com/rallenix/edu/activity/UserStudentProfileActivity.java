/*
 * Shows one student's profile, read once from Firebase Realtime Database, on a screen with a
 * navigation drawer, and keeps the screen tied to the signed-in session. onCreate sets up views
 * and shows a blocking loading dialog, then starts the profile read, builds the auth listener and
 * wires the drawer. The read callback fills every text view and hides the dialog. The auth
 * listener is attached in onStart and removed in onStop, and it sends the user to OutActivity when
 * nobody is signed in. Glide image requests are paused and resumed along with the activity.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Implements the drawer's item listener so that menu taps arrive at onNavigationItemSelected.
 */
public class UserStudentProfileActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private Toolbar toolbar;

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Set to true the first time the auth callback sees a signed-in user, and from then on it
     * stays true.
     */
    private Boolean authFlag = false;

    private ImageView imageViewStudent;
    /**
     * Each view is filled from one StudentModel field in readProfile. The G1 views take the
     * father's details and the G2 views take the mother's.
     */
    private TextView textViewName,
            textViewID,
            textViewRoll,
            textViewProgramme,
            textViewContact,
            textViewDOB,
            textViewBloodGroup,
            textViewGender,
            textViewStudentContact,
            textViewAadhaar,
            textViewEmail,
            textViewReligion,
            textViewCaste,
            textViewPAddress,
            textViewCAddress,
            textViewDOA,
            textViewTerm,
            textViewHouse,
            textViewG1Type,
            textViewG1Name,
            textViewG1Gender,
            textViewG1Email,
            textViewG1Contact,
            textViewG1Occupation,
            textViewG1Address,
            textViewG2Type,
            textViewG2Name,
            textViewG2Gender,
            textViewG2Email,
            textViewG2Contact,
            textViewG2Occupation,
            textViewG2Address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_student_profile);
        // init must run first, because readProfile needs context, localDB and progressDialog to be
        // set.
        init();
        readProfile();
        // This must run in onCreate, because onStart calls addAuthStateListener on the
        // firebaseAuth field assigned here.
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    private void init() {
        // Kept as a field so the anonymous Firebase callbacks can reach the activity.
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog can't be dismissed by the user, so it stays up until a read callback or the
        // sign-out path hides it.
        progressDialog.setCancelable(false);
        // The dialog is shown before any view is bound and covers the whole profile load.
        MyUtils.showProgress(context, progressDialog);

        imageViewStudent = findViewById(R.id.imageViewStudent);
        textViewName = findViewById(R.id.textViewName);
        textViewID = findViewById(R.id.textViewID);
        textViewRoll = findViewById(R.id.textViewRoll);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        textViewContact = findViewById(R.id.textViewContact);
        textViewDOB = findViewById(R.id.textViewDOB);
        textViewBloodGroup = findViewById(R.id.textViewBloodGroup);
        textViewGender = findViewById(R.id.textViewGender);
        textViewStudentContact = findViewById(R.id.textViewStudentContact);
        textViewAadhaar = findViewById(R.id.textViewAadhaar);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewReligion = findViewById(R.id.textViewReligion);
        textViewCaste = findViewById(R.id.textViewCaste);
        textViewPAddress = findViewById(R.id.textViewPAddress);
        textViewCAddress = findViewById(R.id.textViewCAddress);
        textViewDOA = findViewById(R.id.textViewDOA);
        textViewTerm = findViewById(R.id.textViewTerm);
        textViewHouse = findViewById(R.id.textViewHouse);
        textViewG1Type = findViewById(R.id.textViewG1Type);
        textViewG1Name = findViewById(R.id.textViewG1Name);
        textViewG1Gender = findViewById(R.id.textViewG1Gender);
        textViewG1Email = findViewById(R.id.textViewG1Email);
        textViewG1Contact = findViewById(R.id.textViewG1Contact);
        textViewG1Occupation = findViewById(R.id.textViewG1Occupation);
        textViewG1Address = findViewById(R.id.textViewG1Address);
        textViewG2Type = findViewById(R.id.textViewG2Type);
        textViewG2Name = findViewById(R.id.textViewG2Name);
        textViewG2Gender = findViewById(R.id.textViewG2Gender);
        textViewG2Email = findViewById(R.id.textViewG2Email);
        textViewG2Contact = findViewById(R.id.textViewG2Contact);
        textViewG2Occupation = findViewById(R.id.textViewG2Occupation);
        textViewG2Address = findViewById(R.id.textViewG2Address);

    }

    private void readProfile() {
        // Builds the path center/<default center>/student/profile/<default student> from values
        // stored in LocalDB. For center "C1" and student "S7", the path is
        // center/C1/student/profile/S7.
        DatabaseReference db = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());
        // Keeps this node mirrored in Firebase's local cache, so the one-time read below can be
        // answered from disk when offline.
        db.keepSynced(true);
        // The listener fires only once, so later edits to the profile do not refresh the screen
        // until the activity is created again.
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A node with no children means there is no profile object to map. The user gets a
                // toast, and the views keep their layout defaults.
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    StudentModel studentModel = dataSnapshot.getValue(StudentModel.class);
                    // The male icon is the default. It is swapped for the female icon only when
                    // gender is exactly "Female", because equals is case-sensitive.
                    imageViewStudent.setImageResource(R.drawable.ic_student_male);
                    if (studentModel.getGender().equals("Female")) {
                        imageViewStudent.setImageResource(R.drawable.ic_student_female);
                    }
                    // A remote photo replaces the icon only when the image string is present and
                    // not empty.
                    if ((studentModel.getImage() != null) && (!studentModel.getImage().equals(""))) {
                        MyUtils.loadFullImage(context, imageViewStudent, studentModel.getImage());
                    }
                    textViewName.setText(studentModel.getName());
                    textViewID.setText(studentModel.getId());
                    textViewRoll.setText(studentModel.getRoll());
                    // Shows course and batch joined by a dash, for example "BSc - A".
                    textViewProgramme.setText(studentModel.getCourseName() + " - " + studentModel.getBatchName());
                    textViewContact.setText(studentModel.getContact());
                    textViewDOB.setText(MyUtils.getSimpleDate(studentModel.getDob()));
                    textViewBloodGroup.setText(studentModel.getBloodGroup());
                    textViewGender.setText(studentModel.getGender());
                    textViewStudentContact.setText(studentModel.getContact());
                    textViewAadhaar.setText(studentModel.getAadhaar());
                    textViewEmail.setText(studentModel.getEmail());
                    textViewReligion.setText(studentModel.getReligion());
                    textViewCaste.setText(studentModel.getCaste());
                    // Addresses appear as whatever the address object's toString produces.
                    textViewPAddress.setText(studentModel.getPermanentAddress().toString());
                    textViewCAddress.setText(studentModel.getCurrentAddress().toString());
                    textViewDOA.setText(MyUtils.getSimpleDate(studentModel.getDoa()));
                    textViewTerm.setText(studentModel.getTerm());
                    textViewHouse.setText(studentModel.getHouse());
                    // The guardian "type" view shows the relation field of each parent record.
                    textViewG1Type.setText(studentModel.getFather().getRelation());
                    textViewG1Name.setText(studentModel.getFather().getName());
                    textViewG1Gender.setText(studentModel.getFather().getGender());
                    textViewG1Email.setText(studentModel.getFather().getEmail());
                    textViewG1Contact.setText(studentModel.getFather().getContact());
                    textViewG1Occupation.setText(studentModel.getFather().getOccupation());
                    textViewG1Address.setText(studentModel.getFather().getAddress().toString());
                    textViewG2Type.setText(studentModel.getMother().getRelation());
                    textViewG2Name.setText(studentModel.getMother().getName());
                    textViewG2Gender.setText(studentModel.getMother().getGender());
                    textViewG2Email.setText(studentModel.getMother().getEmail());
                    textViewG2Contact.setText(studentModel.getMother().getContact());
                    textViewG2Occupation.setText(studentModel.getMother().getOccupation());
                    textViewG2Address.setText(studentModel.getMother().getAddress().toString());
                }
                // Runs after both branches, so the dialog closes whether or not a profile was
                // found.
                MyUtils.hideProgress(context, progressDialog);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed or denied read, the dialog is closed and the database error message
                // is shown in a dialog.
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.showSimpleDialog(context,getResources().getString(R.string.oops),databaseError.getMessage());
            }
        });
    }

    private void setupAuthStateListener() {
        // Onboarding, onStop and drawer navigation all use this field.
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no current user, the activity hides the dialog and opens OutActivity.
                // CLEAR_TOP drops any activities above an existing OutActivity in the task, and
                // finish closes this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Reads the user again from the shared FirebaseAuth instance, not from the
                    // callback argument.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (authFlag == false) {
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
        // Links the toolbar's menu button to the drawer. syncState sets the indicator to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(UserStudentProfileActivity.this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // MyUtils.navigateStudent chooses what happens for the item id and is passed firebaseAuth.
        // The drawer then closes, and returning true marks the item as handled.
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops image loads while the activity is not in the foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the Glide image loads that onPause stopped.
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Firebase invokes the listener when it is registered, so the signed-out check runs at
        // every start, not only on later auth changes.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed in onStop, which pairs each removal with the add in onStart so
        // it is not registered twice.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only when the drawer is closed does back leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

}
