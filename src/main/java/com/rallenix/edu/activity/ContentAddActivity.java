package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Form that posts one article under center/<center>/dynamic/articles/<category>, which
 * ContentListActivity and UserDynamicContentActivity list. The category is picked from a spinner
 * over center/<center>/dynamic/categories, as in ContentListActivity. A title is required; the
 * description, YouTube video id, file URL and image URL are optional, and the URLs go into the
 * files and images maps the rows read.
 */
public class ContentAddActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private Spinner spinnerCategory;
    /**
     * Category keys in the spinner's order, so a spinner position gives the key.
     */
    private ArrayList<String> listCategoriesKey = new ArrayList<>();
    private EditText editTextTitle, editTextDescription, editTextVideo, editTextFile, editTextImage;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_add);
        init();
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitArticle();
            }
        });
        readCategories();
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
        spinnerCategory = findViewById(R.id.spinnerCategory);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextVideo = findViewById(R.id.editTextVideo);
        editTextFile = findViewById(R.id.editTextFile);
        editTextImage = findViewById(R.id.editTextImage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
    }

    private void readCategories() {
        progressDialog.show();
        FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("dynamic").child("categories")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        progressDialog.dismiss();
                        ArrayList<String> listCategories = new ArrayList<>();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            listCategories.add(ds.child("name").getValue(String.class));
                            listCategoriesKey.add(ds.getKey());
                        }
                        ArrayAdapter<String> adapterCategory = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, listCategories);
                        adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerCategory.setAdapter(adapterCategory);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    private void submitArticle() {
        final String title = editTextTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            editTextTitle.setError(getString(R.string.error_field_required));
            return;
        }
        // Without a category there is no node to write to; AddContentCategoryActivity adds one.
        if (spinnerCategory.getSelectedItemPosition() < 0) {
            Toast.makeText(context, "Add a category first", Toast.LENGTH_LONG).show();
            return;
        }
        String categoryKey = listCategoriesKey.get(spinnerCategory.getSelectedItemPosition());
        DatabaseReference refArticles = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("dynamic").child("articles").child(categoryKey);
        final String postKey = refArticles.push().getKey();

        // files and images are maps of key to URL; push keys keep them maps, not lists.
        Map<String, Object> post = new HashMap<>();
        post.put("title", title);
        post.put("description", editTextDescription.getText().toString());
        post.put("date", ServerValue.TIMESTAMP);
        String video = editTextVideo.getText().toString();
        if (!TextUtils.isEmpty(video)) post.put("video", video);
        String file = editTextFile.getText().toString();
        if (!TextUtils.isEmpty(file)) post.put("files", Collections.singletonMap(refArticles.push().getKey(), file));
        String image = editTextImage.getText().toString();
        if (!TextUtils.isEmpty(image)) post.put("images", Collections.singletonMap(refArticles.push().getKey(), image));

        progressDialog.show();
        refArticles.child(postKey).setValue(post).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logAction(context, "add", firebaseUser.getUid(), postKey, "content added - " + title, "content");
                Toast.makeText(context, "Article posted", Toast.LENGTH_LONG).show();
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
