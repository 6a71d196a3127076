/*
 * Tests the reload flow from the dashboard with five cases: a one-time reload with a newly entered
 * card, auto-reload set up with the saved card, the amount and card-form checks, a declined card,
 * and an account whose email is not verified. Each test signs in through MyCardSteps and opens the
 * reload screen through an ActivityController. It waits for the saved card fetch and picks an
 * amount. Where needed it fills the add-card form before reaching the summary and the confirm
 * dialog. The private helpers at the bottom chain these steps, and the stub loyalty server is read
 * afterwards to check the balance, the saved card and the auto-recharge settings.
 */
package com.bravara.activity;

import static com.bravara.activity.MyCardSteps.answer;
import static com.bravara.activity.MyCardSteps.await;
import static com.bravara.activity.MyCardSteps.choose;
import static com.bravara.activity.MyCardSteps.click;
import static com.bravara.activity.MyCardSteps.dialog;
import static com.bravara.activity.MyCardSteps.open;
import static com.bravara.activity.MyCardSteps.signIn;
import static com.bravara.activity.MyCardSteps.text;
import static com.bravara.activity.MyCardSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import stubs.LoyaltyServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardReloadTest {

    /**
     * This is the payment button's label once Ann's saved card has loaded; openReload waits for
     * it.
     */
    private static final String ANNS_CARD = "VISA   ************1111";
    /**
     * This is the confirm dialog that a one-time reload shows on the summary's Continue.
     */
    private static final String CONFIRM = "Are you sure you want to complete this transaction?";

    @Test
    public void reloadWithANewCardAddsToTheBalanceShownOnTheDashboard() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "ann@example.com", "frozen1");
        assertEquals("$12.50", text(dashboard, R.id.card_balance));

        ActivityController<MyCardReloadActivity> reload = openReload(app, dashboard, ANNS_CARD);
        // Other with a typed 30 picks a custom amount instead of one of the fixed buttons.
        click(reload.get(), R.id.reload_other);
        type(reload.get(), R.id.other_amount, "30");
        MyCardAddCreditCardActivity card = openCardForm(app, reload);
        // The form comes prefilled from Ann's account details; only card type, number, expiry and
        // CVV are entered.
        assertEquals("Ann Lee", text(card, R.id.name));
        assertEquals("12 Main St", text(card, R.id.address_one));
        assertEquals("Springfield", text(card, R.id.city));
        assertEquals("62701", text(card, R.id.zip));
        assertEquals("IL", ((Spinner) card.findViewById(R.id.state)).getSelectedItem());
        ((Spinner) card.findViewById(R.id.card_type)).setSelection(1);
        saveCard(app, card, reload, "5555555555554444");

        click(app, "Continue");
        MyCardReloadSummaryActivity summary = open(app, MyCardReloadSummaryActivity.class).get();
        assertEquals("$30", text(summary, R.id.payment_amount));
        assertEquals("MASTERCARD   ****4444", text(summary, R.id.pay_with_card));
        click(app, "Continue");
        // A one-time reload shows two dialogs in turn: the confirm, then the success message.
        answer(app, CONFIRM);
        answer(app, "Your transaction was successful!");

        open(app, MyCardLoggedInActivity.class);
        // 12.50 plus the 30 reload gives 42.50, both on the dashboard and on the server.
        app.waitForText("$42.50");
        assertEquals(new BigDecimal("42.50"), StubServers.loyalty.storedValue("ann@example.com"));
        // not to be saved: the saved card stays and the entered one is forgotten
        assertEquals("1111", StubServers.loyalty.savedCard("ann@example.com").get("lastFour").getAsString());
        assertNull(CardAccountManager.getInstance().paymentCardNumber);
    }

    @Test
    public void autoReloadFromTheManageMenuSetsAmountAndThresholdWithTheSavedCard() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "ann@example.com", "frozen1");
        click(dashboard, R.id.manage_button);
        choose(app, "Turn on auto-reload");
        // Turn on auto-reload opens the same reload screen in its auto mode, with the saved card
        // already chosen.
        ActivityController<MyCardReloadActivity> reload = open(app, MyCardReloadActivity.class);
        app.waitForText("AUTO RELOAD");
        app.waitForText(ANNS_CARD);
        click(reload.get(), R.id.reload_twentyfive);
        click(app, "Continue");
        // here a threshold is required too
        answer(app, "You must select a payment amount before continuing.");
        // Ten is the threshold here; the summary and server show it as 10.00.
        click(reload.get(), R.id.autoreload_ten);
        click(app, "Continue");

        MyCardReloadSummaryActivity summary = open(app, MyCardReloadSummaryActivity.class).get();
        app.waitForText("AUTO RELOAD SUMMARY");
        // trim ignores any spaces around the threshold text.
        assertEquals("$10.00", text(summary, R.id.auto_reload_threshold).trim());
        assertEquals("VISA   ****1111", text(summary, R.id.pay_with_card));
        click(app, "Continue");
        // The auto-reload confirm names both the amount, 25.00, and the threshold, 10.00, in place
        // of the one-time confirm.
        answer(app, "To set up Auto-Reload, $25.00 will be added to your card today, and every time your balance "
                + "falls below $10.00.");
        answer(app, "Your transaction was successful!");
        // The set-up charge of 25 on top of 12.50 gives the 37.50 waited for below.
        open(app, MyCardLoggedInActivity.class);
        // the set-up adds the amount today, as the app says
        app.waitForText("$37.50");

        // The server keeps amount and threshold as two-decimal strings along with the saved card's
        // last four digits.
        JsonObject auto = StubServers.loyalty.account("ann@example.com").getAsJsonObject("autoRecharge");
        assertEquals("25.00", auto.get("amount").getAsString());
        assertEquals("10.00", auto.get("threshold").getAsString());
        assertEquals("1111", auto.get("lastFour").getAsString());
    }

    @Test
    public void amountAndCardFormChecks() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "ann@example.com", "frozen1");
        ActivityController<MyCardReloadActivity> reload = openReload(app, dashboard, ANNS_CARD);
        click(reload.get(), R.id.reload_other);
        click(app, "Continue");
        // the later check (no amount) overwrites the 'Other' one
        answer(app, "You must select a payment amount before continuing.");
        // 150 is above the 100 limit for Other, so the range message replaces the no-amount one.
        type(reload.get(), R.id.other_amount, "150");
        click(app, "Continue");
        answer(app, "You must enter an amount between $10.00 and $100.00 if the 'Other' option is selected.");
        // unticking Other drops the typed amount
        click(reload.get(), R.id.reload_other);
        click(app, "Continue");
        answer(app, "You must select a payment amount before continuing.");

        // The form gets an empty name, a masked number, a one-digit month, a two-digit year and no
        // CVV, so five errors are expected together.
        MyCardAddCreditCardActivity card = openCardForm(app, reload);
        type(card, R.id.name, "");
        type(card, R.id.card_number, "************1111");
        type(card, R.id.expiration_month, "7");
        type(card, R.id.expiration_year, "30");
        click(app, "Save card");
        // All field errors come in one dialog; the prefilled city must not be among them.
        String message = String.valueOf(shadowOf(dialog(app, "Please correct the following error(s)")).getMessage());
        for (String fault : new String[] {"Cardholder Name must not be empty.", "Card Number must be numeric.",
                "Expiration Month must be in MM format.", "Expiration Year must be in YYYY format.",
                "Card Security Code (CVV) must not be empty."}) {
            assertTrue(message, message.contains(fault));
        }
        assertFalse(message, message.contains("City"));
        assertFalse(card.isFinishing());
        // The rejected form stays open and leaves no payment card number behind.
        assertNull(CardAccountManager.getInstance().paymentCardNumber);
    }

    @Test
    public void declinedCardShowsItsMessageAndChargesNothing() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "ann@example.com", "frozen1");
        ActivityController<MyCardReloadActivity> reload = openReload(app, dashboard, ANNS_CARD);
        click(reload.get(), R.id.reload_fifteen);
        // DECLINED_CARD makes the stub server refuse the charge.
        payWithNewCard(app, reload, LoyaltyServer.DECLINED_CARD);

        dialog(app, "Credit card was declined.");
        // The balance stays at 12.50 and the server's transaction list for Ann holds exactly two
        // entries.
        assertEquals(new BigDecimal("12.50"), StubServers.loyalty.storedValue("ann@example.com"));
        assertEquals(2, StubServers.loyalty.transactions("ann@example.com").size());
    }

    @Test
    public void unverifiedEmailOffersTheVerificationEmail() throws Exception {
        AppDriver app = new AppDriver();
        MyCardLoggedInActivity dashboard = signIn(app, "bob@example.com", "yogurt22");
        // With no saved card, the payment button reads Add payment card, and openReload waits for
        // that label instead.
        ActivityController<MyCardReloadActivity> reload = openReload(app, dashboard, "Add payment card");
        click(reload.get(), R.id.reload_fifteen);
        click(app, "Continue");
        // bob has no saved card
        answer(app, "You must enter a payment method before continuing.");
        payWithNewCard(app, reload, "4111111111111111");

        // The charge is refused until Bob verifies his email; answering sends one verification
        // email and leaves his balance at 0.00.
        answer(app, "You must verify your email address before continuing");
        dialog(app, "The verification email has been sent to bob@example.com.");
        JsonObject bob = StubServers.loyalty.account("bob@example.com");
        assertEquals(1, bob.get("verificationEmailsSent").getAsInt());
        assertEquals("0.00", bob.get("storedValue").getAsString());
    }

    /** Dashboard Reload; waits until the payment button reads paymentLabel (the saved card fetched). */
    private static ActivityController<MyCardReloadActivity> openReload(AppDriver app, MyCardLoggedInActivity dashboard,
            final String paymentLabel) throws Exception {
        click(dashboard, R.id.reload_button);
        final ActivityController<MyCardReloadActivity> reload = open(app, MyCardReloadActivity.class);
        // The payment button's text changes only when the saved card fetch completes, so waiting
        // on it keeps the test from racing that request.
        await(app, "the payment button reads " + paymentLabel, new Callable<Boolean>() {
            public Boolean call() {
                return text(reload.get(), R.id.payment_type_button).equals(paymentLabel);
            }
        });
        return reload;
    }

    /** Pay with: the card form, once filled from the user information. */
    private static MyCardAddCreditCardActivity openCardForm(AppDriver app, ActivityController<MyCardReloadActivity> reload)
            throws Exception {
        click(reload.get(), R.id.payment_type_button);
        final MyCardAddCreditCardActivity card = open(app, MyCardAddCreditCardActivity.class).get();
        await(app, "the form is filled", new Callable<Boolean>() {
            public Boolean call() {
                // City is filled from the fetched user information, so a non-empty city marks the
                // form as ready.
                return text(card, R.id.city).length() > 0;
            }
        });
        return card;
    }

    /** Enters the card, saves the form and goes back to the reload screen. */
    private static void saveCard(AppDriver app, MyCardAddCreditCardActivity card,
            ActivityController<MyCardReloadActivity> reload, String number) throws Exception {
        type(card, R.id.card_number, number);
        type(card, R.id.expiration_month, "09");
        type(card, R.id.expiration_year, "2031");
        type(card, R.id.card_cvv, "123");
        click(app, "Save card");
        // A valid form finishes itself to return to the reload screen.
        assertTrue(card.isFinishing());
        // Robolectric does not bring the reload screen back on its own, so pausing and resuming
        // its controller replays that return before app.current points at it.
        app.current = reload.pause().resume().get();
    }

    /** Enters a new card (the rest prefilled), continues to the summary and confirms the reload. */
    private static void payWithNewCard(AppDriver app, ActivityController<MyCardReloadActivity> reload, String number)
            throws Exception {
        // The form is opened, filled with the given number and saved, then the flow continues
        // through the summary to the confirm dialog.
        saveCard(app, openCardForm(app, reload), reload, number);
        click(app, "Continue");
        open(app, MyCardReloadSummaryActivity.class);
        click(app, "Continue");
        answer(app, CONFIRM);
    }
}
