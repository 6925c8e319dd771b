/*
 * Offers three ways out, and each finishes the activity: touching a star, the store button, or
 * Later. The first two call localDB.setRating() before finishing. Later and the up arrow leave
 * LocalDB as it was.
 */
package com.rallenix.edu.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;

/**
 * Asks the user to rate the app. Stars given here or a tap on "Rate on store" record the rating
 * in LocalDB, which stops the dashboards' prompt; "Later" only closes the screen.
 */
public class AppRatingActivity extends AppCompatActivity {
    private Context context;
    private LocalDB localDB;
    private RatingBar ratingBar;
    private Button buttonRate, buttonLater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rating);
        init();
        setOnClickListeners();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = AppRatingActivity.this;
        localDB = new LocalDB(context);

        ratingBar = findViewById(R.id.ratingBar);
        buttonRate = findViewById(R.id.buttonRate);
        buttonLater = findViewById(R.id.buttonLater);
    }

    private void setOnClickListeners() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser filters out changes made by code. Only a user's touch records the
                // rating and closes the screen, and the star count picked is not stored.
                if (fromUser) {
                    localDB.setRating();
                    Toast.makeText(context, getString(R.string.received), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the store is opened, so it counts even if no app can handle the
                // link.
                localDB.setRating();
                // The market scheme opens the store listing for this app's own package; on a
                // device with no app for that scheme, startActivity throws
                // ActivityNotFoundException.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(context, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                }
                // Runs in both outcomes, so the screen closes whether or not the store opened.
                finish();
            }
        });
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the rating unrecorded.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Later.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
