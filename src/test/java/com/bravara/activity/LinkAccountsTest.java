/*
 * Drives the settings modal through its three link actions, checking the screen each one opens and
 * the toast it shows, then follows the Twitter sign-in against the stub servers. The modal is
 * saved and put back into app.current before each tap, because follow moves the driver on to the
 * newly started screen. For Twitter it finds the login web view and reads the authorize address it
 * loaded. It fetches that page without following redirects to get the callback and hands the
 * callback to the web view client. The login screen must then finish with RESULT_OK and store the
 * access token and secret.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.bravara.AppDriver;
import com.bravara.utils.YogurtPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServers;

/** J11: linking Facebook, Twitter and Instagram from the settings modal, and the Twitter sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkAccountsTest {

    @Test
    public void linksOpenTheirScreensAndTwitterSignInStoresTheAccessToken() throws Exception {
        AppDriver app = new AppDriver();
        Activity modal = Taps.settings(app);

        Taps.action(app, "target", "/FacebookLink").performClick();
        assertTrue(app.follow() instanceof FacebookLink);
        assertEquals("Facebook sign-in is not available.", ShadowToast.getTextOfLatestToast());
        // follow left app.current on the Facebook screen, so it is reset here for the next tap to
        // find the modal's actions.
        app.current = modal;
        Taps.action(app, "target", "/InstagramLink").performClick();
        assertTrue(app.follow() instanceof InstagramLink);
        assertEquals("Instagram is not installed.", ShadowToast.getTextOfLatestToast());

        app.current = modal;
        Taps.action(app, "target", "/TwitterLink").performClick();
        final Activity login = app.follow();
        assertTrue(login instanceof TwitterLoginActivity);
        // A one-slot array lets the anonymous Callable pass the web view it finds back out, since
        // it can only capture final locals.
        final WebView[] view = new WebView[1];
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                List<WebView> views = Taps.all(login.getWindow().getDecorView(), WebView.class);
                view[0] = views.isEmpty() ? null : views.get(0);
                // This is true only once the web view exists and has loaded a page, so the wait
                // covers both the layout and the request-token round trip.
                return view[0] != null && shadowOf(view[0]).getLastLoadedUrl() != null;
            }
        });
        ShadowWebView web = shadowOf(view[0]);
        String authorize = web.getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith("https://api.twitter.com/oauth/authorize?oauth_token=request"));
        // The request-token call must carry the callback in its OAuth Authorization header,
        // percent-encoded.
        assertTrue(StubServers.cms.lastRequest("/oauth/request_token").header("Authorization")
                .contains("oauth_callback=\"http%3A%2F%2Fwww.app-callback.example%2Ftwitter-callback\""));

        // the user allows the app on Twitter's page; the page sends the web view on to the callback
        HttpURLConnection page = (HttpURLConnection) new URL(authorize).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback address,
        // can be read and passed on by hand.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        // The shadow web view loads no real pages, so the client is told about the navigation to
        // the callback directly.
        web.getWebViewClient().onPageStarted(view[0], callback, null);
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(YogurtPreferenceManager.getTwitterUserToken(login).startsWith("access"));
        assertTrue(YogurtPreferenceManager.getTwitterUserSecret(login).startsWith("accesssecret"));

        // With a token now stored, the same action opens the Twitter account screen instead of the
        // login.
        app.current = modal;
        Taps.action(app, "target", "/TwitterLink").performClick();
        assertTrue(app.follow() instanceof TwitterActivity);
        app.waitForText("Your Twitter account is linked.");
    }
}
