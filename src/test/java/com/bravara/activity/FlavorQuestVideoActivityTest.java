/*
 * Robolectric tests of the video screen opened from the Flavor Quest page. openVideo starts
 * MainActivity on that page's target with the menu JSON, clicks the widget whose navigation bundle
 * targets the video link and follows to FlavorQuestVideoActivity. With the YouTube package
 * installed the player loads the video id at once; without it a dialog offers the store. store()
 * then pulls the store intent that was started for a result, so the test can hand a result back
 * through receiveResult. Packages installed and resolve infos added on the shadow package manager
 * set the path taken.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bravara.AppDriver;
import com.bravara.R;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlavorQuestVideoActivityTest {

    /**
     * The link the video widget's navigation bundle must carry; action() finds the widget by it,
     * and the player is expected to load its v parameter.
     */
    private static final String VIDEO = "http://www.youtube.com/watch?v=dtwZtHQKzqI";

    @Test
    public void theFlavorQuestPagesVideoButtonPlaysTheVideoInYouTube() throws Exception {
        AppDriver app = new AppDriver();
        installYouTube(app);
        Activity video = openVideo(app);

        assertEquals("dtwZtHQKzqI", player(video).loadedVideoId);
        // No install dialog opens when YouTube is present.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutYouTubeItOffersTheStoreAndPlaysOnceInstalled() throws Exception {
        AppDriver app = new AppDriver();
        Activity video = openVideo(app);
        // Without the package the player loads nothing.
        assertNull(player(video).loadedVideoId);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppDriver.findText(offer.getWindow().getDecorView(),
                "Would you like to install the YouTube application?") != null);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult store = store(app, video);
        // By default the store page is the market details URI for the YouTube package.
        assertEquals(Uri.parse("market://details?id=com.google.android.youtube"), store.intent.getData());

        // Installing before RESULT_OK lets the screen's result handling find YouTube and load the
        // same video id.
        installYouTube(app);
        shadowOf(video).receiveResult(store.intent, Activity.RESULT_OK, null);
        app.settle();
        assertEquals("dtwZtHQKzqI", player(video).loadedVideoId);
    }

    @Test
    public void withoutAStoreAppTheWebStorePageOpensAndAReturnWithoutYouTubeAsksToWait() throws Exception {
        AppDriver app = new AppDriver();
        // checkActivities makes starting an intent with no handler fail, so the market URI can't
        // be opened and only the web page, resolved by a browser entry added here, can.
        shadowOf(app.app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.youtube"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(web, browser);
        Activity video = openVideo(app);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult store = store(app, video);
        assertEquals(web.getData(), store.intent.getData());

        // A cancelled return with YouTube still missing shows the wait toast and keeps the screen
        // open.
        shadowOf(video).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        app.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If you have already started installing"));
        assertTrue(!video.isFinishing());
    }

    /** The Flavor Quest page of the CMS, opened as the tab bar opens a page, then its video button. */
    private static Activity openVideo(AppDriver app) throws Exception {
        Intent page = new Intent(app.app, MainActivity.class);
        page.putExtra("target", "/FlavorQuest");
        // The menu comes from the stamps test's helper and goes under the menu extra, as the tab
        // bar passes it.
        page.putExtra("com.cysavio.meat.APP_MENU_JSON", FlavorQuestStampsTest.menu());
        Activity main = app.start(MainActivity.class, page);
        app.waitForText("Flavor Quest");
        // Clicks the widget that targets the video link.
        action(main.getWindow().getDecorView()).performClick();
        Activity video = app.follow();
        assertTrue(video instanceof FlavorQuestVideoActivity);
        app.settle();
        return video;
    }

    /** The store page the video screen opened (for a result) once its dialog's answer was handled. */
    private static ShadowActivity.IntentForResult store(AppDriver app, Activity video) throws Exception {
        app.settle();
        ShadowActivity.IntentForResult started;
        // Skips started intents that have no data and stops at the first with a data URI, or at
        // the end of the queue.
        do {
            started = shadowOf(video).getNextStartedActivityForResult();
        } while (started != null && started.intent.getData() == null);
        assertTrue("no store page opened", started != null);
        return started;
    }

    private static void installYouTube(AppDriver app) {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // The ApplicationInfo carries the same package name, so the installed package has a full
        // record for lookups.
        youTube.applicationInfo = new ApplicationInfo();
        youTube.applicationInfo.packageName = youTube.packageName;
        shadowOf(app.app.getPackageManager()).installPackage(youTube);
    }

    private static YouTubePlayerView player(Activity video) {
        return (YouTubePlayerView) video.findViewById(R.id.youtubeplayer);
    }

    /** The widget whose action opens the video. */
    private static View action(View view) {
        // A widget's navigation target is a Bundle tagged under widget_pagenav_data; the first one
        // in depth-first order whose target equals VIDEO is returned, or null.
        Object tag = view.getTag(R.id.widget_pagenav_data);
        if (tag instanceof Bundle && VIDEO.equals(((Bundle) tag).getString("target"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = action(((ViewGroup) view).getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }
}
