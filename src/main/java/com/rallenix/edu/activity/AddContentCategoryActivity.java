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

import java.util.HashMap;
import java.util.Map;

/**
 * Form that adds one content category under center/<center>/dynamic/categories with a name, a
 * description and an image URL, the children ContentListActivity's spinner and the category row of
 * UserDashboardActivity read. A name is required.
 */
public class AddContentCategoryActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private FirebaseUser firebaseUser;
    private EditText editTextName, editTextDescription, editTextImage;
    private Button buttonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content_category);
        init();
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCategory();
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
        editTextName = findViewById(R.id.editTextName);
        editTextDescription = findViewById(R.id.editTextDescription);
        editTextImage = findViewById(R.id.editTextImage);
        buttonSubmit = findViewById(R.id.buttonSubmit);
    }

    private void submitCategory() {
        final String name = editTextName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            return;
        }
        DatabaseReference refCategories = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("dynamic").child("categories");
        final String categoryKey = refCategories.push().getKey();

        Map<String, Object> category = new HashMap<>();
        category.put("name", name);
        category.put("description", editTextDescription.getText().toString());
        category.put("image", editTextImage.getText().toString());

        progressDialog.show();
        refCategories.child(categoryKey).setValue(category).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                progressDialog.dismiss();
                MyUtils.logAction(context, "add", firebaseUser.getUid(), categoryKey, "content category added - " + name, "content");
                Toast.makeText(context, "Category added", Toast.LENGTH_LONG).show();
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
