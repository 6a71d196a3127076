/*
 * Plain stand-in for the YouTube Android Player API class YouTubePlayer (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. There is no
 * YouTube app on this machine, so a player never initializes.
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
