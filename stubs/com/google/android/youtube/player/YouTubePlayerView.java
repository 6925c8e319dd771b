/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android player API,
 * served by no registry): no video is streamed; the view shows the id it was given as text.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A FrameLayout holding a TextView "Video: &lt;id&gt;" for the cued video.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView textView;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Reports success with a player bound to this view; the developer key is not checked.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    /**
     * Keeps the video id and whether it plays, and shows both in the text view.
     */
    private class Player implements YouTubePlayer {

        private String videoId;
        private boolean playing;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
            show();
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
            show();
        }

        @Override
        public void play() {
            playing = true;
            show();
        }

        @Override
        public void pause() {
            playing = false;
            show();
        }

        @Override
        public void release() {
            videoId = null;
            playing = false;
            textView.setText("");
        }

        private void show() {
            if (videoId != null) {
                textView.setText("Video: " + videoId + (playing ? " (playing)" : " (paused)"));
            }
        }
    }
}
