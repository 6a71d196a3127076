/*
 * Covers the Share page for pairings. share opens the page from the landing activity. takePhoto
 * goes through the picture activity, answers its camera request with a 640x480 magenta bitmap,
 * hands the returned intent to MainActivity and waits until the page shows the cropped photo. The
 * tests then pick a feeling, flavors or share targets and submit the form. They check the
 * multipart post to /SharePairing.json and the listing, or that the Twitter, email and Instagram
 * shares happen before the post. chosen waits for each chooser, answers it with RESULT_OK and
 * returns the send intent inside it.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.utils.YogurtPreferenceManager;
import com.cysavio.meat.BaseMeatActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.CmsServer;
import stubs.StubServers;

/** J8: the Share page: take the pairing photo, choose flavors and feeling, share it to the app and elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class SharePairingTest {

    @Test
    public void sharedPairingIsPostedWithItsPhotoAndListed() throws Exception {
        AppDriver app = new AppDriver();
        Activity main = share(app);
        takePhoto(app, main);

        // Tapping a feeling and a flavor selects them, and the stub stores them as the pairing's
        // feeling and flavors fields.
        Taps.tapText(app, "Adventurous");
        Taps.tapText(app, "Mango");
        Taps.action(app, "target", "submitPairingForm").performClick();
        app.waitForText("Thanks for sharing your pairing!");

        CmsServer.Request post = StubServers.cms.lastRequest("/SharePairing.json");
        // The photo goes as a multipart upload whose pairingImage part must hold some bytes.
        assertTrue(post.header("Content-Type").startsWith("multipart/form-data"));
        assertTrue(post.parts.get("pairingImage") > 0);
        JsonObject pairing = StubServers.cms.pairings().get(0);
        assertEquals("Adventurous", pairing.get("feeling").getAsString());
        assertEquals("Mango", pairing.get("flavors").getAsString());

        // the pairings button: the Share page again, with the new pairing first in the collection
        Taps.action(app, "target", "/ShareHome").performClick();
        app.waitForText("SHARE");
        List<ListView> lists = Taps.all(main.getWindow().getDecorView(), ListView.class);
        // The pairing collection is taken to be the last ListView found in the window.
        ListView collection = lists.get(lists.size() - 1);
        // Row 0 is built straight from the adapter, so the newest pairing's image is tapped
        // without scrolling; its page is then requested with the pairing's id.
        collection.getAdapter().getView(0, null, collection).findViewById(R.id.image1).performClick();
        app.waitForText("PAIRING");
        assertEquals(pairing.get("id").getAsString(), StubServers.cms.lastRequest("/Pairing").param("id"));
    }

    @Test
    public void twitterEmailAndInstagramShareBeforeThePost() throws Exception {
        final AppDriver app = new AppDriver();
        // Stored credentials make Twitter post directly, and the installed package lets Instagram
        // share into that app rather than open its store page.
        YogurtPreferenceManager.storeUserTwitterAccountCredentials(app.app, "access7", "accesssecret7");
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.app.getPackageManager()).installPackage(instagram);
        Activity main = share(app);
        takePhoto(app, main);

        Taps.tapText(app, "Twitter");
        Taps.tapText(app, "Email");
        Taps.tapText(app, "Instagram");
        // Submitting runs the chosen shares in turn; the pairing is posted only after the last
        // chooser has been answered.
        Taps.action(app, "target", "submitPairingForm").performClick();
        // The first chooser is the email one, and by then the Twitter upload has already finished
        // and shown its toast.
        Intent email = chosen(app, main);
        assertEquals("Twitter upload successful!", ShadowToast.getTextOfLatestToast());
        String tweet = StubServers.cms.tweets().get(0);
        assertTrue(tweet, tweet.startsWith(main.getString(R.string.twitter_share_message) + " http://twitpic.com/pic1"));
        assertEquals(main.getString(R.string.twitter_share_message), StubServers.cms.twitpicUploads().get(0));
        assertEquals("Check out my Bravara creation!", email.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent toInstagram = chosen(app, main);
        assertEquals("com.instagram.android", toInstagram.getPackage());
        // Email and Instagram share the same saved image file.
        assertEquals(email.getParcelableExtra(Intent.EXTRA_STREAM), toInstagram.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(String.valueOf(toInstagram.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/shareimage.jpg"));
        // No post yet: it follows the answered Instagram chooser, and the test waits for it next.
        assertEquals(null, StubServers.cms.lastRequest("/SharePairing.json"));

        app.waitForText("Thanks for sharing your pairing!");
        assertTrue(StubServers.cms.lastRequest("/SharePairing.json").parts.get("pairingImage") > 0);
    }

    /** Waits for the app's share chooser, answers it as done, and gives the share intent chosen from. */
    private static Intent chosen(final AppDriver app, Activity main) throws Exception {
        final Intent[] chooser = new Intent[1];
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                chooser[0] = shadowOf(app.app).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser is answered as done, with no data, as if the user had finished sharing.
        shadowOf(main).receiveResult(chooser[0], Activity.RESULT_OK, null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void unlinkedAccountsOpenTheirScreens() throws Exception {
        AppDriver app = new AppDriver();
        Activity main = share(app);
        takePhoto(app, main);
        Taps.tapText(app, "Twitter");
        // Without stored credentials, tapping Twitter opens the login screen at once, before any
        // submit.
        assertEquals(TwitterLoginActivity.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        Taps.tapText(app, "Facebook");
        assertEquals(FacebookLink.class.getName(), shadowOf(app.app).getNextStartedActivity().getComponent().getClassName());
        Taps.tapText(app, "Instagram");
        assertEquals("market://details?id=com.instagram.android", shadowOf(app.app).getNextStartedActivity().getDataString());
    }

    /** The home page's pairings button: the Share page (/ShareHome) in MainActivity. */
    private static Activity share(AppDriver app) throws Exception {
        // The /ShareHome target loads the Share page into the landing activity, so that same
        // activity is returned.
        Activity main = Taps.landing(app);
        Taps.action(app, "target", "/ShareHome").performClick();
        return main;
    }

    /** The Share page's picture button, a 640x480 photo from the camera app, and the page that shares it. */
    private static void takePhoto(AppDriver app, Activity main) throws Exception {
        Taps.action(app, "target", "/TakePicture").performClick();
        Activity photo = app.follow();
        photo.findViewById(R.id.take_picture).performClick();
        // The picture activity asks the camera app for a capture, and the test plays that app's
        // part.
        Intent camera = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        // The bitmap is returned in the data extra, the way camera apps return a thumbnail.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(photo.isFinishing());

        // back to MainActivity, which the system hands the intent on to
        final Intent back = shadowOf(app.app).getNextStartedActivity();
        // The returned intent must carry CLEAR_TOP so that it reaches the existing MainActivity;
        // the test delivers it by calling onNewIntent itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((BaseMeatActivity) main).onNewIntent(back);
        // The driver tracks main again for the waits that follow.
        app.current = main;
        app.waitForText("Which flavors did you pair?");
        final View root = main.getWindow().getDecorView();
        // Passes once a shown share_pair_image view holds the very bitmap in
        // MainActivity.mCroppedPhoto, compared by identity rather than by content.
        assertTrue("the page shows the new photo", app.run(new Callable<Boolean>() {
            public Boolean call() {
                for (ImageView shown : Taps.all(root, ImageView.class)) {
                    if (shown.getId() == R.id.share_pair_image && shown.isShown() && shown.getDrawable() instanceof BitmapDrawable
                            && ((BitmapDrawable) shown.getDrawable()).getBitmap() == MainActivity.mCroppedPhoto) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }
}
