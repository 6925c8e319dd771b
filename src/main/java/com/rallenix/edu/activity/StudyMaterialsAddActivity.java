package com.rallenix.edu.activity;

import android.os.Bundle;

import com.rallenix.edu.R;
import com.google.firebase.database.DatabaseReference;

/**
 * Form that posts one study material under center/<center>/batch/studyMaterials/<batch>, which
 * StudyMaterialsActivity, UserStudyMaterialsActivity and OutActivity list. The batch is picked
 * from the course and batch spinners filled, as in StudyMaterialsActivity, from the user's roles
 * for the center. A title is required; the description, YouTube video id, file URL and image URL
 * are optional, and the URLs go into the files and images maps the rows read.
 */
public class StudyMaterialsAddActivity extends PostAddActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_study_materials_add, "study material", "Study material posted");
        readRoles();
    }

    @Override
    DatabaseReference postsRef() {
        return batchRef("studyMaterials");
    }
}
