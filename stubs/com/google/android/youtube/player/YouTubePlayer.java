/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android player API,
 * served by no registry). YouTubePlayerView gives the only implementation.
 */
package com.google.android.youtube.player;

/**
 * A player that is handed a video id to play, and released.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void release();

    /**
     * Something that can be initialised to hand out a player.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
