/*
 * Stand-in for com.google.android.youtube.player.YouTubeThumbnailView (YouTube Android player
 * API, served by no registry): an ImageView that hands its listener a loader at once.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a video; the loader shows a plain placeholder in it.
 */
public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports success with a new loader for this view; the developer key is not checked.
     */
    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader(this));
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }
}
