/*
 * Gives each staff form one submit path. init wires the shared fields and the submit button.
 * submit checks the title, gets the target node from the subclass through postsRef, builds the
 * post map and lets putExtras add fields. save then writes the post and closes the form.
 * Subclasses call init first in onCreate, because every other method uses the context, LocalDB,
 * user and views it sets. Batch forms also call readRoles: its single read fills the course
 * spinner, picking a course fills the batch spinner, and picking a batch sets the key that
 * batchRef needs.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the staff forms that post one entry under a node of the center. A title is required;
 * the description, YouTube video id, file URL and image URL are optional, and the URLs go into the
 * files and images maps the rows read. Forms for a batch pick it from the course and batch
 * spinners filled from the user's roles for the center (readRoles).
 */
abstract class PostAddActivity extends AppCompatActivity {
    /**
     * These fields are package-private so subclasses can use the views and helpers directly.
     */
    Context context;
    LocalDB localDB;
    ProgressDialog progressDialog;
    /**
     * Read once in init. readRoles and save use its uid, so the form needs a signed-in user.
     */
    FirebaseUser firebaseUser;
    EditText editTextTitle, editTextDescription, editTextVideo, editTextFile, editTextImage;
    private Spinner spinnerCourse, spinnerBatch;
    /**
     * Built from the roles snapshot. Both spinner listeners index into its course and batch key
     * lists by spinner position.
     */
    private ProgrammeModel programmeModel;
    /**
     * Null until an item is selected in the batch spinner; it is replaced on every later batch
     * selection.
     */
    private String selectedBatchKey;
    /**
     * The page of the log entry and the message shown once the post is written.
     */
    String logPage, doneMessage;

    /**
     * The node the post goes under, or null, after telling the user, when there is none.
     */
    abstract DatabaseReference postsRef();

    /**
     * Adds the form's own fields to the post.
     */
    void putExtras(Map<String, Object> post) {
    }

    /**
     * Sets the layout first, because every findViewById below needs it.
     */
    void init(int layout, String logPage, String doneMessage) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        this.logPage = logPage;
        this.doneMessage = doneMessage;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can cancel the dialog but a touch outside cannot. Cancelling only hides it; the
        // pending read or write still completes and its listener still runs.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        editTextFile = findViewById(R.id.editTextFile);
        editTextImage = findViewById(R.id.editTextImage);
        Button buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The current center comes from LocalDB; for example, staff sign-in stores it there.
     */
    DatabaseReference centerRef() {
        return FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter());
    }

    /**
     * center/<center>/batch/<node>/<picked batch>, or null when no batch could be picked.
     */
    DatabaseReference batchRef(String node) {
        // Without roles no batch can be picked, and there is no node to write to.
        if (selectedBatchKey == null) {
            Toast.makeText(context, getString(R.string.no_roles), Toast.LENGTH_LONG).show();
            return null;
        }
        // For example, batchRef("classroom") with center C and batch B1 gives
        // center/C/batch/classroom/B1.
        return centerRef().child("batch").child(node).child(selectedBatchKey);
    }

    /**
     * The listeners are attached before any adapter exists. Setting a non-empty adapter selects
     * its first item, which fires the course listener. That fills the batch spinner, whose first
     * item then fires the batch listener, so selectedBatchKey is set without a tap once the roles
     * hold at least one batch.
     */
    void readRoles() {
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on getCourseNames, which fed the course adapter, and getCourseKeys being
                // in the same order, so that a position maps to the right key.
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
                // Takes the course from the course spinner's current position, because this event
                // only gives the batch position.
                String courseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(courseKey).get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        progressDialog.show();
        // Reads user/<uid>/roles/<center> once, for the center currently stored in LocalDB.
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid()).child("roles").child(localDB.getCenter())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        progressDialog.dismiss();
                        // With no roles for this center, the spinners stay empty and
                        // selectedBatchKey stays null, so a later submit gets the no-roles toast
                        // from batchRef.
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
                        progressDialog.dismiss();
                        // On a failed read the spinners also stay empty, and submit behaves as if
                        // there were no roles.
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    void submit() {
        // The title is not trimmed, so a title made only of spaces passes the check below.
        final String title = editTextTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            return;
        }
        DatabaseReference refPosts = postsRef();
        // postsRef has already told the user why there is no node, so submit stops quietly.
        if (refPosts == null) return;
        // Push keys are made on the device without a network call, so this post key and the file
        // and image keys below are all distinct.
        String postKey = refPosts.push().getKey();

        // The rows read files and images as maps of key to URL, so each typed URL goes in under a
        // push key (a numeric key would turn the map into a list).
        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", editTextDescription.getText().toString());
        // A server timestamp placeholder; the database writes its own time, in milliseconds, in
        // its place.
        post.put("date", ServerValue.TIMESTAMP);
        String video = editTextVideo.getText().toString();
        // An empty video field leaves the key out entirely instead of storing an empty string.
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        String file = editTextFile.getText().toString();
        if (!TextUtils.isEmpty(file)) post.put("files", Collections.singletonMap(refPosts.push().getKey(), file));
        String image = editTextImage.getText().toString();
        if (!TextUtils.isEmpty(image)) post.put("images", Collections.singletonMap(refPosts.push().getKey(), image));
        // Subclass fields go in last, so a subclass that puts title, date or another shared key
        // replaces the value set above.
        putExtras(post);
        // For example, logPage "live class" and title "Algebra" give the log message "live class
        // added - Algebra".
        save(refPosts, postKey, post, logPage + " added - " + title);
    }

    /**
     * Writes value under ref/key, then logs the addition and closes the form.
     */
    void save(DatabaseReference ref, final String key, Map<String, Object> value, final String logMessage) {
        progressDialog.show();
        // setValue replaces whatever is at ref/key; with a freshly pushed key nothing is stored
        // there yet.
        ref.child(key).setValue(value).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                // Logged only after the write succeeds, under the post key and with the page given
                // to init.
                MyUtils.logAction(context, "add", firebaseUser.getUid(), key, logMessage, logPage);
                Toast.makeText(context, doneMessage, Toast.LENGTH_LONG).show();
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressDialog.dismiss();
                // The form stays open with its input. The next submit pushes a new post key, so a
                // retry never reuses this one.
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
