/*
 * Tests the card login screen: a successful sign-in that saves the credentials, the card identity
 * and the web account, and the alerts shown when sign-in is refused. It also covers the re-verify
 * prompt for a web account with no card, and the forgot-password web page. The static helpers open
 * the login screen from the My Card tab and fill and submit the form. They also find the alert on
 * show while skipping progress dialogs, which are AlertDialogs too.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.jalvivio.client.android.database.PxDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardLoginActivityTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        MyCardHomeActivityTest.signedOut();
    }

    /** My Card tab, then its "Log in" button. */
    static Activity openLogin(AppDriver app) throws Exception {
        MyCardHomeActivityTest.openMyCardTab(app);
        app.waitForText("Log in").performClick();
        return app.follow();
    }

    static void logIn(AppDriver app, String email, String password) throws Exception {
        ((EditText) app.current.findViewById(R.id.username)).setText(email);
        ((EditText) app.current.findViewById(R.id.password)).setText(password);
        app.waitForText("Log in").performClick();
    }

    /** Waits for a shown alert (not the loading one) and returns its message. */
    static String waitForAlert(AppDriver app) throws Exception {
        // This slot holds the alert the callable finds, since the anonymous class can only capture
        // a final local.
        final AlertDialog[] alert = new AlertDialog[1];
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                // The loop keeps going after a match, so the last matching dialog in the shown
                // list wins.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                        alert[0] = (AlertDialog) d;
                    }
                }
                return alert[0] != null;
            }
        });
        // When no alert was found, this fails with a message instead of a null pointer on the line
        // below.
        if (alert[0] == null) {
            throw new AssertionError("no alert shown");
        }
        return shadowOf(alert[0]).getMessage().toString();
    }

    static AlertDialog shownAlert() {
        // Unlike waitForAlert this does not wait; it returns the first matching alert, or null
        // when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void loginSignsInToCardAndWebAccountAndOpensTheDashboard() throws Exception {
        Activity login = openLogin(app);

        logIn(app, "ann@example.com", "frozen1");

        Activity card = app.follow();
        assertTrue(card instanceof MyCardLoggedInActivity);
        // Success shows a toast, finishes the login screen and starts the dashboard.
        assertEquals("Login successful!", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        app.waitForText("$12.50");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
        assertEquals("ann@example.com", prefs.getString(CardAccountManager.PREF_KEY_USERNAME, null));
        assertEquals("frozen1", prefs.getString(CardAccountManager.PREF_KEY_PASSWORD, null));
        // The card number is stored as the default identity in the local card database.
        assertEquals("6001000000000011", new PxDatabase(app.app).getDefaultIdentity().cardNum);
        // The stub CMS server must have received the web-account sign-in for the same email.
        assertEquals("ann@example.com", StubServers.cms.lastRequest("/api/BravaRaAjax/signin.json").param("email"));
        assertEquals("ann@example.com", CardAccountManager.getInstance().loggedInDaileyAccount.getEmail());
    }

    @Test
    public void rejectedSignInsShowTheMessageOfTheirError() throws Exception {
        Activity login = openLogin(app);

        // the card program and the web account both refuse the password
        logIn(app, "ann@example.com", "wrong-password");
        assertEquals("An error occurred while logging in: Invalid email or password.", waitForAlert(app));
        // The alert is dismissed so the next attempt's alert is the only one still showing for
        // waitForAlert.
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // an empty field: the card program asks for more information
        logIn(app, "ann@example.com", "");
        assertEquals("An error occurred while logging in: Username or password incorrect or empty.", waitForAlert(app));

        assertFalse(login.isFinishing());
        // Neither failure started a screen, loaded an account or saved a login; the username reads
        // back as the empty default.
        assertNull(shadowOf(app.app).getNextStartedActivity());
        assertNull(CardAccountManager.getInstance().pxAccountInformation);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app.app)
                .getString(CardAccountManager.PREF_KEY_USERNAME, ""));
    }

    @Test
    public void webAccountWithoutCardIsAskedToReVerify() throws Exception {
        openLogin(app);

        logIn(app, "dana@example.com", "sprinkle44");

        assertEquals("You must re-verify your account to enroll in the loyalty program.", waitForAlert(app));
        // The web sign-in succeeds for Dana, so her web account is kept; confirming the alert
        // opens card registration.
        assertEquals("dana@example.com", CardAccountManager.getInstance().loggedInDaileyAccount.getEmail());
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow() instanceof RegistrationExistingCardActivity);
    }

    @Test
    public void forgotPasswordOpensItsPageInTheWebView() throws Exception {
        openLogin(app);

        app.waitForText("Forgot password?").performClick();

        Activity forgot = app.follow();
        assertTrue(forgot instanceof MyCardForgotPasswordActivity);
        app.waitForText("FORGOT PASSWORD");
        WebView web = (WebView) forgot.findViewById(R.id.webview);
        assertEquals("http://release-server.example/ForgotPassword", shadowOf(web).getLastLoadedUrl());
    }
}
