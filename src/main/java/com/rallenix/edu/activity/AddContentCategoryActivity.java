package com.rallenix.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.rallenix.edu.R;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Form that adds one content category under center/<center>/dynamic/categories with a name, a
 * description and an image URL, the children ContentListActivity's spinner and the category row of
 * UserDashboardActivity read. A name is required.
 */
public class AddContentCategoryActivity extends PostAddActivity {
    private EditText editTextName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_add_content_category, "content", "Category added");
        editTextName = findViewById(R.id.editTextName);
    }

    @Override
    DatabaseReference postsRef() {
        return centerRef().child("dynamic").child("categories");
    }

    @Override
    void submit() {
        final String name = editTextName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            editTextName.setError(getString(R.string.error_field_required));
            return;
        }
        DatabaseReference refCategories = postsRef();
        String categoryKey = refCategories.push().getKey();

        Map<String, Object> category = new HashMap<>();
        category.put("name", name);
        category.put("description", editTextDescription.getText().toString());
        category.put("image", editTextImage.getText().toString());
        save(refCategories, categoryKey, category, "content category added - " + name);
    }
}
