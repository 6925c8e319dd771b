package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Form that posts one staff circular under center/<center>/staff/circular, the node
 * StaffCircularActivity lists by date. A title is required; the description, YouTube video id,
 * file URL and image URL are optional, and the URLs go into the files and images maps the rows read.
 */
public class AddStaffCircularActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private EditText editTextTitle, editTextDescription, editTextVideo, editTextFile, editTextImage;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_circular);
        init();
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCircular();
            }
        });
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
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        editTextFile = findViewById(R.id.editTextFile);
        editTextImage = findViewById(R.id.editTextImage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
    }

    private void submitCircular() {
        final String title = editTextTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            return;
        }
        DatabaseReference refCircular = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("circular");
        final String postKey = refCircular.push().getKey();

        // The rows read files and images as maps of key to URL, so each typed URL goes in under a
        // push key (a numeric key would turn the map into a list).
        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", editTextDescription.getText().toString());
        post.put("date", ServerValue.TIMESTAMP);
        String video = editTextVideo.getText().toString();
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        String file = editTextFile.getText().toString();
        if (!TextUtils.isEmpty(file)) post.put("files", Collections.singletonMap(refCircular.push().getKey(), file));
        String image = editTextImage.getText().toString();
        if (!TextUtils.isEmpty(image)) post.put("images", Collections.singletonMap(refCircular.push().getKey(), image));

        progressDialog.show();
        refCircular.child(postKey).setValue(post).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logAction(context, "add", firebaseUser.getUid(), postKey, "staff circular added - " + title, "staff circular");
                Toast.makeText(context, "Staff circular posted", Toast.LENGTH_LONG).show();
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
