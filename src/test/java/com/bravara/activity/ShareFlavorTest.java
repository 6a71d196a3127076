/*
 * Exercises the share button on Tart's flavor page. tap opens the flavors tab and Tart's page only
 * once per test, opens the Share dialog and clicks the named item, and choose then waits for the
 * next activity the app starts. Email should produce a chooser around a send intent carrying the
 * share text and the downloaded flavor image, saved as shareimage.jpg. With stored Twitter
 * credentials, the tweet and the picture upload reach the stub server. Without linked accounts,
 * each choice opens a login, link or store screen.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.bravara.AppDriver;
import com.bravara.utils.YogurtPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.StubServers;

/** J9: a flavor page's share button: the share dialog, the flavor image downloaded, and each choice. */
@RunWith(RobolectricTestRunner.class)
public class ShareFlavorTest {

    /**
     * The share text the app builds for Tart, checked against the email extra and both Twitter
     * posts.
     */
    private static final String TEXT = "I am loving Tart at Bravara!";

    @Test
    public void emailSharesTheTextAndTheDownloadedImage() throws Exception {
        AppDriver app = new AppDriver();
        Intent chooser = choose(app, "Email");
        // Choosing Email fetches the flavor's image from the stub server before the chooser
        // starts.
        assertEquals("/img/flavors/1.png", StubServers.cms.lastRequest("/img/flavors/1.png").path);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TEXT, email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Check out this Bravara flavor!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream extra names the saved copy, and the file of that name in app storage must not
        // be empty.
        assertTrue(String.valueOf(email.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/shareimage.jpg"));
        assertTrue(app.app.getFileStreamPath("shareimage.jpg").length() > 0);
    }

    @Test
    public void twitterPostsTheImageAndText() throws Exception {
        final AppDriver app = new AppDriver();
        // Stored credentials count as a linked account, so Twitter posts directly instead of
        // opening its login screen.
        YogurtPreferenceManager.storeUserTwitterAccountCredentials(app.app, "access7", "accesssecret7");
        tap(app, "Twitter");
        // Waits until any toast appears; the upload reports its outcome with one.
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Twitter upload successful!", ShadowToast.getTextOfLatestToast());
        // The tweet is the share text followed by the link the stub returns for the uploaded
        // picture.
        assertEquals(TEXT + " http://twitpic.com/pic1", StubServers.cms.tweets().get(0));
        assertEquals(TEXT, StubServers.cms.twitpicUploads().get(0));
    }

    @Test
    public void unlinkedChoicesOpenTheirScreens() throws Exception {
        AppDriver app = new AppDriver();
        // Every call reuses Tart's page, since tap navigates there only while no /Flavor request
        // exists.
        assertEquals(TwitterLoginActivity.class.getName(), choose(app, "Twitter").getComponent().getClassName());
        assertEquals(FacebookLink.class.getName(), choose(app, "Facebook").getComponent().getClassName());
        // With no Instagram package installed in this test, the choice opens its store listing.
        assertEquals("market://details?id=com.instagram.android", choose(app, "Instagram").getDataString());
    }

    /** Taps the choice and gives the activity the app starts then. */
    private static Intent choose(final AppDriver app, String choice) throws Exception {
        tap(app, choice);
        // A one-element array lets the anonymous Callable hand back the intent it found.
        final Intent[] next = new Intent[1];
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app.app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Opens Tart's page (the first time) and its share dialog, and taps the choice. */
    private static void tap(AppDriver app, String choice) throws Exception {
        // A /Flavor request exists once Tart's page has been loaded, so later taps in the same
        // test skip the navigation.
        if (StubServers.cms.lastRequest("/Flavor") == null) {
            Taps.flavors(app);
            Taps.tapText(app, "Tart");
        }
        Taps.action(app, "target", "/flavorShare").performClick();
        app.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share", shadowOf(dialog).getTitle().toString());
        CharSequence[] items = shadowOf(dialog).getItems();
        // Only the item whose text equals the choice is clicked; the lock below holds the stub
        // server until the main looper has handled that click.
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(choice)) {
                // the dialog closes before the image arrives, as over any network: the server
                // answers only after the main thread has handled the tap
                synchronized (StubServers.cms) {
                    shadowOf(dialog).clickOnItem(i);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }
}
