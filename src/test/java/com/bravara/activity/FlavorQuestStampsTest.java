/*
 * Robolectric tests of the passport stamp screen reached from the signed-in My Card dashboard.
 * openPassport signs a user in, starts MyCardHomeActivity with the served menu and follows the
 * dashboard's "View passport" button. A stamp is found by the drawable its stamp image was created
 * from, and its state is read from the image its flipper shows now, so a test names a stamp by
 * that drawable and checks for the checked, redeemed or unearned image. The reload test edits the
 * stub loyalty account's balances, taps the reload widget and checks the redrawn stamps. The
 * helpers are static, several of them public for other tests.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.widgets.FlavorQuestReloadWidget;
import com.bravara.widgets.FlavorQuestStampWidget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FlavorQuestStampsTest {

    @Test
    public void passportFromTheDashboardShowsTheEarnedStampsAndOpensAFlavor() throws Exception {
        AppDriver app = new AppDriver();
        Activity passport = openPassport(app);

        // Ann's 5 points on wallet 15 make 6 stamps (one more for every third)
        assertEquals(R.drawable.stamp_0_0_checked, shown(stamp(passport, R.drawable.stamp_0_0)));
        assertEquals(R.drawable.stamp_1_1_checked, shown(stamp(passport, R.drawable.stamp_1_1)));
        // An unearned stamp shows the same drawable it is found by.
        assertEquals(R.drawable.stamp_1_3, shown(stamp(passport, R.drawable.stamp_1_3)));
        // the reward for stamp 3 (wallet 19) is held
        assertEquals(R.drawable.stamp_0_2_checked, shown(stamp(passport, R.drawable.stamp_0_2)));

        // A plain earned stamp opens its detail screen, which shows that stamp's copy string.
        stamp(passport, R.drawable.stamp_0_0).performClick();
        Activity detail = app.follow();
        assertTrue(detail instanceof FlavorQuestStampDetailActivity);
        app.waitForText(app.app.getString(R.string.stamp_0_0_copy));
    }

    @Test
    public void aRewardStampOpensTheRewardsOnceEarnedElseAsksToKeepVisiting() throws Exception {
        AppDriver app = new AppDriver();
        Activity passport = openPassport(app);

        // This reward stamp, whose reward is held, opens the reward landing screen.
        stamp(passport, R.drawable.stamp_0_2).performClick();
        assertTrue(app.follow() instanceof MyCardRewardLandingActivity);

        // stamp_1_2 is not earned: it shows a toast and starts nothing, as the null next started
        // activity proves.
        stamp(passport, R.drawable.stamp_1_2).performClick();
        assertEquals("Keep visiting to earn this stamp!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void reloadFetchesTheAccountAgainAndRedrawsTheStamps() throws Exception {
        AppDriver app = new AppDriver();
        final Activity passport = openPassport(app);
        // The points on wallet 15 go to 9 and the reward on wallet 19 to 0 in the stub account the
        // reload is expected to fetch again.
        JsonObject ann = StubServers.loyalty.account("ann@example.com");
        wallet(ann.getAsJsonArray("pointBalances"), 15).addProperty("balance", 9);
        wallet(ann.getAsJsonArray("rewardBalances"), 19).addProperty("balance", 0);

        // find walks the whole window to reach the reload widget.
        find(passport.getWindow().getDecorView(), FlavorQuestReloadWidget.class).performClick();
        // stamp 3 is earned but its reward is used: the redeemed image shows
        assertTrue(app.run(new Callable<Boolean>() {
            public Boolean call() {
                return stamp(passport, R.drawable.stamp_0_2_redeemed) != null;
            }
        }));
        assertEquals(R.drawable.stamp_0_2_redeemed, shown(stamp(passport, R.drawable.stamp_0_2_redeemed)));
        // The reload text starts with "AS OF " after a reload.
        assertTrue(((TextView) passport.findViewById(R.id.reload_text)).getText().toString().startsWith("AS OF "));

        // 9 points make 12 stamps
        ((ViewPager) passport.findViewById(R.id.stamps_pager)).setCurrentItem(2);
        app.settle();
        assertEquals("STAMPS 9 - 12", ((TextView) ((ViewFlipper) passport.findViewById(R.id.banner)).getCurrentView()).getText());
        assertEquals(R.drawable.stamp_2_1_checked, shown(stamp(passport, R.drawable.stamp_2_1)));
        assertEquals(R.drawable.stamp_2_2_redeemed, shown(stamp(passport, R.drawable.stamp_2_2_redeemed)));
        assertEquals(R.drawable.stamp_3_0, shown(stamp(passport, R.drawable.stamp_3_0)));
    }

    /** Ann signs in, opens My Card from the tab bar, then the dashboard's passport. */
    private static Activity openPassport(AppDriver app) throws Exception {
        MyCardSteps.signInOnly(app, "ann@example.com", "frozen1");
        Intent card = new Intent(app.app, MyCardHomeActivity.class);
        // The menu goes under com.bb.json as the tab bar passes it; with the user signed in, My
        // Card forwards to the logged-in screen.
        card.putExtra("com.bb.json", menu());
        app.start(MyCardHomeActivity.class, card);
        assertTrue(app.follow() instanceof MyCardLoggedInActivity);
        app.waitForText("View passport").performClick();
        Activity passport = app.follow();
        assertTrue(passport instanceof FlavorQuestStampsActivity);
        app.settle();
        return passport;
    }

    /** The stamp of the built pages whose unearned image is that drawable, or null. */
    static FlavorQuestStampWidget stamp(Activity activity, int offImage) {
        return stamp(activity.getWindow().getDecorView(), offImage);
    }

    private static FlavorQuestStampWidget stamp(View view, int offImage) {
        if (view instanceof FlavorQuestStampWidget
                && shadowOf(((ImageView) view.findViewById(R.id.stamp)).getDrawable()).getCreatedFromResId() == offImage) {
            return (FlavorQuestStampWidget) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the first match in tree order wins.
                FlavorQuestStampWidget hit = stamp(((ViewGroup) view).getChildAt(i), offImage);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** The drawable the stamp shows. */
    static int shown(FlavorQuestStampWidget stamp) {
        ViewFlipper flipper = (ViewFlipper) stamp.findViewById(R.id.stamp_flipper);
        // The flipper's current child is the image on screen: checked, redeemed or the unearned
        // one.
        return shadowOf(((ImageView) flipper.getCurrentView()).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search for the first view of the type, the start view included; null when there
     * is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T hit = find(((ViewGroup) view).getChildAt(i), type);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Finds a balance entry by its integer walletCode and returns that object itself, so changes
     * made to it go into the array; a missing code fails the test with an AssertionError naming
     * it.
     */
    public static JsonObject wallet(JsonArray balances, int code) {
        for (JsonElement e : balances) {
            if (e.getAsJsonObject().get("walletCode").getAsInt() == code) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no wallet " + code);
    }

    /** The app menu as the CMS serves it. */
    public static String menu() throws Exception {
        // The menu is fetched over the URL from the stub server, and the stream is closed in the
        // finally block.
        InputStream in = new URL("http://release-server.example/AppMenu").openStream();
        try {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // would make next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
