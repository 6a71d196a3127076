/*
 * Tests the e-Gift flow: EGiftActivity's gift form, a separate credit card and billing screen, and
 * ReviewActivity, which sends the sale to the stub loyalty server and answers in a dialog. Results
 * between these screens are not delivered on their own here, so each finished screen's result code
 * is handed back to the e-Gift screen with receiveResult. openGift fills the fields app and egift,
 * and review and closeDialog rely on them. JUnit makes a new instance for each test method, so
 * each test starts from openGift or sets both fields itself.
 */
package com.bravara.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.LoyaltyServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EGiftTest {

    /**
     * Set by openGift or by the signed-in test; read by every helper below.
     */
    AppDriver app;
    EGiftActivity egift;

    @Test
    public void sendsAnEGiftPaidByCard() throws Exception {
        // review fills and submits every form and stops on the review screen with this card
        // number.
        ReviewActivity review = review("4111111111111111");
        // The review shows amount and total for the $10 gift, the recipient's name and email on
        // two lines, and the full card number.
        assertEquals("10.00", text(review, R.id.amount));
        assertEquals("10.00", text(review, R.id.total));
        assertEquals("Bo\nbo@example.com", text(review, R.id.to));
        assertEquals("4111111111111111", text(review, R.id.payment));

        assertEquals("Sale successfully executed!", submit(review));
        // The stub records each sale it accepts; this is the first.
        JsonObject sale = StubServers.loyalty.sales().get(0).getAsJsonObject();
        assertEquals("10.00", sale.get("totalPrice").getAsString());
        // From the 16-digit card 4111111111111111 the sale carries only the last four digits,
        // 1111.
        assertEquals("1111", sale.get("cardLastFour").getAsString());
        // The billing first name is Ann, taken from the name field typed as Ann Lee.
        assertEquals("Ann", sale.getAsJsonObject("billingContact").get("firstName").getAsString());
        JsonObject group = sale.getAsJsonArray("orderItemGroups").get(0).getAsJsonObject();
        assertEquals("Happy birthday, Bo!", group.get("personalizedMessage").getAsString());
        assertEquals("bo@example.com", group.getAsJsonObject("recipient").get("email").getAsString());
        assertEquals("EGIFT-CARD", group.getAsJsonArray("orderItems").get(0).getAsJsonObject().get("code").getAsString());

        // Pressing Ok on the success answer gives RESULT_OK, and once that result is handed back
        // the e-Gift screen finishes as well.
        assertEquals(ReviewActivity.RESULT_OK, closeDialog(review));
        assertTrue(egift.isFinishing());
    }

    @Test
    public void otherAmountIsTypedInWholeDollarsAsItIsCharged() throws Exception {
        openGift();
        egift.findViewById(R.id.other).performClick();
        TextView amount = (TextView) egift.findViewById(R.id.other_amt);
        // The virtual keyboard's key events for "12." are dispatched one by one; the field ends as
        // 12, so the decimal point is refused.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("12.".toCharArray())) {
            amount.dispatchKeyEvent(key);
        }
        assertEquals("12", amount.getText().toString());
    }

    @Test
    public void declinedCardShowsTheServersMessage() throws Exception {
        // The stub declines this card number, and the dialog shows the server's own message.
        ReviewActivity review = review(LoyaltyServer.DECLINED_CARD);
        assertEquals("Credit card authorization declined", submit(review));
        // A declined sale is not recorded by the stub.
        assertEquals(0, StubServers.loyalty.sales().size());
        assertEquals(ReviewActivity.RESULT_CANCEL, closeDialog(review));
        // On RESULT_CANCEL the e-Gift screen stays open so the user can try again.
        assertFalse(egift.isFinishing());
    }

    @Test
    public void saleThatReachesNoServerIsShownAsAFailure() throws Exception {
        ReviewActivity review = review("4111111111111111");
        // The server is taken down only after the review screen is reached, so only the sale
        // request fails.
        StubServers.loyalty.setDown(true);
        // Only the start of the failure text is checked, through contains.
        assertTrue(submit(review).contains("The service is temporarily unavailable"));
        assertEquals(ReviewActivity.RESULT_CANCEL, closeDialog(review));
        assertFalse(egift.isFinishing());
    }

    @Test
    public void incompleteFormsAreRefused() throws Exception {
        openGift();
        // Submitting without a card shows the alert and starts no screen.
        egift.findViewById(R.id.submit).performClick();
        assertEquals("Make sure all fields are filled in and that you've added a credit card.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(egift).getNextStartedActivity());

        // The card form refuses a lone card number with its own message and stays open.
        egift.findViewById(R.id.add_cc).performClick();
        Activity credit = app.follow();
        type(credit, R.id.card_number, "4111111111111111");
        credit.findViewById(R.id.submit).performClick();
        assertEquals("Make sure all fields are filled in.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(credit.isFinishing());
    }

    @Test
    public void signedInCardFormStartsFromTheProfile() throws Exception {
        // MailBoxTest.signIn stores the login and waits until it is signed in; the card form then
        // starts out with the profile's name, city and zip.
        app = MailBoxTest.signIn("ann@example.com", "frozen1");
        egift = app.start(EGiftActivity.class);
        egift.findViewById(R.id.add_cc).performClick();
        Activity credit = app.follow();
        assertEquals("Ann Lee", text(credit, R.id.name));
        assertEquals("Springfield", text(credit, R.id.city));
        assertEquals("62701", text(credit, R.id.zip));
    }

    /** Fills in the gift, the card and billing form, and submits to the review screen. */
    ReviewActivity review(String card) throws Exception {
        // openGift builds a fresh AppDriver, so each review starts from a signed-out app.
        openGift();
        egift.findViewById(R.id.add_cc).performClick();
        Activity credit = app.follow();
        type(credit, R.id.name, "Ann Lee");
        type(credit, R.id.address_one, "12 Main St");
        type(credit, R.id.city, "Springfield");
        type(credit, R.id.zip, "62701");
        type(credit, R.id.card_number, card);
        type(credit, R.id.expiration_month, "12");
        type(credit, R.id.expiration_year, "2030");
        type(credit, R.id.card_cvv, "123");
        credit.findViewById(R.id.submit).performClick();
        // A complete card form finishes its screen, which the next step depends on.
        assertTrue(credit.isFinishing());
        // The card screen's result is passed back to the e-Gift screen with its starting intent,
        // so the e-Gift screen can match it to its request.
        shadowOf(egift).receiveResult(credit.getIntent(), shadowOf(credit).getResultCode(),
                shadowOf(credit).getResultIntent());
        // Waits must look at the e-Gift screen again, not the finished card screen.
        app.current = egift;
        // The masked card is twelve stars plus everything from index 12, so 4111111111111111 shows
        // as ************1111; the card needs at least 12 characters.
        app.waitForText("Credit Card: ************" + card.substring(12));

        egift.findViewById(R.id.submit).performClick();
        // The screen follow moves to is cast to ReviewActivity.
        return (ReviewActivity) app.follow();
    }

    /** Opens the e-Gift screen signed out and fills in a $10 gift. */
    void openGift() throws Exception {
        app = new AppDriver();
        // Clearing the stored login and the shared account instance makes the gift go out signed
        // out.
        CardAccountManager.deleteLoginFromPreferences(app.app);
        CardAccountManager.getInstance().newInstance();
        egift = app.start(EGiftActivity.class);
        type(egift, R.id.from_name, "Ann Lee");
        type(egift, R.id.from_email, "ann@example.com");
        type(egift, R.id.to_name, "Bo");
        type(egift, R.id.to_email, "bo@example.com");
        type(egift, R.id.message, "Happy birthday, Bo!");
        // The ten button picks the $10 amount that the review and sale checks expect.
        egift.findViewById(R.id.ten).performClick();
    }

    /** Submits the sale and returns the message of the dialog that answers it. */
    String submit(ReviewActivity review) throws Exception {
        review.findViewById(R.id.submit).performClick();
        final AlertDialog[] shown = new AlertDialog[1];
        // A progress dialog may be the latest while the sale runs, so polling waits for a showing
        // dialog that is not one.
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                return shown[0] != null && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing();
            }
        });
        // The answer dialog's title is checked before its message is returned.
        assertEquals("Jalvivio", shadowOf(shown[0]).getTitle().toString());
        return shadowOf(shown[0]).getMessage().toString();
    }

    /** Presses Ok on the answer and hands the review screen's result back to the e-Gift screen. */
    int closeDialog(ReviewActivity review) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run so the review screen is finishing
        // before its result code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(review.isFinishing());
        int result = shadowOf(review).getResultCode();
        // The result goes back to the e-Gift screen with no data intent, and the code is returned
        // for the caller's assertion.
        shadowOf(egift).receiveResult(review.getIntent(), result, null);
        return result;
    }

    /**
     * The cast to TextView also covers EditText fields.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
