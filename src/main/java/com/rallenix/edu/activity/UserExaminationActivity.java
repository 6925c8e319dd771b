package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.QuestionAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.QuestionModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Writing one exam paper, started with "name", "key" (the exam) and "key2" (the paper) once the
 * paper may start. The questions of center/<center>/exam/paper/<exam>/<paper> are pages of a
 * QuestionAdapter, turned with Previous and Next. The adapters save every answer at once under
 * exam/answer/<exam>/<paper>/<student>, where the exam list and the result screen read it; this
 * screen keeps a live copy of that node for getAnswer and hasAnswer, and adds the images that the
 * camera (request 20) or the gallery (request 21) return to the current question's "images".
 */
public class UserExaminationActivity extends AppCompatActivity {
    /**
     * Name of the cache file that the camera writes; set by OptionsRecyclerAdapter before capture.
     */
    public String fileName;

    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ViewPager viewPager;
    private Button buttonPrevious, buttonNext;
    private String examKey, paperKey;
    private DatabaseReference answerRef;
    private ValueEventListener answerListener;
    /**
     * The student's answers as last seen; null until the first read arrives.
     */
    private DataSnapshot snapAnswers;
    private ArrayList<QuestionModel> arrayQuestions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_examination);
        init();
        readAnswers();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);
        examKey = getIntent().getStringExtra("key");
        paperKey = getIntent().getStringExtra("key2");
        MyUtils.logThis("examKey = " + examKey + " paperKey = " + paperKey);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        viewPager = findViewById(R.id.viewPager);
        buttonPrevious = findViewById(R.id.buttonPrevious);
        buttonNext = findViewById(R.id.buttonNext);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFocusedAnswer();
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFocusedAnswer();
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        answerRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("exam").child("answer").child(examKey).child(paperKey).child(localDB.getDefaultStudent());
        answerRef.keepSynced(true);
    }

    /**
     * The listener stays attached, so pages built again after the student moved away show the
     * answers saved since. The paper is read once, after the first answers arrive.
     */
    private void readAnswers() {
        progressDialog.show();
        answerListener = answerRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean firstRead = snapAnswers == null;
                snapAnswers = dataSnapshot;
                if (firstRead)
                    readPaper();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    private void readPaper() {
        DatabaseReference refPaper = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("exam").child("paper").child(examKey).child(paperKey);
        refPaper.keepSynced(true);
        refPaper.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                arrayQuestions = new ArrayList<>();
                for (DataSnapshot snapQuestion : dataSnapshot.getChildren()) {
                    QuestionModel question = snapQuestion.getValue(QuestionModel.class);
                    question.setKey(snapQuestion.getKey());
                    arrayQuestions.add(question);
                }
                viewPager.setAdapter(new QuestionAdapter(context, arrayQuestions, examKey, paperKey, localDB.getDefaultStudent()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Whether the option is among the saved answers of the question.
     */
    public boolean hasAnswer(String questionKey, String optionKey) {
        return snapAnswers != null && snapAnswers.child(questionKey).child(optionKey).exists();
    }

    /**
     * The saved text answer of a text option, or null.
     */
    public String getAnswer(String questionKey, String optionKey) {
        if (snapAnswers == null)
            return null;
        return snapAnswers.child(questionKey).child(optionKey).getValue(String.class);
    }

    /**
     * Typed answers are saved when their field loses focus, so the focus is cleared before the
     * page changes or the screen goes away.
     */
    private void saveFocusedAnswer() {
        View focused = getCurrentFocus();
        if (focused != null)
            focused.clearFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || arrayQuestions.isEmpty())
            return;
        Uri imageUri = null;
        if (requestCode == 20) {
            imageUri = MyUtils.getCacheImagePath(context, fileName);
        } else if (requestCode == 21 && data != null) {
            imageUri = data.getData();
        }
        if (imageUri == null)
            return;
        // No upload service exists, so the answer keeps the image's own URI.
        String questionKey = arrayQuestions.get(viewPager.getCurrentItem()).getKey();
        answerRef.child(questionKey).child("images").push().setValue(imageUri.toString())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(context, "image added", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onPause() {
        saveFocusedAnswer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (answerListener != null)
            answerRef.removeEventListener(answerListener);
        super.onDestroy();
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
