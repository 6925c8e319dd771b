/*
 * Shows a signed-in student the exam papers of their batch, and lets them open a paper, see its
 * result or learn when it opens. Loading is a chain of single-value database reads. The student's
 * short profile gives the course and batch. The course gives a subject key whose structure
 * supplies paper names. The batch's exam structure lists each exam's papers, and one answer read
 * per paper tells whether the student has submitted. Each answer callback turns one paper into a
 * row and raises a shared counter; when it matches the number of papers queued, the rows are
 * sorted and handed to a new adapter. A load-pass number, raised on every reload, lets callbacks
 * from an older load drop their results, and tapping an open, published paper asks a callable
 * cloud function named allowExam before the exam screen starts.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.ExamRecyclerAdapter;
import com.rallenix.edu.adapter.ExamUiModel;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ExamPaperModel;
import com.rallenix.edu.model.StudentShortModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the navigation view's item listener, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class UserExamListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Context context;
    private LocalDB localDB;
    private ProgressDialog progressDialog;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private FirebaseAuth.AuthStateListener authStateListener;
    private Toolbar toolbar;
    private Boolean authFlag = false;
    private StudentShortModel student;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Rows built for the current load; readAllData replaces it with a new empty list, so rows from
     * an earlier load are not kept.
     */
    private ArrayList<ExamUiModel> arrayAvailableExams;
    private ExamRecyclerAdapter examsAdapter;
    /**
     * Both snapshots are cleared at the start of each load; while snapExamStructure is null,
     * dataReady cannot show a list before the batch's exam structure has arrived.
     */
    private DataSnapshot snapExamStructure;
    private DataSnapshot snapSubjectStructure;
    /**
     * Papers found in the exam structure for this load, against papers whose answer read has
     * finished, successfully or not. Example: two exams with three and two papers give 5, and the
     * list appears after the fifth answer callback.
     */
    private int papersToReadCount;
    private int papersReadCount;
    /**
     * Raised by readAllData. Each read captures the value when it starts and ignores its result if
     * a newer load has begun. Example: the first load runs as pass 1; a swipe refresh raises it to
     * 2, and late pass-1 callbacks return without touching the list or counters.
     */
    private int loadPass;
    /**
     * Today's date and the current time, held as formatted text and as parsed values with the
     * offset added; they are set once per load and used to classify every paper of that load.
     */
    private String stringDateToday;
    private String stringTimeNow;
    private long longDateToday;
    private long longTimeNow;
    /**
     * Filter state for ongoing, upcoming and finished rows; all three start true, and each menu
     * toggle flips one and passes all three to the adapter.
     */
    boolean ongoing = true;
    boolean upcoming = true;
    boolean finished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run first, since it builds the context, local store, dialog and list used by
        // the later steps; readStudent then starts the load chain.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_exam_list);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        readStudent();
        Toast.makeText(context, "scroll down to refresh", Toast.LENGTH_LONG).show();
    }

    private void init() {
        context = UserExamListActivity.this;
        localDB = new LocalDB(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The dialog can be closed with back but not by a tap outside it; it is shown right away
        // and closed by whichever load path ends.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws position 0 at the bottom, so after the ascending sort in
        // showExamsCard the latest-dated row sits at the top.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        // Start with an empty list so the field is never null before the first load finishes.
        arrayAvailableExams = new ArrayList<>();
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh before the profile has loaded retries the profile read, which starts
                // the full load itself on success.
                if (student == null) {
                    readStudent();
                    return;
                }
                readAllData();
            }
        });
    }

    /**
     * The student's short profile supplies the course and batch that every later path needs. If it
     * is missing, nothing else loads and the progress dialog is closed.
     */
    private void readStudent() {
        // The path is center, then the saved center key, then student, then profile_short, then
        // the saved student key; both keys come from the local store.
        DatabaseReference refStudent = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps this location mirrored in the local cache, so later single-value reads
        // can be served from it.
        refStudent.keepSynced(true);
        refStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    student = snapshot.getValue(StudentShortModel.class);
                    readAllData();
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context, progressDialog);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                loadFailed(error);
            }
        });
    }

    private void readAllData() {
        // One clock reading feeds both the date and the time, so the two describe the same
        // instant.
        long lDate = System.currentTimeMillis();
        // 19800000 ms = 5h30m offset added to the parsed date and time
        stringDateToday = MyUtils.getFormattedDate(lDate);
        longDateToday = MyUtils.getLongDate(stringDateToday) + (19800000);

        stringTimeNow = MyUtils.get24Time(lDate);
        longTimeNow = MyUtils.getLongTime(stringTimeNow) + (19800000);

        // A fresh list and zeroed counters start the new load; callbacks still pending from the
        // previous load are shut out by the raised loadPass.
        arrayAvailableExams = new ArrayList<>();
        // Reattaches whatever adapter the previous load built, or none on the first load; the new
        // list reaches the screen only through the fresh adapter made in showExamsCard.
        recyclerView.setAdapter(examsAdapter);
        papersToReadCount = 0;
        papersReadCount = 0;
        loadPass++;
        snapExamStructure = null;
        snapSubjectStructure = null;
        // Only the first link of the chain starts here; readSubjectStructure goes on to
        // readExamStructure, which fans out to one readExamAnswers call per paper.
        readSubjectStructure();
    }

    private void readSubjectStructure() {
        // Captured once, so both nested callbacks below compare against the pass that started this
        // read.
        final int pass = loadPass;
        DatabaseReference refSubject = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("course")
                .child("details")
                .child(student.getCourse());
        refSubject.keepSynced(true);
        refSubject.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapCourse) {
                if (pass != loadPass) {
                    return;
                }
                // Only the course's subject field is used. Without it there are no paper names to
                // look up, so the load stops here with a message.
                String subjectKey = snapCourse.child("subject").getValue(String.class);
                if (subjectKey == null) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context, progressDialog);
                    return;
                }
                DatabaseReference refSubjectStructure = FirebaseDatabase.getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("subjectStructure")
                        .child(subjectKey);
                refSubjectStructure.keepSynced(true);
                refSubjectStructure.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (pass != loadPass) {
                            return;
                        }
                        // Stored before the existence check, because readExamStructure and every
                        // readExamAnswers callback look up paper names in it by paper key.
                        snapSubjectStructure = snapshot;
                        if (!snapSubjectStructure.exists()) {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The exam structure is read only after the subject structure is in place,
                        // so the name lookups never run against a null snapshot.
                        readExamStructure();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        loadFailed(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadFailed(databaseError);
            }
        });
    }

    private void readExamStructure() {
        final int pass = loadPass;
        // Exams are stored per batch; each child holds a name, min, weight and a subjects map
        // keyed by paper key.
        DatabaseReference refExam = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("structure")
                .child(student.getBatch());
        refExam.keepSynced(true);
        refExam.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (pass != loadPass) {
                    return;
                }
                snapExamStructure = snapshot;
                if (!snapExamStructure.exists()) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, "no exams available", Toast.LENGTH_LONG).show();
                    return;
                }
                // Every paper under every exam is counted and gets its own answer read, and the
                // counter rises before each read starts.
                for (DataSnapshot snapExams : snapshot.getChildren()) {
                    String examKey = snapExams.getKey();
                    String examName = snapExams.child("name").getValue(String.class);
                    int examMin = snapExams.child("min").getValue(Integer.class);
                    int examWeight = snapExams.child("weight").getValue(Integer.class);
                    MyUtils.logThis("examName=" + examName + " examKey " + examKey);
                    for (DataSnapshot snapSubjects : snapExams.child("subjects").getChildren()) {
                        String paperKey = snapSubjects.getKey();
                        // A paper with no result flag is treated as false, so its finished row
                        // later reports that scores are hidden.
                        boolean result = (snapSubjects.child("result").exists()) ? snapSubjects.child("result").getValue(boolean.class) : false;
                        MyUtils.logThis("paperKey=" + paperKey + " examKey " + examKey);
                        papersToReadCount++;
                        String paperName = snapSubjectStructure.child("subjects")
                                .child(paperKey).child("name").getValue(String.class);
                        // The paper node supplies the date, start, end, open and published values
                        // used to classify the row.
                        ExamPaperModel paper = snapSubjects.getValue(ExamPaperModel.class);
                        readExamAnswers(examName, examKey, paperKey, paper, result);
                    }
                }
                // With no papers, no answer callback will ever call dataReady, so it is called
                // here to reach the empty state.
                if (papersToReadCount == 0) {
                    dataReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadFailed(databaseError);
            }
        });
    }

    private void readExamAnswers(String examName, String examKey, String paperKey, ExamPaperModel examSubject, boolean result) {
        // Answers are stored per exam, per paper, per student; only whether this node exists is
        // used.
        DatabaseReference refAnswer = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("exam")
                .child("answer")
                .child(examKey)
                .child(paperKey)
                .child(localDB.getDefaultStudent());
        refAnswer.keepSynced(true);
        final int pass = loadPass;
        refAnswer.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (pass != loadPass) {
                    return;
                }

                // The paper's date and times become display strings, and paperTime reads as a
                // 12-hour start-to-end range.
                String paperDate = MyUtils.getFormattedDate(examSubject.getDate());
                String start = MyUtils.get24Time(examSubject.getStart());
                String end = MyUtils.get24Time(examSubject.getEnd());
                long longStart = MyUtils.getLongTime(start);
                long longEnd = MyUtils.getLongTime(end);
                String paperTime = MyUtils.get12Time(longStart) + " - " + MyUtils.get12Time(longEnd);
                String paperName = snapSubjectStructure.child("subjects").child(paperKey)
                        .child("name").getValue(String.class);
                ExamUiModel exam = new ExamUiModel();
                exam.setResult(result);

                // Order matters. An open paper can always be started, and its date is shown as
                // anytime, whatever its schedule. Otherwise a paper dated today is split by the
                // clock, a paper whose date plus the offset lies before today is finished, and any
                // other paper is upcoming.
                if (examSubject.isOpen()) {
                    MyUtils.logThis("exam is open " + examKey);
                    exam.setExamKey(examKey);
                    exam.setExamName(examName);
                    exam.setCanStart(true);
                    exam.setPublished(examSubject.isPublished());
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate("anytime");
                    exam.setPaperTime("");
                } else if (stringDateToday.equals(paperDate)) {
                    MyUtils.logThis("exam is today " + examKey);
                    // Both ends are inclusive. Example: if start and end plus the offset fall at
                    // 10:00 and 12:00, a check at 11:00 or exactly 12:00 makes the row startable,
                    // 09:00 makes it upcoming, and 12:01 falls to the last branch.
                    if (longTimeNow >= (examSubject.getStart() + 19800000) && longTimeNow <= (examSubject.getEnd() + 19800000)) {
                        exam.setExamKey(examKey);
                        exam.setExamName(examName);
                        exam.setCanStart(true);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(paperDate);
                        exam.setPaperTime(paperTime);
                    } else if (longTimeNow < examSubject.getStart() + (19800000)) {
                        exam.setExamKey(examKey);
                        exam.setExamName(examName);
                        exam.setCanStart(false);
                        exam.setUpcoming(true);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(paperDate);
                        exam.setPaperTime(paperTime);
                    } else {
                        exam.setExamKey(examKey);
                        exam.setExamName(examName);
                        exam.setCanStart(false);
                        exam.setUpcoming(false);
                        exam.setPaperKey(paperKey);
                        exam.setPaperName(paperName);
                        exam.setPaperDate(paperDate);
                        exam.setPaperTime(paperTime);
                    }
                } else if (longDateToday > (examSubject.getDate() + 19800000)) {
                    MyUtils.logThis("exam finished " + examKey);
                    exam.setExamKey(examKey);
                    exam.setExamName(examName);
                    exam.setCanStart(false);
                    exam.setUpcoming(false);
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate(paperDate);
                    exam.setPaperTime(paperTime);
                } else {
                    MyUtils.logThis("exam upcoming " + examKey);
                    exam.setExamKey(examKey);
                    exam.setExamName(examName);
                    exam.setCanStart(false);
                    exam.setUpcoming(true);
                    exam.setPaperKey(paperKey);
                    exam.setPaperName(paperName);
                    exam.setPaperDate(paperDate);
                    exam.setPaperTime(paperTime);
                }

                // hasAnswers is only ever set here, never cleared, and only when an answer node
                // exists for this student.
                if (snapshot.exists()) {
                    exam.setHasAnswers(true);
                }
                // Published is set for every row, the open branch included, so the click handler
                // can refuse papers that are not published.
                exam.setPublished(examSubject.isPublished());
                arrayAvailableExams.add(exam);
                // The counter rises only after the row is added, so dataReady already sees this
                // row when the counts meet.
                papersReadCount++;
                dataReady();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A stale failure is dropped like a stale success, so it cannot change the
                // counters of a newer load.
                if (pass != loadPass) {
                    return;
                }
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                // A failed answer read still counts as read but adds no row, so one failure does
                // not keep the list from appearing.
                papersReadCount++;
                dataReady();
            }
        });
    }

    /**
     * Shared end for cancelled structure or profile reads: it stops the refresh spinner, closes
     * the dialog and shows the database error text.
     */
    private void loadFailed(DatabaseError error) {
        swipeRefreshLayout.setRefreshing(false);
        MyUtils.hideProgress(context, progressDialog);
        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void dataReady() {
        // The list is shown only once every paper queued in readExamStructure has had its answer
        // read, so papersToReadCount must be fully counted before any answer callback can raise
        // papersReadCount to match it. With no papers at all, readExamStructure calls this once
        // after its loop.
        if (snapExamStructure != null && papersToReadCount == papersReadCount) {
            showExamsCard();
        }
    }

    private void showExamsCard() {
        // An empty list still goes on to get a new adapter below, so rows from the previous load
        // are replaced by an empty list.
        swipeRefreshLayout.setRefreshing(false);
        if (arrayAvailableExams.isEmpty()) {
            Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
            MyUtils.hideProgress(context, progressDialog);
        }
        // Rows are sorted ascending by the sum of getLongDate applied to the paper date and to the
        // paper time; the reversed layout then shows the largest sum first.
        Collections.sort(arrayAvailableExams, new Comparator<ExamUiModel>() {
            @Override
            public int compare(ExamUiModel o1, ExamUiModel o2) {
                Long date1 = MyUtils.getLongDate(o1.getPaperDate()) + MyUtils.getLongDate(o1.getPaperTime());
                Long date2 = MyUtils.getLongDate(o2.getPaperDate()) + MyUtils.getLongDate(o2.getPaperTime());
                return date1.compareTo(date2);
            }
        });
        // The menu filters and the search box act on this field, so they affect only the adapter
        // of the latest load.
        examsAdapter = new ExamRecyclerAdapter(context, arrayAvailableExams);
        recyclerView.setAdapter(examsAdapter);
        examsAdapter.setOnClickListener(new ExamRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, ExamUiModel model, int pos) {
                // There are three cases. A startable row must be published before it goes through
                // allowExam. A row that cannot start but is upcoming only reports when it opens.
                // Any other row is treated as finished and opens results only if answers exist and
                // the result flag is set.
                if (model.isCanStart()) {
                    if (model.isPublished()) {
                        authorizeExam(model);
                    } else {
                        Toast.makeText(context, "question paper is not available", Toast.LENGTH_LONG).show();
                    }
                } else if (model.isCanStart() == false && model.isUpcoming() == true) {
                    Toast.makeText(context, "exam will be available on " + model.getPaperDate() + " at " + model.getPaperTime(), Toast.LENGTH_LONG).show();
                } else {
                    if (model.isHasAnswers()) {
                        if (model.isResult()) {
                            Intent intent = new Intent(context, UserExaminationResultActivity.class);
                            intent.putExtra("name", model.getExamName() + " - " + model.getPaperName());
                            intent.putExtra("key", model.getExamKey());
                            intent.putExtra("key2", model.getPaperKey());
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "scores hidden by exam controller", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "you have missed this paper", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        MyUtils.hideProgress(context, progressDialog);
    }

    private void authorizeExam(ExamUiModel paper) {
        // The dialog is reopened here and dismissed in the completion listener whether the call
        // succeeds or fails.
        progressDialog.show();
        // The payload names the center, student, exam, paper (sent as subject) and batch; a
        // JSONException from put is only printed, and the call goes ahead with whatever was added.
        JSONObject data2check = new JSONObject();
        try {
            data2check.put("center", localDB.getDefaultStudentCenter());
            data2check.put("student", localDB.getDefaultStudent());
            data2check.put("exam", paper.getExamKey());
            data2check.put("subject", paper.getPaperKey());
            data2check.put("batch", student.getBatch());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is turned into text and checked by substring, in order. Text containing Error
        // shows a dialog; otherwise text containing true starts the exam, and any other text is
        // shown as a toast. Example: a reply holding both words is handled as an error.
        FirebaseFunctions.getInstance().getHttpsCallable("allowExam").call(data2check)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            String response = task.getResult().getData().toString();
                            MyUtils.logThis("reply from allowExam = " + response);
                            if (response.contains("Error")) {
                                MyUtils.showSimpleDialog(context, "OOPS", response);
                            } else if (response.contains("true")) {
                                // The exam screen gets a combined title plus the exam and paper
                                // keys, the same extras the result screen receives.
                                Intent intent = new Intent(context, UserExaminationActivity.class);
                                intent.putExtra("name", paper.getExamName() + " - " + paper.getPaperName());
                                intent.putExtra("key", paper.getExamKey());
                                intent.putExtra("key2", paper.getPaperKey());
                                startActivity(intent);
                            } else {
                                Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            MyUtils.showSimpleDialog(context, "Error", task.getException().toString());
                        }
                        progressDialog.dismiss();
                    }
                });
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        // Registered in onStart and removed in onStop, so it only runs while the screen is
        // visible; the listener is also called on registration, so a sign-out that happened while
        // away is acted on at return.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // No signed-in user: close the dialog, go to OutActivity with the activities above
                // it cleared, and finish this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                        }
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.exams));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState after the listener is added makes the toolbar icon match the drawer's current
        // open or closed state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(UserExamListActivity.this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation for every drawer item is left to MyUtils.navigateStudent; the drawer is then
        // closed and the selection reported as handled.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Each filter item flips its checked state and its matching flag, then repaints with
            // all three flags; the adapter check skips repainting before the first load has
            // finished.
            case R.id.action_ongoing: {
                if (item.isChecked()) {
                    item.setChecked(false);
                    ongoing = false;
                } else {
                    item.setChecked(true);
                    ongoing = true;
                }
                if (examsAdapter != null) {
                    examsAdapter.repaint(ongoing, upcoming, finished);
                }
                return true;
            }
            case R.id.action_upcoming: {
                if (item.isChecked()) {
                    item.setChecked(false);
                    upcoming = false;
                } else {
                    item.setChecked(true);
                    upcoming = true;
                }
                if (examsAdapter != null) {
                    examsAdapter.repaint(ongoing, upcoming, finished);
                }
                return true;
            }
            case R.id.action_finished: {
                if (item.isChecked()) {
                    item.setChecked(false);
                    finished = false;
                } else {
                    item.setChecked(true);
                    finished = true;
                }
                if (examsAdapter != null) {
                    examsAdapter.repaint(ongoing, upcoming, finished);
                }
                return true;
            }
        }
        // Ids not handled here report false.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_filter, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Unlimited width lets the expanded search view fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The filter item is hidden while searching and restored on collapse, where
                // invalidateOptionsMenu rebuilds the menu by calling onCreateOptionsMenu again.
                filterItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                filterItem.setVisible(true);
                invalidateOptionsMenu();
                return true;
            }
        });

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // this is your adapter that will be filtered
                if (examsAdapter != null) {
                    // Each change in the text filters the current adapter; before any load
                    // finishes there is nothing to filter.
                    examsAdapter.getFilter().filter(newText);
                }
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is attached only between start and
        // stop.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
