/*
 * Plain stand-in for the YouTube Android Player API class YouTubeInitializationResult (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. A player
 * initializes only when the YouTube app's package is installed (see YouTubePlayerView); without
 * it, initializing reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED
}
