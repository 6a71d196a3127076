/*
 * Drives the signed-in rewards page through the app driver against the stub CMS server. Using a
 * coupon must first show a confirmation dialog, and cancelling it sends nothing. Confirming sends
 * the coupon's id, marks the reward used in the server's account data, reloads the page with one
 * reward fewer and shows a toast. useCoupon finds a coupon by its headline, taps its footer and
 * returns the dialog after checking its message, while requests counts the stub's hits on one
 * path. The second test reaches the same page through the settings modal and confirms the dialog
 * only after the activity has been recreated.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.widgets.CountriesMapTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import stubs.CmsServer;
import stubs.StubServers;

/** The rewards page of the signed-in web account: using a coupon marks it used on the server. */
@RunWith(RobolectricTestRunner.class)
public class RewardsPageTest {

    @Test
    public void usingACouponAsksFirstThenMarksItUsedAndTheReloadedPageNoLongerOffersIt() throws Exception {
        AppDriver app = new AppDriver();
        // Signs in and lands on the countries map; the flavorquest button then loads the rewards
        // page, which starts with two rewards.
        MainActivity main = CountriesMapTest.openCountriesMap(app, "ann@example.com", "frozen1");
        main.findViewById(R.id.countries_flavorquest).performClick();
        app.waitForText("You have 2 rewards available.");
        app.waitForText("FREE TOPPING");

        AlertDialog ask = useCoupon(app, main, "FREE YOGURT");
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        // Cancelling must not reload the page: the only /RewardsPage request is still the one that
        // opened it, and no reward is recorded as used.
        assertEquals(1, requests("/RewardsPage"));
        assertEquals(Collections.emptyList(), StubServers.cms.usedRewards());

        useCoupon(app, main, "FREE YOGURT").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitForText("You have 1 rewards available.");
        CmsServer.Request use = StubServers.cms.lastRequest("/RewardsPage");
        // The use request carries the coupon's id, 101 for FREE YOGURT, as the usereward
        // parameter.
        assertEquals("101", use.param("usereward"));
        assertEquals(Arrays.asList(101), StubServers.cms.usedRewards());
        assertTrue(StubServers.cms.account("ann@example.com").getAsJsonArray("rewards").get(0).getAsJsonObject()
                .get("used").getAsBoolean());
        // The reloaded page has dropped the used coupon but still lists the other one.
        assertNull(AppDriver.findText(main.findViewById(R.id.main_frame), "FREE YOGURT"));
        app.waitForText("FREE TOPPING");
        assertEquals("Enjoy your FREE YOGURT!", ShadowToast.getTextOfLatestToast());

        useCoupon(app, main, "FREE TOPPING").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitForText("You have 0 rewards available.");
        assertEquals("Enjoy your FREE TOPPING!", ShadowToast.getTextOfLatestToast());
        // One toast for each confirmed coupon; the cancelled attempt showed none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aCouponReachedInTheSettingsModalIsUsedThereAlsoAfterARotation() throws Exception {
        AppDriver app = new AppDriver();
        Activity modal = Taps.settings(app);
        Taps.action(app, "target", "/SignIn").performClick();
        app.waitForText("Sign in to your Bravara account");
        Taps.type(modal, "email", "ann@example.com");
        Taps.type(modal, "password", "frozen1");
        Taps.action(app, "target", "signInForm").performClick();
        ((View) app.waitForText("YOUR REWARDS").getParent()).performClick();
        app.waitForText("You have 2 rewards available.");

        useCoupon(app, modal, "FREE YOGURT");
        // The activity is recreated while the dialog is open, and the dialog shown afterwards must
        // still use the coupon, so the server records id 101.
        app.recreate();
        app.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitForText("You have 1 rewards available.");
        assertEquals(Arrays.asList(101), StubServers.cms.usedRewards());
    }

    /** Taps the footer of the coupon with that headline; the dialog it opens. */
    private static AlertDialog useCoupon(AppDriver app, Activity main, String headline) throws Exception {
        // Resetting the shadow dialogs first makes getLatestDialog below return the dialog this
        // tap opens, not one left over from an earlier call.
        ShadowDialog.reset();
        // The headline's parent is the coupon view, which holds the footer.
        View coupon = (View) AppDriver.findText(main.findViewById(R.id.main_frame), headline).getParent();
        coupon.findViewById(R.id.reward_footer).performClick();
        app.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Use this reward now? It can only be used once.", shadowOf(ask).getMessage().toString());
        return ask;
    }

    private static int requests(String path) {
        // Counts every recorded request with exactly this path since the test began, including the
        // one that first opened the page.
        int count = 0;
        for (CmsServer.Request r : StubServers.cms.requests()) {
            if (r.path.equals(path)) {
                count++;
            }
        }
        return count;
    }
}
