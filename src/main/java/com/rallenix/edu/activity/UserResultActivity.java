/*
 * Shows one student's exam results as a list of cards, each with marks as text or as a bar chart,
 * plus downloadable attachments. onCreate shows a loading dialog and calls readStudent, which
 * reads the student's profile and course to find the course's subject structure key.
 * readSubjectStructure(String) fills mapKeyName with subject names and calls readResult, which
 * builds the date-ordered query in querySortedChild. readResult then calls readSubjectStructure(),
 * which stores the structure snapshot and calls setupFirebaseRecyclerAdapter to bind
 * querySortedChild to the list. isGraphicalView picks the card layout, is saved through LocalDB,
 * and is flipped from the options menu, which rebuilds the adapter.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.ResultModel;
import com.rallenix.edu.model.StudentShortModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserResultActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set up in setupNavigationDrawer and passed to MyUtils.navigateStudent when a drawer item is
     * picked.
     */
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Raw type so it can be replaced freely. setupFirebaseRecyclerAdapter stops the old one before
     * replacing it, and onDestroy stops whichever one is current.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Shown in init and closed by readResult's result callback, by the cancel callbacks of
     * readStudent and readResult, by the missing-subject path, or when the user is signed out.
     */
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    /**
     * Used in onBindViewHolder to inflate the mark rows and attachment rows that are added by hand
     * into each card.
     */
    private LayoutInflater inflater;
    /**
     * true shows the chart part of each card and hides the marks text; false does the reverse.
     * Loaded from LocalDB in init and flipped in onOptionsItemSelected.
     */
    private boolean isGraphicalView = false;
    private MenuItem menuItemSwitchView;
    /**
     * Created in init(), once the activity has its Context.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Shared state. readResult must assign it before setupFirebaseRecyclerAdapter runs, because
     * the adapter options are built from this query.
     */
    private Query querySortedChild;
    /**
     * Set to true the first time the auth listener sees a signed-in user.
     */
    private Boolean authFlag = false;
    /**
     * Subject key to display name, for example "s1" to "Maths". The map is replaced on every
     * readSubjectStructure(String) callback. onBindViewHolder reads it for each subject label, so
     * a key that is not in the map shows no name.
     */
    HashMap<String, String> mapKeyName = new HashMap<>();
    /**
     * The whole subject structure node, set by readSubjectStructure() only when that node exists.
     * It stays null otherwise.
     */
    DataSnapshot snapSubjectStructure;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // init must run first: it sets context, localDB, progressDialog and recyclerView, which
        // every later step uses.
        init();
        // Only creates the listener. It is attached in onStart, which runs after onCreate, so
        // firebaseAuth is already set by then.
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Starts the asynchronous read chain that ends in setupFirebaseRecyclerAdapter.
        readStudent();
    }

    private void init() {
        context = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        localDB = new LocalDB(context);
        localDB.setNewDataSeen("score");//clear badge counter for result module
        // The stored value is tested for the substring "graphical". setResultView writes either
        // "graphical" or "normal", so any other stored value falls back to text mode.
        isGraphicalView = localDB.getResultView().contains("graphical");
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        //recycler view layout manager settings
        recyclerView = findViewById(R.id.recyclerView);
        // Item changes do not resize the RecyclerView itself, so it can skip re-measuring its own
        // bounds.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Reversed layout together with stack-from-end places the last item of the date-ordered
        // query at the top, with the list anchored to the top of the screen.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void readStudent() {
        // Path center/<default center>/student/profile_short/<default student>. Both keys come
        // from LocalDB, so they must have been stored before this screen opens.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps a local copy of this location up to date, so later single reads here
        // can be served from the cache.
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Mapped onto StudentShortModel. Its course value names the child of
                    // course/details that holds the subject structure key.
                    StudentShortModel model = dataSnapshot.getValue(StudentShortModel.class);
                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                            .child("center")
                            .child(localDB.getDefaultStudentCenter())
                            .child("course").child("details")
                            .child(model.getCourse())
                            .child("subject");
                    databaseReference.keepSynced(true);
                    databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The value is the key of the subject structure used by
                            // readSubjectStructure. A course without a subject ends the load here.
                            String strSubjectStructureChild = dataSnapshot.getValue(String.class);
                            if (strSubjectStructureChild == null) {
                                Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                                MyUtils.hideProgress(context, progressDialog);
                                return;
                            }
                            readSubjectStructure(strSubjectStructureChild);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
                } else {
                    // No profile for this student, so no result read is started.
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A read error closes the loading dialog and shows the database's message.
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readSubjectStructure(String strSubjectStructureChild) {
        // Path subjectStructure/<key>/subjects, where the key is the string read from the course's
        // "subject" child.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("subjectStructure").child(strSubjectStructureChild)
                .child("subjects");
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A new map is built on each callback instead of clearing the old one. Each child
                // key maps to its "name" value, which may be null.
                mapKeyName = new HashMap<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    String childValue = snapshot.getKey();
                    String strRealName = snapshot.child("name").getValue(String.class);
                    mapKeyName.put(childValue, strRealName);
                    // readResult runs once for every subject child, after that subject is put into
                    // mapKeyName, so later subjects reach the map before the adapter binds. With
                    // no subject children it runs once after the loop, so the loading dialog still closes.
                    readResult();
                }
                if (!dataSnapshot.hasChildren()) {
                    readResult();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void readResult() {
        // Results are stored per student under exam/result/<default student>, one child per exam.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("exam").child("result")
                .child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        // Ordered ascending by each result's "date" child. The same query object feeds the
        // adapter, so the list order comes from here.
        querySortedChild = databaseReference.orderByChild("date");
        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The dialog is closed before the no-results check, so even an empty result set
                // ends the loading state.
                progressDialog.hide();
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                // Runs even when there are no results, so an adapter is always attached after a
                // successful read.
                readSubjectStructure();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void readSubjectStructure() {
        // Walks profile to course to subject key again, then reads the whole
        // subjectStructure/<key> node instead of only its subjects child, and stores it for the
        // chart labels.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center")
                .child(localDB.getDefaultStudentCenter())
                .child("student").child("profile_short")
                .child(localDB.getDefaultStudent());
        databaseReference.keepSynced(true);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                StudentShortModel model = dataSnapshot.getValue(StudentShortModel.class);
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                        .child("center")
                        .child(localDB.getDefaultStudentCenter())
                        .child("course").child("details")
                        .child(model.getCourse())
                        ;
                databaseReference.keepSynced(true);
                databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The course's "subject" child holds the structure key, the same value
                        // readStudent reads.
                        String subjectStructure = dataSnapshot.child("subject").getValue(String.class);
                        DatabaseReference databaseReference1 = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                                .child("center")
                                .child(localDB.getDefaultStudentCenter())
                                .child("subjectStructure").child(subjectStructure)
                                ;
                        databaseReference1.keepSynced(true);
                        databaseReference1.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(!dataSnapshot.exists()){
                                    Toast.makeText(context,getString(R.string.nothing_to_show),Toast.LENGTH_LONG).show();
                                }else {
                                    snapSubjectStructure = dataSnapshot;
                                }
                                // Called whether or not the structure exists. With no structure,
                                // snapSubjectStructure keeps its previous value, which is null on
                                // first load, and the chart labels fall back to mapKeyName.
                                setupFirebaseRecyclerAdapter();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }



    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        // Firebase calls this when it is registered and on every sign-in or sign-out.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Signed out: close the dialog, open OutActivity with CLEAR_TOP so activities
                // above it in the stack are cleared, and finish this screen.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent loginIntent = new Intent(context, OutActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                    }
                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.result));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon on the toolbar and opens or closes the drawer. syncState
        // matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // MyUtils.navigateStudent decides where each drawer item leads. Returning true marks the
        // item as selected.
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void setupFirebaseRecyclerAdapter() {

        // Built from querySortedChild, so readResult must have run already. Each child of the
        // result node is mapped to a ResultModel.
        FirebaseRecyclerOptions<ResultModel> options = new FirebaseRecyclerOptions.Builder<ResultModel>()
                .setQuery(querySortedChild, ResultModel.class)
                .build();
        // Stops the previous adapter's listening on its query before it is replaced, so it no
        // longer receives updates.
        if (adapter != null)
            adapter.stopListening();
        adapter = new FirebaseRecyclerAdapter<ResultModel, ResultViewHolder>(options) {
            @Override
            public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView adds the row view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_result, parent, false);
                return new ResultViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final ResultViewHolder holder, int position, @NonNull final ResultModel model) {
                Log.d("mylog", "----------------------------------------------");
                Log.d("mylog", "Title : " + model.getTitle());
                holder.textViewPostTitle.setText(model.getTitle());
                holder.textViewDescription.setText(model.getDescription());
                holder.textViewPostDate.setText(model.getDate());

                final Map<String, Integer> scores = model.getScores();

                // Holders are reused, so marks rows left from an earlier binding are removed
                // before new rows are added.
                holder.linearLayoutMarksContainer.removeAllViews();
                int i = 0;
                // Color list for the text rows: MyUtils.CUSTOM_COLORS first, then four
                // ColorTemplate palettes, then holo blue. Subject i, counting from 1, uses entry
                // i-1.
                ArrayList<Integer> colors = new ArrayList<>();

                for (int c : MyUtils.CUSTOM_COLORS)
                    colors.add(c);//custom colors
                for (int c : ColorTemplate.JOYFUL_COLORS)
                    colors.add(c);
                for (int c : ColorTemplate.COLORFUL_COLORS)
                    colors.add(c);
                for (int c : ColorTemplate.LIBERTY_COLORS)
                    colors.add(c);
                for (int c : ColorTemplate.PASTEL_COLORS)
                    colors.add(c);
                colors.add(ColorTemplate.getHoloBlue());

                // Chart styling is applied again on every bind because the holder may be showing
                // an earlier row.
                setUpChart(holder);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                // Data set 0 is the max marks bar. addData places it at x = 1 with
                // MATERIAL_COLORS[0]. Subject i goes to x = i + 1 with MATERIAL_COLORS[i]. So with
                // two subjects, the bars sit at x = 1, 2 and 3.
                dataSets.add(addData(0, model.getMaxmarks(), "Max Marks"));

                String strSubjects = "", strMarks = "";
                for (Object obj : scores.keySet()) {
                    i++;
                    String subjectKey = obj.toString();
                    // Auto-unboxes the Integer from the scores map.
                    int subjectScore = scores.get(subjectKey);
                    strSubjects += subjectKey + "\n";
                    strMarks += subjectScore + " / " + model.getMaxmarks() + "\n";//real value
                    View view = inflater.inflate(R.layout.row_marks, null);
                    TextView textViewSubject = view.findViewById(R.id.textViewSubject);
                    TextView textViewMarks = view.findViewById(R.id.textViewMarks);
                    LinearLayout linearLayoutColor = view.findViewById(R.id.linearLayoutColor);
                    // The second subject gives i = 2 and takes colors.get(1). Its color bar,
                    // subject text and marks text all share that color.
                    linearLayoutColor.setBackgroundColor(colors.get(i - 1));
                    textViewSubject.setTextColor(colors.get(i - 1));
                    textViewMarks.setTextColor(colors.get(i - 1));
                    textViewSubject.setText(mapKeyName.get(subjectKey));  // maths, science
                    // A stored score of exactly 99000 becomes 0 before the marks text and the
                    // chart bar are built, so both show 0.
                    if(subjectScore == 99000){//notusedflag
                        subjectScore = 0; // display
                    }
                    textViewMarks.setText(String.valueOf(subjectScore + "/" + model.getMaxmarks()));
                    holder.linearLayoutMarksContainer.addView(view);

                    // snapSubjectStructure is set only when the subject structure exists. The
                    // adapter is set up in either case, so without it the label is the subject name.
                    String strRealSubject = snapSubjectStructure == null ? mapKeyName.get(subjectKey) : snapSubjectStructure.child("subjects").child(subjectKey).child("name").getValue(String.class);
                    // The bar's legend label is the structure's name for this key, or the
                    // mapKeyName entry when no structure snapshot was stored.
                    dataSets.add(addData(i, subjectScore, strRealSubject));
                }

                // One BarData holds all the data sets: max marks plus one per subject. Each data
                // set becomes its own legend entry.
                BarData barData = new BarData(dataSets);
                barData.setValueTextSize(10f);
                holder.horizontalBarChart.setData(barData);

                MyUtils.logThis("isGraphicalView=" + isGraphicalView);
                // Only one of the two card sections is hidden here. Neither is set back to visible
                // in this method.
                if (isGraphicalView) {
                    holder.linearLayoutMarksView.setVisibility(View.GONE);
                } else {
                    holder.linearLayoutChartView.setVisibility(View.GONE);
                }
                // ********************** Attachment
                holder.linearLayoutAttachment.removeAllViews();
                // Hidden first so a reused holder with no attachments shows none. It is made
                // visible again only when the map has entries.
                holder.linearLayoutAttachment.setVisibility(View.GONE);
                final Map<String, String> attachmentMap = model.getAttachment();
                if (attachmentMap != null && attachmentMap.size() > 0) {
                    final int totalAttachments = attachmentMap.size();
                    MyUtils.logThis("total no of attachments = " + totalAttachments);
                    holder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Each map entry is one attachment: its key is the shown name and its value is
                    // the download URL.
                    for (Object obj : attachmentMap.keySet()) {
                        String attachmentName = obj.toString();
                        final String attachmentUrl = attachmentMap.get(obj.toString());
                        MyUtils.logThis(attachmentName + " = " + attachmentUrl);
                        View view = inflater.inflate(R.layout.row_attachment, null);
                        TextView textViewAttachment = view.findViewById(R.id.textViewAttachment);
                        final ImageView imageButtonDownloadAttachment = view.findViewById(R.id.imageButtonDownloadAttachment);
                        textViewAttachment.setText(attachmentName);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission this click only asks for it. The user
                                // must tap again after granting it.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                } else {
                                    File file = new File(attachmentUrl);
                                    String fileName = file.getName();
                                    // A file name without a dot gives an empty extension. Any query part is cut off
                                    // next. For example "report.pdf?alt=media" gives
                                    // ".pdf?alt=media" and then ".pdf".
                                    int dotIndex = fileName.lastIndexOf(".");
                                    String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                                    if (extension.contains("?")) {
                                        extension = extension.substring(0, extension.indexOf("?"));
                                    }
                                    // Saved as "file " plus the current milliseconds plus the
                                    // extension, so repeated downloads of the same URL get
                                    // different names.
                                    fileName = "file " + System.currentTimeMillis() + extension;
                                    MyUtils.logThis("fileName = " + fileName);
                                    MyUtils.logThis("download url = " + attachmentUrl);
                                    Uri uri = Uri.parse(attachmentUrl);
                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    request.setDescription(getString(R.string.downloading));
                                    request.setTitle(context.getString(R.string.app_name));
                                    request.allowScanningByMediaScanner();
                                    // The system shows a notification while the download runs and
                                    // keeps it after it completes.
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // Files go into a folder named after the app string, inside Downloads.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name) + "/" + fileName);
                                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                    // enqueue hands the download to the system DownloadManager and
                                    // returns at once. The transfer runs outside this activity.
                                    manager.enqueue(request);
                                    Toast.makeText(context, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
                                    // Hides the download button in this row after it is used,
                                    // until the row is bound again.
                                    imageButtonDownloadAttachment.setVisibility(View.GONE);
                                }
                            }
                        });
                        holder.linearLayoutAttachment.addView(view);
                    }
                }
            }

            // Makes each card's chart have no description, no x axis and no right axis, with the
            // left axis starting at 0 and the legend wrapped below it. animateY grows the bars
            // over 2500 ms on each bind.
            private void setUpChart(@NonNull ResultViewHolder holder) {
                holder.horizontalBarChart.setDrawBarShadow(false);
                // MPAndroidChart draws value labels only while at most 20 values are visible.
                holder.horizontalBarChart.setMaxVisibleValueCount(20);
                holder.horizontalBarChart.setPinchZoom(false);

                Legend l = holder.horizontalBarChart.getLegend();

                l.setWordWrapEnabled(true);
                holder.horizontalBarChart.getDescription().setEnabled(false);

                Legend legend = holder.horizontalBarChart.getLegend();
                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                legend.setDrawInside(false);
                legend.setFormSize(8f);
                legend.setXEntrySpace(4f);

                XAxis xAxis = holder.horizontalBarChart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setEnabled(false);

                YAxis leftAxis = holder.horizontalBarChart.getAxisLeft();
                leftAxis.setDrawAxisLine(false);
                leftAxis.setDrawGridLines(false);
                leftAxis.setAxisMinimum(0f);

                YAxis rightAxis = holder.horizontalBarChart.getAxisRight();
                rightAxis.setEnabled(false);

                holder.horizontalBarChart.setFitBars(true);
                holder.horizontalBarChart.animateY(2500);

            }

            // Wraps one value in its own single-entry data set, so each bar gets its own color and
            // legend label. index also picks the MATERIAL_COLORS entry, so it has to stay inside
            // that array.
            private BarDataSet addData(int index, int value, String label) {
                ArrayList<BarEntry> yValsAdd = new ArrayList<>();
                yValsAdd.add(new BarEntry(index + 1f, value));

                BarDataSet set = new BarDataSet(yValsAdd, label);
                set.setColor(MyUtils.MATERIAL_COLORS[index]);
                return set;
            }
        };

        recyclerView.setAdapter(adapter);
        // The adapter starts watching querySortedChild and binds rows as the data arrives.
        adapter.startListening();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_result, menu);
        // Kept so onOptionsItemSelected can change the toggle's icon.
        menuItemSwitchView = menu.findItem(R.id.action_switch_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes to UserDashboardActivity with CLEAR_TOP, and this screen finishes.
        if (item.getItemId() == android.R.id.home) {
            Intent dashboardIntent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboardIntent);
            finish();
        } else if (id == R.id.action_switch_view) {
            // Each branch updates the icon, the in-memory flag, the LocalDB setting (read back in
            // init) and the analytics user property, then logs a "Taste" event with the new view
            // name.
            if (isGraphicalView) {
                menuItemSwitchView.setIcon(R.drawable.ic_graph);
                Toast.makeText(context, getString(R.string.switched_to_text_view), Toast.LENGTH_LONG).show();
                isGraphicalView = false;
                localDB.setResultView("normal");
                firebaseAnalytics.setUserProperty("result_view", "normal");
                Bundle bundle2 = new Bundle();
                bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
                bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "result_view");
                bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "result_view");
                firebaseAnalytics.logEvent("Taste", bundle2);
            } else {
                menuItemSwitchView.setIcon(R.drawable.ic_text);
                Toast.makeText(context, getString(R.string.switched_to_graphical_view), Toast.LENGTH_LONG).show();
                isGraphicalView = true;
                localDB.setResultView("graphical");
                firebaseAnalytics.setUserProperty("result_view", "graphical");
                Bundle bundle2 = new Bundle();
                bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "click");
                bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "graph_view");
                bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "graph_view");
                firebaseAnalytics.logEvent("Taste", bundle2);
            }
            // The adapter is rebuilt so rows bind again under the new isGraphicalView.
            setupFirebaseRecyclerAdapter();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's query listener when the activity is destroyed.
        if (adapter != null)
            adapter.stopListening();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so sign-out is acted on only while the
        // screen is visible.
        firebaseAuth.addAuthStateListener(authStateListener);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only a second back press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // FirebaseRecyclerAdapter ViewHolder
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        /**
         * References are looked up once per inflated row in the constructor, so binding does not
         * repeat findViewById.
         */
        TextView textViewPostTitle, textViewDescription, textViewPostDate;
        LinearLayout linearLayoutMarksContainer, linearLayoutParent;
        LinearLayout linearLayoutAttachment;
        LinearLayout linearLayoutMarksView, linearLayoutChartView;
        /**
         * Private, yet the enclosing activity's adapter can still reach it, because Java lets an
         * outer class access a nested class's private members.
         */
        private BarChart horizontalBarChart;
        View view;

        public ResultViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            textViewPostTitle = view.findViewById(R.id.textViewPostTitle);
            textViewDescription = view.findViewById(R.id.textViewPostDescription);
            textViewPostDate = view.findViewById(R.id.textViewPostDate);
            linearLayoutMarksContainer = view.findViewById(R.id.linearLayoutMarksContainer);
            linearLayoutParent = view.findViewById(R.id.linearLayoutParent);
            linearLayoutMarksView = view.findViewById(R.id.linearLayoutMarksView);
            linearLayoutChartView = view.findViewById(R.id.linearLayoutChartView);
            linearLayoutAttachment = view.findViewById(R.id.linearLayoutAttachment);
            horizontalBarChart = view.findViewById(R.id.horizontalBarChart);
        }
    }
}
