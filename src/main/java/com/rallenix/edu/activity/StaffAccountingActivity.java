/*
 * Shows a staff view of one student's fees: the regular fee stages of the student's course and, if
 * the student uses transport, one transport row per transport stage, each with its particulars,
 * payments, discount, fine and balance. Data is loaded from the Realtime Database in a fixed chain
 * of callbacks (student, discount category, fee structure, transport fee structure, transport
 * stoppage, stage payments, transaction details), and each step stores its snapshot in a field
 * before starting the next. renderUI runs last and turns those fields into FeeViewModel rows for
 * the FeeAdapter. Tapping a row that is not fully paid toggles its selection and updates a bottom
 * sheet with the combined total and particulars. Separately, the auth state listener reads the
 * signed-in user's record once to shape the navigation drawer.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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
import com.rallenix.edu.adapter.FeeAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.FeeStageModel;
import com.rallenix.edu.model.FeeViewModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.TransactionModel;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaffAccountingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private DrawerLayout drawer;

    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private Context context;
    private String studentKey;
    private LocalDB localDB;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    private FeeAdapter mAdapter;
    private Menu navMenu;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private TextView bottomSheetHeading;
    private TextView textViewPaymentFor;
    private TextView textViewParticulars;
    private TextView textViewName, textViewID, textViewRoll, textViewProgramme;
    private Button buttonPayNow;
    private Spinner spinnerMode;
    private StudentModel student;
    /**
     * Rows built by renderUI; adapter positions index straight into this list, so the click
     * handler reads selected rows from it.
     */
    private ArrayList<FeeViewModel> transactionList = new ArrayList<>();
    /**
     * Children of the fee structure's "stages" node; set before any transport or payment read, and
     * getDiscount also looks up stage particulars here.
     */
    private DataSnapshot feeStagesSnap;
    /**
     * Payments under transaction/byStage for this student, keyed by stage key and then transaction
     * key; each child holds amountPaid, discount, fine and date.
     */
    private DataSnapshot snapStagePayments;
    /**
     * Full transaction records under transaction/byStudent, keyed by transaction key; renderUI
     * looks up receipt number, mode, stages paid for and particulars here.
     */
    private DataSnapshot snapTransaction;
    /**
     * The "stages" child of the center's transport fee structure; it is only iterated when
     * transportFare is set.
     */
    private DataSnapshot transportFeeStagesSnap;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Fare of the student's stoppage; it stays null when the student has no stoppage, and renderUI
     * then adds no transport rows.
     */
    private Integer transportFare;

    /**
     * Names of the currently selected stages, rebuilt from scratch on every row tap.
     */
    private StringBuilder selectedStageNames = new StringBuilder();
    /**
     * Makes readUser run once per activity even though the auth listener fires again on every
     * onStart.
     */
    private Boolean authFlag = false;
    private String stoppageName;
    /**
     * The student's discount category; stays null when the student has none, which makes
     * getDiscount return 0.
     */
    private DataSnapshot discountSnap;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private TransactionModel transactionModel;
    /**
     * Kept with its listener so onDestroy can detach the persistent listener on the user record.
     */
    private DatabaseReference userRef;
    private ValueEventListener userListener;
    /**
     * Kept with its listener so onDestroy can detach the persistent listener on stage payments.
     */
    private DatabaseReference paymentsRef;
    private ValueEventListener paymentsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_collection);

        // Must run first: every later step uses the views, context, localDB, studentKey or
        // progressDialog that init assigns.
        init();

        setupNavigationDrawer();

        // Only builds the listener; it is registered in onStart and removed in onStop.
        setupAuthStateListener();

        setOnClickListeners();

        //Its about checking the internet connectivity
        MyUtils.internetStateListener(context);

        // Starts the callback chain that ends in renderUI; readUser runs independently once auth
        // reports a user.
        readStudent();

    }

    private void setOnClickListeners() {

        buttonPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "coming soon", Toast.LENGTH_LONG).show();
            }
        });

        bottomSheetHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the heading flips the sheet between expanded and collapsed; any other
                // state, such as hidden, expands it.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            }
        });

    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(context);


        // The launching intent must carry the student's profile key under "key"; every
        // student-specific path is built from it.
        Bundle bundle = getIntent().getExtras();
        studentKey = bundle.getString("key");

        firebaseAuth = FirebaseAuth.getInstance();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Shown until readUser or renderUI dismisses it; the error paths and onStop/onPause hide
        // it through MyUtils.hideProgress.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        drawer = findViewById(R.id.drawer_layout);

        bottomSheetHeading = findViewById(R.id.bottomSheetHeading);
        textViewPaymentFor = findViewById(R.id.textViewPaymentFor);
        textViewParticulars = findViewById(R.id.textViewParticulars);
        spinnerMode = findViewById(R.id.spinnerMode);

        textViewName = findViewById(R.id.textViewName);
        textViewID = findViewById(R.id.textViewID);
        textViewRoll = findViewById(R.id.textViewRoll);
        textViewProgramme = findViewById(R.id.textViewProgramme);
        buttonPayNow = findViewById(R.id.buttonPayNow);

        recyclerView = findViewById(R.id.recyclerView);
        // Fixed size lets RecyclerView skip relayout of the list itself when item contents change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));

        // Payment modes offered in the bottom sheet, in the order the spinner lists them.
        List list = new ArrayList();
        list.add("Cash");
        list.add("Cheque");
        list.add("Netbanking");
        list.add("DD");
        list.add("Other");

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMode.setAdapter(arrayAdapter);

    }

    private void setupNavigationDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A signed-out user is sent to LoginActivity and this activity finishes, so none
                // of the data reads continue to matter.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Must be set before renderUI runs, because each row stores firebaseUser's
                    // uid.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // Only the first signed-in callback starts readUser, avoiding a second
                        // persistent listener on the same record.
                        if (!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    private void readUser() {
        DatabaseReference allUserRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        // keepSynced keeps this node cached and up to date locally, so reads are served quickly
        // and offline.
        allUserRef.keepSynced(true);
        userRef = allUserRef;
        // A persistent listener: any later change to the user record re-renders the drawer.
        userListener = allUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Authorization is stored per center; when no entry exists for the current center
                // the drawer is left as it is.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    AuthorizationModel authorizationModel = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorizationModel);
                }

                // Dismissed on every update, including when no authorization exists, so a user
                // without rights is not left waiting.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readStudent() {

        DatabaseReference studentRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("student").child("profile")
                .child(studentKey);
        studentRef.keepSynced(true);
        // Single read: the profile is loaded once, and later edits do not refresh the header.
        studentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                student = dataSnapshot.getValue(StudentModel.class);
                // The model does not carry its own key, so it is copied from the snapshot key.
                student.key = dataSnapshot.getKey();

                textViewName.setText(student.getName());
                textViewID.setText(student.getId());
                textViewRoll.setText(student.getRoll());
                // The programme line joins course and batch as "Course - Batch".
                textViewProgramme.setText(student.getCourseName() + " - " + student.getBatchName());

                // The discount must be known before fee rows can be built, so the chain continues
                // only after the profile has loaded.
                readDiscount();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void readDiscount() {
        DatabaseReference studentRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("discountStudents")
                .child(studentKey);
        studentRef.keepSynced(true);
        studentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // discountStudents maps a student key to a discount category key; a missing entry
                // reads as null.
                String discountKey = dataSnapshot.getValue(String.class);
                if (discountKey == null) {
                    // No category: discountSnap stays null and every stage gets a zero discount.
                    readFeeStructure();
                } else {
                    DatabaseReference discountRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("discountCategory")
                            .child(discountKey);
                    discountRef.keepSynced(true);
                    discountRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The whole category snapshot is kept; getDiscount reads its name, on,
                            // type and particulars children.
                            discountSnap = dataSnapshot;
                            readFeeStructure();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                MyUtils.hideProgress(context, progressDialog);
            }
        });
    }

    private void readFeeStructure() {
        // The course's "fee" child holds the key of the fee structure to use, so the structure is
        // reached in two reads.
        DatabaseReference courseRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("course").child("details")
                .child(student.getCourse()).child("fee");
        courseRef.keepSynced(true);
        courseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                String feeStructureKey = dataSnapshot.getValue(String.class);
                // No fee structure assigned: the chain stops here with a message and no rows are
                // shown.
                if (feeStructureKey == null) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context, progressDialog);
                    return;
                }

                DatabaseReference feeStructureRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("feeStructure")
                        .child(feeStructureKey).child("stages");

                feeStructureRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapFeeStages) {
                        // A structure without stages also ends the chain, since renderUI iterates
                        // feeStagesSnap.
                        if (snapFeeStages.exists()) {
                            //fee structure exist for this course and batch
                            feeStagesSnap = snapFeeStages;
                            readTransportFeeStructure();
                        } else {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            MyUtils.hideProgress(context, progressDialog);
                        }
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

    private void readTransportFeeStructure() {
        DatabaseReference transportFeeStructureRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("feeStructure");
        transportFeeStructureRef.keepSynced(true);
        transportFeeStructureRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // child() of an absent node returns an empty snapshot, so a center without
                // transport stages yields no iteration rather than null.
                transportFeeStagesSnap = dataSnapshot.child("stages");
                readTransportFee();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readTransportFee() {
        DatabaseReference studentTransportRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("attendees")
                .child(studentKey);
        studentTransportRef.keepSynced(true);
        studentTransportRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The attendee entry holds the key of the student's stoppage; no entry means the
                // student does not use transport.
                String stoppageKey = dataSnapshot.child("stoppage").getValue(String.class);
                if (stoppageKey == null) {
                    // Without a stoppage transportFare stays null, so only regular fee rows are
                    // built.
                    readStudentPayments();
                } else {
                    DatabaseReference stoppageRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transport").child("stoppage")
                            .child(stoppageKey);
                    stoppageRef.keepSynced(true);
                    stoppageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Fare and name come from the stoppage record and are used for every
                            // transport stage.
                            transportFare = dataSnapshot.child("fare").getValue(Integer.class);
                            stoppageName = dataSnapshot.child("name").getValue(String.class);
                            readStudentPayments();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void readStudentPayments() {

        DatabaseReference transactionRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transaction").child("byStage")
                .child(studentKey);
        transactionRef.keepSynced(true);
        paymentsRef = transactionRef;
        // Persistent listener: each change to this student's stage payments re-reads the
        // transactions and rebuilds all rows, so selections in the bottom sheet reset.
        paymentsListener = transactionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                snapStagePayments = dataSnapshot;

                // The byStudent read is nested inside so that snapTransaction is always fresh when
                // renderUI runs after a payment change.
                DatabaseReference paymentRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("transaction").child("byStudent")
                        .child(studentKey);
                paymentRef.keepSynced(true);
                paymentRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        snapTransaction = dataSnapshot;
                        // At this point every snapshot renderUI needs has been stored by the
                        // earlier steps of the chain.
                        renderUI();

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

    /**
     * Builds one FeeViewModel per regular stage and, when a stoppage fare is known, one per
     * transport stage. For each stage, it sums the particulars and the payments in
     * snapStagePayments for that stage key, then sets the balance, the PAID or PENDING label, the
     * particulars text and the receipt URL. It then replaces the adapter and wires the selection
     * handler. It needs feeStagesSnap, snapStagePayments, snapTransaction, student and
     * firebaseUser already set.
     */
    private void renderUI() {
        //inflate the fee structure details
        transactionList = new ArrayList<>();
        for (DataSnapshot snapStage : feeStagesSnap.getChildren()) {
            String stageKey = snapStage.getKey();
            FeeViewModel feeViewModel = new FeeViewModel();
            feeViewModel.setFeeType(getResources().getString(R.string.regular_fee));
            StringBuilder particularsNameString = new StringBuilder();
            StringBuilder particularsAmountString = new StringBuilder();
            HashMap<String, Integer> particularsMap = new HashMap<>();
            int totalPaid = 0;
            int stageAmountTotal = 0;
            int amountDiscount = 0, amountFine = 0;
            // Each particular's key is its display name and its value an amount; both the display
            // strings and the map used later for selection totals are built here.
            for (DataSnapshot snapParticular : snapStage.child("particulars").getChildren()) {
                String particularsKey = snapParticular.getKey();
                int particularAmount = snapParticular.getValue(Integer.class);
                particularsMap.put(particularsKey, particularAmount);
                particularsNameString.append(particularsKey).append("\n");
                particularsAmountString.append(particularAmount).append(" INR\n");
                stageAmountTotal = stageAmountTotal + particularAmount;
            }
            // Name is read from the stage node, and the same node is also mapped to FeeStageModel
            // for the description text.
            String stageName = feeStagesSnap.child(stageKey).child("name").getValue(String.class);
            FeeStageModel feeStage = feeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

            //check if discount applied for this st2udent
            amountDiscount = getDiscount(stageKey);
            String receiptUrl = "";
            String parameters = "";
            Long date = null;

            // Once the stage has any payment, the discount and fine computed above are replaced by
            // those recorded on the payment; with several payments the last one read wins.
            for (DataSnapshot snapStagePayment : snapStagePayments.child(stageKey).getChildren()) {
                totalPaid = totalPaid + snapStagePayment.child("amountPaid").getValue(Integer.class);
                amountDiscount = snapStagePayment.child("discount").getValue(Integer.class);
                amountFine = snapStagePayment.child("fine").getValue(Integer.class);
                date = snapStagePayment.child("date").getValue(Long.class);

                String transactionKey = snapStagePayment.getKey();
                MyUtils.logThis("snapTransaction" + snapTransaction.toString());
                // Each byStage payment must have a matching byStudent transaction, since its
                // receipt number and details are read without a check.
                TransactionModel transactionModel = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                MyUtils.logThis("snapTransaction=" + snapTransaction.toString());

                String paymentKey = "Payment " + transactionModel.getReceiptNo();
                // The debit is this payment's amount. Entries with the same receipt number
                // overwrite each other in particularsMap.
                int debit = -1 * snapStagePayment.child("amountPaid").getValue(Integer.class);
                particularsMap.put(paymentKey, debit);
                particularsNameString.append("Payment " + transactionModel.getReceiptNo()).append("\n");
                particularsAmountString.append(debit).append(" INR\n");

                // Builds the comma-separated list of stages this transaction paid for, which goes
                // into the receipt parameters.
                StringBuilder paymentForStringBuilder = new StringBuilder();
                for (DataSnapshot snapPayFor : snapTransaction.child(transactionKey).child("paymentStages").getChildren()) {
                    String stageName1 = snapPayFor.getValue(String.class);
                    paymentForStringBuilder.append(stageName1).append(", ");
                }

                // The trailing ", " separator of the joined list is removed.
                if (paymentForStringBuilder.length() > 1) {
                    paymentForStringBuilder = new StringBuilder(paymentForStringBuilder.substring(0, paymentForStringBuilder.length() - 2));
                }
                // Builds a JSON-like object of the transaction's particulars, for example
                // {"Tuition":1000,"Lab":200}; the substring drops the final comma before the
                // closing brace.
                String particulars1 = "{";
                for (DataSnapshot snapParticular : snapTransaction.child(transactionKey).child("particulars").getChildren()) {
                    particulars1 = particulars1 + "\"" + snapParticular.getKey() + "\":" + snapParticular.getValue(Long.class) + ",";
                }
                particulars1 = particulars1.substring(0, particulars1.length() - 1);
                particulars1 = particulars1 + "}";
                String webUrlParameters = "amountPaid=" + transactionModel.getAmountPaid() + "&" + "name=" + student.getName() + "&" + "fatherName=" + student.getFather().getName() + "&" + "class=" + student.getCourseName() + " - " + student.getBatchName() + "&" + "studentId=" + student.getId() + "&" + "roll=" + student.getRoll() + "&" + "recipt=" + transactionModel.getReceiptNo() + "&" + "date=" + MyUtils.getFormattedDate(transactionModel.getDate()) + "&" + "paymentFor=" + paymentForStringBuilder + "&" + "mode=" + transactionModel.getPaymentMode() + "&" + "remarks=" + transactionModel.getComments() + "&" + "particulars=" + particulars1 + "&client=android";
                // Overwritten on each payment, so the receipt URL and receipt number shown refer
                // to the last payment in the loop.
                parameters = webUrlParameters;
                feeViewModel.setReceiptNo("Receipt Number : " + transactionModel.getReceiptNo());
            }
            // Discount is negative and fine positive here. Example: particulars 1000 + 500 = 1500,
            // paid 1000, discount -150, fine 0 gives 1500 - 1000 - 150 + 0 = 350 pending.
            int balance = stageAmountTotal - totalPaid + amountDiscount + amountFine;

            feeViewModel.setParticularsMap(particularsMap);

            // Uri.encode escapes the whole parameter string, including & and =, so the receipt
            // page gets it as one encoded query; with no payment the query is empty.
            receiptUrl = "https://portal.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(parameters);
            feeViewModel.setReceiptUrl(receiptUrl);

            feeViewModel.setBalance(balance);
            feeViewModel.setStageKey(stageKey);
            feeViewModel.setStageName(stageName);
            feeViewModel.setUserID(firebaseUser.getUid());

            // Only an exact zero counts as paid; an overpaid stage has a negative balance and is
            // shown as PENDING with that negative amount.
            if (balance == 0) {
                feeViewModel.setAmount("PAID " + totalPaid);
                // date is the last payment's date; it is non-null here only because a zero balance
                // normally comes from at least one payment.
                feeViewModel.setDescription("for " + feeStage.getName() + "\n" + "on " + MyUtils.getFormattedDate(date));
                feeViewModel.setComplete(true);
            } else {
                feeViewModel.setAmount("PENDING " + balance);
                feeViewModel.setDescription("for " + feeStage.getName() + "\n" + "last date " + MyUtils.getFormattedDate(feeStage.getDueDate()));
            }

            // Discount and fine are appended to the display text only; particularsMap does not
            // hold them, and the click handler adds them separately.
            if (amountDiscount != 0) {
                particularsNameString.append("Discount").append("\n");
                particularsAmountString.append(amountDiscount).append(" INR\n");
            }

            if (amountFine != 0) {
                particularsNameString.append("Fine").append("\n");
                particularsAmountString.append(amountFine).append(" INR\n");
            }

            // Removes the trailing newline left by the last appended line.
            if (particularsNameString.length() > 2) {
                particularsNameString = new StringBuilder(particularsNameString.substring(0, particularsNameString.length() - 1));
            }
            if (particularsAmountString.length() > 2) {
                particularsAmountString = new StringBuilder(particularsAmountString.substring(0, particularsAmountString.length() - 1));
            }

            feeViewModel.setDiscount(amountDiscount);
            feeViewModel.setFine(amountFine);
            feeViewModel.setParticularsNameString(particularsNameString.toString());
            feeViewModel.setParticularsAmountString(particularsAmountString.toString());
            feeViewModel.setReceiptUrl(receiptUrl);
            transactionList.add(feeViewModel);

        }

        // transportFare is only set when the student has a stoppage, so this block builds
        // transport rows only for transport users.
        if (transportFare != null) {
            //load transport fee
            for (DataSnapshot snapStageTransport : transportFeeStagesSnap.getChildren()) {
                String stageKey = snapStageTransport.getKey();
                FeeViewModel feeViewModel = new FeeViewModel();
                feeViewModel.setFeeType(getResources().getString(R.string.transport_fee));
                StringBuilder particularsNameString = new StringBuilder();
                StringBuilder particularsAmountString = new StringBuilder();
                // dueDate1 is read but the pending description uses feeStage.getDueDate() from the
                // same node.
                Long dueDate1 = transportFeeStagesSnap.child(stageKey).child("dueDate").getValue(Long.class);
                String stageName1 = "Transport " + transportFeeStagesSnap.child(stageKey).child("name").getValue(String.class);
                HashMap<String, Integer> particularsMap = new HashMap<>();
                // Each transport stage has a single particular: the stoppage fare, labelled with
                // the stoppage name.
                particularsMap.put("Transport " + stoppageName, transportFare);
                particularsNameString.append("Transport ").append(stoppageName).append("\n");
                particularsAmountString.append(transportFare).append(" INR\n");
                int totalPaid = 0;
                // Auto-unboxing is safe here because the enclosing check guarantees transportFare
                // is not null.
                int stageAmountTotal = transportFare;
                int amountDiscount = 0, amountFine = 0;
                FeeStageModel feeStage = transportFeeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

                //check if discount applied for this st2udent
                amountDiscount = getDiscount(stageKey);
                String receiptUrl = "";
                String parameters = "";
                Long date = null;

                // Transport payments are looked up in the same byStage snapshot by the transport
                // stage key, using the same rules as regular stages.
                for (DataSnapshot snapStagePayment : snapStagePayments.child(stageKey).getChildren()) {
                    totalPaid = totalPaid + snapStagePayment.child("amountPaid").getValue(Integer.class);
                    amountDiscount = snapStagePayment.child("discount").getValue(Integer.class);
                    amountFine = snapStagePayment.child("fine").getValue(Integer.class);
                    date = snapStagePayment.child("date").getValue(Long.class);
                    String transactionKey = snapStagePayment.getKey();
                    TransactionModel transactionModel = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                    String paymentKey = "Payment " + transactionModel.getReceiptNo();
                    int debit = -1 * snapStagePayment.child("amountPaid").getValue(Integer.class);
                    particularsMap.put(paymentKey, debit);
                    particularsNameString.append("Payment " + transactionModel.getReceiptNo()).append("\n");
                    particularsAmountString.append(debit).append(" INR\n");

                    StringBuilder paymentForStringBuilder = new StringBuilder();
                    for (DataSnapshot snapPayFor : snapTransaction.child(transactionKey).child("paymentStages").getChildren()) {
                        String stageName = snapPayFor.getValue(String.class);
                        paymentForStringBuilder.append(stageName).append(", ");
                    }

                    // Removes the trailing ", " from the joined stage names, as in the regular
                    // loop.
                    if (paymentForStringBuilder.length() > 1) {
                        paymentForStringBuilder = new StringBuilder(paymentForStringBuilder.substring(0, paymentForStringBuilder.length() - 2));
                    }
                    String particulars1 = "{";
                    for (DataSnapshot snapParticular : snapTransaction.child(transactionKey).child("particulars").getChildren()) {
                        particulars1 = particulars1 + "\"" + snapParticular.getKey() + "\":" + snapParticular.getValue(Long.class) + ",";
                    }
                    particulars1 = particulars1.substring(0, particulars1.length() - 1);
                    particulars1 = particulars1 + "}";
                    String webUrlParameters = "amountPaid=" + transactionModel.getAmountPaid() + "&" + "name=" + student.getName() + "&" + "fatherName=" + student.getFather().getName() + "&" + "class=" + student.getCourseName() + " - " + student.getBatchName() + "&" + "studentId=" + student.getId() + "&" + "roll=" + student.getRoll() + "&" + "recipt=" + transactionModel.getReceiptNo() + "&" + "date=" + MyUtils.getFormattedDate(transactionModel.getDate()) + "&" + "paymentFor=" + paymentForStringBuilder + "&" + "mode=" + transactionModel.getPaymentMode() + "&" + "remarks=" + transactionModel.getComments() + "&" + "particulars=" + particulars1 + "&client=android";
                    parameters = webUrlParameters;
                    feeViewModel.setReceiptNo("Receipt Number : " + transactionModel.getReceiptNo());
                }
                // Same formula as the regular rows; with getDiscount returning 0 for transport
                // stages, the discount here comes only from a recorded payment.
                int balance = stageAmountTotal - totalPaid + amountDiscount + amountFine;

                feeViewModel.setParticularsMap(particularsMap);
                receiptUrl = "https://portal.example/admin/receipt/" + localDB.getCenter() + ".html?" + Uri.encode(parameters);
                feeViewModel.setReceiptUrl(receiptUrl);

                feeViewModel.setBalance(balance);
                feeViewModel.setStageKey(stageKey);
                feeViewModel.setStageName(stageName1);
                feeViewModel.setUserID(firebaseUser.getUid());

                if (balance == 0) {
                    feeViewModel.setAmount("PAID " + totalPaid);
                    feeViewModel.setDescription("for " + feeStage.getName() + "\n" + "on " + MyUtils.getFormattedDate(date));
                    feeViewModel.setComplete(true);
                } else {
                    feeViewModel.setAmount("PENDING " + balance);
                    feeViewModel.setDescription("for " + feeStage.getName() + "\n" + "last date " + MyUtils.getFormattedDate(feeStage.getDueDate()));
                }

                if (amountDiscount != 0) {
                    particularsNameString.append("Discount").append("\n");
                    particularsAmountString.append(amountDiscount).append(" INR\n");
                }

                if (amountFine != 0) {
                    particularsNameString.append("Fine").append("\n");
                    particularsAmountString.append(amountFine).append(" INR\n");
                }

                if (particularsNameString.length() > 2) {
                    particularsNameString = new StringBuilder(particularsNameString.substring(0, particularsNameString.length() - 1));
                }
                if (particularsAmountString.length() > 2) {
                    particularsAmountString = new StringBuilder(particularsAmountString.substring(0, particularsAmountString.length() - 1));
                }

                feeViewModel.setDiscount(amountDiscount);
                feeViewModel.setFine(amountFine);
                feeViewModel.setParticularsNameString(particularsNameString.toString());
                feeViewModel.setParticularsAmountString(particularsAmountString.toString());
                feeViewModel.setReceiptUrl(receiptUrl);
                transactionList.add(feeViewModel);
            }
        }
        // A new adapter each rebuild; the true flag is passed straight to FeeAdapter and clears
        // any previous selection state.
        mAdapter = new FeeAdapter(context, transactionList, true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        progressDialog.dismiss();

        mAdapter.setOnClickListener(new FeeAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, FeeViewModel viewModel, int position) {

                // Fully paid rows cannot be selected, so they never add to the bottom sheet total.
                if (viewModel.getComplete()) {
                    MyUtils.logThis("cant select");
                } else {
                    mAdapter.toggleSelection(position);
                    ArrayList<Integer> selectedItems = mAdapter.getSelectedItems();
                    double totalBalance = 0.0;
                    // Raw map merging particulars across all selected rows: amounts with the same
                    // name are added, for example Tuition 1000 in two stages gives Tuition : 2000,
                    // and payment entries add their negative amounts.
                    HashMap particulars = new HashMap();
                    selectedStageNames = new StringBuilder();

                    int disc = 0, fine = 0;
                    // Totals are recomputed from every selected row on each tap rather than
                    // adjusted, so deselecting a row simply leaves it out.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        FeeViewModel feeViewModel1 = transactionList.get(selectedItems.get(i));
                        selectedStageNames.append(feeViewModel1.getStageName()).append(" , ");
                        totalBalance = totalBalance + feeViewModel1.getBalance();
                        disc = disc + feeViewModel1.getDiscount();
                        fine = fine + feeViewModel1.getFine();
                        HashMap<String, Integer> particulars1 = feeViewModel1.getParticularsMap();
                        Set<Map.Entry<String, Integer>> entries2 = particulars1.entrySet();
                        for (Map.Entry<String, Integer> entry : entries2) {
                            String particular = entry.getKey().toString();
                            int amount = Integer.parseInt(entry.getValue().toString());
                            if (particulars.get(particular) != null) {
                                int amount1 = (int) particulars.get(particular);
                                particulars.put(particular, amount1 + amount);
                            } else {
                                particulars.put(particular, amount);
                            }
                        }

                    }

                    // Discount and fine are summed per row and added as their own entries only
                    // when non-zero; with a negative discount sum the line shows, say, Discount :
                    // -150.
                    if (disc != 0) {
                        particulars.put("Discount", disc);
                    }
                    if (fine != 0) {
                        particulars.put("Fine", fine);
                    }
                    StringBuilder particular = new StringBuilder();
                    // HashMap iteration order is unspecified, so the particulars lines may appear
                    // in any order.
                    Set<Map.Entry<String, Integer>> entries = particulars.entrySet();
                    for (Map.Entry<String, Integer> entry : entries) {
                        particular.append(entry.getKey() + " : " + entry.getValue() + "\n");
                    }
                    if (selectedStageNames.length() > 2) {
                        selectedStageNames = new StringBuilder(selectedStageNames.substring(0, selectedStageNames.length() - 2));
                    }
                    if (particular.length() > 2) {
                        // Strips the final newline of the last particulars line.
                        particular = new StringBuilder(particular.substring(0, particular.length() - 1));
                    }
                    textViewParticulars.setText("Particulars :\n" + particular);
                    // totalBalance is a double, so the total shows with a decimal, for example
                    // "Total : 350.0".
                    bottomSheetHeading.setText("Total : " + totalBalance);
                    textViewPaymentFor.setText("Payment For : " + selectedStageNames);
                }
            }
        });
    }

    /**
     * Returns the discount for one regular fee stage as a negative whole number. An AMOUNT
     * discount either adds fixed amounts for the particulars it names, plus its "ALL" entry once,
     * or, when not on PARTICULAR, adds only its "ALL" entry. Any other type applies percentages to
     * the matching particulars. Returns 0 with no category.
     */
    private int getDiscount(String stageKey) {
        float totalDiscount = 0;
        // Transport stages are not in feeStagesSnap and get no discount.
        if (discountSnap == null || !feeStagesSnap.child(stageKey).exists()) {
            totalDiscount = 0;
        } else {
            String discountName = discountSnap.child("name").getValue(String.class);
            String discountOn = discountSnap.child("on").getValue(String.class);
            String discountType = discountSnap.child("type").getValue(String.class);
            DataSnapshot snapDiscountParticulars = discountSnap.child("particulars");

            DataSnapshot snapFeeStageParticulars = feeStagesSnap.child(stageKey).child("particulars");

            // Category type and on fields must exist whenever a category is assigned, since equals
            // is called on them directly.
            if (discountType.equals("AMOUNT")) {
                if (discountOn.equals("PARTICULAR")) {
                    // The "ALL" amount is added once per stage, not once per particular, and only
                    // if the stage has at least one particular. Example: particulars Tuition 1000
                    // and Lab 200 with discount entries Tuition 100 and ALL 50 give 100 + 50 =
                    // 150, returned as -150.
                    boolean flagAll = false;
                    for (DataSnapshot snapFeeParticular : snapFeeStageParticulars.getChildren()) {
                        String paticularName = snapFeeParticular.getKey();
                        int particularAmount = snapFeeParticular.getValue(Integer.class);
                        for (DataSnapshot snapDiscountParticular : snapDiscountParticulars.getChildren()) {
                            if (snapDiscountParticular.getKey().equals(paticularName)) {
                                totalDiscount = totalDiscount + snapDiscountParticular.getValue(Integer.class);
                            }
                            if (snapDiscountParticular.getKey().equals("ALL") && !flagAll) {
                                flagAll = true;
                                totalDiscount = totalDiscount + snapDiscountParticular.getValue(Integer.class);
                            }
                        }
                    }
                } else {
                    //discount on all
                    for (DataSnapshot snapDiscountParticular : snapDiscountParticulars.getChildren()) {
                        // Only the "ALL" entry counts here; named particular entries are ignored.
                        if (snapDiscountParticular.getKey().equals("ALL")) {
                            totalDiscount = totalDiscount + snapDiscountParticular.getValue(Integer.class);
                        }
                    }
                }
            }
            // percentage of all
            else {
                // Percentage discounts have no "ALL" handling; only particulars named in both the
                // stage and the category are discounted.
                for (DataSnapshot snapFeeParticular : snapFeeStageParticulars.getChildren()) {
                    String paticularName = snapFeeParticular.getKey();
                    int particularAmount = snapFeeParticular.getValue(Integer.class);
                    for (DataSnapshot snapDiscountParticular : snapDiscountParticulars.getChildren()) {
                        if (snapDiscountParticular.getKey().equals(paticularName)) {
                            // The percentage applies to each particular separately, and the total
                            // is rounded once at the end. Example: 1000 at 10% adds 100, then 333
                            // at 10% adds 33.3, giving a total of 133.3 and a discount of 133.
                            float percentageValue = (float) particularAmount * snapDiscountParticular.getValue(float.class) / 100;
                            totalDiscount = totalDiscount + percentageValue;
                        }
                    }
                }
            }
        }
        // The sign flip is what makes this a deduction in the balance sum.
        return -1 * Math.round(totalDiscount);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is handled by MyUtils; the drawer closes afterwards whatever item was chosen.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering makes the listener fire with the current auth state, which is what triggers
        // the sign-in check and the first readUser.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the progress dialog from outliving the visible activity.
        MyUtils.hideProgress(context, progressDialog);
        // Removed while stopped so a sign-out in the background does not start LoginActivity; it
        // fires again on the next onStart.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        MyUtils.hideProgress(context, progressDialog);
        // Glide requests are paused while the activity is not in the foreground and resumed in
        // onResume.
        Glide.with(context).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        // Only the two persistent listeners need removal; the single-value reads detach themselves
        // after one callback.
        if (userRef != null && userListener != null) {
            userRef.removeEventListener(userListener);
        }
        if (paymentsRef != null && paymentsListener != null) {
            paymentsRef.removeEventListener(paymentsListener);
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first, so back does not leave the activity while the drawer is
        // showing.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            super.onBackPressed();
        }
    }
}
