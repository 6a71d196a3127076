/*
 * Plain stand-in for the YouTube Android Player API class YouTubeBaseActivity (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. A player
 * initializes only when the YouTube app's package is installed (see YouTubePlayerView); without
 * it, initializing reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts YouTubePlayerViews; a plain Activity here. */
public class YouTubeBaseActivity extends Activity {
}
