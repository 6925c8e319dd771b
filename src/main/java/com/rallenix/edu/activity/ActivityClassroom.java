/*
 * Reads the video id and title from the starting intent, then hands the id to the YouTube player
 * view, which calls back later with either a player or a failure. The player it gets is kept in a
 * field so that onDestroy can release it. init must run before playVideo, because the callback
 * reads videoId and the player view, and init sets both.
 */
package com.rallenix.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays a live class's YouTube video. UserLiveClassActivity and LiveClassActivity start it with
 * "videoId" and "videoTitle"; the title shows in the toolbar and the video loads in the player.
 */
public class ActivityClassroom extends AppCompatActivity {
    private Context context;
    private Toolbar toolbar;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Stays null until initialization succeeds, and stays null if initialization fails; onDestroy
     * checks for this.
     */
    private YouTubePlayer youTubePlayer;
    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        init();
        playVideo();
    }

    private void init() {
        context = this;
        videoId = getIntent().getStringExtra("videoId");
        MyUtils.logThis("classroom videoId = " + videoId);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("videoTitle"));
        setSupportActionBar(toolbar);
        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        youTubePlayerView = findViewById(R.id.youTubePlayerView);
    }

    private void playVideo() {
        youTubePlayerView.initialize(getString(R.string.youtube_developer_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                // A restored player keeps the video and position it already had, so only a fresh
                // player is told to load videoId, which also starts playback.
                if (!wasRestored) {
                    youTubePlayer.loadVideo(videoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // Only a generic message is shown; the failure result is not inspected.
                Toast.makeText(context, getString(R.string.oops), Toast.LENGTH_LONG).show();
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
        // Releasing frees the player's resources; the null check covers an initialization that
        // never succeeded or has not finished yet.
        if (youTubePlayer != null) {
            youTubePlayer.release();
        }
        super.onDestroy();
    }
}
