/*
 * Collects a comment and an optional image URL and writes them as one submission node. onCreate
 * builds the views and then starts an asynchronous read of the student's short profile, which
 * fills batchKey. submitHomework runs from the button and will not write until that read has
 * delivered a batch. A successful write closes the screen; a failed one keeps the entered text so
 * the student can try again.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The student's response to one homework ("key"), opened from UserHomeworkActivity while
 * submission is open. It writes {comment, date, images} to
 * center/<center>/batch/homeworkSubmission/<batch>/<homework>/<student>, which
 * UserHomeworkActivity checks and StaffHomeworkSubmissionActivity lists; images is a map of a
 * push key to an image URL. The batch comes from the student's short profile, as the homework
 * list does.
 */
public class UserHomeworkSubmissionActivity extends AppCompatActivity {
    private Context context;
    /**
     * Supplies the default center and student keys, used both for the profile read and for the
     * submission path.
     */
    private LocalDB localDB;
    private Toolbar toolbar;
    /**
     * Shown during the profile read and during the write. The back key can cancel it, but a touch
     * outside cannot.
     */
    private ProgressDialog progressDialog;
    private EditText editTextComment, editTextImage;
    private Button buttonSubmit;
    /**
     * Read from the "key" extra in init and used as the homework segment of the submission path.
     */
    private String homeworkKey;
    /**
     * Null until readStudent's callback sets it, and still null if the profile is missing or the
     * read is cancelled.
     */
    private String batchKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_homework_submission);
        // init has to run first, because readStudent uses progressDialog and localDB, which init
        // creates.
        init();
        readStudent();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        homeworkKey = getIntent().getStringExtra("key");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.homework));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        editTextComment = findViewById(R.id.editTextComment);
        editTextImage = findViewById(R.id.editTextImage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitHomework();
            }
        });
    }

    /**
     * Makes one read of the student's short profile to learn the batch; nothing else on the screen
     * depends on it.
     */
    private void readStudent() {
        progressDialog.show();
        DatabaseReference refStudent = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short").child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of the node current, so this single-value read can be
        // answered from cache.
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                StudentShortModel student = dataSnapshot.getValue(StudentShortModel.class);
                // A missing profile leaves batchKey null, so any later submit is refused with the
                // unable_to_submit toast.
                if (student != null)
                    batchKey = student.getBatch();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Validates the input, builds the submission map and replaces the student's node under this
     * homework with it.
     */
    private void submitHomework() {
        String comment = editTextComment.getText().toString();
        String image = editTextImage.getText().toString();
        // Either field may be empty, but not both. For example, an image URL with no comment
        // passes this check and stores comment as "".
        if (TextUtils.isEmpty(comment) && TextUtils.isEmpty(image)) {
            editTextComment.setError(getString(R.string.error_field_required));
            return;
        }
        // Without a batch there is no node to write to.
        if (batchKey == null) {
            Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the same center and student keys as the profile read, so the node matches the
        // student whose batch was found.
        DatabaseReference refSubmission = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("homeworkSubmission").child(batchKey).child(homeworkKey)
                .child(localDB.getDefaultStudent());

        Map<String, Object> submission = new HashMap<>();
        submission.put("comment", comment);
        // TIMESTAMP is a placeholder that the server replaces with its own time in milliseconds
        // when the write lands.
        submission.put("date", ServerValue.TIMESTAMP);
        // push().getKey() only generates a unique key locally and writes nothing, so images holds
        // exactly one entry keyed by that id.
        if (!TextUtils.isEmpty(image))
            submission.put("images", Collections.singletonMap(refSubmission.push().getKey(), image));

        progressDialog.show();
        // setValue replaces the whole node, so submitting again overwrites the earlier comment,
        // date and images instead of adding to them.
        refSubmission.setValue(submission).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logThis("homework submitted = " + homeworkKey);
                Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                // On failure the screen stays open with both fields still filled in, so pressing
                // Submit again retries the same input.
                Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen just as back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
