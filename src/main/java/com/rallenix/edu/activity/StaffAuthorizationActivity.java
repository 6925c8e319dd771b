/*
 * Shows one staff member, picked by the "key" intent extra, and edits two Firebase Realtime
 * Database records kept for that staff under the current center. The first is a set of boolean
 * permission flags shown as checkboxes. The second is a course-to-batches role map shown as a
 * checkbox list. Value listeners keep the profile header, the checkboxes and the role list in step
 * with the database, and each save button writes the screen state back with setValue. The role
 * list is built from two snapshots: the roles listener stores its snapshot and then starts the
 * programme read, and the list is rebuilt whenever either snapshot changes. An auth listener
 * registered in onStart sends signed-out users to LoginActivity and otherwise loads the signed-in
 * user's own permissions to render the drawer; every database listener is detached in onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.CheckboxAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CheckedModel;
import com.rallenix.edu.model.ProgrammeModel;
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
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own navigation drawer listener, so menu selections arrive in
 * onNavigationItemSelected.
 */
public class StaffAuthorizationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Menu navMenu;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Button buttonAuthorization, buttonRoles;
    private RecyclerView recyclerView;
    private ImageView imageViewStaff;
    private TextView textViewName, textViewID, textViewEmail, textViewContact, textViewDesignation;
    /**
     * Null until the first programme list is rendered; the roles button ignores clicks while it is
     * null, and each rebuild replaces it with a new adapter.
     */
    private CheckboxAdapter adapter;
    private CheckBox checkBoxRStudent, checkBoxWStudent, checkBoxWCircular, checkBoxRStudentAttendance,
            checkBoxWStudentAttendance, checkBoxRLiveClass, checkBoxWLiveClass,
            checkBoxRFee, checkBoxWFee, checkBoxWStudentMessaging, checkBoxRHomework,
            checkBoxWHomework,checkBoxRContent,checkBoxWContent,checkBoxRStudyMaterials, checkBoxWStudyMaterials, checkBoxRStudentMessaging, checkBoxRAdmissions, checkBoxWAdmissions, checkBoxRStaff,
            checkBoxWStaff, checkBoxRAuthorization, checkBoxWAuthorization, checkBoxWStaffCircular,
            checkBoxRStaffAttendance, checkBoxWStaffAttendance, checkBoxRStaffMessaging,
            checkBoxWStaffMessaging, checkBoxRStaffLeave, checkBoxWStaffLeave, checkBoxRStaffFeedback,
            checkBoxWStaffFeedback,checkBoxAdmin, checkBoxRExam, checkBoxWExam, checkBoxRTransport, checkBoxWTransport,
            checkBoxRLibrary, checkBoxWLibrary, checkBoxRHostel, checkBoxWHostel, checkBoxWBlog, checkBoxRSettings,
            checkBoxWSettings, checkBoxRLogs, checkBoxWCalendar;
    /**
     * Read by both save callbacks for the log entry and the notice text.
     */
    private StaffModelShort staff;
    private DatabaseReference refAuthorization, refRoles;
    /**
     * Latest course details and roles snapshots; showProgrammes needs both, and snapRoles is
     * always set before it runs because the programme read is started only from the roles
     * listener, after it stores its snapshot.
     */
    private DataSnapshot snapAllProgrammes, snapRoles;
    private String staffKey;
    /**
     * Makes readUser run once per activity instance, although the auth listener fires again on
     * every onStart.
     */
    private Boolean authFlag = false;
    /**
     * The authorization button mutates and saves this same object. It starts as a new model so a
     * save made before the first snapshot still has an object to write.
     */
    private AuthorizationModel loadedAuthorization = new AuthorizationModel();
    private DatabaseReference refStaff, refUser, refAllProgrammes;
    /**
     * Kept so onDestroy can detach each listener from its reference; any of them may still be null
     * at that point.
     */
    private ValueEventListener staffListener, authorizationListener, userListener, programmesListener, rolesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_authorization);

        // init must run first: it sets context, localDB and toolbar, which the drawer setup, the
        // internet listener and the database paths below all use.
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        MyUtils.internetStateListener(context);

        // Without extras there is no staff to edit, so the screen closes; no references or
        // database listeners are created on this path.
        if (getIntent().getExtras() == null) {
            Toast.makeText(context, getResources().getString(R.string.oops), Toast.LENGTH_LONG).show();
            finish();
        } else {
            staffKey = getIntent().getExtras().getString("key");
            // Both records sit under the current center's staff node and are keyed by the staff
            // key, one under authorization and one under roles.
            refAuthorization = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("authorization").child(staffKey);
            refRoles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("staff").child("roles").child(staffKey);
            // The three reads are independent listeners; each fills its own part of the screen as
            // its snapshot arrives, in whatever order that happens.
            readStaff();
            readAuthorization();
            readRoles();
            // Set after the references exist, since the two buttons write through refRoles and
            // refAuthorization.
            setOnClickListeners();
        }
    }

    private void setOnClickListeners() {
        buttonRoles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter exists only after the programme list has been rendered, so clicks
                // before then do nothing.
                if (adapter == null)
                    return;
                // The loading dialog is shown only when handleOfflineTask returns true; both
                // callbacks below dismiss it either way.
                if (MyUtils.handleOfflineTask(context, "Role saved Offline", null))
                    progressDialog.show();

                Map rolesMap = new HashMap<>();
                List<CheckedModel> checkedList = adapter.getSelectedItems();
                Map courseMap, batchMap;
                // Groups the selected batches by course. Each selected item rebuilds its course's
                // entry from every selected item with the same course key, so a course with
                // several ticked batches is put several times with equal contents. Example:
                // selections (C1,B1), (C1,B2), (C2,B3) give C1 -> name, batches {B1, B2} and C2 ->
                // name, batches {B3}.
                for (int i = 0; i < checkedList.size(); i++) {
                    String courseKey = checkedList.get(i).getCourseKey();
                    String courseName = checkedList.get(i).getCourseName();
                    String batchKey = checkedList.get(i).getBatchKey();
                    String batchName = checkedList.get(i).getBatchName();
                    courseMap = new HashMap();
                    batchMap = new HashMap();
                    batchMap.put(batchKey, batchName);
                    // Scans the whole selection for each item; the item's own batch is already in
                    // batchMap, so it is skipped here.
                    for (int j = 0; j < checkedList.size(); j++) {
                        CheckedModel model = checkedList.get(j);
                        if (courseKey.equals(model.getCourseKey())) {
                            if (!batchKey.equals(model.getBatchKey()))
                                batchMap.put(model.getBatchKey(), model.getBatchName());
                        }
                    }
                    courseMap.put("name", courseName);
                    courseMap.put("batches", batchMap);
                    // Keyed by course key, so later items of the same course replace the entry
                    // rather than add a second one.
                    rolesMap.put(courseKey, courseMap);
                }

                // setValue replaces the whole roles node, so courses with no ticked batch vanish
                // from it. The write also fires the roles listener, which rebuilds the list from
                // the saved state.
                refRoles.setValue(rolesMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        // staff is set by the profile listener. If the profile has not loaded yet,
                        // the staff key is logged instead.
                        MyUtils.logAction(context, "update", firebaseUser.getUid(),
                                staffKey, "role updated for " + (staff != null ? staff.getName() : staffKey), "staff role");
                        MyUtils.notifyTask(context, "Role updated", "Staff assigned new roles", null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        // Passes on the database error message; the ticks on screen are left as
                        // the user set them.
                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                    }
                });
            }
        });

        buttonAuthorization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyUtils.handleOfflineTask(context, "Permission saved Offline", null))
                    progressDialog.show();
                // Every flag with a checkbox is copied from it, so the saved record reflects the
                // screen state; the flags without one (career, result) keep their loaded values.
                AuthorizationModel model = loadedAuthorization;
                // Each checkbox must map to the same flag here as in readAuthorization, or a save
                // would store a tick under another permission. Student attendance and student
                // messaging use the unprefixed attendance and messaging flags, and the settings
                // boxes use the setup flags.
                model.setR_student(checkBoxRStudent.isChecked());
                model.setW_student(checkBoxWStudent.isChecked());
                model.setW_circular(checkBoxWCircular.isChecked());
                model.setR_attendance(checkBoxRStudentAttendance.isChecked());
                model.setW_attendance(checkBoxWStudentAttendance.isChecked());
                model.setR_live_class(checkBoxRLiveClass.isChecked());
                model.setW_live_class(checkBoxWLiveClass.isChecked());
                model.setR_fee(checkBoxRFee.isChecked());
                model.setW_fee(checkBoxWFee.isChecked());
                model.setR_messaging(checkBoxRStudentMessaging.isChecked());
                model.setW_messaging(checkBoxWStudentMessaging.isChecked());
                model.setR_study_materials(checkBoxRStudyMaterials.isChecked());
                model.setW_study_materials(checkBoxWStudyMaterials.isChecked());
                model.setR_homework(checkBoxRHomework.isChecked());
                model.setW_homework(checkBoxWHomework.isChecked());
                model.setR_content(checkBoxRContent.isChecked());
                model.setW_content(checkBoxWContent.isChecked());
                model.setR_admissions(checkBoxRAdmissions.isChecked());
                model.setW_admissions(checkBoxWAdmissions.isChecked());
                model.setR_staff(checkBoxRStaff.isChecked());
                model.setW_staff(checkBoxWStaff.isChecked());
                model.setR_authorization(checkBoxRAuthorization.isChecked());
                model.setW_authorization(checkBoxWAuthorization.isChecked());
                model.setW_staff_circular(checkBoxWStaffCircular.isChecked());
                model.setR_staff_attendance(checkBoxRStaffAttendance.isChecked());
                model.setW_staff_attendance(checkBoxWStaffAttendance.isChecked());
                model.setR_staff_messaging(checkBoxRStaffMessaging.isChecked());
                model.setW_staff_messaging(checkBoxWStaffMessaging.isChecked());
                model.setR_staff_leave(checkBoxRStaffLeave.isChecked());
                model.setW_staff_leave(checkBoxWStaffLeave.isChecked());
                model.setR_staff_feedback(checkBoxRStaffFeedback.isChecked());
                model.setW_staff_feedback(checkBoxWStaffFeedback.isChecked());
                model.setAdmin(checkBoxAdmin.isChecked());
                model.setR_exam(checkBoxRExam.isChecked());
                model.setW_exam(checkBoxWExam.isChecked());
                model.setR_transport(checkBoxRTransport.isChecked());
                model.setW_transport(checkBoxWTransport.isChecked());
                model.setR_library(checkBoxRLibrary.isChecked());
                model.setW_library(checkBoxWLibrary.isChecked());
                model.setR_hostel(checkBoxRHostel.isChecked());
                model.setW_hostel(checkBoxWHostel.isChecked());
                model.setW_blog(checkBoxWBlog.isChecked());
                model.setR_logs(checkBoxRLogs.isChecked());
                model.setW_calendar(checkBoxWCalendar.isChecked());
                model.setR_setup(checkBoxRSettings.isChecked());
                model.setW_setup(checkBoxWSettings.isChecked());

                // Writes the model as the whole authorization node for this staff; the
                // authorization listener then fires and reloads the checkboxes from the saved
                // record.
                refAuthorization.setValue(model).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        progressDialog.dismiss();
                        MyUtils.logAction(context, "update", firebaseUser.getUid(),
                                staffKey, "authorization updated for " + staff.getName(), "staff authorization");
                        MyUtils.notifyTask(context, "Authorization updated", "Staff " + staff.getName() + " assigned new permissions", null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        MyUtils.notifyTask(context, "Error", e.getMessage(), null);
                    }
                });
            }
        });
    }

    /**
     * Binds views and creates shared helpers. The loading dialog opens here and closes in
     * readUser's listener, in a save callback, or when the user presses back, since touches
     * outside it do not cancel it.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        // context is the activity itself and must be set before localDB and the dialog, which are
        // built from it.
        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(StaffAuthorizationActivity.this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        buttonAuthorization = findViewById(R.id.buttonAuthorization);
        buttonRoles = findViewById(R.id.buttonRoles);
        imageViewStaff = findViewById(R.id.imageViewStaff);
        textViewName = findViewById(R.id.textViewName);
        textViewID = findViewById(R.id.textViewID);
        textViewEmail = findViewById(R.id.textViewEmail);
        textViewDesignation = findViewById(R.id.textViewDesignation);
        textViewContact = findViewById(R.id.textViewContact);
        checkBoxRStudent = findViewById(R.id.checkBoxRStudent);
        checkBoxWStudent = findViewById(R.id.checkBoxWStudent);
        checkBoxWCircular = findViewById(R.id.checkBoxWCircular);
        checkBoxRStudentAttendance = findViewById(R.id.checkBoxRStudentAttendance);
        checkBoxWStudentAttendance = findViewById(R.id.checkBoxWStudentAttendance);
        checkBoxRLiveClass = findViewById(R.id.checkBoxRLiveClass);
        checkBoxWLiveClass = findViewById(R.id.checkBoxWLiveClass);
        checkBoxRFee = findViewById(R.id.checkBoxRFee);
        checkBoxWFee = findViewById(R.id.checkBoxWFee);
        checkBoxWStudentMessaging = findViewById(R.id.checkBoxWStudentMessaging);
        checkBoxRStudyMaterials = findViewById(R.id.checkBoxRStudyMaterials);
        checkBoxWStudyMaterials = findViewById(R.id.checkBoxWStudyMaterials);
        checkBoxRHomework = findViewById(R.id.checkBoxRHomework);
        checkBoxWHomework = findViewById(R.id.checkBoxWHomework);
        checkBoxRContent = findViewById(R.id.checkBoxRContent);
        checkBoxWContent = findViewById(R.id.checkBoxWContent);
        checkBoxRStudentMessaging = findViewById(R.id.checkBoxRStudentMessaging);
        checkBoxRAdmissions = findViewById(R.id.checkBoxRAdmissions);
        checkBoxWAdmissions = findViewById(R.id.checkBoxWAdmissions);
        checkBoxRStaff = findViewById(R.id.checkBoxRStaff);
        checkBoxWStaff = findViewById(R.id.checkBoxWStaff);
        checkBoxRAuthorization = findViewById(R.id.checkBoxRAuthorization);
        checkBoxWAuthorization = findViewById(R.id.checkBoxWAuthorization);
        checkBoxWStaffCircular = findViewById(R.id.checkBoxWStaffCircular);
        checkBoxRStaffAttendance = findViewById(R.id.checkBoxRStaffAttendance);
        checkBoxWStaffAttendance = findViewById(R.id.checkBoxWStaffAttendance);
        checkBoxRStaffMessaging = findViewById(R.id.checkBoxRStaffMessaging);
        checkBoxWStaffMessaging = findViewById(R.id.checkBoxWStaffMessaging);
        checkBoxRStaffLeave = findViewById(R.id.checkBoxRStaffLeave);
        checkBoxWStaffLeave = findViewById(R.id.checkBoxWStaffLeave);
        checkBoxRStaffFeedback = findViewById(R.id.checkBoxRStaffFeedback);
        checkBoxWStaffFeedback = findViewById(R.id.checkBoxWStaffFeedback);
        checkBoxAdmin = findViewById(R.id.checkBoxAdmin);
        checkBoxRExam = findViewById(R.id.checkBoxRExam);
        checkBoxWExam = findViewById(R.id.checkBoxWExam);
        checkBoxRTransport = findViewById(R.id.checkBoxRTransport);
        checkBoxWTransport = findViewById(R.id.checkBoxWTransport);
        checkBoxRLibrary = findViewById(R.id.checkBoxRLibrary);
        checkBoxWLibrary = findViewById(R.id.checkBoxWLibrary);
        checkBoxRHostel = findViewById(R.id.checkBoxRHostel);
        checkBoxWHostel = findViewById(R.id.checkBoxWHostel);
        checkBoxWBlog = findViewById(R.id.checkBoxWBlog);
        checkBoxRSettings = findViewById(R.id.checkBoxRSettings);
        checkBoxRLogs = findViewById(R.id.checkBoxRLogs);
        checkBoxWCalendar = findViewById(R.id.checkBoxWCalendar);
        checkBoxWSettings = findViewById(R.id.checkBoxWSettings);
        recyclerView = findViewById(R.id.recyclerView);
        // Tells RecyclerView that its own size does not change with the adapter's contents, so
        // item changes do not relayout the view itself.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Listens to this staff member's short profile and refills the header on every change.
     */
    private void readStaff() {
        refStaff = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getCenter()).child("staff").child("profile_short").child(staffKey);
        staffListener = refStaff.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing profile node gives a null staff, and then nothing is shown.
                staff = dataSnapshot.getValue(StaffModelShort.class);
                if (staff == null)
                    return;
                textViewName.setText(staff.getName());
                textViewID.setText(staff.getId());
                textViewContact.setText(staff.getContact());
                textViewDesignation.setText(staff.getDesignation());
                textViewEmail.setText(staff.getEmail());
                // Only the female icon is set explicitly; otherwise the layout's default image
                // stays, and a non-empty image value then replaces either one.
                if ("Female".equals(staff.getGender()))
                    imageViewStaff.setImageResource(R.drawable.ic_staff_female);
                // A null or empty image value leaves the icon chosen above in place.
                if (staff.getImage() != null && !staff.getImage().equals("")) {
                    MyUtils.loadFullImage(context, imageViewStaff, staff.getImage());
                }
            }

            // Read errors are ignored, and the header keeps what it last showed.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listens to the staff's permission record. Each change replaces loadedAuthorization and
     * resets every checkbox, so unsaved ticks are overwritten when the record changes in the
     * database.
     */
    private void readAuthorization() {
        authorizationListener = refAuthorization.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                AuthorizationModel model = new AuthorizationModel();
                // A missing node leaves the fresh model, so the checkboxes show
                // AuthorizationModel's default flags and the next save creates the record.
                if(dataSnapshot.exists()){
                    model = dataSnapshot.getValue(AuthorizationModel.class);
                }
                // Stored before the checkboxes are set, so the next save starts from this record.
                loadedAuthorization = model;

                checkBoxRStudent.setChecked(model.isR_student());
                checkBoxWStudent.setChecked(model.isW_student());
                checkBoxWCircular.setChecked(model.isW_circular());
                checkBoxRStudentAttendance.setChecked(model.isR_attendance());
                checkBoxWStudentAttendance.setChecked(model.isW_attendance());
                checkBoxRLiveClass.setChecked(model.isR_live_class());
                checkBoxWLiveClass.setChecked(model.isW_live_class());
                checkBoxRFee.setChecked(model.isR_fee());
                checkBoxWFee.setChecked(model.isW_fee());
                checkBoxRStudentMessaging.setChecked(model.isR_messaging());
                checkBoxWStudentMessaging.setChecked(model.isW_messaging());
                checkBoxRStudyMaterials.setChecked(model.isR_study_materials());
                checkBoxWStudyMaterials.setChecked(model.isW_study_materials());
                checkBoxRHomework.setChecked(model.isR_homework());
                checkBoxWHomework.setChecked(model.isW_homework());
                checkBoxRContent.setChecked(model.isR_content());
                checkBoxWContent.setChecked(model.isW_content());
                checkBoxRAdmissions.setChecked(model.isR_admissions());
                checkBoxWAdmissions.setChecked(model.isW_admissions());
                checkBoxRStaff.setChecked(model.isR_staff());
                checkBoxWStaff.setChecked(model.isW_staff());
                checkBoxRAuthorization.setChecked(model.isR_authorization());
                checkBoxWAuthorization.setChecked(model.isW_authorization());
                checkBoxWStaffCircular.setChecked(model.isW_staff_circular());
                checkBoxRStaffAttendance.setChecked(model.isR_staff_attendance());
                checkBoxWStaffAttendance.setChecked(model.isW_staff_attendance());
                checkBoxRStaffMessaging.setChecked(model.isR_staff_messaging());
                checkBoxWStaffMessaging.setChecked(model.isW_staff_messaging());
                checkBoxRStaffLeave.setChecked(model.isR_staff_leave());
                checkBoxWStaffLeave.setChecked(model.isW_staff_leave());
                checkBoxRStaffFeedback.setChecked(model.isR_staff_feedback());
                checkBoxWStaffFeedback.setChecked(model.isW_staff_feedback());
                checkBoxAdmin.setChecked(model.isAdmin());
                checkBoxRExam.setChecked(model.isR_exam());
                checkBoxWExam.setChecked(model.isW_exam());
                checkBoxRTransport.setChecked(model.isR_transport());
                checkBoxWTransport.setChecked(model.isW_transport());
                checkBoxRLibrary.setChecked(model.isR_library());
                checkBoxWLibrary.setChecked(model.isW_library());
                checkBoxRHostel.setChecked(model.isR_hostel());
                checkBoxWHostel.setChecked(model.isW_hostel());
                checkBoxWBlog.setChecked(model.isW_blog());
                checkBoxRLogs.setChecked(model.isR_logs());
                checkBoxWCalendar.setChecked(model.isW_calendar());
                checkBoxRSettings.setChecked(model.isR_setup());
                checkBoxWSettings.setChecked(model.isW_setup());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each roles snapshot is kept, and the programme list is then rebuilt against it.
     */
    private void readRoles() {
        rolesListener = refRoles.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapRoles = dataSnapshot;
                // programmes are read only once the roles snapshot is available
                readAllProgrammes();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Uses the toolbar set in init, so it must run after init. The local DrawerLayout is found by
     * the same id as the drawer field, so both are the same view.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so readUser can render the drawer from the signed-in user's permissions once they
        // load.
        navMenu = navigationView.getMenu();
    }

    /**
     * Firebase calls this listener when it is added in onStart and again on each sign-in change.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // With no signed-in user the screen hands over to LoginActivity and closes;
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // firebaseUser is refreshed on every call, but authFlag limits readUser to the
                    // first call that finds a user.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }
                }
            }
        };
    }

    /**
     * Reads the signed-in user's own record, not the record of the staff being edited, and renders
     * the drawer from that user's permissions for the current center.
     */
    private void readUser() {
        DatabaseReference readUserRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // keepSynced keeps this path cached and updated locally even when no listener is attached.
        readUserRef.keepSynced(true);
        refUser = readUserRef;
        userListener = readUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                AuthorizationModel model;
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    model = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, model);
                }
                // Dismissed whether or not a permission record exists, so the loading dialog ends
                // when the user record arrives, whatever state the staff reads are in.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readAllProgrammes() {
        // The programme listener is added once; later roles changes only rebuild the list.
        if (programmesListener != null) {
            // If the programme snapshot has not arrived yet, nothing is rendered now; its first
            // callback renders the list with the newest roles snapshot.
            if (snapAllProgrammes != null)
                showProgrammes();
            return;
        }
        refAllProgrammes = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("course")
                .child("details");
        // Keeps the course details cached and updated locally so the list can be built offline.
        refAllProgrammes.keepSynced(true);
        programmesListener = refAllProgrammes.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapAllProgrammes = dataSnapshot;
                showProgrammes();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Turns every course and batch into one checkbox row and ticks a row when the roles snapshot
     * holds that batch under that course. Example: roles {C1: batches {B1}} against courses C1
     * {B1, B2} and C2 {B3} give three rows, with only C1/B1 ticked.
     */
    private void showProgrammes() {
        ProgrammeModel model = new ProgrammeModel(snapAllProgrammes);
        List<CheckedModel> items = new ArrayList<>();
        String courseKey, courseName;
        String batchKey, batchName;
        for (int i = 0; i < model.getCourseKeys().size(); i++) {
            // Names are read at the same index as their keys, both for courses and for each
            // course's batches.
            courseKey = model.getCourseKeys().get(i);
            courseName = model.getCourseNames().get(i);
            for (int j = 0; j < model.getBatchKeys(courseKey).size(); j++) {
                batchKey = model.getBatchKeys(courseKey).get(j);
                batchName = model.getBatchNames(courseKey).get(j);
                CheckedModel checkedModel = new CheckedModel();
                checkedModel.setCourseKey(courseKey);
                checkedModel.setCourseName(courseName);
                checkedModel.setBatchKey(batchKey);
                checkedModel.setBatchName(batchName);
                // Roles whose course or batch is not in the course details get no row, so the next
                // roles save drops them.
                if (snapRoles.child(courseKey).child("batches").child(batchKey).exists()) {
                    checkedModel.setChecked(true);
                }
                items.add(checkedModel);
            }
        }

        // A new adapter replaces the old one on every rebuild, so unsaved ticks are lost when
        // either snapshot changes.
        adapter = new CheckboxAdapter(context, items);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Navigation is handed to MyUtils; returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        MyUtils.navigate(menuItem.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener makes Firebase call it with the current auth state, which starts
        // readUser on the first visit.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so the listener is attached only while the screen is visible.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide image requests are held while the screen is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each removal checks for null because a listener exists only if its read ran: none ran
        // after the early finish, and userListener also needs a signed-in user.
        if (staffListener != null)
            refStaff.removeEventListener(staffListener);
        if (authorizationListener != null)
            refAuthorization.removeEventListener(authorizationListener);
        if (userListener != null)
            refUser.removeEventListener(userListener);
        if (programmesListener != null)
            refAllProgrammes.removeEventListener(programmesListener);
        if (rolesListener != null)
            refRoles.removeEventListener(rolesListener);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
