/*
 * Builds a live FirebaseUI list of one user's messaging entries for the center stored in LocalDB.
 * init sets up the toolbar and a layout manager anchored to the bottom; readMessages then builds
 * the date-ordered query and the adapter and starts it; onDestroy stops the adapter. The adapter
 * binds each QueryModel to a row_query holder, showing the date, the two text halves and the
 * subject. readMessages must run after init, because it reads localDB, firebaseUser and
 * recyclerView.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.QueryViewHolder;
import com.rallenix.edu.model.QueryModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

/**
 * Read-only list of the messages the institute sent to the signed-in staff member, oldest first
 * and newest last. AddStaffMessageActivity writes them under center/<center>/staff/messaging/<key>
 * keyed by the staff/profile_short key, which is the staff member's uid (LogsActivity also finds
 * profile_short/<uid> for a uid); the text is in reply, message is empty and subject says who sent it.
 */
public class StaffChatActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private FirebaseUser firebaseUser;
    private RecyclerView recyclerView;
    /**
     * Live adapter that readMessages starts and onDestroy stops; while it listens, every change
     * under the query is pushed into the list.
     */
    private FirebaseRecyclerAdapter<QueryModel, QueryViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_chat);
        init();
        readMessages();
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        localDB = new LocalDB(context);
        // The signed-in user, whose uid picks the message node in readMessages.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Opens at the bottom, where the newest message is.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void readMessages() {
        // The center comes from LocalDB and the node from the user's uid, so each staff member
        // reads only their own entries.
        Query query = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter()).child("staff").child("messaging")
                .child(firebaseUser.getUid()).orderByChild("date");
        // Keeps a local copy of this node in sync, so cached messages can show before the server
        // answers.
        query.keepSynced(true);
        FirebaseRecyclerOptions<QueryModel> options = new FirebaseRecyclerOptions.Builder<QueryModel>().setQuery(query, QueryModel.class).build();
        adapter = new FirebaseRecyclerAdapter<QueryModel, QueryViewHolder>(options) {
            @NonNull
            @Override
            public QueryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_query, parent, false);
                return new QueryViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull QueryViewHolder holder, int position, @NonNull QueryModel model) {
                // The stored date is formatted by MyUtils before display.
                holder.textViewQueryDate.setText(MyUtils.getFormattedDate(model.getDate()));
                holder.textViewMessage.setText(model.getMessage());
                holder.textViewReply.setText(model.getReply());
                holder.textViewOther.setText(model.getSubject());
                // Holders are recycled, so both halves are shown first and an empty one hidden.
                holder.linearLayoutYou.setVisibility(View.VISIBLE);
                holder.linearLayoutTeam.setVisibility(View.VISIBLE);
                // TextUtils.isEmpty is true for both null and "", so an entry with message "" and
                // reply "Fee due" shows only the team half.
                if (TextUtils.isEmpty(model.getMessage()))
                    holder.linearLayoutYou.setVisibility(View.GONE);
                if (TextUtils.isEmpty(model.getReply()))
                    holder.linearLayoutTeam.setVisibility(View.GONE);
            }
        };
        recyclerView.setAdapter(adapter);
        // Without startListening the adapter receives no data and the list stays empty.
        adapter.startListening();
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
        // Stops the adapter's database listener, so no updates reach a destroyed screen.
        adapter.stopListening();
        super.onDestroy();
    }
}
