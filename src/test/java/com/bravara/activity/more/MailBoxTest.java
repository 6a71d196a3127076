/*
 * Tests the mailbox list reached from the More tab, with messages served for each account by the
 * stub loyalty server. Rows are driven with synthetic touch events: tap is a down and up at one
 * point, and swipe drags from x 20 to x 260. After each gesture the main looper runs one second of
 * clock so posted and delayed work finishes. A swipe brings up the delete dialog, and answer
 * presses one of its buttons. signIn and openMoreTab are static so other tests, EGiftTest among
 * them, can reach a signed-in More screen.
 */
package com.bravara.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.activity.LaunchActivity;
import com.bravara.activity.NativeBaseActivity;
import com.bravara.model.CardAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MailBoxTest {

    /**
     * Texts the stub serves as Ann's two messages; rows are found by them.
     */
    static final String WELCOME = "Welcome to your card! Every ounce counts toward your next reward.";
    static final String FREE = "You have a free yogurt waiting for you.";

    @Test
    public void listsOpensAndDeletesTheAccountsMessages() throws Exception {
        AppDriver app = signIn("ann@example.com", "frozen1");
        // The Mailbox row of the More screen opens the list.
        tap(row(app.current, "Mailbox"));
        Activity mailbox = app.follow();
        app.waitForText(WELCOME);
        app.waitForText(FREE);

        // Tapping a message row opens MailBoxDetailActivity with that message.
        tap(row(mailbox, FREE));
        assertTrue(app.follow() instanceof MailBoxDetailActivity);
        app.waitForText(FREE);

        // Later waits and finds must search the list again, not the detail screen.
        app.current = mailbox;
        // Swiping and answering no keeps the message: the stub still has two and the row still
        // shows.
        swipe(row(mailbox, WELCOME));
        answer(DialogInterface.BUTTON_NEGATIVE);
        app.settle();
        assertEquals(2, StubServers.loyalty.messages("ann@example.com").size());
        assertNotNull(AppDriver.findText(mailbox.getWindow().getDecorView(), WELCOME));

        swipe(row(mailbox, WELCOME));
        // Answering yes confirms, and answer returns the dialog's question.
        assertEquals("Delete this message?", answer(DialogInterface.BUTTON_POSITIVE));
        // The delete reaches the stub in the background, so polling waits until one message is
        // left.
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return StubServers.loyalty.messages("ann@example.com").size() == 1;
            }
        });
        // The message left is the one with code 9002.
        assertEquals(9002, StubServers.loyalty.messages("ann@example.com").get(0).getAsJsonObject()
                .get("code").getAsInt());
        assertNull(AppDriver.findText(mailbox.getWindow().getDecorView(), WELCOME));
        // The list now has a single row.
        assertEquals(1, ((ViewGroup) mailbox.findViewById(R.id.rows)).getChildCount());
    }

    @Test
    public void signedOutOrEmptyMailboxShowsItsText() throws Exception {
        // A null user stores no login, so the mailbox asks to sign in; Carol's account has no
        // messages.
        AppDriver app = signIn(null, null);
        app.start(MailBoxActivity.class);
        app.waitForText("Sign in to see your messages.");

        app = signIn("carol@example.com", "swirl333");
        app.start(MailBoxActivity.class);
        app.waitForText("You have no messages.");
    }

    /**
     * Stores the login as the login screen does (none for a null user), then opens the More tab,
     * which signs in with it in the background.
     */
    static AppDriver signIn(String user, String password) throws Exception {
        final AppDriver app = new AppDriver();
        // The shared account and stored login are cleared first so a login from an earlier test
        // cannot leak in.
        CardAccountManager.getInstance().newInstance();
        CardAccountManager.deleteLoginFromPreferences(app.app);
        if (user != null) {
            CardAccountManager.getInstance().userName = user;
            CardAccountManager.getInstance().password = password;
            CardAccountManager.saveLoginToPreferences(app.app);
        }
        openMoreTab(app);
        if (user != null) {
            // Sign-in runs in the background, so app.run polls until it reports signed in and the
            // assertion fails if it never does.
            assertTrue("signed in", app.run(new Callable<Boolean>() {
                public Boolean call() {
                    return NativeBaseActivity.isLoggedIn();
                }
            }));
        }
        return app;
    }

    /** Starts the app and opens its fourth tab, the More screen. */
    static void openMoreTab(AppDriver app) throws Exception {
        app.start(LaunchActivity.class);
        // Two follows take the launch screen to the main screen that holds the tab menu.
        app.follow();
        app.follow();
        ViewGroup tabs = (ViewGroup) app.current.findViewById(R.id.bbmeat_ios_menu);
        // The menu child at index 4 is clicked, then follow repeats until MoreActivity is current,
        // however many screens come between.
        tabs.getChildAt(4).performClick();
        while (!(app.current instanceof MoreActivity)) {
            app.follow();
        }
    }

    /** The row of the screen's list that shows this text. */
    static View row(Activity screen, String text) {
        // Children of R.id.rows are searched in order and the first one containing the text is
        // returned; if none matches, an AssertionError names the text.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppDriver.findText(rows.getChildAt(i), text) != null) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    static void tap(View row) {
        // Down and up at the same point, x 20 and y 20, reads as a tap.
        touch(row, MotionEvent.ACTION_DOWN, 20);
        touch(row, MotionEvent.ACTION_UP, 20);
        animate();
    }

    static void swipe(View row) {
        touch(row, MotionEvent.ACTION_DOWN, 20);
        // The move shifts the touch 240 pixels to the right before release, which the list takes
        // as a swipe.
        touch(row, MotionEvent.ACTION_MOVE, 260);
        touch(row, MotionEvent.ACTION_UP, 260);
        animate();
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Event and down times are both now, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
    }

    static void animate() {
        // idleFor moves the main looper's clock forward one second, running anything posted within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses the button of the delete dialog and returns its message. */
    static String answer(int button) {
        // The delete dialog must be the latest one and showing; its message is read after the
        // button has been pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        animate();
        return shadowOf(dialog).getMessage().toString();
    }
}
