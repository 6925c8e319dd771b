/*
 * Loads one student's answers, the corrections and the question paper for one exam paper from the
 * Firebase Realtime Database, scores the paper, and shows the totals, a pie chart and a
 * per-question answer list. After the auth listener registered in onStart first sees a signed-in
 * user, readAnswers starts a chain of three single-value reads: readAnswers, then readCorrections,
 * then readPaper. Each read stores its snapshot in a field and starts the next one, so the scoring
 * in readPaper can rely on snapAnswers and snapCorrections already being set. Pull-to-refresh
 * reruns the same chain, and any failed read ends in showReadError.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ExamAnswerRecyclerAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Result screen for one paper; the drawer's menu items are passed to MyUtils.navigateStudent
 * through onNavigationItemSelected.
 */
public class UserExaminationResultActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Toolbar toolbar;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private Context context;

    /**
     * Read from the launching Intent extras "key", "key2" and "name"; the first two are path
     * segments in every database reference built in init.
     */
    private String examKey, paperKey, paperName;

    /**
     * Built once in init from the student's center and student id held by LocalDB, so all three
     * reads target the same exam, paper and student.
     */
    private DatabaseReference answerRef, correctionsRef, refPaper;

    /**
     * Kept after scoring because the adapter receives this snapshot along with snapAnswers and
     * snapCorrections.
     */
    private DataSnapshot snapQuestionPaper;

    private TextView textViewOverallMarks, textViewAttempted, textViewTotalTimeTaken, textViewAvgTime, textViewRemarks, textViewRank;

    private PieChart pieChart;

    private LayoutInflater inflater;

    private RecyclerView recyclerView;
    private ExamAnswerRecyclerAdapter examsAnswerRecyclerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced with a fresh list on every readPaper result, so a refresh does not append duplicate
     * questions.
     */
    private ArrayList<QuestionModel> arrayQuestions = new ArrayList<>();

    /**
     * Written by the first two reads of the chain and read inside readPaper; they are only valid
     * once that chain has reached readPaper.
     */
    private DataSnapshot snapAnswers, snapCorrections;

    /**
     * Set once the first signed-in callback has started a load; it is never reset, so later auth
     * callbacks after onStop/onStart do not reload the data.
     */
    private Boolean authFlag = false;

    /**
     * init must run before setupNavigationDrawer because the toolbar title uses paperName, which
     * init reads from the Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_examination_result);

        init();
        setupAuthStateListener();
        setupNavigationDrawer();

        MyUtils.internetStateListener(context);
    }

    /**
     * Shows the progress dialog at once; it stays up until the list has been laid out after
     * scoring or until a read fails.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.show();

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // These extras must be present before the references below are built, because examKey and
        // paperKey become child path segments.
        examKey = getIntent().getStringExtra("key");
        paperKey = getIntent().getStringExtra("key2");
        paperName = getIntent().getStringExtra("name");

        textViewOverallMarks = findViewById(R.id.textViewOverallMarks);
        textViewAttempted = findViewById(R.id.textViewAttempted);
        textViewTotalTimeTaken = findViewById(R.id.textViewTotalTimeTaken);
        textViewAvgTime = findViewById(R.id.textViewAvgTime);
        textViewRemarks = findViewById(R.id.textViewRemarks);
        textViewRank = findViewById(R.id.textViewRank);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(5, 5, 5, 5); //substitute parameters for left, top, right, bottom
        recyclerView.setLayoutParams(params);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the instance of Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance();

        // Path is center/<center>/exam/answer/<examKey>/<paperKey>/<student>; each child is a
        // question key whose children are the saved options or text.
        answerRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("answer").child(examKey).child(paperKey).child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of this location current, so the single-value read can be
        // served from the Firebase local cache.
        answerRef.keepSynced(true);

        // Same path layout as answers under "corrections"; readPaper reads its "time", "marks",
        // "rank" and "remarks" children.
        correctionsRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("corrections").child(examKey).child(paperKey).child(localDB.getDefaultStudent());
        correctionsRef.keepSynced(true);

        // The paper node is shared by all students, so unlike the two refs above it has no student
        // segment.
        refPaper = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey);
        refPaper.keepSynced(true);
    }

    /**
     * Restarts the whole read chain rather than only the paper read, so answers and corrections
     * are fetched again too.
     */
    private void refreshData() {
        readAnswers();
    }

    /**
     * Only creates the listener here; it starts receiving events after onStart adds it.
     */
    private void setupAuthStateListener() {

        firebaseAuth = FirebaseAuth.getInstance();

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A null current user means signed out; CLEAR_TOP plus finish drops this screen
                // from the back stack.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(UserExaminationResultActivity.this.context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // authFlag keeps repeated signed-in callbacks from starting overlapping read
                    // chains.
                    if (firebaseUser != null && (!authFlag)) {
                        authFlag = true;
                        readAnswers();
                    }
                }
            }
        };
    }


    /**
     * First link of the chain; on success it hands control to readCorrections instead of returning
     * data.
     */
    private void readAnswers() {
        MyUtils.logThis("examKey = " + examKey + " paperKey = " + paperKey);

        answerRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapAnswers = dataSnapshot;
                readCorrections();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Second link; reached only after snapAnswers is set.
     */
    private void readCorrections() {

        MyUtils.logThis("examKey = " + examKey + " paperKey = " + paperKey);

        correctionsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapCorrections = dataSnapshot;
                readPaper();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Last link; counts marks, attempts and time over every question in the paper, then fills the
     * text views, adapter and pie chart.
     */
    private void readPaper() {

        // Read the question paper
        refPaper.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The data is ready
                snapQuestionPaper = dataSnapshot;
                // All counters start at zero on each call, so a refresh recomputes the totals
                // instead of adding to the old ones.
                arrayQuestions = new ArrayList<>();
                int questionCount = 0;
                int totalMarks = 0;
                int marksGained = 0;
                int marksLost = 0;
                int attemptedCount = 0;
                int totalTimeMillis = 0;
                int pendingMarks = 0;
                int unansweredMarks = 0;
                int missedMarks = 0;

                boolean questionAttempted, hasCorrectAnswer;

                // With no paper the loop is skipped and every counter stays zero, so the screen
                // shows 0 / 0 and the time views show "0".
                if (!snapQuestionPaper.exists()) {
                    Toast.makeText(UserExaminationResultActivity.this.context, "no paper", Toast.LENGTH_LONG).show();
                } else {
                    questionAttempted = false;
                    hasCorrectAnswer = false;

                    for (DataSnapshot snapQuestion : snapQuestionPaper.getChildren()) {

                        QuestionModel question = snapQuestion.getValue(QuestionModel.class);
                        question.setKey(snapQuestion.getKey());

                        // Adds in questions list
                        arrayQuestions.add(question);

                        // add question count
                        questionCount = questionCount + 1;

                        // add totalmarks
                        totalMarks = totalMarks + question.getMarks();

                        // Each timing entry is keyed by a start time in milliseconds with the end
                        // time as its value; key 1000 with value 61000 adds 60000 ms.
                        for (DataSnapshot snapTime : snapCorrections.child("time").child(question.getKey()).getChildren()) {
                            long start = Long.parseLong(snapTime.getKey());
                            long end = snapTime.getValue(Long.class);
                            // Intervals from every question are summed into one total that feeds
                            // both the total and the average time views.
                            totalTimeMillis = (int) (totalTimeMillis + (end - start));
                        }

                        // IF THE QUESTION TYPE IS RADIO BUTTON OR CHECKBOX
                        if (question.getType().equals("radio") || question.getType().equals("checkbox")) {

                            // Flags are reset per question so that one question's result cannot
                            // carry into the next.
                            questionAttempted = false;
                            hasCorrectAnswer = false;

                            for (DataSnapshot snapOption : snapAnswers.child(question.getKey()).getChildren()) {

                                MyUtils.logThis("snapQuestion = " + snapQuestion.toString());
                                MyUtils.logThis("savedOption getKey = " + snapOption.getKey());
                                MyUtils.logThis("option = " + snapQuestion.child("options").child(snapOption.getKey()).toString());

                                // Example with selections A correct, B correct, C wrong: after A
                                // the flag is true, after B still true, after C false, so the
                                // question scores as wrong.
                                OptionModel option = snapQuestion.child("options").child(snapOption.getKey()).getValue(OptionModel.class);
                                if (option != null) {
                                    option.setKey(snapOption.getKey());
                                    option.setQuestionKey(question.getKey());
                                }
                                // For radio and checkbox, the question counts as correct only
                                // when every selected option exists in the paper and is marked
                                // correct; one wrong selection makes it wrong.
                                hasCorrectAnswer = (hasCorrectAnswer || !questionAttempted) && option != null
                                        && snapAnswers.child(option.getQuestionKey()).child(option.getKey()).exists() && option.isCorrect();
                                questionAttempted = true;
                            }
                        }

                        // READ THE CORRECTION BUTTON EXAM
                        // IF THE QUESTION TYPE IS TEXT FIELD
                        else if (question.getType().equals("textfields")) {
                            // For text fields, any one saved entry that matches its option makes
                            // the question correct, unlike the all-must-be-correct rule used for
                            // radio and checkbox.
                            questionAttempted = false;
                            hasCorrectAnswer = false;

                            // compare the option and the saved answer
                            for (DataSnapshot snapOption : snapAnswers.child(question.getKey()).getChildren()) {

                                OptionModel option = snapQuestionPaper.child(question.getKey()).child("options").child(snapOption.getKey()).getValue(OptionModel.class);
                                option.setKey(snapOption.getKey());

                                if (snapOption.getKey() != null) {
                                    option.setQuestionKey(question.getKey());

                                    // The saved text is trimmed and compared without regard to
                                    // case, so a saved " Paris " matches an option "paris".
                                    if (snapAnswers.child(question.getKey()).child(snapOption.getKey()).getValue(String.class).trim().equalsIgnoreCase(option.getOption()))
                                        hasCorrectAnswer = true;

                                    // set the question attempted if is has any option
                                    questionAttempted = true;
                                }
                            }
                        }

                        // READ THE CORRECTION BUTTON EXAM
                        // IF THE QUESTION TYPE IS TEXT AREA
                        else if (question.getType().equals("textarea")) {
                            questionAttempted = false;
                            hasCorrectAnswer = false;

                            // A text area counts as attempted if the student saved the entry under
                            // key "o0".
                            if (snapAnswers.child(question.getKey()).child("o0").exists()) {
                                questionAttempted = true;
                            }

                            // A mark under corrections/marks for this question means it was graded
                            // by hand; it then counts as attempted and correct.
                            if (snapCorrections.child("marks").child(question.getKey()).exists()) {
                                int manualMarks = snapCorrections.child("marks").child(question.getKey()).getValue(int.class);
                                MyUtils.logThis("textarea manualMarks=" + manualMarks);
                                // The manual mark replaces the question's marks only after
                                // totalMarks already added the paper's marks; paper 10, manual 6
                                // adds 10 to the total and 6 to gained.
                                question.setMarks(manualMarks);
                                questionAttempted = true;
                                hasCorrectAnswer = true;
                            }
                        }

                        else {
                            // Any other question type is neither attempted nor correct, so its
                            // marks go into unansweredMarks below.
                            questionAttempted = false;
                            hasCorrectAnswer = false;
                        }

                        MyUtils.logThis("questionAttempted=" + questionAttempted + " hasCorrectAnswer=" + hasCorrectAnswer);
                        // if the question is attempted
                        if (questionAttempted) {
                            // Each question ends in exactly one bucket: gained, lost plus missed,
                            // pending, or unanswered.
                            attemptedCount = attemptedCount + 1;

                            if (hasCorrectAnswer) {
                                marksGained = marksGained + question.getMarks();
                                MyUtils.logThis("question=" + question.getQuestion() + " type=" + question.getType() + " gained=" + question.getMarks() + " , " + marksGained);
                            }
                            else {
                                // if it is not correct answer
                                // if it is not textarea
                                if (!question.getType().equals("textarea")) {
                                    // A wrong answer subtracts the question's lost value from the
                                    // score.
                                    marksLost = marksLost + question.getLost();
                                    // Missed is the part of the question's marks that was neither
                                    // gained nor deducted; marks 4 with lost 1 adds 1 to lost and
                                    // 3 to missed.
                                    missedMarks = missedMarks + (question.getMarks() - question.getLost());
                                }
                                // if it is textarea
                                else {
                                    // This counts ungraded text-area questions, not marks, and is
                                    // shown in the remarks text below.
                                    pendingMarks++;
                                }
                            }
                        } else {
                            // Unanswered adds the question's full marks and deducts nothing.
                            unansweredMarks += question.getMarks();
                        }
                    }
                }

                /*
                main part set the values, calculate the overall marks
                 */
                int totalMarksObtained, totalMarksGained, totalMarksLost;
                totalMarksObtained = 0;
                totalMarksGained = marksGained;
                totalMarksLost = marksLost;
                MyUtils.logThis("totalMarksObtained=" + totalMarksObtained + " totalMarksGained" + totalMarksGained + " - totalMarksLost" + totalMarksLost);

                // set the overall marks to the textview
                totalMarksObtained = totalMarksGained - totalMarksLost;
                // Shown as net over total; gained 12 and lost 2 out of 20 displays "10 / 20".
                textViewOverallMarks.setText(String.valueOf(totalMarksObtained + " / " + totalMarks));

                // set the attempted question
                textViewAttempted.setText(String.valueOf("Attempted : " + attemptedCount + "/" + questionCount));

                // set the total time taken
                if (questionCount != 0) {
                    // Integer division truncates before Math.floor, and << 0 leaves the int
                    // unchanged, so 125000 ms shows "2.0 min 5.0 sec".
                    textViewTotalTimeTaken.setText(String.valueOf("Time taken : " + Math.floor(totalTimeMillis / 1000 / 60 << 0) + " min " + Math.floor(((totalTimeMillis / 1000) % 60)) + " sec"));
                    // The average divides the summed time by all questions in the paper, attempted
                    // or not; 125000 ms over 5 questions shows "0.0 min 25.0 sec".
                    textViewAvgTime.setText(String.valueOf("Avg time : " + Math.floor(totalTimeMillis / questionCount / 1000 / 60 << 0) + " min " + Math.floor((((totalTimeMillis / questionCount / 1000) % 60))) + " sec"));
                } else {
                    textViewTotalTimeTaken.setText("Time taken : 0");
                    textViewAvgTime.setText("Avg time : 0");
                }

                // rank
                textViewRank.setText("Ranked n/a");
                // Rank is read as a String; without a rank node the "n/a" text set just above
                // remains.
                if (snapCorrections.child("rank").exists()) {
                    textViewRank.setText("Ranked " + snapCorrections.child("rank").getValue(String.class));
                }

                // remarks
                textViewRemarks.setText("no Remarks");
                // Remarks are set in rising priority: the default text, then the pending count,
                // then teacher remarks, which overwrite both.
                if (pendingMarks > 0) {
                    textViewRemarks.setText(pendingMarks + " manual corrections required");
                }
                if (snapCorrections.child("remarks").exists()) {
                    textViewRemarks.setText("Remarks\n" + snapCorrections.child("remarks").getValue(String.class));
                }

                // set the adapter
                examsAnswerRecyclerAdapter = new ExamAnswerRecyclerAdapter(context,
                        arrayQuestions, examKey, paperKey, inflater, snapQuestionPaper, snapAnswers, snapCorrections);
                // The adapter gets all three snapshots, so each row can show its question, the
                // saved answer and any corrections.
                recyclerView.setAdapter(examsAnswerRecyclerAdapter);
                // The progress dialog is hidden only once the list has been laid out; the listener
                // removes itself so this runs once per adapter set.
                recyclerView.getViewTreeObserver().
                        addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        MyUtils.hideProgress(context, progressDialog);
                                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                }
                        );

                pieChart = findViewById(R.id.pieChart);
                pieChart.setRotationEnabled(true);
                pieChart.setDrawEntryLabels(false);
                pieChart.setHoleRadius(25f);
                pieChart.setTransparentCircleAlpha(0);
                // Percentage of net marks over total marks, floored; 7 of 20 gives "35.0%". The
                // conditional mixes int and double, so a zero total prints "0.0%".
                pieChart.setCenterText((totalMarks == 0 ? 0 : Math.floor((float) totalMarksObtained / totalMarks * 100f)) + "%");
                pieChart.setCenterTextSize(11f);
                pieChart.getDescription().setEnabled(false);
                pieChart.setContentDescription("");

                swipeRefreshLayout.setRefreshing(false);

                // The pie chart shows missed marks as a slice of their own, separate from lost
                // marks.
                addDataSet(marksGained, marksLost, unansweredMarks, missedMarks);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showReadError(databaseError);
            }
        });
    }

    /**
     * Shared failure path for all three reads; it stops both the dialog and the swipe indicator so
     * the screen does not stay busy.
     */
    private void showReadError(DatabaseError databaseError) {
        MyUtils.hideProgress(context, progressDialog);
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the int counters as floats because PieEntry values are floats.
     */
    private void addDataSet(float marksGained, float marksLost, float marksUnanswered, float missedMarks) {

        MyUtils.logThis(marksGained + " , " + marksLost + " , " + marksUnanswered);
        // Define the y values for the pie chart and show them on the screen
        ArrayList<PieEntry> yValues = new ArrayList<>();
        // Entry order must match the colour order below: Unanswered grey, Gained green, Lost red,
        // Missed amber.
        yValues.add(new PieEntry(marksUnanswered, "Unanswered"));
        yValues.add(new PieEntry(marksGained, "Gained"));
        yValues.add(new PieEntry(marksLost, "Lost"));
        yValues.add(new PieEntry(missedMarks, "Missed"));

        // Create the data object
        PieDataSet pieDataSet = new PieDataSet(yValues, "");
        pieDataSet.setSliceSpace(2f); // Spaces between slices
        pieDataSet.setValueTextSize(12f);

        // Add colors to dataset
        ArrayList<Integer> colors = new ArrayList<>();
        // Colours are matched to entries by index, so adding or reordering a slice requires the
        // same change here.
        colors.add(getResources().getColor(R.color.grey));
        colors.add(getResources().getColor(R.color.green));
        colors.add(getResources().getColor(R.color.red));
        colors.add(getResources().getColor(R.color.amber));

        pieDataSet.setColors(colors);

        Legend legend = pieChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setPosition(Legend.LegendPosition.LEFT_OF_CHART);

        // create pie data object
        PieData pieData = new PieData(pieDataSet);
        pieChart.setData(pieData);
        pieChart.invalidate();
    }

    /**
     * Relies on paperName already being read in init for the toolbar title.
     */
    private void setupNavigationDrawer() {
        // activate the toolbar and navigation view
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(paperName);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The drawer is closed after navigation whatever item was chosen.
        MyUtils.navigateStudent(menuItem.getItemId(), UserExaminationResultActivity.this.context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home button acts; it returns to UserDashboardActivity with CLEAR_TOP and
        // finishes this screen. Every item is reported as handled.
        int id = item.getItemId();
        // the back button is clicked
        if (id == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Adding the listener here makes Firebase call it with the current auth state, which
        // starts the first load.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing it on stop keeps sign-out redirects and loads from firing while the screen is
        // not visible.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onDestroy() {
        // The answer adapter stops the image lists it started.
        if (examsAnswerRecyclerAdapter != null)
            examsAnswerRecyclerAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }
}
