/*
 * Tests the signed-in card dashboard: balance, ounce count, points, tier card image and tab marks.
 * It also covers how Refresh and the reload button pick up changes made to the stub loyalty
 * account. The static helpers save a login into the default shared preferences and open the My
 * Card tab, which with a saved login leads straight to the dashboard; other test classes reuse
 * them. The last two tests cover background sign-in, one from the More tab. The other shows the
 * reload button signing in again when the last-auth time is 31 minutes old but not when it is 29.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.activity.more.MoreActivity;
import com.bravara.model.CardAccountManager;
import com.google.gson.JsonObject;
import com.jalvivio.client.android.api.AccountInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardDashboardTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        MyCardHomeActivityTest.signedOut();
    }

    /** A login saved on an earlier run: the My Card tab goes straight to the dashboard. */
    static Activity openDashboardWithSavedLogin(AppDriver app, String email, String password, String balance)
            throws Exception {
        saveLogin(app, email, password);
        MyCardHomeActivityTest.openMyCardTab(app);
        Activity card = app.follow();
        app.waitForText(balance);
        return card;
    }

    static void saveLogin(AppDriver app, String email, String password) {
        // commit writes synchronously, so the login is in place before the app is started.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                .putString(CardAccountManager.PREF_KEY_USERNAME, email)
                .putString(CardAccountManager.PREF_KEY_PASSWORD, password).commit();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int cardImage(Activity a) {
        // Drawables are compared by the resource id the Robolectric shadow says they were created
        // from.
        return shadowOf(a.findViewById(R.id.mycard_image).getBackground()).getCreatedFromResId();
    }

    private static int tabImage(Activity a, int tab) {
        // Tabs are found by their position in the bottom bar, using the tab-number constants of
        // BaseFragmentActivity.
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.bbmeat_ios_menu);
        return shadowOf(((ImageView) tabs.getChildAt(tab)).getDrawable()).getCreatedFromResId();
    }

    private static long lastAuth(AppDriver app) {
        // The default of 0 stands for no stored auth time and would fail the recent-time checks
        // below.
        return PreferenceManager.getDefaultSharedPreferences(app.app).getLong(CardAccountManager.PREF_KEY_LASTAUTH, 0);
    }

    private void refresh(String balance) throws Exception {
        // Waiting for the new balance lets the refresh's round trip to the stub server finish
        // before the test asserts.
        app.waitForText("Refresh").performClick();
        app.waitForText(balance);
    }

    @Test
    public void dashboardShowsBalanceOuncesPassportAndTierAndRefreshes() throws Exception {
        MyCardLoginActivityTest.openLogin(app);
        MyCardLoginActivityTest.logIn(app, "ann@example.com", "frozen1");
        Activity card = app.follow();

        app.waitForText("$12.50");
        // of the tab bar only the card tab is marked
        assertEquals(R.drawable.tab_card_selected, tabImage(card, BaseFragmentActivity.MY_CARD_TAB_NUMBER));
        assertEquals(R.drawable.tab_more, tabImage(card, BaseFragmentActivity.MORE_TAB_NUMBER));
        assertEquals("6", text(card, R.id.card_ounces));
        assertEquals("5", text(card, R.id.fq_point_count));
        assertEquals(R.drawable.mycard_raspberry, cardImage(card));
        // a visit to a shop changes the account; Refresh shows it
        JsonObject ann = StubServers.loyalty.account("ann@example.com");
        ann.addProperty("storedValue", "7.75");
        // Raising the first point balance to 33 changes the ounce figure the refresh shows from 6
        // to 3.
        ann.getAsJsonArray("pointBalances").get(0).getAsJsonObject().addProperty("balance", 33);
        refresh("$7.75");
        assertEquals("3", text(card, R.id.card_ounces));
        // and the refresh fetched the saved card that the Manage menu offers
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                // The saved card arrives through a separate fetch, so the test waits for it rather
                // than assuming the balance wait covered it.
                return CardAccountManager.getInstance().pxSavedCreditCard != null;
            }
        });
        assertEquals("1111", CardAccountManager.getInstance().pxSavedCreditCard.getLastFour());
    }

    @Test
    public void cardColourAndOuncesTargetFollowTheTier() throws Exception {
        Activity card = openDashboardWithSavedLogin(app, "ann@example.com", "frozen1", "$12.50");
        JsonObject ann = StubServers.loyalty.account("ann@example.com");

        ann.addProperty("tierCode", 1);
        // Each refresh sets a different stored value so that waiting for that balance proves the
        // refresh has landed before the tier is checked.
        ann.addProperty("storedValue", "1.00");
        refresh("$1.00");
        // Tier 1 gives the green card and 30, while tier 3 gives platinum and 6, so the ounce
        // figure depends on the tier as well as the points.
        assertEquals(R.drawable.mycard_green, cardImage(card));
        assertEquals("30", text(card, R.id.card_ounces));

        ann.addProperty("tierCode", 3);
        ann.addProperty("storedValue", "3.00");
        refresh("$3.00");
        assertEquals(R.drawable.mycard_platinum, cardImage(card));
        assertEquals("6", text(card, R.id.card_ounces));
    }

    @Test
    public void savedLoginSignsInInTheBackgroundOnTheMoreTab() throws Exception {
        saveLogin(app, "carol@example.com", "swirl333");
        // Two follows step from the launch screen to the screen with the tab bar.
        app.start(LaunchActivity.class);
        app.follow();
        app.follow();

        ((ViewGroup) app.current.findViewById(R.id.bbmeat_ios_menu)).getChildAt(4).performClick();
        assertTrue(app.follow() instanceof MoreActivity);

        assertTrue(app.run(new Callable<Boolean>() {
            public Boolean call() {
                return NativeBaseActivity.isLoggedIn();
            }
        }));
        assertEquals("6001000000000045",
                CardAccountManager.getInstance().pxAccountInformation.getPrimaryCard().getPrintedCardNumber());
        // The stored last-auth time must be under a minute old, showing the background sign-in has
        // just written it.
        assertTrue(System.currentTimeMillis() - lastAuth(app) < 60000);
    }

    @Test
    public void reloadSignsInAgainOnlyAfterThirtyMinutes() throws Exception {
        Activity card = openDashboardWithSavedLogin(app, "ann@example.com", "frozen1", "$12.50");
        final AccountInformation first = CardAccountManager.getInstance().pxAccountInformation;
        StubServers.loyalty.account("ann@example.com").addProperty("storedValue", "9.00");

        long minute = 60000;
        // 29 minutes back is inside the thirty-minute window, so opening Reload must keep the very
        // same account object.
        PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                .putLong(CardAccountManager.PREF_KEY_LASTAUTH, System.currentTimeMillis() - 29 * minute).commit();
        card.findViewById(R.id.reload_button).performClick();
        assertTrue(app.follow() instanceof MyCardReloadActivity);
        // settle gives any background sign-in the chance to run, so a wrong re-sign-in would have
        // replaced the object before assertSame.
        app.settle();
        assertSame(first, CardAccountManager.getInstance().pxAccountInformation);

        // The reload screen took over app.current, so the driver is put back on the dashboard for
        // the second tap.
        app.current = card;
        PreferenceManager.getDefaultSharedPreferences(app.app).edit()
                .putLong(CardAccountManager.PREF_KEY_LASTAUTH, System.currentTimeMillis() - 31 * minute).commit();
        card.findViewById(R.id.reload_button).performClick();
        assertTrue(app.follow() instanceof MyCardReloadActivity);
        assertTrue(app.run(new Callable<Boolean>() {
            public Boolean call() {
                return CardAccountManager.getInstance().pxAccountInformation != first;
            }
        }));
        assertEquals(new BigDecimal("9.00"),
                CardAccountManager.getInstance().pxAccountInformation.getStoredValueBalance().getBalance());
        assertTrue(System.currentTimeMillis() - lastAuth(app) < minute);
    }
}
