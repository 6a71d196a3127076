/*
 * Plain stand-in for the YouTube Android Player API class YouTubeBaseActivity (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. There is no
 * YouTube app on this machine, so a player never initializes.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts YouTubePlayerViews; a plain Activity here. */
public class YouTubeBaseActivity extends Activity {
}
