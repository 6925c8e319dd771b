/*
 * Sets up the toolbar and finds the views in init, then puts the intent's title in a text view and
 * starts the YouTube player view. It loads the intent's video id once a player is ready. Unlike
 * ActivityClassroom, the player handed to the callback is used only inside it and is not stored in
 * a field.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays a post's YouTube video, given as "videoId", under its "videoTitle".
 */
public class ActivityVideo extends AppCompatActivity {
    private Context context;
    private TextView textViewTitle;
    private YouTubePlayerView youTubePlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // init must come first: the lines below use textViewTitle and youTubePlayerView, and init
        // looks both of them up.
        init();

        // Final so the anonymous listener can read it when the player is ready, which happens
        // after onCreate returns.
        final String videoId = getIntent().getStringExtra("videoId");
        textViewTitle.setText(getIntent().getStringExtra("videoTitle"));

        youTubePlayerView.initialize(getString(R.string.youtube_developer_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // A restored player goes on with the video it already has.
                if (!wasRestored) {
                    youTubePlayer.loadVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // context is set in init before initialize is called, so it is ready here.
                Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = ActivityVideo.this;
        textViewTitle = findViewById(R.id.textViewTitle);
        youTubePlayerView = findViewById(R.id.youTubePlayerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in init closes this screen rather than going to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
