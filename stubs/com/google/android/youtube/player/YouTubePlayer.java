/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android player API,
 * served by no registry). YouTubePlayerView gives the only implementation.
 */
package com.google.android.youtube.player;

/**
 * A player that is handed a video id and told to play or pause it.
 */
public interface YouTubePlayer {

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void play();

    void pause();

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
