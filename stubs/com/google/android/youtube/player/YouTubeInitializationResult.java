/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android
 * player API, served by no registry). The stand-in never fails to initialise, so it has no values.
 */
package com.google.android.youtube.player;

/**
 * Reason handed to a failure callback; never produced by this stand-in.
 */
public enum YouTubeInitializationResult {
}
