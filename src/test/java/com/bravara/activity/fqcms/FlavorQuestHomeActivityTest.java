/*
 * Tests FlavorQuestHomeActivity, started with the menu JSON from FlavorQuestStampsTest: a landing
 * image, a stamp grid filled from a feed, and rewards, scan and reload actions. Images arrive in
 * the background, so each check polls through app.run until a NetworkImageView holds the expected
 * URL. Every image URL starts with IMG, and a stamp image's file name carries the cell index and
 * an on or off state. Which cells are on follows the wallets of the stub loyalty server's account.
 * The signed-in tests sign in first with MyCardSteps, and the signed-out test clears the shared
 * account and API instances instead.
 */
package com.bravara.activity.fqcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.activity.FlavorQuestStampsTest;
import com.bravara.activity.MyCardSteps;
import com.bravara.activity.MyCardRewardLandingActivity;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.widgets.FlavorQuestReloadWidget;
import com.cysavio.meat.components.NetworkImageView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.CmsServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FlavorQuestHomeActivityTest {

    /**
     * The feed's request path; fetchedFrom looks for it among the stub CMS requests, once per
     * host.
     */
    private static final String FEED = "/prod/client175/property16/4.json";
    /**
     * Prefix of every image address the feed hands out, used to build each expected URL.
     */
    private static final String IMG = "https://cdn.example/img/fq/";

    @Test
    public void landingOpensThePassportOfTheAccountsVisitsAndItsFlavors() throws Exception {
        AppDriver app = new AppDriver();
        // Signing in first makes the passport reflect Ann's wallets on the stub loyalty server.
        MyCardSteps.signInOnly(app, "ann@example.com", "frozen1");
        FlavorQuestHomeActivity home = start(app);
        // The landing image shows only once the feed has loaded, and by then it must have been
        // requested from the cdn.example host.
        waitForImage(app, home.findViewById(R.id.bg), IMG + "landing.png");
        assertTrue(fetchedFrom("cdn.example"));

        // Tapping the landing background opens the passport grid.
        home.findViewById(R.id.bg).performClick();
        GridView grid = (GridView) home.findViewById(R.id.grid);
        waitForImage(app, cell(app, grid, 0), IMG + "stamp_00_on.png");
        // Once the passport has loaded, the same feed path has also been requested from a second
        // host.
        assertTrue(fetchedFrom("dpn1b2gvyegqv.cloudfront.net"));
        // Ann's 5 visits (wallet 15) and her 5-visit reward (wallet 16)
        assertEquals("5", ((TextView) home.findViewById(R.id.count)).getText());
        // With five visits, cells 0 to 4 show their on images, cell 5 its off image and cell 9 its
        // on image.
        assertEquals(IMG + "stamp_04_on.png", url(cell(app, grid, 4)));
        assertEquals(IMG + "stamp_05_off.png", url(cell(app, grid, 5)));
        assertEquals(IMG + "stamp_09_on.png", url(cell(app, grid, 9)));
        assertEquals(IMG + "btn_rewards.png", url(home.findViewById(R.id.rewards)));

        // The rewards button opens MyCardRewardLandingActivity, handing it a menu JSON under
        // com.bb.json that must contain a tabBar.
        home.findViewById(R.id.rewards).performClick();
        Activity rewards = app.follow();
        assertTrue(rewards instanceof MyCardRewardLandingActivity);
        assertTrue(rewards.getIntent().getStringExtra("com.bb.json").contains("tabBar"));

        // Clicking grid position 1 fills the fragment container with a detail view whose images
        // come from the feed: flavor_02 and the shared flavor background.
        grid.performItemClick(cell(app, grid, 1), 1, 1);
        View detail = home.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
        waitForImage(app, detail.findViewById(R.id.details), IMG + "flavor_02.png");
        waitForImage(app, detail.findViewById(R.id.bg), IMG + "flavor_bg.png");
    }

    @Test
    public void signedOutThePassportIsEmptyAndTheMenuAsksToSignIn() throws Exception {
        AppDriver app = new AppDriver();
        // The card account and PX API instances are shared across tests, so resetting them leaves
        // no signed-in user behind.
        CardAccountManager.getInstance().newInstance();
        PxApiManager.getInstance().resetApi();
        FlavorQuestHomeActivity home = start(app);
        waitForImage(app, home.findViewById(R.id.bg), IMG + "landing.png");
        home.findViewById(R.id.bg).performClick();
        GridView grid = (GridView) home.findViewById(R.id.grid);
        // Signed out, every checked cell shows its off image and the visit count reads 0.
        waitForImage(app, cell(app, grid, 0), IMG + "stamp_00_off.png");
        assertEquals(IMG + "stamp_09_off.png", url(cell(app, grid, 9)));
        assertEquals("0", ((TextView) home.findViewById(R.id.count)).getText());

        // Each action without a signed-in user shows only a toast asking to sign in.
        home.findViewById(R.id.rewards).performClick();
        assertEquals("Sign in to see your rewards.", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.scan).performClick();
        assertEquals("Sign in to show your card.", ShadowToast.getTextOfLatestToast());
        FlavorQuestStampsTest.find(home.getWindow().getDecorView(), FlavorQuestReloadWidget.class).performClick();
        assertEquals("Sign in to refresh your passport.", ShadowToast.getTextOfLatestToast());
        // None of the three actions started an activity.
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void reloadRebuildsThePassportFromTheRefreshedWallets() throws Exception {
        AppDriver app = new AppDriver();
        MyCardSteps.signInOnly(app, "ann@example.com", "frozen1");
        final FlavorQuestHomeActivity home = start(app);
        home.findViewById(R.id.bg).performClick();
        // Waiting for cell 10's off image proves the grid was built from the old wallets before
        // they are edited.
        waitForImage(app, cell(app, (GridView) home.findViewById(R.id.grid), 10), IMG + "stamp_10_off.png");
        // The stub's account is edited in place, so the next reload reads 10 visits in wallet 15
        // and a balance of 1 in reward wallet 17.
        JsonObject ann = StubServers.loyalty.account("ann@example.com");
        FlavorQuestStampsTest.wallet(ann.getAsJsonArray("pointBalances"), 15).addProperty("balance", 10);
        FlavorQuestStampsTest.wallet(ann.getAsJsonArray("rewardBalances"), 17).addProperty("balance", 1);

        // The reload widget is found by its type, as it has no id used here.
        FlavorQuestStampsTest.find(home.getWindow().getDecorView(), FlavorQuestReloadWidget.class).performClick();
        // the passport is built again on the landing screen, from the new wallets
        assertTrue(app.run(new Callable<Boolean>() {
            public Boolean call() {
                return "10".equals(((TextView) home.findViewById(R.id.count)).getText().toString());
            }
        }));
        // After the rebuild the fragment back stack holds two entries.
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
        // The grid is looked up again because the passport has just been rebuilt.
        GridView grid = (GridView) home.findViewById(R.id.grid);
        // 10 visits fill the cells up to the eleventh: the 5-visit reward cell is no visit
        waitForImage(app, cell(app, grid, 10), IMG + "stamp_10_on.png");
        assertEquals(IMG + "stamp_11_off.png", url(cell(app, grid, 11)));
        // the 10-visit reward (wallet 17) fills the last cell
        grid.setSelection(19);
        waitForImage(app, cell(app, grid, 19), IMG + "stamp_19_on.png");
    }

    private static FlavorQuestHomeActivity start(AppDriver app) throws Exception {
        // The menu JSON goes under com.bb.json, the same extra the rewards screen later receives.
        Intent intent = new Intent(app.app, FlavorQuestHomeActivity.class);
        intent.putExtra("com.bb.json", FlavorQuestStampsTest.menu());
        return app.start(FlavorQuestHomeActivity.class, intent);
    }

    /** The view the grid shows for that stamp position, once the feed has filled the grid. */
    private static View cell(AppDriver app, final GridView grid, final int position) throws Exception {
        // Children are indexed from the first visible position: if the grid shows position 8
        // first, position 19 is child 11.
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildAt(position - grid.getFirstVisiblePosition()) != null;
            }
        });
        // If polling ends without the cell, this returns null and the caller's cast or click
        // fails.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String url(View image) {
        // The cast is to the app's own NetworkImageView, not the Volley one Taps uses, so only
        // those views have a URL here.
        return ((NetworkImageView) image).getImageURL();
    }

    private static boolean fetchedFrom(String host) {
        // Every request the stub CMS server recorded is scanned, and both path and host must match
        // exactly.
        for (CmsServer.Request r : StubServers.cms.requests()) {
            if (r.path.equals(FEED) && r.host.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the view is given the image of that address (from the feed). */
    private static void waitForImage(AppDriver app, final View image, final String address) throws Exception {
        // The image URL is set in the background, so app.run polls until it equals the expected
        // address.
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return address.equals(url(image));
            }
        });
        // Repeating the comparison as an assertion makes a timeout report both the expected and
        // the actual URL.
        assertEquals(address, url(image));
    }
}
