/*
 * Stand-in for com.google.android.youtube.player.YouTubeThumbnailLoader (YouTube Android player
 * API, served by no registry): shows a solid placeholder instead of fetching a thumbnail.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Fills its thumbnail view once a video id is set.
 */
public class YouTubeThumbnailLoader {

    private static final int PLACEHOLDER_COLOR = Color.rgb(66, 66, 66);

    private final YouTubeThumbnailView view;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
    }

    /**
     * Nothing is held beyond the view, so there is nothing to free.
     */
    public void release() {
    }
}
