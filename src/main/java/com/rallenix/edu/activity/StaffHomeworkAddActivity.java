package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ProgrammeModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Form that sets one homework under center/<center>/batch/homework/<batch>, which
 * StaffHomeworkListActivity and UserHomeworkActivity list. The batch is picked from the course and
 * batch spinners filled, as in StaffHomeworkListActivity, from the user's roles for the center. A
 * title is required; the description, YouTube video id, file URL and image URL are optional, and
 * the URLs go into the files and images maps the rows read. submittable (a boolean) lets students
 * answer until lastDate, the end of the picked day in epoch millis, as UserHomeworkActivity reads
 * them.
 */
public class StaffHomeworkAddActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private Spinner spinnerCourse, spinnerBatch;
    private ProgrammeModel programmeModel;
    private String selectedBatchKey;
    private EditText editTextTitle, editTextDescription, editTextVideo, editTextFile, editTextImage;
    private EditText editTextLastDate;
    private CheckBox checkBoxSubmittable;
    private Button buttonSubmit;
    /**
     * The last day for submissions, shown in editTextLastDate; it starts at the end of today.
     */
    private Calendar calendarLastDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_homework_add);
        init();
        setOnClickListeners();
        readRoles();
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
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        editTextFile = findViewById(R.id.editTextFile);
        editTextImage = findViewById(R.id.editTextImage);
        checkBoxSubmittable = findViewById(R.id.checkBoxSubmittable);
        editTextLastDate = findViewById(R.id.editTextLastDate);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        calendarLastDate = Calendar.getInstance();
        calendarLastDate.set(Calendar.HOUR_OF_DAY, 23);
        calendarLastDate.set(Calendar.MINUTE, 59);
        calendarLastDate.set(Calendar.SECOND, 59);
        editTextLastDate.setText(MyUtils.getSimpleDate(calendarLastDate.getTimeInMillis()));
    }

    private void readRoles() {
        progressDialog.show();
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("roles").child(localDB.getCenter())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        progressDialog.dismiss();
                        if (!dataSnapshot.exists())
                            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
                        else {
                            programmeModel = new ProgrammeModel(dataSnapshot);
                            ArrayAdapter<String> adapterCourse = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
                            adapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerCourse.setAdapter(adapterCourse);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String courseKey = programmeModel.getCourseKeys().get(position);
                ArrayAdapter<String> adapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(courseKey));
                adapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(adapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        editTextLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only the day changes; the time stays at the end of the day.
                        calendarLastDate.set(year, month, day);
                        editTextLastDate.setText(MyUtils.getSimpleDate(calendarLastDate.getTimeInMillis()));
                    }
                }, calendarLastDate.get(Calendar.YEAR), calendarLastDate.get(Calendar.MONTH), calendarLastDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitHomework();
            }
        });
    }

    private void submitHomework() {
        final String title = editTextTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            return;
        }
        // Without roles no batch can be picked, and there is no node to write to.
        if (selectedBatchKey == null) {
            Toast.makeText(context, getString(R.string.no_roles), Toast.LENGTH_LONG).show();
            return;
        }
        DatabaseReference refHomework = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("batch").child("homework").child(selectedBatchKey);
        final String postKey = refHomework.push().getKey();

        // files and images are maps of key to URL; push keys keep them maps, not lists.
        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", editTextDescription.getText().toString());
        post.put("date", ServerValue.TIMESTAMP);
        String video = editTextVideo.getText().toString();
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        String file = editTextFile.getText().toString();
        if (!TextUtils.isEmpty(file)) post.put("files", Collections.singletonMap(refHomework.push().getKey(), file));
        String image = editTextImage.getText().toString();
        if (!TextUtils.isEmpty(image)) post.put("images", Collections.singletonMap(refHomework.push().getKey(), image));

        post.put("submittable", checkBoxSubmittable.isChecked());
        post.put("lastDate", calendarLastDate.getTimeInMillis());

        progressDialog.show();
        refHomework.child(postKey).setValue(post).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logAction(context, "add", firebaseUser.getUid(), postKey, "homework added - " + title, "homework");
                Toast.makeText(context, "Homework posted", Toast.LENGTH_LONG).show();
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
