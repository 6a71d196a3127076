/*
 * Walks the dashboard's Manage menu through one signed-in session in a fixed order, because each
 * action changes what the next menu choice does. Deleting the card is refused while auto-reload is
 * on, and turning auto-reload off then lets the delete go through. History opens its own screen.
 * Signing out must clear the saved login, the in-memory account, the local identity and the API
 * session. Each step checks both the app's state and the stub loyalty server, through the
 * MyCardSteps helpers for clicks, menu choices and dialog answers.
 */
package com.bravara.activity;

import static com.bravara.activity.MyCardSteps.answer;
import static com.bravara.activity.MyCardSteps.await;
import static com.bravara.activity.MyCardSteps.choose;
import static com.bravara.activity.MyCardSteps.click;
import static com.bravara.activity.MyCardSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.jalvivio.client.android.database.PxDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardManageTest {

    @Test
    public void manageMenuTurnsOffAutoReloadDeletesTheCardShowsHistoryAndSignsOut() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "carol@example.com", "swirl333");
        click(app, "Refresh");
        // the refresh also fetches the auto-reload status and the saved card, which shape the menu
        await(app, "saved card and auto-reload status fetched", new Callable<Boolean>() {
            public Boolean call() {
                return CardAccountManager.getInstance().pxSavedCreditCard != null
                        && CardAccountManager.getInstance().isAutoRechargeEnrolled;
            }
        });

        click(dashboard, R.id.manage_button);
        // With auto-reload enrolled, Edit card only warns, and the saved card must still be on the
        // server afterwards.
        choose(app, "Edit card");
        answer(app, "Your card is currently being used for auto reload.  Please disable auto reload before deleting "
                + "your card.");
        assertNotNull(StubServers.loyalty.savedCard("carol@example.com"));

        click(dashboard, R.id.manage_button);
        choose(app, "Turn off auto-reload");
        // Disabling removes the autoRecharge entry from the stub account but leaves the saved card
        // in place.
        answer(app, "Auto Reload has been successfully disabled.");
        assertFalse(StubServers.loyalty.account("carol@example.com").has("autoRecharge"));
        assertNotNull(StubServers.loyalty.savedCard("carol@example.com"));

        click(dashboard, R.id.manage_button);
        choose(app, "Edit card");
        // Now the same choice asks to confirm a delete; answering removes the card on the server
        // and clears the app's copy.
        answer(app, "Are you sure you want to delete your saved card?");
        await(app, "the saved card is deleted", new Callable<Boolean>() {
            public Boolean call() {
                return StubServers.loyalty.savedCard("carol@example.com") == null
                        && CardAccountManager.getInstance().pxSavedCreditCard == null;
            }
        });

        click(dashboard, R.id.manage_button);
        choose(app, "View history");
        assertTrue(app.follow() instanceof MyCardRechargeHistoryActivity);

        // History left app.current on its own screen, so the driver is pointed back at the
        // dashboard.
        app.current = dashboard;
        click(dashboard, R.id.manage_button);
        choose(app, "Sign out");
        answer(app, "Are you sure you want to sign out of your account?");
        app.settle();
        // Sign-out starts the home screen with CLEAR_TOP set, so the screens above it are dropped.
        Intent home = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MyCardHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
        // The username and password keys must be removed, not just blanked.
        assertFalse(prefs.contains(CardAccountManager.PREF_KEY_USERNAME));
        assertFalse(prefs.contains(CardAccountManager.PREF_KEY_PASSWORD));
        assertNull(CardAccountManager.getInstance().pxAccountInformation);
        assertNull(CardAccountManager.getInstance().userName);
        // No default identity may remain in the local database, and the API must report that it is
        // signed out.
        assertNull(new PxDatabase(app.app).getDefaultIdentity());
        assertFalse(PxApiManager.getInstance().getApi().isSignedIn());
    }
}
