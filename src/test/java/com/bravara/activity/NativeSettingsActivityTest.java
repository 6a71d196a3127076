/*
 * Robolectric tests of the settings screen, reached from the launch screen with the card session
 * cleared. openSettings builds the settings activity from the started intent and keeps its
 * controller, so a test can pause and resume it. tap clicks a shown text through its nearest
 * clickable ancestor. One test opens the terms pages in the settings modal and checks the CMS
 * request; the other signs in through the login screen and signs out through a confirm dialog,
 * checking the session and the saved username.
 */
package com.bravara.activity;

import static com.bravara.activity.BrowsePagesTest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NativeSettingsActivityTest {

    /** From the app's start: the home screen's settings button. */
    private static ActivityController<NativeSettingsActivity> openSettings(AppDriver app) throws Exception {
        // The session is cleared so the app starts signed out.
        CardAccountManager.getInstance().newInstance();
        app.start(LaunchActivity.class);
        // The first follow passes the launch screen; the next one returns the screen that holds
        // the settings button.
        app.follow();
        app.follow().findViewById(R.id.settings_button).performClick();
        // The intent is taken directly rather than followed, so the controller stays available for
        // lifecycle calls.
        Intent intent = shadowOf(app.app).getNextStartedActivity();
        ActivityController<NativeSettingsActivity> settings =
                Robolectric.buildActivity(NativeSettingsActivity.class, intent).setup();
        app.current = settings.get();
        return settings;
    }

    private static void tap(AppDriver app, String text) throws Exception {
        View v = app.waitForText(text);
        // The label may be a child of a clickable row, so the search climbs up to the first
        // ancestor with a click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    @Test
    public void termsPagesOpenFromTheBaseUrlInTheSettingsModal() throws Exception {
        AppDriver app = new AppDriver();
        NativeSettingsActivity settings = openSettings(app).get();

        tap(app, "Terms and Privacy");
        SettingsModalActivity terms = (SettingsModalActivity) app.follow();
        // The modal's target is the base URL string resource with "/TermsPrivacy" appended.
        assertEquals(settings.getString(R.string.bbmeat_app_base_url) + "/TermsPrivacy", terms.getIntent().getStringExtra("target"));
        waitForPage(app, terms, "TERMS & PRIVACY", "Privacy");
        // The page was fetched from the host that the stub CMS recorded.
        assertEquals("release-server.example", StubServers.cms.lastRequest("/TermsPrivacy").host);
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        // Following the terms modal moved the current screen, so it is set back to settings before
        // the next tap.
        app.current = settings;
        tap(app, "Real Rewards");
        SettingsModalActivity rewards = (SettingsModalActivity) app.follow();
        waitForPage(app, rewards, "REAL REWARDS TERMS", "Real Rewards");
    }

    @Test
    public void signInOpensTheLoginAndSignOutSignsTheCardAccountOut() throws Exception {
        AppDriver app = new AppDriver();
        ActivityController<NativeSettingsActivity> settings = openSettings(app);

        tap(app, "SIGN IN");
        final FlavorQuestLoginActivity login = (FlavorQuestLoginActivity) app.follow();
        ((EditText) login.findViewById(R.id.username)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("frozen1");
        app.waitForText("Log in").performClick();
        // The driver polls until the login screen finishes, and no other screen is started after
        // it.
        assertTrue(app.run(() -> login.isFinishing()));
        assertNull("no screen follows the login", shadowOf(app.app).getNextStartedActivity());
        assertNotNull(CardAccountManager.getInstance().pxAccountInformation);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.app).contains(CardAccountManager.PREF_KEY_USERNAME));

        // A pause and resume, as when returning from the login, before SIGN OUT is looked up on
        // the same settings instance.
        settings.pause().resume();
        app.current = settings.get();
        tap(app, "SIGN OUT");
        // The sign-out confirmation is the latest AlertDialog shown.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to sign out of your account?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the sign-out finish before its effects are checked.
        app.settle();

        assertNull(CardAccountManager.getInstance().pxAccountInformation);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.app).contains(CardAccountManager.PREF_KEY_USERNAME));
        assertTrue(settings.get().isFinishing());
    }
}
