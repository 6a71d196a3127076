/*
 * Plain stand-in for the YouTube Android Player API class YouTubePlayerView (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. There is no
 * YouTube app on this machine, so a player never initializes.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view; initializing it reports that the YouTube service is missing. */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // Answered later on the main thread, as the real player answers asynchronously.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerView.this,
                        YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
