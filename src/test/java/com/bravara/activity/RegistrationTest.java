/*
 * Robolectric tests of the three registration steps: a card step, an account step and a personal
 * step, run against stub loyalty and CMS servers. The helpers chain toCardStep, toAccountStep and
 * toPersonalStep, and each opens the next step by pressing Continue and following the new screen,
 * while create fills the last step and submits it. Tests check the accounts the stubs recorded,
 * the saved preferences, field errors, toasts and dialogs, and check that no screen is started
 * when registration is refused.
 */
package com.bravara.activity;

import static com.bravara.activity.MyCardSteps.answer;
import static com.bravara.activity.MyCardSteps.click;
import static com.bravara.activity.MyCardSteps.dialog;
import static com.bravara.activity.MyCardSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void printedCardWithItsCodeIsRegisteredAndLandsOnTheDashboard() throws Exception {
        AppDriver app = new AppDriver();
        // A printed card with its registration code goes through every step before the account is
        // created.
        create(app, toPersonalStep(app, "6001000000000037", "4321", "erin@example.com", "berry55"));
        answer(app, "Registration successful!");

        assertTrue(app.follow() instanceof MyCardLoggedInActivity);
        app.waitForText("$10.00");
        // The stub keys this account by card number.
        JsonObject card = StubServers.loyalty.account("6001000000000037");
        assertTrue(card.get("registered").getAsBoolean());
        assertEquals("erin@example.com", card.get("username").getAsString());
        JsonObject user = card.getAsJsonObject("user");
        assertEquals("Erin", user.get("firstName").getAsString());
        assertEquals("92618", user.get("postalCode").getAsString());
        // The date of birth 04/12/1990 typed in toPersonalStep is stored as 1990-04-12.
        assertEquals("1990-04-12", user.get("dateOfBirth").getAsString());
        assertEquals("erin@example.com", PreferenceManager.getDefaultSharedPreferences(app.app)
                .getString(CardAccountManager.PREF_KEY_USERNAME, null));
    }

    @Test
    public void withoutACardANewCardAndWebAccountAreCreated() throws Exception {
        AppDriver app = new AppDriver();
        // With a null card the card step is left as it is, so the app creates a new card.
        create(app, toPersonalStep(app, null, null, "finn@example.com", "mango777"));
        answer(app, "Registration successful!");

        assertTrue(app.follow() instanceof MyCardLoggedInActivity);
        app.waitForText("$0.00");
        // Without a printed card the stub account is found by email.
        JsonObject card = StubServers.loyalty.account("finn@example.com");
        assertNotNull(card);
        // The session's card number is the printed number of the newly created card.
        assertEquals(card.get("printedCardNumber").getAsString(), CardAccountManager.getInstance().cardNumber);
        assertNotNull(StubServers.cms.account("finn@example.com"));
        // The new account's email is saved under this preference key.
        assertEquals("finn@example.com", PreferenceManager.getDefaultSharedPreferences(app.app)
                .getString("ylDaileyEmail", null));
    }

    @Test
    public void cardStepRejectsAMissingNumberAndAnUnknownCard() throws Exception {
        AppDriver app = new AppDriver();
        Activity step1 = toCardStep(app);
        // The card option is chosen while the number is still empty, so a toast refuses it.
        click(step1, R.id.have_card);
        click(app, "Continue");
        assertEquals("A valid card number must be supplied!", ShadowToast.getTextOfLatestToast());

        type(step1, R.id.existing_card_number, "6001000000000037");
        type(step1, R.id.existing_card_regcode, "9999");
        click(app, "Continue");
        // Code 9999 does not match the card, so the dialog quotes the card number.
        dialog(app, "No accounts were found matching the card number:\n\n6001000000000037");
        app.settle();
        // Because the refusal started no screen, the flow stays on step 1.
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void accountStepChecksPasswordsFieldsAndAge() throws Exception {
        AppDriver app = new AppDriver();
        RegistrationAccountActivity account = toAccountStep(app, null, null);
        type(account, R.id.register_email, "erin@example");
        type(account, R.id.register_password, "abc");
        type(account, R.id.register_password_confirm, "abcdef");
        // Only the month is given, so the day and year each get an empty-field error.
        type(account, R.id.register_dob_mm, "04");
        click(app, "Continue");
        assertEquals("Email address must be valid", error(account, R.id.register_email));
        assertEquals("Password must be 6 or more characters", error(account, R.id.register_password));
        assertEquals("Passwords must match", error(account, R.id.register_password_confirm));
        assertEquals("Date of birth day must not be empty", error(account, R.id.register_dob_dd));
        assertEquals("Date of birth year must not be empty", error(account, R.id.register_dob_yyyy));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There were errors in the form."));

        type(account, R.id.register_email, "erin@example.com");
        type(account, R.id.register_password, "berry55");
        type(account, R.id.register_password_confirm, "berry55");
        type(account, R.id.register_dob_dd, "12");
        // The birth year is this year minus 12, so the age is 12 or less, under 13 on any date.
        type(account, R.id.register_dob_yyyy, String.valueOf(java.util.Calendar.getInstance().get(
                java.util.Calendar.YEAR) - 12));
        click(app, "Continue");
        answer(app, "only available to guests of age 13 years or older");
        app.settle();
        // Answering the age dialog closes the account step without starting another screen.
        assertTrue(account.isFinishing());
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void accountStepTakesAHyphenInTheEmailAndRefusesTwoDaysShortOfThirteen() throws Exception {
        AppDriver app = new AppDriver();
        // A hyphen in the email passes the account step, shown by reaching the personal step.
        assertNotNull(toPersonalStep(app, null, null, "mary-jo@example.com", "berry55"));

        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -13);
        // Thirteen years back plus 2 days makes a birth date on which the user turns 13 in two
        // days.
        birth.add(Calendar.DAY_OF_MONTH, 2);
        // A new registration is started on the same driver for the age check.
        RegistrationAccountActivity account = toAccountStep(app, null, null);
        type(account, R.id.register_email, "erin@example.com");
        type(account, R.id.register_password, "berry55");
        type(account, R.id.register_password_confirm, "berry55");
        // Calendar.MONTH counts from 0, so 1 is added to get the typed month.
        type(account, R.id.register_dob_mm, String.valueOf(birth.get(Calendar.MONTH) + 1));
        type(account, R.id.register_dob_dd, String.valueOf(birth.get(Calendar.DAY_OF_MONTH)));
        type(account, R.id.register_dob_yyyy, String.valueOf(birth.get(Calendar.YEAR)));
        click(app, "Continue");
        answer(app, "only available to guests of age 13 years or older");
    }

    @Test
    public void personalStepChecksFieldsAndTerms() throws Exception {
        AppDriver app = new AppDriver();
        RegistrationPersonalActivity personal = toPersonalStep(app, null, null, "erin@example.com", "berry55");
        type(personal, R.id.registration_first_name, "Erin");
        // A zip code of four digits is one short of the five required.
        type(personal, R.id.registration_zip, "9261");
        click(app, "Create account");
        assertEquals("Last Name must not be empty", error(personal, R.id.registration_last_name));
        assertEquals("City must not be empty", error(personal, R.id.registration_city));
        assertEquals("Zip code must be at least 5 digits long", error(personal, R.id.registration_zip));
        // Unlike the other fields, a missing phone is reported in a dialog.
        answer(app, "Phone must not be empty.");

        // Every field is now valid, but the terms box is left unchecked.
        fill(personal);
        click(app, "Create account");
        assertEquals("You must agree to the terms and conditions before creating your account",
                ShadowToast.getTextOfLatestToast());
        app.settle();
        // No account was created because the terms were not agreed to.
        assertNull(StubServers.loyalty.account("erin@example.com"));
    }

    @Test
    public void emailAlreadyUsedIsReported() throws Exception {
        AppDriver app = new AppDriver();
        // The stub already has an account with this email.
        create(app, toPersonalStep(app, null, null, "carol@example.com", "swirl333"));

        dialog(app, "The following error(s) occurred while registering: \n\nemail");
        // no card was created (the first would be 6001000000001001) and the dashboard is not opened
        assertNull(StubServers.loyalty.account("6001000000001001"));
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }

    @Test
    public void emailAlreadyUsedIsReportedForAPrintedCard() throws Exception {
        AppDriver app = new AppDriver();
        create(app, toPersonalStep(app, "6001000000000037", "4321", "carol@example.com", "swirl333"));

        dialog(app, "The following error(s) occurred while registering: \n\nAn account with this email already exists.");
        // The printed card stays unregistered when the email is refused.
        assertFalse(StubServers.loyalty.account("6001000000000037").get("registered").getAsBoolean());
    }

    /** Register now on the signed-out dashboard. */
    private static Activity toCardStep(AppDriver app) throws Exception {
        // A cleared session shows the signed-out dashboard with its register button.
        CardAccountManager.getInstance().newInstance();
        click(app.start(MyCardLoggedInActivity.class), R.id.register_now_button);
        Activity step1 = app.follow();
        app.waitForText("REGISTRATION: STEP 1");
        return step1;
    }

    /** Through step 1, with a card and code or without a card. */
    private static RegistrationAccountActivity toAccountStep(AppDriver app, String card, String code) throws Exception {
        Activity step1 = toCardStep(app);
        // Without a card the card fields are skipped, and Continue goes on without one.
        if (card != null) {
            click(step1, R.id.have_card);
            type(step1, R.id.existing_card_number, card);
            type(step1, R.id.existing_card_regcode, code);
        }
        click(app, "Continue");
        return (RegistrationAccountActivity) app.follow();
    }

    private static RegistrationPersonalActivity toPersonalStep(AppDriver app, String card, String code, String email,
            String password) throws Exception {
        RegistrationAccountActivity account = toAccountStep(app, card, code);
        type(account, R.id.register_email, email);
        type(account, R.id.register_password, password);
        type(account, R.id.register_password_confirm, password);
        type(account, R.id.register_dob_mm, "04");
        type(account, R.id.register_dob_dd, "12");
        // The fixed birth date is well over 13 years back, so the age check passes.
        type(account, R.id.register_dob_yyyy, "1990");
        click(app, "Continue");
        return (RegistrationPersonalActivity) app.follow();
    }

    /** Fills step 3, agrees to the terms and presses Create account. */
    private static void create(AppDriver app, RegistrationPersonalActivity personal) throws Exception {
        fill(personal);
        ((CheckBox) personal.findViewById(R.id.registration_terms_agreed)).setChecked(true);
        click(app, "Create account");
    }

    private static void fill(RegistrationPersonalActivity personal) {
        ((Spinner) personal.findViewById(R.id.registration_salutation)).setSelection(1);
        type(personal, R.id.registration_first_name, "Erin");
        type(personal, R.id.registration_last_name, "Park");
        type(personal, R.id.registration_address_one, "5 Pine Ave");
        type(personal, R.id.registration_city, "Irvine");
        ((Spinner) personal.findViewById(R.id.registration_state)).setSelection(5);
        type(personal, R.id.registration_zip, "92618");
        type(personal, R.id.registration_phone, "9495550100");
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field has no error.
        return error == null ? null : error.toString();
    }
}
