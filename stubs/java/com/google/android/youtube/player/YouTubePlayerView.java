/*
 * Plain stand-in for the YouTube Android Player API class YouTubePlayerView (com.google.android.youtube.player),
 * written for this project; not the real library, which is not available here. Like the real one it
 * needs the YouTube app on the device: without it, initializing reports the service missing; with
 * it, the player plays nothing and only keeps the id of the video it was asked to load.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

/** An empty view standing for the player. */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    private static final String YOUTUBE_APP = "com.google.android.youtube";

    /** The id of the video the player was asked to load, or null (stand-in only). */
    public String loadedVideoId;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // Answered later on the main thread, as the real player answers asynchronously.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    getContext().getPackageManager().getPackageInfo(YOUTUBE_APP, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.SERVICE_MISSING);
                    return;
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                    @Override
                    public void loadVideo(String videoId) {
                        loadedVideoId = videoId;
                    }
                }, false);
            }
        });
    }
}
