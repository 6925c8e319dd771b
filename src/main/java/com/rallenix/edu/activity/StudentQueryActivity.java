/*
 * Lists one student's query messages as a live, date-ordered RecyclerView and lets staff answer
 * them. onCreate runs init, which reads the student key from the intent and sets up the reversed
 * layout. It then runs readQueries, which binds a FirebaseRecyclerAdapter to that student's
 * messaging node. Each row's tap handler passes the row's own database reference to
 * showReplyDialog, which writes the typed text to that entry's reply child. The adapter listens
 * from readQueries until onDestroy.
 */
package com.rallenix.edu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.MessagingViewHolder;
import com.rallenix.edu.model.QueryModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

/**
 * Staff view of one student's query thread, center/<center>/student/messaging/<key>, where "key"
 * is the student named by the intent (the studentQuery notification puts it). It lists the same
 * QueryModel entries as UserQueryActivity, newest at the top, and a tap on a message or its reply
 * button opens a dialog whose text is saved as that entry's reply, which UserQueryActivity shows.
 */
public class StudentQueryActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    /**
     * The signed-in staff user whose uid is recorded when a reply is logged.
     */
    private FirebaseUser firebaseUser;
    private RecyclerView recyclerView;
    /**
     * The intent's "key" extra; it names the messaging node read here and is logged as the target
     * of each reply.
     */
    private String studentKey;
    /**
     * Live adapter, started in readQueries and stopped in onDestroy, so rows update while the
     * screen exists.
     */
    private FirebaseRecyclerAdapter<QueryModel, MessagingViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_query);
        init();
        readQueries();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.messaging));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        studentKey = getIntent().getStringExtra("key");
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // As in UserQueryActivity, the date-ordered list is drawn newest first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void readQueries() {
        // Ordered by the date child, so the reversed layout shows the largest date first.
        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("student").child("messaging")
                .child(studentKey).orderByChild("date");
        // keepSynced keeps this node cached and synced locally while the app runs, even when no
        // listener is attached.
        query.keepSynced(true);
        FirebaseRecyclerOptions<QueryModel> options = new FirebaseRecyclerOptions.Builder<QueryModel>().setQuery(query, QueryModel.class).build();
        adapter = new FirebaseRecyclerAdapter<QueryModel, MessagingViewHolder>(options) {
            @NonNull
            @Override
            public MessagingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_messaging, parent, false);
                return new MessagingViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull MessagingViewHolder holder, int position, @NonNull final QueryModel model) {
                // The reference is taken at bind time and captured by the listener, so a reply
                // goes to the entry this row showed when it was bound.
                final DatabaseReference refQuery = getRef(position);
                holder.textViewDate.setText(MyUtils.getFormattedDate(model.getDate()));
                holder.textViewSubject.setText(model.getSubject());
                holder.textViewMessage.setText(model.getMessage());
                // The row shows the current reply, empty when none has been saved.
                holder.editTextReply.setText(model.getReply());
                // One listener serves both the whole row and the reply button, so either opens the
                // same dialog prefilled with the existing reply.
                View.OnClickListener replyListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReplyDialog(refQuery, model.getReply());
                    }
                };
                holder.view.setOnClickListener(replyListener);
                holder.buttonReply.setOnClickListener(replyListener);
            }
        };
        recyclerView.setAdapter(adapter);
        // Rows appear only after startListening; onDestroy relies on adapter being set here.
        adapter.startListening();
    }

    private void showReplyDialog(final DatabaseReference refQuery, String reply) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
        builder.setTitle("Reply");
        // The field starts with the existing reply, so sending again replaces it rather than
        // adding a second one.
        final EditText editTextReply = new EditText(this);
        editTextReply.setText(reply);
        builder.setView(editTextReply);
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                final String text = editTextReply.getText().toString();
                // The dialog closes before validation, so after an empty send only a toast
                // remains.
                dialog.cancel();
                // Empty text is rejected and nothing is written, so a saved reply cannot be
                // cleared from here.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(context, getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the reply child is written; the student's subject, message and date stay as
                // they were.
                refQuery.child("reply").setValue(text).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Logged only after the write succeeds, with the staff uid as actor and
                        // the student key as target.
                        MyUtils.logAction(context, "add", firebaseUser.getUid(), studentKey, "query replied, Message : " + text, "student messaging");
                        Toast.makeText(context, "Reply sent", Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure nothing is logged and the row keeps showing the previous
                        // reply.
                        Toast.makeText(context, getString(R.string.unable_to_submit), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's database listener before the activity goes away.
        adapter.stopListening();
        super.onDestroy();
    }
}
