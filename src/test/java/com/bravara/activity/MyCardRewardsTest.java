/*
 * Robolectric tests that sign in against stub servers, open the rewards and history screens from
 * the dashboard, and compare their texts and list rows with the stub data. Each test builds its
 * own AppDriver, whose current screen moves forward as screens are followed and is set back by
 * hand when a test returns to an earlier screen. The rows helper reads a list through its adapter
 * and joins two texts of each row, so a whole list can be checked in one assertion.
 */
package com.bravara.activity;

import static com.bravara.activity.MyCardSteps.await;
import static com.bravara.activity.MyCardSteps.choose;
import static com.bravara.activity.MyCardSteps.click;
import static com.bravara.activity.MyCardSteps.signIn;
import static com.bravara.activity.MyCardSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.PxApiManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardRewardsTest {

    @Test
    public void rewardsShowTierMemberSinceRewardsWithExpiryAndTheirDetailScreens() throws Exception {
        // A fresh driver per test, so no current screen is carried over from another test.
        AppDriver app = new AppDriver();
        signIn(app, "ann@example.com", "frozen1");
        click(app, "View rewards");
        // The screen opened by the click; the test checks its type before reading views by id.
        Activity landing = app.follow();
        assertTrue(landing instanceof MyCardRewardLandingActivity);
        assertEquals("Raspberry", text(landing, R.id.level_text));
        assertEquals("Member since 2013-06-01", text(landing, R.id.level_member_since));
        // Each expected row is title|expiration, and the expiration text holds a line break after
        // "EXPIRES ". The same title may appear twice, and the order is the adapter's.
        assertEquals(Arrays.asList("Free Yogurt|EXPIRES \n06/30", "Free Yogurt|EXPIRES \n12/31",
                "Flavor Quest 4|EXPIRES \n12/31"), rows(landing, R.id.perk_list, R.id.perk_row_title, R.id.expiration));

        click(app, "Reward details");
        Activity rewards = app.follow();
        assertEquals("RASPBERRY", text(rewards, R.id.rewards_level));
        assertEquals("Member since 2013-06-01", text(rewards, R.id.member_since));
        click(app, "Reward levels");
        assertTrue(app.follow() instanceof MyCardRewardLevelActivity);
        // The driver's current screen is now the level screen, so it is set back to the rewards
        // screen before the next click by text is looked up there.
        app.current = rewards;
        click(app, "Free yogurt");
        Activity freeYogurt = app.follow();
        // tier 2 counts from 36 ounces, wallet 6 holds 30.5
        assertEquals("6", text(freeYogurt, R.id.ounces_count));
        assertEquals("Your rewards level is Raspberry", text(freeYogurt, R.id.rewardLevelText));
        // Set back again because following the free-yogurt screen moved the current screen.
        app.current = rewards;
        click(app, "Unlimited cup");
        // wallet 7 holds 1100 ounces: 1100 % 520 = 60, so 460 are left in this cycle
        assertEquals("460", text(app.follow(), R.id.ounces_count));
    }

    @Test
    public void historyShowsBalancesPerWalletAndTheRechargeJustMade() throws Exception {
        AppDriver app = new AppDriver();
        // The returned dashboard is kept so its manage button can be clicked by id later.
        MyCardLoggedInActivity dashboard = signIn(app, "ann@example.com", "frozen1");
        // the call the reload summary makes with the saved card
        PxApiManager.getInstance().getApi().recharge(app.app, "25.00", false, true, "VISA", "Ann Lee", null, "12",
                "2030", null, "SC-1001", "1111", null, null, null, null, null);
        // Waiting for the new balance shows that the refresh took in the recharge made just above.
        click(app, "Refresh");
        app.waitForText("$37.50");
        // a detail without amounts, after one with amounts
        JsonObject noAmounts = new JsonObject();
        noAmounts.addProperty("walletCode", 15);
        noAmounts.addProperty("accrued", 0);
        noAmounts.addProperty("redeemed", 0);
        noAmounts.addProperty("balance", 5);
        // This changes the stub's data for the first transaction after sign-in. It must happen
        // before the history screen is opened so that its fetch sees the extra detail.
        StubServers.loyalty.transactions("ann@example.com").get(0).getAsJsonObject().getAsJsonArray("details").add(noAmounts);

        // The manage button opens a list dialog, and choose picks an item from it by its exact
        // text.
        click(dashboard, R.id.manage_button);
        choose(app, "View history");
        final Activity history = app.follow();
        assertTrue(history instanceof MyCardRechargeHistoryActivity);
        assertEquals("$37.50", text(history, R.id.card_balance));
        assertEquals("30.5", text(history, R.id.points_next));
        assertEquals("1100.0", text(history, R.id.points_year));
        assertEquals("5", text(history, R.id.points_fq));
        // The list fills after the screen has loaded, so the test polls until all 5 rows are there
        // before reading them.
        await(app, "the transactions are listed", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) history.findViewById(R.id.transaction_list)).getAdapter().getCount() == 5;
            }
        });
        // The recharge made in this test is dated today, in the same MM/dd/yy form as the listed
        // dates.
        String today = new SimpleDateFormat("MM/dd/yy").format(new Date());
        // One row for today's recharge, one deduction, two accrual rows from a single stub detail,
        // and a last row with an empty activity text from the detail that has no amounts.
        assertEquals(Arrays.asList(today + "|Stored Value\nAccrued 25.00", "06/15/14|Stored Value\nDeduct -4.75",
                "05/03/14|Ounces towards next reward\nAccrued 8.5", "05/03/14|Ounces for the year\nAccrued 8.5",
                "05/03/14|"),
                rows(history, R.id.transaction_list, R.id.date, R.id.activity));
    }

    /** The rows of a list as "text of id1|text of id2", through its adapter. */
    private static List<String> rows(Activity activity, int listId, int firstId, int secondId) {
        // The list is found by id on the given screen, so the caller must pass a screen that holds
        // it.
        ListView list = (ListView) activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view makes the adapter build a fresh row for each position, so every
            // row is read, not only those laid out on screen.
            View row = adapter.getView(i, null, list);
            // Both ids must name TextViews inside the row; the two texts are joined with "|".
            rows.add(((TextView) row.findViewById(firstId)).getText() + "|" + ((TextView) row.findViewById(secondId)).getText());
        }
        return rows;
    }
}
