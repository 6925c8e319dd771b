/*
 * Reads the center's info node once, after init has set up the toolbar, a loading dialog and the
 * views, and fills the views from a CenterInfoModel. The center comes from LocalDB's default
 * student center. The dialog is shown before the read and dismissed in both the data and the
 * cancel callbacks. A missing node shows a toast and leaves the views empty.
 */
package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CenterInfoModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The student's center page, opened from the dashboard's center card. It shows the fields of
 * center/<center>/info that the public landing page shows: logo, name, timings, description and
 * address, with the phone, email and website as text.
 */
public class CenterProfileActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private ImageView imageViewCenterLogo;
    private TextView textViewCenterName, textViewCenterTiming, textViewCenterDescription, textViewCenterAddress,
            textViewCenterContact, textViewCenterEmail, textViewCenterWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_profile);
        init();
        readCenterInfo();
    }

    private void init() {
        context = this;
        localDB = new LocalDB(context);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Center Profile");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Back can dismiss the dialog, but a touch outside it cannot; dismissing does not stop the
        // read, which still fills the views when it arrives.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        imageViewCenterLogo = findViewById(R.id.imageViewCenterLogo);
        textViewCenterName = findViewById(R.id.textViewCenterName);
        textViewCenterTiming = findViewById(R.id.textViewCenterTiming);
        textViewCenterDescription = findViewById(R.id.textViewCenterDescription);
        textViewCenterAddress = findViewById(R.id.textViewCenterAddress);
        textViewCenterContact = findViewById(R.id.textViewCenterContact);
        textViewCenterEmail = findViewById(R.id.textViewCenterEmail);
        textViewCenterWebsite = findViewById(R.id.textViewCenterWebsite);
    }

    private void readCenterInfo() {
        progressDialog.show();
        DatabaseReference refCenterInfo = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter()).child("info");
        // keepSynced asks the client to keep this node's local copy current even without a
        // listener, so the single read can be answered from that copy.
        refCenterInfo.keepSynced(true);
        // A single read: changes to the info made while the screen is open are not shown until it
        // is opened again.
        refCenterInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                CenterInfoModel centerInfo = dataSnapshot.getValue(CenterInfoModel.class);
                // getValue returns null when the node does not exist, so a center with no info
                // stops here with the views left blank.
                if (centerInfo == null) {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                textViewCenterName.setText(centerInfo.getName());
                // The logo is loaded only when present, so an empty or missing URL leaves the
                // image view as the layout set it.
                if (!TextUtils.isEmpty(centerInfo.getLogo())) {
                    MyUtils.loadStudentImageGlide(context, imageViewCenterLogo, centerInfo.getLogo());
                }
                // Timings need both ends; with either one missing, the timing line stays as the
                // layout set it. Both values go through MyUtils.getFormattedTime and are joined
                // with " to " after the timings label.
                if (centerInfo.getStartTime() != null && centerInfo.getEndTime() != null) {
                    textViewCenterTiming.setText(getString(R.string.timings)
                            + MyUtils.getFormattedTime(centerInfo.getStartTime())
                            + " to "
                            + MyUtils.getFormattedTime(centerInfo.getEndTime()));
                }
                // Null fields from the model leave these text views blank.
                textViewCenterDescription.setText(centerInfo.getDescription());
                textViewCenterAddress.setText(centerInfo.getAddress());
                textViewCenterContact.setText(centerInfo.getContact());
                textViewCenterEmail.setText(centerInfo.getEmail());
                textViewCenterWebsite.setText(centerInfo.getWebsite());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read only the dialog is closed; no message is shown.
                progressDialog.dismiss();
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
}
