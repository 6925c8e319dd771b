package com.rallenix.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.rallenix.edu.R;
import com.google.firebase.database.DatabaseReference;

import java.util.Map;

/**
 * Form that schedules one live class under center/<center>/batch/classroom/<batch>, which
 * LiveClassActivity and UserLiveClassActivity list. The batch is picked from the course and batch
 * spinners filled, as in LiveClassActivity, from the user's roles for the center. A title is
 * required; the description, class URL (opened by "START CLASS"), YouTube video id, file URL and
 * image URL are optional, and the file and image URLs go into the files and images maps the rows
 * read.
 */
public class LiveClassAddActivity extends PostAddActivity {
    private EditText editTextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_live_class_add, "live class", "Live class scheduled");
        editTextUrl = findViewById(R.id.editTextUrl);
        readRoles();
    }

    @Override
    DatabaseReference postsRef() {
        return batchRef("classroom");
    }

    @Override
    void putExtras(Map<String, Object> post) {
        String url = editTextUrl.getText().toString();
        if (!TextUtils.isEmpty(url)) post.put("url", url);
    }
}
