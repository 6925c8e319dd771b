/*
 * Displays the current Firebase user's name and email and signs out on request. onCreate binds the
 * views in init before reading the user. The button's handler signs out, opens OutActivity and
 * finishes this screen.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Shows the signed-in account's name and email, with a button that signs out and returns to the
 * public landing screen.
 */
public class UserAccountActivity extends AppCompatActivity {
    private Context context;
    private TextView textViewName, textViewEmail;
    private Button buttonSignOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        init();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user the two text views keep their layout defaults.
        if (firebaseUser != null) {
            textViewName.setText(firebaseUser.getDisplayName());
            textViewEmail.setText(firebaseUser.getEmail());
        }

        buttonSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAuth.getInstance().signOut();
                Intent intent = new Intent(context, OutActivity.class);
                // CLEAR_TOP removes activities above an existing OutActivity in the task, and
                // finish closes this one, so back does not return to the signed-out account
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = UserAccountActivity.this;
        textViewName = findViewById(R.id.textViewName);
        textViewEmail = findViewById(R.id.textViewEmail);
        buttonSignOut = findViewById(R.id.buttonSignOut);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without signing out.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
