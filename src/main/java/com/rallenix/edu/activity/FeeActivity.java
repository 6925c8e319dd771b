/*
 * Shows a student's fee stages with paid or pending balances and starts an online payment for the
 * stages the user picks. The regular stages come from the course's fee structure, and transport
 * stages are added when the student has a stoppage fare. Data loads through a chain of Firebase
 * Realtime Database reads: readStudent, readDiscount, readFeeStructure, readTransportFeeStructure,
 * readTransportFee and readStudentPayments. Each callback stores a snapshot in a field and calls
 * the next step, and the last step ends in renderUI, which rebuilds transactionList and the
 * adapter. Item clicks rebuild the bottom-sheet totals and selectedStageNames, which the pay
 * button reads when it writes a transaction map and opens ProcessPayment.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.adapter.FeeAdapter;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.FeeStageModel;
import com.rallenix.edu.model.FeeViewModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.TransactionModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Set to this activity in init; used as the context for dialogs, toasts, intents and the
     * adapter.
     */
    private Context context;
    /**
     * Supplies the default student key and center key that every database path in this class is
     * built from.
     */
    private LocalDB localDB;

    private Button buttonPayNow;
    /**
     * Bottom-sheet views that show the running total, the particulars and the stage names of the
     * current selection.
     */
    private TextView bottomSheetHeading, textViewParticulars ,textViewPaymentFor;
    private BottomSheetBehavior bottomSheetBehavior;
    private RecyclerView recyclerView;

    /**
     * Rows in display order: regular stages first, then transport stages. Adapter selection
     * positions index into this list, and renderUI replaces it with a new list on every render.
     */
    private ArrayList<FeeViewModel> transactionList = new ArrayList<>();
    /**
     * Stays null until the first renderUI completes; the pay button returns early while it is
     * null.
     */
    private FeeAdapter mAdapter;

    private Toolbar toolbar;
    private DrawerLayout drawer;

    /**
     * Shown in init and kept up through the whole read chain; it is dismissed at the end of
     * renderUI or by any failure callback.
     */
    private ProgressDialog progressDialog;

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Filled by the auth state listener once a signed-in user is seen; read by the pay button and
     * by renderUI for user ids.
     */
    private FirebaseUser firebaseUser;

    /**
     * Both are set only when the student has a stoppage; renderUI adds transport rows only while
     * transportFare is non-null.
     */
    private String stoppageName;
    private Integer transportFare;

    /**
     * Rebuilt on every list item click and shown in the payment confirmation message, so it always
     * matches the latest selection.
     */
    private StringBuilder selectedStageNames = new StringBuilder();
    private TransactionModel transactionModel;

    /**
     * Snapshots cached by the read chain for renderUI and getDiscount. discountSnap stays null
     * when the student has no discount category.
     */
    private DataSnapshot feeStagesSnap, snapStagePayments, snapTransaction, discountSnap, transportFeeStagesSnap;
    private StudentModel student;

    /**
     * Flipped to true the first time the auth listener sees a signed-in user.
     */
    private Boolean authFlag = false;

    /**
     * The reference and listener are kept so onDestroy can detach the continuous byStage listener.
     */
    private DatabaseReference stagePaymentsRef;
    private ValueEventListener stagePaymentsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters. init must run first because the later steps use its views, localDB
        // and progressDialog. setupAuthStateListener creates firebaseAuth before onStart attaches
        // the listener, and readStudent starts the asynchronous read chain.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_fee_list);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        setOnClickListeners();
        readStudent();
        MyUtils.internetStateListener(context);
    }

    /**
     * Binds the views, marks payment data as seen in localDB and shows the loading dialog that the
     * read chain later dismisses.
     */
    private void init()
    {
        context = FeeActivity.this;

        localDB = new LocalDB(context);
        localDB.setNewDataSeen("payment");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        bottomSheetHeading = findViewById(R.id.bottomSheetHeading);
        textViewPaymentFor = findViewById(R.id.textViewPaymentFor);
        textViewParticulars = findViewById(R.id.textViewParticulars);
        buttonPayNow = findViewById(R.id.buttonPayNow);

        // The student-details and options cards are hidden because this screen shows only the fee
        // list and the bottom sheet.
        CardView cardViewStudentDetails = findViewById(R.id.cardViewStudentDetails);
        cardViewStudentDetails.setVisibility(View.GONE);

        CardView cardViewOptions = findViewById(R.id.cardViewOptions);
        cardViewOptions.setVisibility(View.GONE);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));

        recyclerView = findViewById(R.id.recyclerView);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(FeeActivity.this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setOnClickListeners()
    {
        buttonPayNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Online payment is offered for one hard-coded center code only; any other center
                // gets a toast and nothing is written.
                if (!localDB.getDefaultStudentCenter().equals("NOORUL"))
                {
                    Toast.makeText(context, "online payment unavailable for this institute", Toast.LENGTH_LONG).show();
                    return;
                }

                // No rows have been rendered yet, so there is nothing to pay for.
                if (mAdapter == null)
                    return;

                transactionModel = new TransactionModel();
                final ArrayList<Integer> selectedItems = mAdapter.getSelectedItems();

                // An empty selection writes nothing and only shows a toast.
                if (selectedItems.isEmpty())
                {
                    Toast.makeText(context, "select at least 1 pending stage for payment", Toast.LENGTH_LONG).show();
                }

                else
                {
                    DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url));
                    // This reference is used only to generate a push key. push().getKey() creates
                    // a unique, time-ordered key on the client without writing anything.
                    DatabaseReference transactionRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid());

                    final String transactionKey = transactionRef.push().getKey();

                    transactionModel.setPaymentMode("Online");

                    long milisDate = System.currentTimeMillis();
                    transactionModel.setDate(milisDate);
                    // The receipt number on the model is the four characters at indexes 4 to 7 of
                    // the decimal millisecond string.
                    transactionModel.setReceiptNo((milisDate + "").substring(4, 8));

                    // A second timestamp shared by the byAll entry and every byStage entry of this
                    // transaction.
                    Long creationDate = new GregorianCalendar().getTimeInMillis();

                    // particulars sums amounts by particular name across the selected stages.
                    // paymentFor maps each stage key to its display name. byStageMap maps stageKey
                    // to transactionKey to the per-stage record.
                    HashMap<String, Integer> particulars = new HashMap<>();
                    HashMap<String, String> paymentFor = new HashMap<>();
                    HashMap<String, HashMap<String, HashMap<String, Object>>> byStageMap = new HashMap<>();

                    int amountPaid = 0;
                    int totalDiscount = 0;

                    // Each selected position indexes transactionList, the same list the adapter
                    // shows.
                    for (int i = 0; i < selectedItems.size(); i++)
                    {
                        final FeeViewModel feeViewModel = transactionList.get(selectedItems.get(i));

                        MyUtils.logThis("paying for stage = " + feeViewModel.getStageName());

                        // The balance already includes the stage's negative discount and any fine
                        // (see renderUI), so amountPaid is the net amount due. For example, 1000
                        // of particulars with a discount of -100 gives a balance of 900.
                        amountPaid += feeViewModel.getBalance();
                        // getDiscount returns zero or a negative number. It is recomputed here
                        // from the discount category, not read from the row.
                        int discount = getDiscount(feeViewModel.getStageKey());
                        totalDiscount += discount;

                        paymentFor.put(feeViewModel.getStageKey(), feeViewModel.getStageName());

                        for (Iterator<Map.Entry<String, Object>> it = feeViewModel.getParticularsMap().entrySet().iterator(); it.hasNext(); )
                        {
                            Map.Entry<String, Object> pair = it.next();

                            String key = pair.getKey().toString();
                            // Values are parsed from their string form because the map holds
                            // Objects. The map also holds the negative "Payment <receipt>" entries
                            // added by renderUI, so earlier partial payments offset the totals.
                            // For example, two selected stages with "Tuition" 500 each give
                            // Tuition = 1000.
                            int value = Integer.parseInt(pair.getValue().toString());

                            if (particulars.get(key) != null)
                                particulars.put(key, Integer.parseInt(particulars.get(key).toString()) + value);

                            else
                                particulars.put(key, value);
                        }

                        HashMap<String, Object> byStageSpecificStageMap = new HashMap<>();
                        // The per-stage record stores that stage's balance as its paid amount and
                        // its own discount. Fine is always 0 for online payments.
                        byStageSpecificStageMap.put("amountPaid", feeViewModel.getBalance());
                        byStageSpecificStageMap.put("date", creationDate);
                        byStageSpecificStageMap.put("discount", discount);
                        byStageSpecificStageMap.put("fine", 0);

                        HashMap<String, HashMap<String, Object>> byStageStageMap = new HashMap<>();
                        // Each stage gets a one-entry map keyed by the new transaction key, which
                        // matches the byStage shape that renderUI reads back.
                        byStageStageMap.put(transactionKey, byStageSpecificStageMap);

                        byStageMap.put(feeViewModel.getStageKey(), byStageStageMap);
                    }

                    HashMap<String, Object> byAllMap = new HashMap<>();
                    byAllMap.put("amountPaid", amountPaid);
                    byAllMap.put("forStudent", localDB.getDefaultStudent());
                    byAllMap.put("comments", "");
                    byAllMap.put("createdBy", firebaseUser.getUid());
                    byAllMap.put("date", creationDate);
                    // This receipt number is the first eight characters of creationDate's string.
                    // It is not the value set on transactionModel above.
                    byAllMap.put("receiptNo", (creationDate + "").substring(0, 8));
                    byAllMap.put("discount", totalDiscount);
                    byAllMap.put("fine", 0);

                    //add discount if not 0
                    if (totalDiscount != 0)
                        particulars.put("Discount", totalDiscount);

                    byAllMap.put("particulars", particulars);
                    byAllMap.put("paymentMode", "Online");
                    byAllMap.put("paymentStages", paymentFor);

                    // The node written under transaction/initiated/<uid>/<transactionKey> holds a
                    // byAll summary and a byStage breakdown.
                    final HashMap<String, Object> finalTransactionMap = new HashMap<>();
                    finalTransactionMap.put("byAll", byAllMap);
                    finalTransactionMap.put("byStage", byStageMap);

                    transactionModel.setAmountPaid(amountPaid);

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                    builder.setTitle("Confirm Payment");

                    final int payableAmount = amountPaid;
                    // selectedStageNames comes from the item click listener in renderUI, not from
                    // this loop; both read the same selection, so they match.
                    builder.setMessage("are you sure you want to pay " + payableAmount + " INR for " + selectedStageNames);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The progress dialog is shown again until the write succeeds or
                            // fails.
                            progressDialog.show();

                            DatabaseReference feeTransactionInitiatedRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("initiated").child(firebaseUser.getUid()).child(transactionKey);
                            MyUtils.logThis("finalTransactionMap=" + finalTransactionMap.toString());

                            // setValue replaces whatever is at the pushed key with the full map in
                            // one write.
                            feeTransactionInitiatedRef.setValue(finalTransactionMap)
                                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                    {
                                        @Override
                                        public void onSuccess(Void aVoid)
                                        {
                                            // ProcessPayment is opened only after the initiated
                                            // record is saved. It receives a payment URL carrying
                                            // the transaction key and amount, and also the key and
                                            // the amount under the "otpCode" extra.
                                            Intent myIntent = new Intent(context, ProcessPayment.class);
                                            myIntent.putExtra("URL", "https://payments.example/pay.php?referenceno=" + transactionKey + "&amount=" + payableAmount);
                                            myIntent.putExtra("key", transactionKey);
                                            myIntent.putExtra("otpCode", payableAmount + "");
                                            progressDialog.dismiss();
                                            context.startActivity(myIntent);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure(Exception e)
                                        {
                                            // On failure no payment screen opens; the user sees a
                                            // generic error and can retry, which pushes a new key.
                                            progressDialog.dismiss();
                                            Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling writes nothing, and the pushed key is discarded.
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
        });


        // Tapping the heading toggles the sheet. Any state other than expanded, such as collapsed
        // or dragging, goes to expanded.
        bottomSheetHeading.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                else
                {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * Reads the profile of localDB's default student once and stores it in student with its key.
     * The rest of the chain needs student.getCourse() and the profile fields used in receipt
     * queries.
     */
    private void readStudent()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference studentRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("student").child("profile").child(localDB.getDefaultStudent());
        // keepSynced keeps this path cached locally, so later single reads can be answered from
        // the synced copy even offline.
        studentRef.keepSynced(true);

        studentRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                student = dataSnapshot.getValue(StudentModel.class);
                student.key = dataSnapshot.getKey();

                // The next step starts only after the profile has arrived, because
                // readFeeStructure dereferences student.
                readDiscount();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // On a failed read the chain stops here: the loading dialog is hidden, the error
                // is shown, and no list is rendered.
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Looks up the student's discount category key under discountStudents and loads that category
     * into discountSnap when there is one. Either way it moves on to readFeeStructure.
     */
    private void readDiscount()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference studentDiscountRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("discountStudents").child(localDB.getDefaultStudent());
        studentDiscountRef.keepSynced(true);

        studentDiscountRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                String discountKey = dataSnapshot.getValue(String.class);

                // No category key means no discount: discountSnap stays null and getDiscount
                // returns 0 for every stage.
                if (discountKey == null)
                {
                    readFeeStructure();
                }

                else
                {
                    DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
                    DatabaseReference discountRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("discountCategory").child(discountKey);
                    discountRef.keepSynced(true);

                    discountRef.addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // The whole category node is kept; getDiscount reads its name, on,
                            // type and particulars children.
                            discountSnap = dataSnapshot;
                            readFeeStructure();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            MyUtils.hideProgress(context,progressDialog);
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finds the fee structure key stored on the student's course, then caches that structure's
     * stages in feeStagesSnap.
     */
    private void readFeeStructure()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference courseFeeRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("course").child("details").child(student.getCourse()).child("fee");
        courseFeeRef.keepSynced(true);

        courseFeeRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                String feeStructureKey = dataSnapshot.getValue(String.class);
                // A course without a fee structure ends the chain with a "nothing to show"
                // message; no rows are built.
                if (feeStructureKey == null)
                {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    MyUtils.hideProgress(context,progressDialog);
                    return;
                }

                DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
                DatabaseReference feeStageRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("feeStructure").child(feeStructureKey).child("stages");

                feeStageRef.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        // A structure without stages also ends the chain, so renderUI never runs
                        // on a missing feeStagesSnap.
                        if (!dataSnapshot.exists())
                        {
                            Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                            MyUtils.hideProgress(context,progressDialog);
                            return;
                        }

                        feeStagesSnap = dataSnapshot;
                        readTransportFeeStructure();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        MyUtils.hideProgress(context,progressDialog);
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Caches the center's transport fee stages. If the node has no "stages" child, the cached
     * snapshot has no children and the transport loop in renderUI adds nothing.
     */
    private void readTransportFeeStructure()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference transportFeeStructureRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("feeStructure");
        transportFeeStructureRef.keepSynced(true);

        transportFeeStructureRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                transportFeeStagesSnap = dataSnapshot.child("stages");
                readTransportFee();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the stoppage assigned to the student and, when there is one, loads its fare and name.
     * Both branches continue to readStudentPayments.
     */
    private void readTransportFee()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference transportAttendeesRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("attendees").child(localDB.getDefaultStudent());
        transportAttendeesRef.keepSynced(true);

        transportAttendeesRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                String stoppageKey = dataSnapshot.child("stoppage").getValue(String.class);

                // A student without a stoppage keeps transportFare null, so renderUI skips
                // transport stages.
                if (stoppageKey == null)
                {
                    readStudentPayments();
                }

                else
                {
                    DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
                    DatabaseReference transportFareRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transport").child("stoppage").child(stoppageKey);
                    transportFareRef.keepSynced(true);

                    transportFareRef.addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // The fare becomes the single particular of every transport stage row.
                            transportFare = dataSnapshot.child("fare").getValue(Integer.class);
                            stoppageName = dataSnapshot.child("name").getValue(String.class);
                            readStudentPayments();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            MyUtils.hideProgress(context,progressDialog);
                            Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Attaches a continuous listener on transaction/byStage/<student>. Each change re-reads the
     * byStudent transactions and calls renderUI, so the list updates when a payment is recorded.
     */
    private void readStudentPayments()
    {
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
        DatabaseReference transactionRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byStage").child(localDB.getDefaultStudent());
        transactionRef.keepSynced(true);
        // The reference and listener are saved so onDestroy can detach this listener, which would
        // otherwise keep firing after the screen closes.
        stagePaymentsRef = transactionRef;

        stagePaymentsListener = transactionRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Payment records per stage, keyed stageKey, then transactionKey, then
                // {amountPaid, discount, fine, date}.
                snapStagePayments = dataSnapshot;

                DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url));
                DatabaseReference allTransactionRef = mFirebaseDatabase.child("center").child(localDB.getDefaultStudentCenter()).child("transaction").child("byStudent").child(localDB.getDefaultStudent());
                allTransactionRef.keepSynced(true);

                // The full transaction records are read once per byStage change; a change in
                // byStudent alone does not trigger a re-render.
                allTransactionRef.addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        snapTransaction = dataSnapshot;
                        renderUI();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        MyUtils.hideProgress(context,progressDialog);
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                MyUtils.hideProgress(context,progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds one FeeViewModel per stage, first the regular stages in feeStagesSnap order and then
     * the transport stages, and then installs a fresh adapter. Each row's balance is the
     * particulars total minus payments, plus discount and fine. It also builds a receipt URL from
     * the stage's last recorded payment.
     */
    private void renderUI()
    {
        transactionList = new ArrayList<>();

        //traverse stages
        for (DataSnapshot oSnap : feeStagesSnap.getChildren())
        {
            String stageKey = oSnap.getKey();

            FeeViewModel feeViewModel = new FeeViewModel();
            // The fee type label marks regular rows; transport rows use the transport label.
            feeViewModel.setFeeType(getResources().getString(R.string.regular_fee));

            HashMap<String, Object> particularsMap = new HashMap<>();

            StringBuilder particularsName = new StringBuilder();
            StringBuilder particularsAmount = new StringBuilder();
            String receiptQuery = "";

            //calculate total of particulars
            int totalStageParticulars = 0;

            // Each particular child is a name-to-integer amount pair. It goes into the map used
            // for payment totals, into the display text and into the stage total.
            for (DataSnapshot oPsnap : oSnap.child("particulars").getChildren())
            {
                String key = oPsnap.getKey();
                Integer value = oPsnap.getValue(Integer.class);

                particularsMap.put(key, value);
                particularsName.append(key).append("\n");
                particularsAmount.append(value).append(" INR\n");

                totalStageParticulars += value;
            }

            String stageName = feeStagesSnap.child(stageKey).child("name").getValue(String.class);
            // The whole stage node is mapped to FeeStageModel for its name and due date.
            FeeStageModel feeStageModel = feeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

            // The starting discount comes from the student's category. Any recorded payment
            // overwrites discount, fine and date with its own values, so the last payment iterated
            // wins.
            int discount = getDiscount(stageKey);
            int amountPaid = 0, fine = 0;
            Long date = null;

            //calculate paid
            for (DataSnapshot oPaysnap : snapStagePayments.child(stageKey).getChildren())
            {
                // amountPaid sums every payment for this stage, while discount and fine are
                // replaced rather than summed.
                amountPaid += oPaysnap.child("amountPaid").getValue(Integer.class);
                discount = oPaysnap.child("discount").getValue(Integer.class);
                fine = oPaysnap.child("fine").getValue(Integer.class);
                date = oPaysnap.child("date").getValue(Long.class);

                String transactionKey = oPaysnap.getKey();

                MyUtils.logThis("snapTransaction="+snapTransaction.toString());

                // The matching byStudent transaction supplies the receipt number, date, mode and
                // comments for the row and its receipt.
                TransactionModel partialTransaction = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                int payment = oPaysnap.child("amountPaid").getValue(Integer.class);
                // Payments are stored as negative particulars keyed by receipt number. Two
                // payments with the same receipt number share one map entry holding the later
                // amount, while the text lists both.
                particularsMap.put("Payment " + partialTransaction.getReceiptNo(), -payment);
                particularsName.append("Payment " + partialTransaction.getReceiptNo()).append("\n");
                particularsAmount.append(-payment).append(" INR\n");

                //get stage names for invoice
                StringBuilder paymentForNames = new StringBuilder();
                for (DataSnapshot oSnapFor : snapTransaction.child(transactionKey).child("paymentStages").getChildren())
                {
                    paymentForNames.append(oSnapFor.getValue(String.class)).append(", ");
                }

                // Drops the trailing ", " from the joined stage names. With no stage names the
                // builder stays empty.
                if (paymentForNames.length() > 1)
                {
                    paymentForNames = new StringBuilder(paymentForNames.substring(0, paymentForNames.length() - 2));
                }

                //get particulars for invoice
                String particularsJson = "{";
                for (DataSnapshot oSnapFor : snapTransaction.child(transactionKey).child("particulars").getChildren())
                {
                    particularsJson += "\"" + oSnapFor.getKey() + "\":" + oSnapFor.getValue(Long.class) + ",";
                }
                // Replaces the trailing comma with the closing brace. With no particulars the "{"
                // is dropped as well and the result is just "}".
                particularsJson = particularsJson.substring(0, particularsJson.length() - 1) + "}";

                MyUtils.logThis("payment date = " + MyUtils.getFormattedDate(partialTransaction.getDate()) + " , " + partialTransaction.getDate());

                //generate invoice query
                StringBuilder queryParameters = new StringBuilder();

                // Receipt fields are appended unescaped. The finished string is later passed whole
                // through Uri.encode, which also escapes '&' and '=', so it is added to the URL as
                // one encoded block.
                queryParameters.append("amountPaid=").append(partialTransaction.getAmountPaid());
                queryParameters.append("&name=").append(student.getName());
                queryParameters.append("&fatherName=").append(student.getFather().getName());
                queryParameters.append("&class=").append(student.getCourseName()).append(" - ").append(student.getBatchName());
                queryParameters.append("&studentId=").append(student.getId());
                queryParameters.append("&roll=").append(student.getRoll());
                queryParameters.append("&recipt=").append(partialTransaction.getReceiptNo());

                String paymentDate = MyUtils.getFormattedDate(partialTransaction.getDate());

                queryParameters.append("&date=").append(paymentDate);
                queryParameters.append("&paymentFor=").append(paymentForNames);
                queryParameters.append("&mode=").append(partialTransaction.getPaymentMode());
                queryParameters.append("&remarks=").append(partialTransaction.getComments());
                queryParameters.append("&particulars=").append(particularsJson);
                queryParameters.append("&client=android");

                // Each payment overwrites receiptQuery and the receipt number, so the row's
                // receipt describes the last payment iterated. With no payments the query stays
                // empty.
                receiptQuery = queryParameters.toString();
                feeViewModel.setReceiptNo("Receipt Number : " + partialTransaction.getReceiptNo());
            }

            // For example, particulars 1000, a category discount of -100 and one payment of 900
            // recorded with discount -100 and fine 0 give 1000 - 900 - 100 + 0 = 0.
            int balance = totalStageParticulars - amountPaid + discount + fine;

            feeViewModel.setParticularsMap(particularsMap);
            String receiptUrl = "https://receipts.example/admin/receipt/" + localDB.getDefaultStudentCenter() + ".html?" + Uri.encode(receiptQuery);
            feeViewModel.setReceiptUrl(receiptUrl);
            feeViewModel.setBalance(balance);
            feeViewModel.setStageKey(stageKey);
            feeViewModel.setStageName(stageName);
            feeViewModel.setUserID(firebaseUser.getUid());

            // A stage counts as paid only when its balance is 0 and it has a non-zero total, so a
            // stage with no particulars still shows "PENDING 0". Only paid rows are marked
            // complete, which blocks them from selection.
            if (balance == 0 && totalStageParticulars != 0)
            {
                feeViewModel.setAmount("PAID " + amountPaid);
                // The paid date is the date of the last payment iterated.
                feeViewModel.setDescription("for " + feeStageModel.getName() + "\n" + "on " + MyUtils.getFormattedDate(date));
                feeViewModel.setComplete(true);
            }
            else
            {
                feeViewModel.setAmount("PENDING " + balance);
                feeViewModel.setDescription("for " + feeStageModel.getName() + "\n" + "last date " + MyUtils.getFormattedDate(feeStageModel.getDueDate()));
            }

            // Discount and fine appear only in the display text here. The pay button adds the
            // discount to its particulars map separately.
            if (discount != 0)
            {
                particularsName.append("Discount").append("\n");
                particularsAmount.append(discount).append(" INR\n");
            }

            if (fine != 0)
            {
                particularsName.append("Fine").append("\n");
                particularsAmount.append(fine).append(" INR\n");
            }

            // Removes the final newline from each column. The guard leaves empty or near-empty
            // builders untouched.
            if (particularsName.length() > 2)
                particularsName = new StringBuilder(particularsName.substring(0, particularsName.length() - 1));

            if (particularsAmount.length() > 2)
                particularsAmount = new StringBuilder(particularsAmount.substring(0, particularsAmount.length() - 1));

            feeViewModel.setDiscount(discount);
            feeViewModel.setFine(fine);
            feeViewModel.setParticularsNameString(particularsName.toString());
            feeViewModel.setParticularsAmountString(particularsAmount.toString());
            feeViewModel.setReceiptUrl(receiptUrl);

            // The row's index in transactionList is the adapter position used by selection.
            transactionList.add(feeViewModel);
        }

        // Transport rows exist only when a stoppage fare was loaded in readTransportFee.
        if (transportFare != null)
        {
            //traverse stages
            for (DataSnapshot oSnap : transportFeeStagesSnap.getChildren())
            {
                String stageKey = oSnap.getKey();

                FeeViewModel transportModel = new FeeViewModel();
                transportModel.setFeeType(getResources().getString(R.string.transport_fee));

                StringBuilder particularsName = new StringBuilder();
                StringBuilder particularsAmount = new StringBuilder();
                String receiptQuery = "";

                //calculate total of particulars
                int totalStageParticulars = 0;

                Long dueDate = transportFeeStagesSnap.child(stageKey).child("dueDate").getValue(Long.class);
                // Transport stage names get a "Transport " prefix so they can be told apart from
                // regular stages in the list and in payment records.
                String stageName = "Transport " + transportFeeStagesSnap.child(stageKey).child("name").getValue(String.class);

                HashMap<String, Object> particularsMap = new HashMap<>();
                // Each transport stage has exactly one particular, the stoppage fare, so its total
                // equals the fare.
                particularsMap.put("Transport " + stoppageName, transportFare);
                particularsName.append("Transport " + stoppageName).append("\n");
                particularsAmount.append(transportFare).append(" INR\n");
                totalStageParticulars += transportFare;

                //get stage model
                FeeStageModel feeStageModel = transportFeeStagesSnap.child(stageKey).getValue(FeeStageModel.class);

                // getDiscount returns 0 for any key that is not a regular fee stage, so a
                // transport stage gets a category discount only if its key also appears in
                // feeStagesSnap.
                int discount = getDiscount(stageKey);
                int amountPaid = 0, fine = 0;
                Long date = null;

                //calculate paid
                for (DataSnapshot oPaysnap : snapStagePayments.child(stageKey).getChildren())
                {
                    amountPaid += oPaysnap.child("amountPaid").getValue(Integer.class);
                    discount = oPaysnap.child("discount").getValue(Integer.class);
                    fine = oPaysnap.child("fine").getValue(Integer.class);
                    date = oPaysnap.child("date").getValue(Long.class);

                    String transactionKey = oPaysnap.getKey();
                    TransactionModel partialTransaction = snapTransaction.child(transactionKey).getValue(TransactionModel.class);
                    int payment = oPaysnap.child("amountPaid").getValue(Integer.class);
                    particularsMap.put("Payment " + partialTransaction.getReceiptNo(), -payment);
                    particularsName.append("Payment " + partialTransaction.getReceiptNo()).append("\n");
                    particularsAmount.append(-payment).append(" INR\n");

                    //get stage names for invoice
                    StringBuilder paymentForNames = new StringBuilder();
                    for (DataSnapshot oSnapFor : snapTransaction.child(transactionKey).child("paymentStages").getChildren())
                    {
                        paymentForNames.append(oSnapFor.getValue(String.class)).append(", ");
                    }

                    if (paymentForNames.length() > 1)
                    {
                        paymentForNames = new StringBuilder(paymentForNames.substring(0, paymentForNames.length() - 2));
                    }

                    //get particulars for invoice
                    String particularsJson = "{";
                    for (DataSnapshot oSnapFor : snapTransaction.child(transactionKey).child("particulars").getChildren())
                    {
                        particularsJson += "\"" + oSnapFor.getKey() + "\":" + oSnapFor.getValue(Long.class) + ",";
                    }
                    particularsJson = particularsJson.substring(0, particularsJson.length() - 1) + "}";

                    //generate invoice query
                    StringBuilder queryParameters = new StringBuilder();

                    queryParameters.append("amountPaid=").append(partialTransaction.getAmountPaid());
                    queryParameters.append("&name=").append(student.getName());
                    queryParameters.append("&fatherName=").append(student.getFather().getName());
                    queryParameters.append("&class=").append(student.getCourseName()).append(" - ").append(student.getBatchName());
                    queryParameters.append("&studentId=").append(student.getId());
                    queryParameters.append("&roll=").append(student.getRoll());
                    queryParameters.append("&recipt=").append(partialTransaction.getReceiptNo());

                    String paymentDate = MyUtils.getFormattedDate(partialTransaction.getDate());

                    queryParameters.append("&date=").append(paymentDate);
                    queryParameters.append("&paymentFor=").append(paymentForNames);
                    queryParameters.append("&mode=").append(partialTransaction.getPaymentMode());
                    queryParameters.append("&remarks=").append(partialTransaction.getComments());
                    queryParameters.append("&particulars=").append(particularsJson);
                    queryParameters.append("&client=android");

                    receiptQuery = queryParameters.toString();
                    transportModel.setReceiptNo("Receipt Number : " + partialTransaction.getReceiptNo());
                }

                // The same balance formula as regular stages. With a fare of 500 and no payments,
                // the balance is 500 and the row shows "PENDING 500".
                int balance = totalStageParticulars - amountPaid + discount + fine;

                transportModel.setParticularsMap(particularsMap);
                String receiptUrl = "https://receipts.example/admin/receipt/" + localDB.getDefaultStudentCenter() + ".html?" + Uri.encode(receiptQuery);
                transportModel.setReceiptUrl(receiptUrl);
                transportModel.setBalance(balance);
                transportModel.setStageKey(stageKey);
                transportModel.setStageName(stageName);
                transportModel.setUserID(firebaseUser.getUid());

                // Unlike regular stages, transport stages need no non-zero total to count as paid,
                // so a zero fare shows as "PAID 0".
                if (balance == 0)
                {
                    transportModel.setAmount("PAID " + amountPaid);
                    transportModel.setDescription("for " + feeStageModel.getName() + "\n" + "on " + MyUtils.getFormattedDate(date));
                    transportModel.setComplete(true);
                }
                else
                {
                    transportModel.setAmount("PENDING " + balance);
                    transportModel.setDescription("for " + feeStageModel.getName() + "\n" + "last date " + MyUtils.getFormattedDate(feeStageModel.getDueDate()));
                }

                if (discount != 0)
                {
                    particularsName.append("Discount").append("\n");
                    particularsAmount.append(discount).append(" INR\n");
                }

                if (fine != 0)
                {
                    particularsName.append("Fine").append("\n");
                    particularsAmount.append(fine).append(" INR\n");
                }

                if (particularsName.length() > 2)
                    particularsName = new StringBuilder(particularsName.substring(0, particularsName.length() - 1));

                if (particularsAmount.length() > 2)
                    particularsAmount = new StringBuilder(particularsAmount.substring(0, particularsAmount.length() - 1));

                transportModel.setDiscount(discount);
                transportModel.setFine(fine);
                transportModel.setParticularsNameString(particularsName.toString());
                transportModel.setParticularsAmountString(particularsAmount.toString());
                transportModel.setReceiptUrl(receiptUrl);

                transactionList.add(transportModel);
            }
        }

        // A new adapter is built on every render, so any selection is cleared whenever byStage
        // changes.
        mAdapter = new FeeAdapter(context, transactionList, true);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The first render ends the loading state started in init.
        progressDialog.dismiss();

        // Each click recomputes the whole bottom-sheet summary from the full selection rather than
        // adjusting it step by step.
        mAdapter.setOnClickListener(new FeeAdapter.ClickListener()
        {
            @Override
            public void onItemClick(View view, FeeViewModel feeViewModel, int position)
            {
                //if fully paid, dont allow to select
                if (feeViewModel.getComplete())
                {
                    MyUtils.logThis("cant select");
                    return;
                }

                mAdapter.toggleSelection(position);
                ArrayList<Integer> selectedItems = mAdapter.getSelectedItems();
                MyUtils.logThis(String.valueOf("getStageKey" + feeViewModel.getStageKey() + " , " + feeViewModel.getBalance() + " , getTransactionKey" + feeViewModel.getTransactionKey()));

                // Sums the selected balances, which already include each row's discount and fine.
                double totalAfterDiscount = 0;
                HashMap<String, Object> selectedParticulars = new HashMap<>();
                StringBuilder textViewParticularsText = new StringBuilder();

                selectedStageNames = new StringBuilder();

                // Discount and fine are summed from the rows' stored values, which come from the
                // last payment or from the category discount.
                int discount = 0, fine = 0;

                for (int i = 0; i < selectedItems.size(); i++)
                {
                    FeeViewModel selectedFeeViewModel = transactionList.get(selectedItems.get(i));
                    selectedStageNames.append(selectedFeeViewModel.getStageName()).append(" , ");
                    totalAfterDiscount += selectedFeeViewModel.getBalance();

                    discount += selectedFeeViewModel.getDiscount();
                    fine += selectedFeeViewModel.getFine();

                    // Merges particulars by name across the selected rows, including the negative
                    // payment entries. For example, Tuition 500 in two stages shows "Tuition :
                    // 1000".
                    for (Map.Entry<String, Object> entry : selectedFeeViewModel.getParticularsMap().entrySet())
                    {
                        String key = entry.getKey().toString();
                        int value = Integer.parseInt(entry.getValue().toString());

                        if (selectedParticulars.get(key) != null)
                            selectedParticulars.put(key, (int) selectedParticulars.get(key) + value);

                        else
                            selectedParticulars.put(key, value);
                    }
                }

                //add discount if not 0
                if (discount != 0)
                    selectedParticulars.put("Discount", discount);

                //add fine if not 0
                if (fine != 0)
                    selectedParticulars.put("Fine", fine);

                // HashMap iteration order is unspecified, so the order of the particulars lines
                // can vary.
                for (Map.Entry<String, Object> entry : selectedParticulars.entrySet())
                {
                    textViewParticularsText.append(entry.getKey() + " : " + entry.getValue() + "\n");
                }

                // Trims the last two characters of the " , " separator. Deselecting every row
                // leaves the names empty.
                if (selectedStageNames.length() > 2)
                    selectedStageNames = new StringBuilder(selectedStageNames.substring(0, selectedStageNames.length() - 2));

                if (textViewParticularsText.length() > 2)
                    textViewParticularsText = new StringBuilder(textViewParticularsText.substring(0, textViewParticularsText.length() - 1));

                textViewParticulars.setText("Particulars :\n" + textViewParticularsText);
                bottomSheetHeading.setText("Total : " + totalAfterDiscount);
                textViewPaymentFor.setText("Payment For : " + selectedStageNames);
            }
        });
    }

    /**
     * Computes a stage's discount from the student's category as zero or a negative whole number.
     * It returns 0 when there is no category or when stageKey is not a regular fee stage. AMOUNT
     * with PARTICULAR adds each discount entry whose name matches a stage particular, plus the
     * "ALL" entry once. Any other AMOUNT setting adds the "ALL" entries. Any other type applies
     * per-particular percentages.
     */
    private int getDiscount(String stageKey)
    {
        if (discountSnap == null || !feeStagesSnap.child(stageKey).exists())
            return 0;

        String discountName = discountSnap.child("name").getValue(String.class);
        String discountOn = discountSnap.child("on").getValue(String.class);
        String type = discountSnap.child("type").getValue(String.class);
        DataSnapshot discountParticularsSnap = discountSnap.child("particulars");

        float totalDiscount = 0;

        DataSnapshot stageParticulars = feeStagesSnap.child(stageKey).child("particulars");

        //calculate discount
        if (type.equals("AMOUNT"))
        {
            if (discountOn.equals("PARTICULAR"))
            {
                // Ensures the "ALL" amount is counted once per stage instead of once per
                // particular. It is counted only if the stage has at least one particular.
                boolean isDiscountedForAll = false;

                // For example, a stage with Tuition and Lab and a discount of {Tuition: 200, ALL:
                // 50} totals 250, so the method returns -250.
                for (DataSnapshot oPSnap : stageParticulars.getChildren())
                {
                    String key = oPSnap.getKey();
                    int value = oPSnap.getValue(Integer.class);

                    for (DataSnapshot oDisParticularSnap : discountParticularsSnap.getChildren())
                    {
                        if (oDisParticularSnap.getKey().equals(key))
                            totalDiscount += oDisParticularSnap.getValue(Integer.class);

                        if (oDisParticularSnap.getKey().equals("ALL") && !isDiscountedForAll)
                        {
                            totalDiscount += oDisParticularSnap.getValue(Integer.class);
                            isDiscountedForAll = true;
                        }
                    }
                }
            }
            else
            {
                // Amount discounts not applied per particular use only the "ALL" entries, whatever
                // the stage's particulars are.
                for (DataSnapshot oDisParticularSnap : discountParticularsSnap.getChildren())
                {
                    if (oDisParticularSnap.getKey().equals("ALL"))
                        totalDiscount += oDisParticularSnap.getValue(Integer.class);
                }
            }
        }
        else
        {
            // Percentage mode: each matching particular contributes value × percent / 100. For
            // example, Tuition 1200 at 25 gives 300 and returns -300.
            for (DataSnapshot oPSnap : stageParticulars.getChildren())
            {
                String key = oPSnap.getKey();
                int value = oPSnap.getValue(Integer.class);

                for (DataSnapshot oDisParticularSnap : discountParticularsSnap.getChildren())
                {
                    if (oDisParticularSnap.getKey().equals(key))
                    {
                        totalDiscount += value * oDisParticularSnap.getValue(float.class) / 100.0F;
                    }
                }
            }
        }

        // Rounds the float to the nearest whole number and negates it so that adding it to a
        // balance lowers the balance. For example, 49.95 becomes -50.
        return -Math.round(totalDiscount);
    }

    /**
     * Creates the auth listener. onStart attaches it and onStop removes it; Firebase also calls it
     * with the current state when it is attached.
     */
    private void setupAuthStateListener()
    {
        firebaseAuth = FirebaseAuth.getInstance();

        authStateListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                FirebaseUser user = firebaseAuth.getCurrentUser();

                // A signed-out user is sent to OutActivity with CLEAR_TOP and this screen is
                // closed.
                if (user == null)
                {
                    MyUtils.hideProgress(context,progressDialog);

                    Intent myIntent = new Intent(context, OutActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                }

                else
                {
                    // Caches the current user for the pay button and renderUI, which read its uid.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (firebaseUser != null)
                    {
                        if (!authFlag)
                        {
                            authFlag = true;
                        }
                    }
                }

            }
        };
    }

    /**
     * Uses the toolbar as the action bar and links the drawer toggle to it. Drawer item selections
     * are routed to this activity.
     */
    private void setupNavigationDrawer()
    {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.fee));
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(FeeActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Navigation is handled by MyUtils.navigateStudent. The drawer is then closed, and the item is
     * reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        MyUtils.navigateStudent(menuItem.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home button has an action: it returns to the dashboard with CLEAR_TOP and
        // finishes this screen. Every item is reported as handled.
        switch (item.getItemId())
        {
            case android.R.id.home:

                Intent myIntent = new Intent(getApplicationContext(), UserDashboardActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismisses the dialog when the screen leaves the foreground, for example when
        // ProcessPayment opens after a successful write.
        progressDialog.dismiss();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Attaching the listener here lets it react to sign-outs while the screen is visible.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Removing the listener pairs it with the add in onStart, so it is not registered twice.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning to the screen, for example from ProcessPayment, clears any selection and
        // resets the bottom sheet to empty, collapsed values.
        if (mAdapter != null)
            mAdapter.selectNone();

        bottomSheetHeading.setText("Total : " + 0.0f);
        textViewPaymentFor.setText("PaymentFor :");
        textViewParticulars.setText("Particulars :");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the continuous byStage listener registered in readStudentPayments. Both fields
        // stay null if the read chain stopped before that step.
        if (stagePaymentsRef != null && stagePaymentsListener != null)
            stagePaymentsRef.removeEventListener(stagePaymentsListener);
    }
}
