/*
 * Collects an email and password, sends them to Firebase Authentication to sign in or to create an
 * account, and then routes the user by reading their user node from the Realtime Database once.
 * Both buttons share one validation step and one completion handler, so registering and signing in
 * end on the same path. The progress dialog is shown before the auth call and hidden on every
 * outcome: an auth failure, the result of the read, a cancelled read, or onDestroy. LocalDB is
 * updated before the dashboard starts, so the dashboard finds the new values when it opens.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Signs in or registers with email and password. An account whose user/<uid> node holds
 * "authorization" is a staff account: its first authorized center becomes the current center and
 * the staff dashboard opens. Any other account opens the student dashboard.
 */
public class LoginActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    /**
     * Shared by both buttons; the tasks it returns are passed to handleAuthTask.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Stays up from a button tap until the auth call fails or the user read ends.
     */
    private ProgressDialog progressDialog;
    private EditText editTextEmail, editTextPassword;
    private Button buttonSignIn, buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        setOnClickListeners();
    }

    /**
     * Must run before setOnClickListeners, which uses the buttons it looks up.
     */
    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because a toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = LoginActivity.this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();

        // Not cancelable, so the user cannot dismiss it while a call is pending; only the handlers
        // below or onDestroy hide it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonSignIn = findViewById(R.id.buttonSignIn);
        buttonRegister = findViewById(R.id.buttonRegister);
    }

    private void setOnClickListeners() {
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormFilled()) {
                    MyUtils.showProgress(context, progressDialog);
                    // The email is trimmed, as isFormFilled checks it. The password is sent
                    // exactly as typed, so spaces inside it count.
                    handleAuthTask(firebaseAuth.signInWithEmailAndPassword(
                            editTextEmail.getText().toString().trim(), editTextPassword.getText().toString()));
                }
            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormFilled()) {
                    MyUtils.showProgress(context, progressDialog);
                    // Registering uses the same handler and the same routing as signing in, so a
                    // new account goes to a dashboard as soon as it is created.
                    handleAuthTask(firebaseAuth.createUserWithEmailAndPassword(
                            editTextEmail.getText().toString().trim(), editTextPassword.getText().toString()));
                }
            }
        });
    }

    /**
     * Marks each empty field and returns true only when both are filled.
     */
    private boolean isFormFilled() {
        // Both fields are checked without stopping at the first one, so each empty field gets its
        // own error mark. For example, if both are empty, both are marked and the result is false.
        boolean filled = true;
        if (TextUtils.isEmpty(editTextEmail.getText().toString().trim())) {
            editTextEmail.setError(getString(R.string.error_field_required));
            filled = false;
        }
        // The password is not trimmed, so a password made only of spaces counts as filled.
        if (TextUtils.isEmpty(editTextPassword.getText().toString())) {
            editTextPassword.setError(getString(R.string.error_field_required));
            filled = false;
        }
        return filled;
    }

    /**
     * A signed-in (or newly registered) user is routed by readUser; a failure shows its message.
     */
    private void handleAuthTask(Task<AuthResult> task) {
        // A Task calls exactly one of these two listeners. Failure hides the progress here; on
        // success it stays shown until readUser's read ends.
        task.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                readUser(authResult.getUser());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads user/<uid> once rather than listening, so later changes to the node do not route the
     * user again.
     */
    private void readUser(final FirebaseUser firebaseUser) {
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        refUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapUser) {
                MyUtils.hideProgress(context, progressDialog);
                MyUtils.logThis("signed in uid = " + firebaseUser.getUid() + " email = " + firebaseUser.getEmail());

                // The visitor screen left the "open" student as default, and a previous account
                // may have left its own; the dashboard picks a default again from this account's
                // students only when none is stored.
                localDB.removeDefaultStudent();
                localDB.removeDefaultStudentCenter();

                Intent intent;
                if (snapUser.child("authorization").exists()) {
                    // Stores both the staff flag and the account type. SearchStudentActivity reads
                    // the flag when Up is pressed.
                    localDB.setIsStaffAccount();
                    localDB.setACType("staff");
                    // The first child key under authorization, in the key order the snapshot
                    // gives, becomes the current center. For example, with centers A1 and B2
                    // stored, A1 is chosen.
                    localDB.setCenter(snapUser.child("authorization").getChildren().iterator().next().getKey());
                    intent = new Intent(context, StaffDashboardActivity.class);
                } else {
                    // Clears a staff flag that an earlier staff sign-in on this device may have
                    // left.
                    localDB.resetIsStaffAccount();
                    localDB.setACType("user");
                    intent = new Intent(context, UserDashboardActivity.class);
                }
                // The dashboard becomes the only screen of the task, so back does not return to
                // the sign-in or visitor screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Also finishes this screen, so it is not kept behind the new task.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The user stays on this screen with the form filled, so they can try again.
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, "Error : " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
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
        // Hides the dialog if the screen closes while a call is still pending.
        MyUtils.hideProgress(context, progressDialog);
        super.onDestroy();
    }
}
