/*
 * Plain stand-in for the YouTube Android Player API class YouTubeInitializationResult (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. There is no
 * YouTube app on this machine, so a player never initializes.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED
}
