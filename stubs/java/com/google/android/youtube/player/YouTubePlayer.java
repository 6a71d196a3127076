/*
 * Plain stand-in for the YouTube Android Player API class YouTubePlayer (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. A player
 * initializes only when the YouTube app's package is installed (see YouTubePlayerView); without
 * it, initializing reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }
}
