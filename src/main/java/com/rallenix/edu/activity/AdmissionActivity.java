/*
 * Collects an admission enquiry from the form and writes it to the database in one push. init
 * looks up all the views and builds a non-cancelable progress dialog. The submit button runs
 * submitAdmission, which checks the required fields in order, builds the father and mother
 * GuardianModel and a StudentModel, and stores them under a new push key. The dialog covers the
 * form while the write is pending; success closes the screen, and failure leaves the form filled
 * in for another try.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.GuardianModel;
import com.rallenix.edu.model.StudentModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Admission form for a visitor or parent. The enquiry is pushed to
 * center/<center>/student/admissions as a StudentModel, where the staff's admission screen
 * approves or rejects it. The center is the one the public and student screens show.
 */
public class AdmissionActivity extends AppCompatActivity {
    private Context context;
    /**
     * Supplies the center the enquiry is filed under.
     */
    private LocalDB localDB;
    /**
     * Not cancelable, so the user cannot dismiss the dialog while the write is still pending.
     */
    private ProgressDialog progressDialog;
    private EditText editTextName, editTextDob, editTextContact, editTextEmail, editTextPermanentAddress,
            editTextCurrentAddress, editTextFatherName, editTextFatherContact, editTextMotherName, editTextMotherContact;
    private RadioGroup radioGroupGender;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission);
        init();
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAdmission();
            }
        });
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = AdmissionActivity.this;
        localDB = new LocalDB(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        editTextName = findViewById(R.id.editTextName);
        radioGroupGender = findViewById(R.id.radioGroupGender);
        editTextDob = findViewById(R.id.editTextDob);
        editTextContact = findViewById(R.id.editTextContact);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPermanentAddress = findViewById(R.id.editTextPermanentAddress);
        editTextCurrentAddress = findViewById(R.id.editTextCurrentAddress);
        editTextFatherName = findViewById(R.id.editTextFatherName);
        editTextFatherContact = findViewById(R.id.editTextFatherContact);
        editTextMotherName = findViewById(R.id.editTextMotherName);
        editTextMotherContact = findViewById(R.id.editTextMotherContact);
        buttonSubmit = findViewById(R.id.buttonSubmit);
    }

    /**
     * Each check returns at the first failure, so only one field shows an error at a time, in the
     * order name, date of birth, contact. Email, addresses and guardian fields are optional and
     * are saved trimmed, as empty strings when blank.
     */
    private void submitAdmission() {
        // Name, contact and date of birth are trimmed, so text made only of spaces counts as
        // empty.
        String name = editTextName.getText().toString().trim();
        String contact = editTextContact.getText().toString().trim();
        String dobText = editTextDob.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(dobText)) {
            editTextDob.setError(getString(R.string.error_field_required));
            return;
        }
        // The date of birth is typed as dd/MM/yyyy, the form the profile screens show it in.
        long dob = MyUtils.getLongDate(dobText);
        // A zero result is treated as a date that could not be read, and the error text shows the
        // expected pattern.
        if (dob == 0) {
            editTextDob.setError("dd/mm/yyyy");
            return;
        }
        if (TextUtils.isEmpty(contact)) {
            editTextContact.setError(getString(R.string.error_field_required));
            return;
        }

        String currentAddress = editTextCurrentAddress.getText().toString().trim();

        // The readers show every guardian and address field, so none is left null.
        GuardianModel father = new GuardianModel();
        father.setRelation("Father");
        father.setGender("Male");
        father.setName(editTextFatherName.getText().toString().trim());
        father.setContact(editTextFatherContact.getText().toString().trim());
        // Both parents get the current address, not the permanent one.
        father.setAddress(currentAddress);

        GuardianModel mother = new GuardianModel();
        mother.setRelation("Mother");
        mother.setGender("Female");
        mother.setName(editTextMotherName.getText().toString().trim());
        mother.setContact(editTextMotherContact.getText().toString().trim());
        mother.setAddress(currentAddress);

        StudentModel student = new StudentModel();
        student.setName(name);
        // Any selection other than the female button is stored as Male, including no selection at
        // all, which gives -1.
        student.setGender(radioGroupGender.getCheckedRadioButtonId() == R.id.radioButtonFemale ? "Female" : "Male");
        student.setDob(dob);
        // The enquiry date stands as the date of admission until the staff approve it.
        student.setDoa(System.currentTimeMillis());
        student.setContact(contact);
        student.setEmail(editTextEmail.getText().toString().trim());
        student.setPermanentAddress(editTextPermanentAddress.getText().toString().trim());
        student.setCurrentAddress(currentAddress);
        student.setFather(father);
        student.setMother(mother);

        // Shown before the write starts and hidden in both listeners, so the form stays covered
        // only while the write is pending.
        MyUtils.showProgress(context, progressDialog);
        // push() makes a fresh, time-ordered key, so every submission adds a new enquiry, and a
        // repeated submit creates a duplicate instead of overwriting.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("admissions")
                .push().setValue(student)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                        // Finishing on success returns to the previous screen; the enquiry now
                        // waits in the admissions node.
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyUtils.hideProgress(context, progressDialog);
                        // The screen stays open with the entered data, so the user can submit
                        // again.
                        Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the form without saving, and anything typed is lost.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Hiding the dialog on destroy keeps a still-showing dialog from outliving the activity if
        // it closes mid-write.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
