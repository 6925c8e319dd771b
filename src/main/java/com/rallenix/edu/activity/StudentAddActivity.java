/*
 * Runs an add-or-edit student form through a chain of callbacks. onCreate picks the mode from the
 * "key" extra; for an edit, readStudent loads and pre-fills the profile; readRoles fills the
 * course spinner; and the course listener fills the batch spinner. pendingBatchKey carries the
 * edited student's batch from readRoles to that first course selection. saveStudent checks the
 * name, the date of birth and the roles, copies the form into the shared student object, writes it
 * with setValue, logs the action and closes.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.GuardianModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Adds a student, or with a "key" extra edits one, at center/<center>/student/profile/<key>. The
 * course and batch come from the staff member's roles for the center, as in StudentListActivity.
 * An edit keeps every profile field the form does not show; a new student gets a push() key.
 */
public class StudentAddActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private EditText editTextName, editTextID, editTextRoll, editTextDob, editTextContact, editTextEmail;
    private RadioGroup radioGroupGender;
    private Spinner spinnerCourse, spinnerBatch;
    private Button buttonSave;

    /**
     * Built in init; readStudent and saveStudent both use it, so init must run before either of
     * them.
     */
    private DatabaseReference refProfiles;
    /**
     * Null until readRoles finds roles; saveStudent refuses to save while it is null.
     */
    private ProgrammeModel programmeModel;
    /**
     * The object saveStudent writes; for an edit it is the loaded profile, so fields the form
     * lacks keep their stored values. readRoles reads it, so it must be set before readRoles runs,
     * and both branches of onCreate make sure of that.
     */
    private StudentModel student;
    private String studentKey;
    private boolean isNew;
    /**
     * The edited student's batch, selected once when the course spinner fills the batch spinner.
     */
    private String pendingBatchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_add);
        init();
        setListeners();

        // A missing "key" extra means add mode; with a key, the profile is loaded first and
        // readRoles runs from its callback.
        studentKey = getIntent().getStringExtra("key");
        isNew = studentKey == null;
        getSupportActionBar().setTitle(isNew ? "Add student" : "Edit student");
        if (isNew) {
            student = new StudentModel();
            readRoles();
        } else {
            readStudent();
        }
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        editTextName = findViewById(R.id.editTextName);
        editTextID = findViewById(R.id.editTextID);
        editTextRoll = findViewById(R.id.editTextRoll);
        radioGroupGender = findViewById(R.id.radioGroupGender);
        editTextDob = findViewById(R.id.editTextDob);
        editTextContact = findViewById(R.id.editTextContact);
        editTextEmail = findViewById(R.id.editTextEmail);
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        buttonSave = findViewById(R.id.buttonSave);

        refProfiles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile");
    }

    private void setListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the course keys, which run parallel to the course
                // names shown.
                String courseKey = programmeModel.getCourseKeys().get(position);
                ArrayAdapter<String> adapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                adapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(adapterBatch);
                // Example: editing a student in batch B2 of course C1, readRoles sets
                // pendingBatchKey to B2 and selects C1. This listener fills C1's batches, finds B2
                // at index 1, selects it and clears the pending key. If the user later picks C2,
                // indexOf(null) gives -1, and the batch spinner stays on its first entry.
                int batchIndex = programmeModel.getBatchKeys(courseKey).indexOf(pendingBatchKey);
                if (batchIndex >= 0)
                    spinnerBatch.setSelection(batchIndex);
                // Cleared after the first fill, so later course changes do not reapply the
                // student's old batch.
                pendingBatchKey = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStudent();
            }
        });
    }

    /**
     * Pre-fills the form from the profile being edited, then loads the course and batch choices.
     */
    private void readStudent() {
        progressDialog.show();
        refProfiles.child(studentKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                // A missing profile ends the screen instead of opening an empty edit form.
                if (!dataSnapshot.exists()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                student = dataSnapshot.getValue(StudentModel.class);
                editTextName.setText(student.getName());
                editTextID.setText(student.getId());
                editTextRoll.setText(student.getRoll());
                // Any gender other than "Female", null included, checks the Male button.
                radioGroupGender.check("Female".equals(student.getGender()) ? R.id.radioButtonFemale : R.id.radioButtonMale);
                // With no stored dob, the field stays blank, and saving stores no date.
                if (student.getDob() != null)
                    editTextDob.setText(MyUtils.getSimpleDate(student.getDob()));
                editTextContact.setText(student.getContact());
                editTextEmail.setText(student.getEmail());
                readRoles();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On cancellation the spinners stay unfilled, so saveStudent will stop with the
                // no-roles toast.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fills the course spinner from user/<uid>/roles/<center> and selects the edited student's
     * course, whose batch the course listener then selects.
     */
    private void readRoles() {
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("roles").child(localDB.getCenter())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Without roles the spinners stay empty, programmeModel stays null, and
                        // saving is blocked.
                        if (!dataSnapshot.exists()) {
                            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
                            return;
                        }
                        programmeModel = new ProgrammeModel(dataSnapshot);
                        ArrayAdapter<String> adapterCourse = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
                        adapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerCourse.setAdapter(adapterCourse);
                        // Set before setSelection, so the course listener finds it when it fires.
                        pendingBatchKey = student.getBatch();
                        // If the student's course is not among the roles, the spinner stays on its
                        // first course, and the pending batch is looked up in that course's
                        // batches.
                        int courseIndex = programmeModel.getCourseKeys().indexOf(student.getCourse());
                        if (courseIndex >= 0)
                            spinnerCourse.setSelection(courseIndex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void saveStudent() {
        // Trimmed first, so a name of only spaces counts as empty.
        final String name = editTextName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            return;
        }
        String dobText = editTextDob.getText().toString().trim();
        Long dob = null;
        if (!TextUtils.isEmpty(dobText)) {
            // Typed as dd/MM/yyyy, the form the profile screens show it in.
            dob = MyUtils.getLongDate(dobText);
            // A result of 0 is treated as text that could not be read as a date, and the save
            // stops with a hint.
            if (dob == 0) {
                editTextDob.setError("dd/mm/yyyy");
                return;
            }
        }
        // Without roles no course or batch can be picked.
        if (programmeModel == null || spinnerBatch.getSelectedItemPosition() < 0) {
            Toast.makeText(context, getString(R.string.no_roles), Toast.LENGTH_LONG).show();
            return;
        }
        // The batch index points into the chosen course's batch lists, whose key and name lists
        // run parallel.
        String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
        int batchIndex = spinnerBatch.getSelectedItemPosition();

        student.setName(name);
        // Blank optional fields are stored as empty strings, not left out.
        student.setId(editTextID.getText().toString().trim());
        student.setRoll(editTextRoll.getText().toString().trim());
        student.setGender(radioGroupGender.getCheckedRadioButtonId() == R.id.radioButtonFemale ? "Female" : "Male");
        student.setDob(dob);
        student.setContact(editTextContact.getText().toString().trim());
        student.setEmail(editTextEmail.getText().toString().trim());
        student.setCourse(courseKey);
        student.setCourseName(programmeModel.getCourseNames().get(spinnerCourse.getSelectedItemPosition()));
        // The course and batch keys and their names are stored together, so readers of the profile
        // need no second lookup.
        student.setBatch(programmeModel.getBatchKeys(courseKey).get(batchIndex));
        student.setBatchName(programmeModel.getBatchNames(courseKey).get(batchIndex));

        // Edits skip this block, so the stored guardians, addresses and date of admission stay as
        // they were.
        if (isNew) {
            // The profile screens show the guardians, the addresses and the date of admission
            // without checks, so a new student gets them as the admission form gives them.
            GuardianModel father = new GuardianModel();
            father.setRelation("Father");
            father.setGender("Male");
            father.setAddress("");
            GuardianModel mother = new GuardianModel();
            mother.setRelation("Mother");
            mother.setGender("Female");
            mother.setAddress("");
            student.setFather(father);
            student.setMother(mother);
            student.setPermanentAddress("");
            student.setCurrentAddress("");
            student.setDoa(System.currentTimeMillis());
            // In add mode studentKey is always null here; push() makes a new unique key on the
            // client, without a server round trip.
            if (studentKey == null)
                studentKey = refProfiles.push().getKey();
        }

        progressDialog.show();
        // setValue replaces the whole profile node with the student object, so only the fields the
        // object holds remain.
        refProfiles.child(studentKey).setValue(student).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                // The action is logged only after the write succeeds, under the new or edited key
                // and the signed-in uid.
                if (isNew)
                    MyUtils.logAction(context, "add", firebaseUser.getUid(), studentKey, "student added " + name, "student profile");
                else
                    MyUtils.logAction(context, "update", firebaseUser.getUid(), studentKey, "student updated " + name, "student profile");
                Toast.makeText(context, isNew ? "Student added" : "Student updated", Toast.LENGTH_LONG).show();
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the form stays open with its entries, so the user can try again.
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
