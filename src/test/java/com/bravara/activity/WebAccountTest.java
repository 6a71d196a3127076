/*
 * Drives the settings modal's web-account pages through AppDriver and the Taps helpers, checking
 * both what the screens show and what the stub CMS server received. One test fails a sign-in,
 * signs in, dismisses the modal, then goes back to the main screen and follows the question dialog
 * to the card screens. The other creates an account and signs in with it. Each test builds its own
 * AppDriver, and the modal Activity returned when the settings page opens is the one every later
 * Taps.type call writes into, so the form pages must stay on top of it.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.bravara.AppDriver;
import com.bravara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CmsServer;
import stubs.StubServers;

/** J7: the web account's sign-in and create-account pages, in the settings modal. */
@RunWith(RobolectricTestRunner.class)
public class WebAccountTest {

    @Test
    public void signInKeepsTheStatusAndAsksForTheRewardsAccount() throws Exception {
        AppDriver app = new AppDriver();
        // Taps.flavors returns the main screen, kept here so the test can go back to it once the
        // modal has closed.
        Activity main = Taps.flavors(app);
        Taps.action(app, "target", "/Settings").performClick();
        // The screen follow moves to is the settings modal; it is kept because every form below is
        // typed into its top page.
        Activity modal = app.follow();
        app.waitForText("SIGN IN");
        Taps.action(app, "target", "/SignIn").performClick();
        app.waitForText("Sign in to your Bravara account");

        // The first attempt uses a password the stub rejects, so the error text has to show before
        // the fields are typed again with the right one.
        Taps.type(modal, "email", "ann@example.com");
        Taps.type(modal, "password", "yogurt22");
        Taps.action(app, "target", "signInForm").performClick();
        app.waitForText("Invalid email or password.");

        Taps.type(modal, "email", "ann@example.com");
        Taps.type(modal, "password", "frozen1");
        Taps.action(app, "target", "signInForm").performClick();
        app.waitForText("Welcome back, Ann!");
        // lastRequest gives only the latest call to that path, so this is the second, successful
        // attempt.
        CmsServer.Request signIn = StubServers.cms.lastRequest("/SignIn.json");
        assertEquals("POST", signIn.method);
        assertEquals("frozen1", signIn.param("password"));
        // The sign-in preference, under a key read from string resources, holds the sign-in
        // endpoint's path once sign-in succeeds.
        String key = app.app.getString(R.string.bbmeat_signed_in_value);
        assertEquals("/SignIn.json", PreferenceManager.getDefaultSharedPreferences(app.app).getString(key, null));

        // The dismiss action is found by its action-method key rather than by target, and it
        // finishes the modal.
        Taps.action(app, "com.cysavio.meat.actionmethodtype", "DISMISS").performClick();
        assertTrue(modal.isFinishing());

        // the main screen's next page brings the question
        app.current = main;
        // Tapping a flavor row on the main screen opens its page, and the question dialog appears
        // there.
        Taps.tapText(app, "Mango");
        app.waitForText("MANGO");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().startsWith("Do you have a Real Rewards account as well?"));
        // By the time the question shows, the stored sign-in value is gone from the default
        // preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.app).contains(key));
        // Answering yes starts MyCardHomeActivity and finishes the main screen.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof MyCardHomeActivity);
        assertTrue(main.isFinishing());
    }

    @Test
    public void createdAccountCanSignIn() throws Exception {
        AppDriver app = new AppDriver();
        // Taps.settings stops on the /Settings page and returns the modal, which all the forms
        // below are typed into.
        Activity modal = Taps.settings(app);
        Taps.action(app, "target", "/SignIn").performClick();
        Taps.tapText(app, "CREATE AN ACCOUNT");
        app.waitForText("Create your Bravara account");
        Taps.type(modal, "first_name", "Eve");
        Taps.type(modal, "last_name", "Park");
        Taps.type(modal, "email", "eve@example.com");
        Taps.type(modal, "password", "cone55");
        Taps.type(modal, "confirm", "cone55");
        // The agreement row is tapped through its nearest clickable parent, as tapText walks up
        // from the text view.
        Taps.tapText(app, "I agree to the terms and the privacy policy");
        Taps.action(app, "target", "createAccountForm").performClick();
        app.waitForText("Welcome to Bravara, Eve!");
        // The stub server now holds the new account, so the sign-in below can match it.
        assertNotNull(StubServers.cms.account("eve@example.com"));

        // Two back presses step back through the modal's pages to the sign-in form, and settle
        // lets the page change finish before its fields are typed.
        modal.onBackPressed();
        modal.onBackPressed();
        app.settle();
        Taps.type(modal, "email", "eve@example.com");
        Taps.type(modal, "password", "cone55");
        Taps.action(app, "target", "signInForm").performClick();
        app.waitForText("Welcome back, Eve!");
    }
}
