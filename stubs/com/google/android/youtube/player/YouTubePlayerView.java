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
 * A FrameLayout holding a TextView "Video: &lt;id&gt;" for the loaded video.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView textView;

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
     * Shows the id of the video it loads in the text view.
     */
    private class Player implements YouTubePlayer {

        @Override
        public void loadVideo(String videoId) {
            textView.setText("Video: " + videoId + " (playing)");
        }

        @Override
        public void release() {
            textView.setText("");
        }
    }
}
