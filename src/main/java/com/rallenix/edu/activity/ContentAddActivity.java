package com.rallenix.edu.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.rallenix.edu.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Form that posts one article under center/<center>/dynamic/articles/<category>, which
 * ContentListActivity and UserDynamicContentActivity list. The category is picked from a spinner
 * over center/<center>/dynamic/categories, as in ContentListActivity. A title is required; the
 * description, YouTube video id, file URL and image URL are optional, and the URLs go into the
 * files and images maps the rows read.
 */
public class ContentAddActivity extends PostAddActivity {
    private Spinner spinnerCategory;
    /**
     * Category keys in the spinner's order, so a spinner position gives the key.
     */
    private ArrayList<String> listCategoriesKey = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_content_add, "content", "Article posted");
        spinnerCategory = findViewById(R.id.spinnerCategory);
        readCategories();
    }

    private void readCategories() {
        progressDialog.show();
        centerRef().child("dynamic").child("categories")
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
                        progressDialog.dismiss();
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    DatabaseReference postsRef() {
        // Without a category there is no node to write to; AddContentCategoryActivity adds one.
        if (spinnerCategory.getSelectedItemPosition() < 0) {
            Toast.makeText(context, "Add a category first", Toast.LENGTH_LONG).show();
            return null;
        }
        String categoryKey = listCategoriesKey.get(spinnerCategory.getSelectedItemPosition());
        return centerRef().child("dynamic").child("articles").child(categoryKey);
    }
}
