package com.bravara.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavio.toolkit.util.BBLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.bravara.R;

/**
* Activity for playing the FlavorQuest video
* <p/>
* Extends YouTubeBaseActivity, implements YouTubePlayer.OnInitializedListener
* <p/>
*/
public class FlavorQuestVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{

    /**
     * Request code that ties the Play Store trip to the retry in onActivityResult.
     */
    private static final int YOUTUBE_RESULT = 1001;
    private YouTubePlayerView ytpv;
    private YouTubePlayer ytp;
    /**
     * Becomes true after returning from the Play Store. From then on, an init failure shows a wait
     * message instead of offering the install again.
     */
    private boolean ATTEMPTED = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flavorquest_video_activity);

        ytpv = (YouTubePlayerView)findViewById(R.id.youtubeplayer);
        ytpv.initialize("YOUR_YOUTUBE_API_KEY", this);

        // Attach close behavior
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    	// Once an install was tried, the activity stays open, so the user can come back after the
    	// install finishes.
    	if (ATTEMPTED) {
    		Toast.makeText(this, "If you have already started installing or updating your YouTube application, please wait until the installation has finished to view this page to enjoy the FlavorQuest video.", Toast.LENGTH_LONG).show();
    	} else if (YouTubeInitializationResult.SERVICE_MISSING == result) {
            // A missing service offers an install, and an outdated one offers an update. Neither
            // finishes the activity, so it can re-initialise on return.
            youtubeAlert(true);
        } else if (YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED == result) {
        	youtubeAlert(false);
        } else {
        	// Any other failure cannot be fixed from the store, so the screen closes.
        	Toast.makeText(this, "Sorry, an error occurred when attempting to play the video.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasrestored) {
        ytp = player;
        ytp.loadVideo("dtwZtHQKzqI");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityStop in onPause, so tracking covers only the time the screen is in
        // the foreground.
        EasyTracker.getInstance().setContext(this);
    	EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Re-initializes the player after returning from the Play Store, remembering that an install or update was attempted.
     *
     * @param requestCode The requestCode returned from the finishing Activity
     * @param resultCode  The resultCode return from the finishing activity.
     * @param data        The data returned from the finishing activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == YOUTUBE_RESULT) {
            // resultCode is only logged. The retry below runs whatever the store returns.
            BBLog.d("result: " + resultCode);
            ATTEMPTED = true;
            ytpv.initialize("YOUR_YOUTUBE_API_KEY", this);
        }
    }

    /**
     * Opens the YouTube application's Play Store page, falling back to the web page if no market app is available.
     */
    private void attemptInstallYouTube() {
        try {
            // The market: scheme needs a store app. Without one, startActivityForResult throws
            // ActivityNotFoundException and the web page is tried instead.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")), YOUTUBE_RESULT);
        } catch (ActivityNotFoundException anfe) {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.youtube")), YOUTUBE_RESULT);
        }
    }

    /**
     * This configures and creates the DialogAlert if they attempt to play the video and don't have the YouTube application installed/updated.
     *
     * @param installing If installing is true it will ask if we would like to install the YouTube app, else it will ask if we would like to update the current YouTube application.
     */
    private void youtubeAlert(boolean installing) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        View alertView = getLayoutInflater().inflate(R.layout.yl_install_youtube_fragment, null);
        TextView msg1 = (TextView)alertView.findViewById(R.id.msg1);
        TextView msg2 = (TextView)alertView.findViewById(R.id.msg2);
        if (installing) {
            msg1.setText("You need to install the YouTube application from the Google PlayStore in order to view this video.");
            msg2.setText("Would you like to install the YouTube application?");
        } else {
            msg1.setText("You need to update your YouTube application from the Google PlayStore in order to view this video.");
            msg2.setText("Would you like to update your YouTube application?");
        }


        // Yes opens the store and then dismisses the dialog. No only cancels, which leaves the
        // screen open with no video.
        builder1.setView(alertView).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                attemptInstallYouTube();
                dialogInterface.dismiss();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();


    }

}
