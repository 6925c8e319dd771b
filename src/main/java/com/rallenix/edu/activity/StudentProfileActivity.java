/*
 * Loads one student profile once and copies it into a read-only screen. onCreate builds the views
 * and shows the progress dialog in init, then passes the intent's "key" extra to readProfile. The
 * single-value listener in readProfile hides that dialog on either outcome. An empty node ends
 * with a toast and leaves every view at its layout default; otherwise the node is mapped to a
 * StudentModel and each field is written to its own TextView, with the father and mother filling
 * the two guardian blocks.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Staff view of one student's profile, center/<center>/student/profile/<key>, showing the same
 * fields as the student's own profile screen. The date of birth may be missing for a student
 * added by staff, and is then left blank.
 */
public class StudentProfileActivity extends AppCompatActivity {
    /**
     * Set to this activity in init and used by the listener callbacks for toasts, dialogs and
     * image loading.
     */
    private Context context;
    /**
     * Supplies the center key that forms part of the profile path.
     */
    private LocalDB localDB;
    /**
     * Shown from init until readProfile's listener answers, so it covers the whole single read.
     */
    private ProgressDialog progressDialog;
    private ImageView imageViewStudent;
    /**
     * One view per displayed field; the G1 views show the model's father object and the G2 views
     * its mother object.
     */
    private TextView textViewName, textViewID, textViewRoll, textViewProgramme, textViewContact, textViewDOB,
            textViewBloodGroup, textViewGender, textViewStudentContact, textViewAadhaar, textViewEmail,
            textViewReligion, textViewCaste, textViewPAddress, textViewCAddress, textViewDOA, textViewTerm,
            textViewHouse, textViewG1Type, textViewG1Name, textViewG1Gender, textViewG1Email, textViewG1Contact,
            textViewG1Occupation, textViewG1Address, textViewG2Type, textViewG2Name, textViewG2Gender,
            textViewG2Email, textViewG2Contact, textViewG2Occupation, textViewG2Address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);
        init();
        // The key is passed straight to child(), and the read starts only after init has bound
        // every view it writes to.
        readProfile(getIntent().getStringExtra("key"));
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Cancelable, so the user can dismiss the loading dialog while the read is still pending;
        // the data is still filled in when it arrives.
        progressDialog.setCancelable(true);
        // Shown here rather than in readProfile, so the dialog is up before the read is even
        // requested.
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

    private void readProfile(String key) {
        // A single-value read: later edits to the profile are not reflected until the screen is
        // opened again.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("profile").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Hidden first so the dialog closes on both the empty and the filled path.
                        MyUtils.hideProgress(context, progressDialog);
                        // A node with no children is treated as a missing profile; the method
                        // returns before getValue, so no model is built.
                        if (!dataSnapshot.hasChildren()) {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            return;
                        }
                        StudentModel studentModel = dataSnapshot.getValue(StudentModel.class);
                        // The male icon is the default. It is replaced by the female icon only
                        // when the gender is exactly "Female", and either icon is overridden by
                        // the stored image when one is set.
                        imageViewStudent.setImageResource(R.drawable.ic_student_male);
                        if (studentModel.getGender().equals("Female"))
                            imageViewStudent.setImageResource(R.drawable.ic_student_female);
                        // An image value that is null or empty keeps the gender icon.
                        if (studentModel.getImage() != null && !studentModel.getImage().equals(""))
                            MyUtils.loadFullImage(context, imageViewStudent, studentModel.getImage());
                        textViewName.setText(studentModel.getName());
                        textViewID.setText(studentModel.getId());
                        textViewRoll.setText(studentModel.getRoll());
                        // Joins course and batch names with a dash, e.g. course "Physics" and
                        // batch "A" show as "Physics - A".
                        textViewProgramme.setText(studentModel.getCourseName() + " - " + studentModel.getBatchName());
                        textViewContact.setText(studentModel.getContact());
                        if (studentModel.getDob() != null)
                            textViewDOB.setText(MyUtils.getSimpleDate(studentModel.getDob()));
                        textViewBloodGroup.setText(studentModel.getBloodGroup());
                        textViewGender.setText(studentModel.getGender());
                        // The same contact value is shown both here and in textViewContact above.
                        textViewStudentContact.setText(studentModel.getContact());
                        textViewAadhaar.setText(studentModel.getAadhaar());
                        textViewEmail.setText(studentModel.getEmail());
                        textViewReligion.setText(studentModel.getReligion());
                        textViewCaste.setText(studentModel.getCaste());
                        // Addresses are objects rendered through their own toString, for the
                        // student's two addresses and for each guardian.
                        textViewPAddress.setText(studentModel.getPermanentAddress().toString());
                        textViewCAddress.setText(studentModel.getCurrentAddress().toString());
                        // Unlike the date of birth, the admission date is formatted without a null
                        // check.
                        textViewDOA.setText(MyUtils.getSimpleDate(studentModel.getDoa()));
                        textViewTerm.setText(studentModel.getTerm());
                        textViewHouse.setText(studentModel.getHouse());
                        // Guardian 1 is read from the father object, and its relation field labels
                        // the block, so the label comes from the data rather than the layout.
                        textViewG1Type.setText(studentModel.getFather().getRelation());
                        textViewG1Name.setText(studentModel.getFather().getName());
                        textViewG1Gender.setText(studentModel.getFather().getGender());
                        textViewG1Email.setText(studentModel.getFather().getEmail());
                        textViewG1Contact.setText(studentModel.getFather().getContact());
                        textViewG1Occupation.setText(studentModel.getFather().getOccupation());
                        textViewG1Address.setText(studentModel.getFather().getAddress().toString());
                        // Guardian 2 follows the same pattern from the mother object.
                        textViewG2Type.setText(studentModel.getMother().getRelation());
                        textViewG2Name.setText(studentModel.getMother().getName());
                        textViewG2Gender.setText(studentModel.getMother().getGender());
                        textViewG2Email.setText(studentModel.getMother().getEmail());
                        textViewG2Contact.setText(studentModel.getMother().getContact());
                        textViewG2Occupation.setText(studentModel.getMother().getOccupation());
                        textViewG2Address.setText(studentModel.getMother().getAddress().toString());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On a failed read the views stay empty and the database error message is
                        // shown in a dialog.
                        MyUtils.hideProgress(context, progressDialog);
                        MyUtils.showSimpleDialog(context, getString(R.string.oops), databaseError.getMessage());
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in init, closes this screen instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
