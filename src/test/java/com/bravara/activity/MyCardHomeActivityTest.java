/*
 * Covers the My Card home screen that a signed-out user reaches from the fourth tab: its buttons,
 * the exit prompt on back, and the jump to the dashboard when a login is already saved. It also
 * holds helpers that other card tests share. signedOut clears the card account and API singletons,
 * and openMyCardTab launches the app and taps the tab. nextActivity reads the last started intent
 * without driving into that screen.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.bravara.AppDriver;
import com.bravara.ScreenDump;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCardHomeActivityTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        signedOut();
    }

    /** Forgets the card account the app keeps in memory across tests (as signing out does). */
    static void signedOut() {
        // Every card test's setUp calls this, so a sign-in from one test cannot carry over into
        // the next.
        CardAccountManager.getInstance().newInstance();
        PxApiManager.getInstance().resetApi();
    }

    /** Launches the app and taps the fourth tab (My Card), as the user does. */
    static Activity openMyCardTab(AppDriver app) throws Exception {
        app.start(LaunchActivity.class);
        // The two follows step through the launch screens to the one that shows the tab bar.
        app.follow();
        app.follow();
        ViewGroup bar = (ViewGroup) app.current.findViewById(com.bravara.R.id.bbmeat_ios_menu);
        bar.getChildAt(3).performClick();
        return app.follow();
    }

    static String nextActivity(AppDriver app) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so a second call
        // sees a later start or null.
        Intent next = shadowOf(app.app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void myCardTabOffersLoginAndOpensTheLoginScreen() throws Exception {
        Activity home = openMyCardTab(app);

        assertTrue(home instanceof MyCardHomeActivity);
        app.waitForText("Create account");
        app.waitForText("Register later");
        app.waitForText("Learn more");
        app.waitForText("Log in").performClick();
        assertTrue(app.follow() instanceof MyCardLoginActivity);
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        Activity home = openMyCardTab(app);

        app.waitForText("Learn more").performClick();
        assertTrue(app.follow() instanceof MyCardLearnMoreActivity);
        app.waitForText("About Real Rewards");

        app.current = home;
        app.waitForText("Create account").performClick();
        // Create account is checked only by its intent, without following into the registration
        // screen.
        assertEquals(RegistrationExistingCardActivity.class.getName(), nextActivity(app));

        app.waitForText("Log in with Facebook").performClick();
        Activity facebook = app.follow();
        // Facebook sign-in is unavailable, so the link screen shows a toast and finishes at once.
        assertTrue(facebook instanceof FacebookLink);
        assertEquals("Facebook sign-in is not available. Your card can't be connected to Facebook.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(facebook.isFinishing());

        // register later: the card screen without an account
        app.current = home;
        app.waitForText("Register later").performClick();
        Activity card = app.follow();
        assertTrue(card instanceof MyCardLoggedInActivity);
        // settle lets the screen finish loading before the visibility of its views is checked.
        app.settle();
        // Without an account the dashboard offers Register now and hides the ounce counter, and no
        // account information is loaded.
        assertEquals(android.view.View.VISIBLE, card.findViewById(com.bravara.R.id.register_now_button).getVisibility());
        assertEquals(android.view.View.GONE, card.findViewById(com.bravara.R.id.ounce_count_container).getVisibility());
        assertEquals(null, CardAccountManager.getInstance().pxAccountInformation);
    }

    @Test
    public void backAsksBeforeLeavingTheApp() throws Exception {
        Activity home = openMyCardTab(app);

        // Back shows a confirm dialog instead of finishing; only the dialog's positive button
        // closes the home screen.
        home.onBackPressed();
        app.settle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(question);
        assertTrue(question.isShowing());
        assertEquals(home.getString(com.bravara.R.string.bbmeat_app_exit_warning), shadowOf(question).getMessage().toString());
        assertTrue(!home.isFinishing());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void storedUsernameGoesStraightToTheDashboard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                .putString(CardAccountManager.PREF_KEY_USERNAME, "carol@example.com")
                .putString(CardAccountManager.PREF_KEY_PASSWORD, "swirl333").commit();

        Activity home = openMyCardTab(app);

        // With a saved login the home screen finishes itself at once and starts the dashboard,
        // which then loads Carol's balance.
        assertTrue(home.isFinishing());
        Activity card = app.follow();
        assertTrue(card instanceof MyCardLoggedInActivity);
        app.waitForText("$40.00");
    }
}
