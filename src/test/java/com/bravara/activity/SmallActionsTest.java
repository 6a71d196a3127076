/*
 * Checks the landing page's row buttons and one server message. The call row starts a dial intent,
 * the link row opens the site, and tell-a-friend starts a chooser around a plain-text send. The
 * test then goes back, opens current flavors and taps Load more... twice; the second answer holds
 * only a message, which appears as a toast. rowButton finds a row by its label and returns the
 * button beside it.
 */
package com.bravara.activity;

import static com.bravara.activity.BrowsePagesTest.openFlavorsTab;
import static com.bravara.activity.BrowsePagesTest.tap;
import static com.bravara.activity.BrowsePagesTest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bravara.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmallActionsTest {

    @Test
    public void callLinkShareAndServerMessage() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);
        // Loads the landing page into the activity that already shows the flavors tab.
        main.sendServerRequest("/landing");
        waitForPage(app, main, "WELCOME", "Vote in the fan choice awards");

        rowButton(main, "Questions? Call us").performClick();
        Intent dial = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9495550100", dial.getDataString());

        rowButton(main, "Vote in the fan choice awards").performClick();
        Intent view = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.frozen-treats.example/fanchoiceawards/?mobile=1", view.getDataString());

        rowButton(main, "Tell a friend").performClick();
        Intent chooser = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I found my new favorite frozen yogurt at Bravara! http://www.frozen-treats.example/mobileapp",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // an appended answer that holds only a message is shown as a toast
        main.onBackPressed();
        tap(main, "CURRENT FLAVORS");
        waitForPage(app, main, "NUTRITION", "Load more...");
        tap(main, "Load more...");
        // The first Load more... appends further flavors, Matcha Green Tea among them.
        waitForPage(app, main, "NUTRITION", "Matcha Green Tea");
        tap(main, "Load more...");
        // Waits until a toast appears.
        app.run(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("That is every flavor we have.", ShadowToast.getTextOfLatestToast());
    }

    /** The button beside a collection row's label. */
    private static View rowButton(MainActivity main, String label) {
        View text = com.bravara.AppDriver.findText(main.getCurrentPage().getView(), label);
        // The label's parent's parent is the row, and the row's second child is the button.
        return ((ViewGroup) text.getParent().getParent()).getChildAt(1);
    }
}
