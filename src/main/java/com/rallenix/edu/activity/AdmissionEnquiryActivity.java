/*
 * Shows one pending admission enquiry, looked up by the "key" intent extra under
 * center/<center>/student/admissions/<key>, and lets staff approve it into the student profiles or
 * reject it into the archive. onCreate builds the views, starts a live listener on the enquiry
 * node, then sets up the drawer and an auth listener. Once a signed-in user is seen, the user node
 * is read to render drawer permissions and to fill the course list from that user's roles for the
 * center. Approve swaps to an enrollment panel where course, batch, ID and roll are copied into
 * the loaded student before saving. Save and reject both write the student to its destination
 * first and remove the enquiry only after that write succeeds.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentModel;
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
import com.google.firebase.database.ValueEventListener;

public class AdmissionEnquiryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced on every enquiry snapshot and null until the first one arrives. Save and reject
     * write whatever it holds when clicked, including the enrollment fields the save button sets.
     */
    private StudentModel student;
    private ImageView imageViewStudent;
    private TextView textViewName, textViewID, textViewRoll, textViewProgramme, textViewContact, textViewDOB, textViewBloodGroup, textViewGender, textViewStudentContact, textViewAadhaar, textViewEmail,
            textViewReligion, textViewCaste, textViewPAddress, textViewCAddress,
            textViewDOA, textViewTerm, textViewHouse,
            textViewG1Type, textViewG1Name, textViewG1Gender, textViewG1Email, textViewG1Contact, textViewG1Occupation, textViewG1Address,
            textViewG2Type, textViewG2Name, textViewG2Gender, textViewG2Email, textViewG2Contact, textViewG2Occupation, textViewG2Address;
    private Button buttonApprove, buttonDecline, buttonSave;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * Built in initProgramme from the user's roles for the current center. It stays null until a
     * roles node is found, and the save button returns early while it is null.
     */
    private ProgrammeModel programModel;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String currentPhotoPath = "";
    private Menu optionsMenu, navMenu;
    private ProgressDialog progressDialog;
    private Context context;
    private LocalDB localDB;
    /**
     * Makes readUser attach its listener only once, even though the auth listener can fire several
     * times while the activity is started.
     */
    private Boolean authFlag = false;
    private Spinner spinnerCourse, spinnerBatch;
    private EditText editTextId, editTextRoll;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private ImageButton imageButtonBack;
    private LinearLayout linearLayoutEnquiry, linearLayoutEnrollment;
    /**
     * Points at the enquiry node for studentKey. It is both the live data source and the node
     * deleted after a successful approve or reject.
     */
    private DatabaseReference refAdmissionEnquiry;
    /**
     * Taken from the "key" intent extra and reused as the child key under profile and archive, so
     * the moved record keeps the enquiry's key.
     */
    private String studentKey;
    private DatabaseReference refUser;
    /**
     * Kept so onDestroy can detach both value listeners.
     */
    private ValueEventListener userListener, enquiryListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admission_enquiry);
        // init must run first because it sets context, localDB and progressDialog, which later
        // steps use. readStudentDetails needs localDB.getCenter(), and the drawer must exist
        // before readUser renders navMenu.
        init();
        readStudentDetails();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * Wires the two-panel flow. Approve and back only toggle panels, while save and decline reach
     * the database.
     */
    private void setOnClickListeners() {
        buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Approve writes nothing; the record is only moved when Save is pressed on the
                // enrollment panel.
                linearLayoutEnquiry.setVisibility(View.GONE);
                linearLayoutEnrollment.setVisibility(View.VISIBLE);
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A spinner returns -1 when it has no selection, for example when its adapter is
                // empty, so this check avoids an out-of-range list lookup. It also returns
                // silently before the programme data has loaded.
                if (programModel == null || spinnerCourse.getSelectedItemPosition() < 0 || spinnerBatch.getSelectedItemPosition() < 0) {
                    return;
                }
                // Course keys and course names are read at the same spinner position, so both
                // lists must be in the same order. For example, position 1 gives the second key
                // and the second name.
                String course = programModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                String courseName = programModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition());

                // Batch lists are fetched for the course key chosen above. This matches the
                // adapter the course listener built from getBatchNames for that key, so the batch
                // position indexes the same list order.
                String batch = programModel.getBatchKeys(course).get(spinnerBatch.getSelectedItemPosition());
                String batchName = programModel.getBatchNames(course).get(spinnerBatch.getSelectedItemPosition());

                student.setCourse(course);
                student.setCourseName(courseName);
                student.setBatch(batch);
                student.setBatchName(batchName);

                // ID and roll are stored exactly as typed; empty fields are saved as empty
                // strings.
                student.setRoll(editTextRoll.getText().toString());
                student.setId(editTextId.getText().toString());
                saveStudent();
            }
        });
        buttonDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks for confirmation because rejecting moves the record to the archive and
                // deletes the enquiry.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                builder.setTitle("Confirm reject!");
                builder.setMessage("Are you sure you want to reject this application form ?");
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                        // The result of handleOfflineTask only decides whether the progress dialog
                        // is shown. rejectStudent runs either way and makes its own
                        // handleOfflineTask call with a finish callback.
                        if (MyUtils.handleOfflineTask(context, "Rejected Offline", null)) {
                            progressDialog.show();
                        }
                        rejectStudent();
                    }
                }).setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.show();
            }
        });
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Looks up the key by the spinner's current position. Each course change rebuilds
                // the batch adapter from that course's batch names, which resets the batch
                // selection to the new list.
                String key = programModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                MyUtils.logThis("spinnerCourse change to " + key);

                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programModel.getBatchNames(key));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the details panel. Anything already typed or picked on the enrollment
                // panel stays in place for the next Approve.
                linearLayoutEnquiry.setVisibility(View.VISIBLE);
                linearLayoutEnrollment.setVisibility(View.GONE);
            }
        });
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stored so the anonymous listeners and MyUtils calls below can use the activity as their
        // context.
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Shown at once while the enquiry and user data load. It is dismissed by whichever
        // listener or error callback runs first. Back can cancel it, but touching outside cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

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

        buttonApprove = findViewById(R.id.buttonApprove);
        buttonDecline = findViewById(R.id.buttonDecline);

        buttonSave = findViewById(R.id.buttonSave);
        imageButtonBack = findViewById(R.id.imageButtonBack);

        linearLayoutEnquiry = findViewById(R.id.linearLayoutEnquiry);
        linearLayoutEnrollment = findViewById(R.id.linearLayoutEnrollment);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);

        editTextId = findViewById(R.id.editTextId);
        editTextRoll = findViewById(R.id.editTextRoll);
    }

    /**
     * Approve path: writes student to profile/<studentKey>, then removes the enquiry inside the
     * write's success callback. If the write fails, the enquiry is left untouched. If the removal
     * fails, the student exists in both places and an error notice is shown.
     */
    private void saveStudent() {

        // A true result shows the progress dialog. The callback passed here finishes the activity
        // if handleOfflineTask calls it.
        if (MyUtils.handleOfflineTask(context, "Application approved Offline", new GetUserCallback() {
            @Override
            public void done() {
                finish();
            }
        })) {
            progressDialog.show();
        }
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).
                child("student").child("profile").child(studentKey).setValue(student).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Removal is chained after the write succeeds, so an enquiry is never deleted
                // before its profile copy exists.
                refAdmissionEnquiry.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        // firebaseUser was set by the auth listener before readUser ran; its uid
                        // is recorded as the user who did the action.
                        MyUtils.logAction(context, "add", firebaseUser.getUid(), studentKey, "student approved " + student.getName() + "  from admissions", "Admissions");
                        // finish() is passed as the notifyTask callback, so the screen closes
                        // through that helper after a successful approval.
                        MyUtils.notifyTask(context, "Student enrolled", "student " + student.getName() + " approved", new GetUserCallback() {
                            @Override
                            public void done() {
                                finish();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(context, "Student enrolled", "Error deleting admission enquiry : " + e.getMessage(), null);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
            }
        });
    }

    /**
     * Reject path: same write-then-remove order as saveStudent, but the student goes to
     * archive/<studentKey> with the fields the enquiry held. The log entry uses the "delete"
     * action.
     */
    private void rejectStudent() {

        if (MyUtils.handleOfflineTask(context, "Application rejected Offline", new GetUserCallback() {
            @Override
            public void done() {
                finish();
            }
        })) {
            progressDialog.show();
        }
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).
                child("student").child("archive").child(studentKey).setValue(student).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The enquiry is removed only after the archive copy is written, so a failed write
                // leaves the enquiry pending.
                refAdmissionEnquiry.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        MyUtils.logAction(context, "delete", firebaseUser.getUid(), studentKey, "student rejected " + student.getName() + "  from admissions", "Admissions");
                        MyUtils.notifyTask(context, "Student rejected", "student " + student.getName() + " rejected", new GetUserCallback() {
                            @Override
                            public void done() {
                                finish();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(context, "Student rejected", "Error deleting admission enquiry : " + e.getMessage(), null);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                MyUtils.notifyTask(context, "Error", e.getMessage(), null);
            }
        });
    }

    /**
     * Listens to user/<uid> and keeps it synced locally. Because it is a value listener, every
     * change to the user node re-renders the drawer and rebuilds the course adapter.
     */
    private void readUser() {
        refUser =
                FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        refUser.keepSynced(true);
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The drawer is only restricted when an authorization entry exists for the current
                // center; otherwise renderDrawerUI is not called.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                }
                // Called even when no roles exist, so that initProgramme can show the permission
                // dialog.
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "Error", databaseError.getMessage());
            }
        });
    }

    private void initProgramme(DataSnapshot data) {

        // With no roles node, programModel keeps its previous value, which is null on first load.
        // The save button then returns early.
        if (!data.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programModel = new ProgrammeModel(data);

            // Setting a new adapter makes the spinner fire its selection listener, which builds
            // the batch list for the first course.
            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    /**
     * Registered in onStart and removed in onStop. A signed-out state sends the user to
     * OutActivity and closes this screen. A signed-in state triggers readUser once, guarded by
     * authFlag.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.logThis("user not logged in");
                    Intent intent = new Intent(context, OutActivity.class);
                    // CLEAR_TOP removes activities above an existing OutActivity instance instead
                    // of stacking another copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can hide or show drawer items once the user's authorization loads.
        navMenu = navigationView.getMenu();
    }

    private void readStudentDetails() {
        // The caller must supply a "key" string extra; it names the enquiry node and the
        // destination key.
        studentKey = getIntent().getExtras().getString("key");

        refAdmissionEnquiry = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter())
                .child("student").child("admissions").child(studentKey);
        // keepSynced keeps this node's local copy synced, so the listener can receive data from
        // the local cache.
        refAdmissionEnquiry.keepSynced(true);
        enquiryListener = refAdmissionEnquiry.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // After save or reject removes the node, this listener fires with no data.
                // Returning here leaves the last details on screen until the activity finishes.
                if (!dataSnapshot.exists()) return;

                student = dataSnapshot.getValue(StudentModel.class);
                // The male icon is the default. The female icon is used only when gender equals
                // "Female" exactly, since the comparison is case-sensitive. A stored photo then
                // replaces either icon.
                imageViewStudent.setImageResource(R.drawable.ic_student_male);
                if (student.getGender().equals("Female"))
                    imageViewStudent.setImageResource(R.drawable.ic_student_female);

                // An image is loaded only for a non-null, non-empty value; otherwise the gender
                // icon stays.
                if (student.getImage() != null && !student.getImage().equals(""))
                    MyUtils.loadFullImage(context, imageViewStudent, student.getImage());
                textViewName.setText(student.getName());
                textViewID.setText(student.getId());
                textViewRoll.setText(student.getRoll());
                // Shows "course - batch". Java string concatenation writes an unset part as the
                // text "null".
                textViewProgramme.setText(String.valueOf(student.getCourseName() + " - " + student.getBatchName()));
                textViewContact.setText(student.getContact());
                textViewDOB.setText(MyUtils.getSimpleDate(student.getDob()));
                textViewBloodGroup.setText(student.getBloodGroup());
                textViewGender.setText(student.getGender());
                textViewStudentContact.setText(student.getContact());
                textViewAadhaar.setText(student.getAadhaar());
                textViewEmail.setText(student.getEmail());
                textViewReligion.setText(student.getReligion());
                textViewCaste.setText(student.getCaste());
                textViewPAddress.setText(student.getPermanentAddress().toString());
                textViewCAddress.setText(student.getCurrentAddress().toString());
                textViewDOA.setText(MyUtils.getSimpleDate(student.getDoa()));
                textViewTerm.setText(student.getTerm());
                textViewHouse.setText(student.getHouse());
                // Guardian 1 is filled from getFather and guardian 2 from getMother. The type
                // label comes from each guardian's relation field.
                textViewG1Type.setText(student.getFather().getRelation());
                textViewG1Name.setText(student.getFather().getName());
                textViewG1Gender.setText(student.getFather().getGender());
                textViewG1Email.setText(student.getFather().getEmail());
                textViewG1Contact.setText(student.getFather().getContact());
                textViewG1Occupation.setText(student.getFather().getOccupation());
                textViewG1Address.setText(student.getFather().getAddress().toString());
                textViewG2Type.setText(student.getMother().getRelation());
                textViewG2Name.setText(student.getMother().getName());
                textViewG2Gender.setText(student.getMother().getGender());
                textViewG2Email.setText(student.getMother().getEmail());
                textViewG2Contact.setText(student.getMother().getContact());
                textViewG2Occupation.setText(student.getMother().getOccupation());
                textViewG2Address.setText(student.getMother().getAddress().toString());

                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                MyUtils.showSimpleDialog(context, "Error", databaseError.getMessage());
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        MyUtils.navigate(menuItem.getItemId(), context, mFirebaseAnalytics, toolbar, firebaseAuth);

        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onStart() {
        // Pairs with onStop so auth callbacks only arrive while the activity is visible.
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check protects removal if the listener was never created.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        // Pauses Glide image loads for this context while the screen is not in the foreground;
        // onResume restarts them.
        super.onPause();
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        // Detaches both database listeners so their callbacks stop touching this activity's views
        // after it is destroyed. Each is checked for null because the user listener is only
        // attached once a signed-in user is seen.
        super.onDestroy();
        if (refUser != null && userListener != null) {
            refUser.removeEventListener(userListener);
        }
        if (refAdmissionEnquiry != null && enquiryListener != null) {
            refAdmissionEnquiry.removeEventListener(enquiryListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
