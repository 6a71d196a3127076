/*
 * Collects the personal-details step of registration, prefilling the form from the shared
 * CardAccountManager singleton and writing the entries back to it before submitting. A button
 * press validates the form and the terms box, then starts a worker thread for makeRegisterCall.
 * That method builds the user and account payloads and takes one of two paths: it registers
 * against a card number already stored, through signInExistingCard on another thread, or it
 * creates a new card and then tries to create a Dailey account. Results return to the main thread
 * through runOnUiThread, either as a success dialog whose OK loads the account and opens
 * MyCardLoggedInActivity, or as an error dialog built from the API's per-field error codes. The
 * progress dialog shown at submit stays up until one of these paths dismisses it.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.meat.BBAnalytics;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.DaileyAccount;
import com.bravara.model.DaileyAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Account Details Activity
 */
public class RegistrationPersonalActivity extends BaseFragmentActivity {
    /**
     * The text inputs are bound once in onCreate. formValidates reads them for its checks, and
     * createAccountPressed copies their text into CardAccountManager, which is where
     * makeRegisterCall reads the values from.
     */
    EditText firstNameInput;
    EditText lastNameInput;
    EditText addressOneInput;
    EditText addressTwoInput;
    EditText cityInput;
    EditText zipInput;
    EditText phoneInput;

    /**
     * Both spinners are filled from stateAbbrev and salutationList, so getSelectedItem returns one
     * of those strings and a stored string can be matched back to a position.
     */
    Spinner stateInput;
    Spinner salutationInput;
    /**
     * optInInput becomes card.emailOptIn. termsInput gates submission in createAccountPressed, but
     * formValidates does not look at it.
     */
    CheckBox optInInput;
    CheckBox termsInput;
    /**
     * True only while onStop runs its validation; formValidates reads it to decide whether to show
     * a toast or alert.
     */
    private boolean quietCheck;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the shared JSON from the CardTabJsonManager singleton before any view is built.
        this.json = CardTabJsonManager.getInstance().getJson();

        // Set the activity content from a layout resource
        setContentView(R.layout.registration_personalinfo);

        // Find the form inputs
        firstNameInput = (EditText) findViewById(R.id.registration_first_name);
        lastNameInput = (EditText) findViewById(R.id.registration_last_name);
        addressOneInput = (EditText) findViewById(R.id.registration_address_one);
        addressTwoInput = (EditText) findViewById(R.id.registration_address_two);
        cityInput = (EditText) findViewById(R.id.registration_city);
        stateInput = (Spinner) findViewById(R.id.registration_state);
        salutationInput = (Spinner) findViewById(R.id.registration_salutation);
        zipInput = (EditText) findViewById(R.id.registration_zip);
        phoneInput = (EditText) findViewById(R.id.registration_phone);
        optInInput = (CheckBox) findViewById(R.id.registration_opt_in);
        termsInput = (CheckBox) findViewById(R.id.registration_terms_agreed);

        // The adapter gets its own list from stateAbbrev, and the prefill loop below calls
        // stateAbbrev again. Each call builds the same entries in the same order, so an index
        // found in the loop is the same position in the spinner.
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateAbbrev());
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateInput.setAdapter(stateAdapter);
        stateAdapter.notifyDataSetChanged();

        ArrayAdapter<String> salutationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, salutationList());
        salutationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        salutationInput.setAdapter(salutationAdapter);
        salutationAdapter.notifyDataSetChanged();

        ActionBar ab = getSupportActionBar();
        // Reads the title TextView from the action bar's custom view and labels this screen as the
        // third registration step.
        TextView subTitle= (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
        subTitle.setText("REGISTER: STEP 3");
        ab.show();
        // Prefills the form from values held in the singleton, which createAccountPressed writes.
        // A field is set only when its stored value is non-empty; otherwise the layout default
        // stays. Address two and phone are not restored here.
        CardAccountManager card = CardAccountManager.getInstance();

        if (!BasicUtil.empty(card.firstName)) {
            firstNameInput.setText(card.firstName);
        }

        if (!BasicUtil.empty(card.lastName)) {
            lastNameInput.setText(card.lastName);
        }

        if (!BasicUtil.empty(card.addressOne)) {
            addressOneInput.setText(card.addressOne);
        }

        if (!BasicUtil.empty(card.city)) {
            cityInput.setText(card.city);
        }

        if (!BasicUtil.empty(card.state)) {
            // Finds the position of the stored abbreviation. For example, card.state "CA" comes
            // after AL, AK, AS, AZ and AR, so it is entry 5 and the spinner selects 5. The loop
            // does not break, but the list has no repeats, so at most one position matches. An
            // unknown value leaves the spinner on its default selection.
            int idx = 0;
            for (String s : stateAbbrev()) {
                if (s.equals(card.state)) {
                    stateInput.setSelection(idx);
                }
                idx++;
            }
        }

        if (!BasicUtil.empty(card.salutation)) {
            // Uses the same lookup for the salutation; for example, "Dr." is index 3 in Mr., Ms.,
            // Mrs., Dr., Rev.
            int idx = 0;
            for (String s: salutationList()) {
                if (s.equals(card.salutation)) {
                    salutationInput.setSelection(idx);
                }
                idx++;
            }
        }

        if (!BasicUtil.empty(card.zip)) {
            zipInput.setText(card.zip);
        }


        // The page view is recorded on each onCreate, so a recreated activity records another one.
        BBAnalytics.getInstance(getApplication()).trackPageView();
    }

    @Override
    public void onStart() {
        // Pairs with activityStop in onStop so that analytics sees the whole visible span of this
        // screen.
        BBAnalytics.getInstance(getApplication()).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        BBAnalytics.getInstance(getApplication()).activityStop(this);

        // formValidates also marks fields with errors; its toast and alert are held back while
        // stopping, so leaving the screen with an incomplete form only sends the event. The terms
        // checkbox is not part of this check.
        quietCheck = true;
        boolean complete = formValidates();
        quietCheck = false;
        if (!complete) BBAnalytics.getInstance(getApplication()).sendEvent("Action_RegisterDetailsNonComplete");

        super.onStop();
    }
    /**
     * Runs on the worker thread started by createAccountPressed, so the API calls stay off the
     * main thread and every UI change is posted with runOnUiThread. It reads only the
     * CardAccountManager singleton, never the views, so the form must already have been copied
     * there. registerError starts empty, only the catch blocks fill it, and the finally block
     * turns a non-empty value into the error dialog.
     */
    public void makeRegisterCall(){
        String registerError = "";
        try {
            // The complete event is sent as soon as the call starts, before the server has
            // accepted anything.
            BBAnalytics.getInstance(getApplication()).sendEvent("Action_RegisterDetailsComplete");
            CardAccountManager card = CardAccountManager.getInstance();
            List<String> uniques = new ArrayList<String>();
            // Passed as the uniques argument to register or createAndRegister; here it holds only
            // "email".
            uniques.add("email");

            // First parse the String, using some knowledge on the way the date will be expressed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // Joins the stored parts into a string such as "1985-7-4". When parsing,
            // SimpleDateFormat accepts one or two digits for MM and dd and is lenient by default,
            // so day 31 in a 30-day month rolls into the next month instead of failing. The result
            // is midnight in the device's default time zone. A string that cannot be parsed throws
            // ParseException, which the generic catch turns into the dialog text.
            long millis = formatter.parse(card.dobYYYY + "-" + card.dobMM + "-" + card.dobDD).getTime();


            UserFields user = new UserFields();
            user.setOptIn(card.emailOptIn);
            user.setFirstName(card.firstName);
            user.setLastName(card.lastName);
            user.setEmail(card.email);
            user.setAddress1(card.addressOne);
            user.setSalutation(card.salutation);
            user.setPhone(card.phone);

            // createAccountPressed always stores addressTwo, even when it is an empty string. That
            // empty value is left out of the payload rather than passed to setAddress2.
            if (!BasicUtil.empty(card.addressTwo)) {
                user.setAddress2(card.addressTwo);
            }

            user.setCity(card.city);
            user.setStateProvince(card.state);
            user.setPostalCode(card.zip);
            user.setCountry("US");
            user.setDateOfBirth(new Date(millis));
            user.setUsername(card.userName);
            user.setPassword(card.password);

            AccountFields account = new AccountFields();
            account.setPerks(null);
            account.setCustomerNumber(null);


            // With a non-empty fbAccessToken, one ExternalAccount carries the token as its
            // integration value and fbUserId as its account code. With no token, the external
            // account list is set to null, not to an empty list.
            if (!BasicUtil.empty(CardAccountManager.getInstance().fbAccessToken)) {
                List<ExternalAccount> extAccts = new ArrayList<ExternalAccount>();
                ExternalAccount fbAcct = new ExternalAccount();
                fbAcct.setIntegration(CardAccountManager.getInstance().fbAccessToken);
                fbAcct.setAccountCode(CardAccountManager.getInstance().fbUserId);
                extAccts.add(fbAcct);
                account.setExternalAccounts(extAccts);
            } else {
                account.setExternalAccounts(null);
            }

            // With a card number already stored, registration continues in signInExistingCard on a
            // new thread, and that method handles errors and the progress dialog. This method then
            // reaches finally with registerError still empty.
            if (!BasicUtil.empty(card.cardNumber)) {
                final UserFields finalUser = user;
                final AccountFields finalAccount = account;
                final List<String> finalUniques = uniques;
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        RegistrationPersonalActivity.this.signInExistingCard(finalUser, finalAccount, finalUniques);
                    }
                });
                t.start();

            } else {
                // With no stored card number, createAndRegister issues a card of the type held in
                // PxApiManager.cardCode. The card number it returns is kept in the singleton.
                String cardTypeCode = PxApiManager.getInstance().cardCode;

                String newCardNumber = PxApiManager.getInstance().getApi().createAndRegister(this, user, account, uniques, cardTypeCode);

                card.cardNumber = newCardNumber;

                try {
                    // Any current Dailey session is signed out first. Failures here and in the
                    // account creation below are only logged, so once the card exists they never
                    // prevent the success dialog.
                    DaileyAccountManager.getInstance().signOut(this);
                } catch(Exception e) {
                    BBLog.d("EXCEPTION! " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    // Submit an account creation to Dailey's
                    DaileyAccount daileyAcct = new DaileyAccount(card.email, card.password, card.password, card.firstName, card.lastName);
                    // The Dailey login is saved to preferences only when createAccount returns
                    // true; a false result is only logged.
                    boolean daileyCreated = DaileyAccountManager.getInstance().createAccount(this, daileyAcct);
                    BBLog.d("DAILEY CREATED? " + daileyCreated);
                    if (daileyCreated) {
                        DaileyAccountManager.saveLoginToPreferences(this, daileyAcct);
                    }
                } catch(Exception e) {
                    BBLog.d("EXCEPTION! " + e.getMessage());
                    e.printStackTrace();
                }
                // On success, the dialog's OK starts a thread for updateAccountInformation(true).
                // That call opens MyCardLoggedInActivity and dismisses the progress dialog, so the
                // progress dialog stays up until then.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationPersonalActivity.this);
                        builder.setMessage("Registration successful!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // At this point updateAccountInformation(true) be called

                                        Thread t = new Thread(new Runnable() {

                                            public void run() {
                                                RegistrationPersonalActivity.this.updateAccountInformation(true);
                                            }
                                        });
                                        t.start();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }
        } catch (PxUniquenessException ue) {
            // registerError becomes the conflicting field name reported by the exception. If that
            // name is null, finally replaces it with the generic text.
            BBLog.e("Uniqueness Exception caught while registering: " +ue.getField());
            registerError = ue.getField();
            return;
        } catch (PxInvalidInputsException iie) {
            BBLog.e("Invalid Inputs Exception caught while registering: " +iie.getErrorsByField());
            registerError = "Invalid inputs provided";
            Map<String, List<String>> errorsByField = iie.getErrorsByField();
            // Each entry maps a field path to a list of error codes. Each recognised code appends
            // "(field) - message" and a blank line, and unrecognised codes add nothing.
            // invalid_zip_state_combo matches two of the checks below, so it adds two lines.
            for (Map.Entry<String,List<String>> entry : errorsByField.entrySet()) {
                String key= entry.getKey();
                List<String> val = entry.getValue();

                // Keep only the field name after the slash
                if (key != null) {
                    // For example, "user/postalCode" becomes postalCode. A key with no slash is
                    // kept whole, and a key with more than one slash keeps only its second
                    // segment.
                    String[] keyArr = key.split("/");
                    if (keyArr != null && keyArr.length >= 2) {
                        key = keyArr[1];
                    }
                }

                for (String valString : val) {
                    if (valString == null) {
                        continue;
                    }
                    // For example, key postalCode with code invalid_zip appends "(postalCode) -
                    // Invalid ZIP." and two newlines directly after the text built so far.
                    if (valString.equals("invalid_zip")) {registerError += "(" + key + ")" +  " - Invalid ZIP.\n\n";};
                    if (valString.equals("invalid_zip_state_combo")) {registerError += "(" + key + ")" +  " - Invalid ZIP and state combination.\n\n";};
                    if (valString.equals("username_exists")) {registerError += "(" + key + ")" +  " - An account with this email address already exists.\n\n";};
                    if (valString.equals("cannot_be_set_unless_registered")) {registerError += "(" + key + ")" +  " - Cannot be set unless the user is registered.\n\n";};
                    if (valString.equals("invalid_can_postal_format")) {registerError += "(" + key + ")" +  " - Canadian postal code was formatted incorrectly.\n\n";};
                    if (valString.equals("invalid_date")) {registerError += "(" + key + ")" +  " - Invalid date format, too far in the past or in the future.\n\n";};
                    if (valString.equals("invalid_email")) {registerError += "(" + key + ")" +  " - Invalid email address.\n\n";};
                    if (valString.equals("invalid_enumeration")) {registerError += "(" + key + ")" +  " - Value is not an allowed option for this field.\n\n";};
                    if (valString.equals("invalid_field")) {registerError += "(" + key + ")" +  " - Field cannot be sent for this operation.\n\n";};
                    if (valString.equals("invalid_format")) {registerError += "(" + key + ")" +  " - Non-specific formatting error in the value.\n\n";};
                    if (valString.equals("invalid_negative")) {registerError += "(" + key + ")" +  " - Non-negative value required.\n\n";};
                    if (valString.equals("invalid_negative_or_zero")) {registerError += "(" + key + ")" +  " - Positive value required.\n\n";};
                    if (valString.equals("invalid_non_numeric")) {registerError += "(" + key + ")" +  " - Must be numeric.\n\n";};
                    if (valString.equals("invalid_numeric")) {registerError += "(" + key + ")" +  " - Must not be entirely numeric.\n\n";};
                    if (valString.equals("invalid_positive")) {registerError += "(" + key + ")" +  " - Non-positive value required.\n\n";};
                    if (valString.equals("invalid_positive_or_zero")) {registerError += "(" + key + ")" +  " - Negative value required.\n\n";};
                    if (valString.equals("invalid_postal_province_combo")) {registerError += "(" + key + ")" +  " - Canadian postal code was not valid for the province.\n\n";};
                    if (valString.equals("invalid_username_length")) {registerError += "(" + key + ")" +  " - Username must be 6-16 characters.\n\n";};
                    if (valString.equals("invalid_username_numeric")) {registerError += "(" + key + ")" +  " - Username cannot be all numeric.\n\n";};
                    if (valString.equals("invalid_username_underscore")) {registerError += "(" + key + ")" +  " - Username cannot have leading underscores.\n\n";};
                    if (valString.equals("invalid_username_whitespace")) {registerError += "(" + key + ")" +  " - Username cannot have leading or trailing spaces.\n\n";};
                    if (valString.equals("invalid_value")) {registerError += "(" + key + ")" +  " - Non-specific error with the value.\n\n";};
                    if (valString.equals("invalid_zip_format")) {registerError += "(" + key + ")" +  " - US ZIP Code was formatted incorrectly.\n\n";};
                    if (valString.equals("invalid_zip_state_combo")) {registerError += "(" + key + ")" +  " - US ZIP code was not valid for the state.\n\n";};
                    if (valString.equals("non_null_field")) {registerError += "(" + key + ")" +  " - Value should not be present (e.g. prohibited by other settings).\n\n";};
                    if (valString.equals("null_field")) {registerError += "(" + key + ")" +  " - Value is required.\n\n";};
                    if (valString.equals("overflow")) {registerError += "(" + key + ")" +  " - Must less than or equal to some maximum number.\n\n";};
                    if (valString.equals("password_no_alpha")) {registerError += "(" + key + ")" +  " - Password must have at least 1 alphabetic character.\n\n";};
                    if (valString.equals("password_no_nonalpha")) {registerError += "(" + key + ")" +  " - Password must have at least 1 non-alphabetic character (digit or punctuation).\n\n";};
                    if (valString.equals("too_long")) {registerError += "(" + key + ")" +  " - Value was too long.\n\n";};
                    if (valString.equals("too_short")) {registerError += "(" + key + ")" +  " - Value was too short.\n\n";};
                    if (valString.equals("underflow")) {registerError += "(" + key + ")" +  " - Must greater than or equal to some minimum number.\n\n";};
                }
            }

            return;
        } catch (PxException e) {
            // getResponse supplies the server response as text. If it contains uniquenessConflict,
            // it is replaced by a readable message; otherwise the raw response is shown. A null
            // response becomes the generic text in finally.
            BBLog.e("Caught px exception: " +e.getResponse());
            registerError = e.getResponse();
            if (registerError != null && registerError.contains("uniquenessConflict")) {
                registerError = "An account with this email already exists.";
            }
            return;
        } catch (PxInvalidTokenException e) {
            BBLog.e("Caught invalid token exception: " +e.getMessage());
            registerError = e.getMessage();
            return;
        }
        catch (Exception e) {
            // Catches everything else, including the ParseException from the birth date. A null
            // message becomes the generic text in finally.
            BBLog.e("Generic Exception caught while registering: " +e.getMessage());
            e.printStackTrace();
            registerError = e.getMessage();
            return;
        } finally {
            // This runs after every return in the catches above. An error dialog appears only when
            // a catch set registerError; a failure without a message gets a generic text. The
            // existing-card path leaves it empty, so it shows nothing here.
            if (registerError == null) {
                registerError = "Registration failed.";
            }
            if (!BasicUtil.empty(registerError)) {
                final String finalRegisterError = registerError;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // This is the point where the progress dialog from createAccountPressed
                        // ends for every failure of this method.
                        BBProgressDialogManager.getInstance().dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationPersonalActivity.this);
                        builder.setMessage("The following error(s) occurred while registering: " + "\n\n" + finalRegisterError)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

            }
        }

    }
    /**
     * Has the View-argument form of a view click handler and runs on the main thread. Validation
     * runs first, so field errors are marked even when the terms box is unchecked. Only after both
     * checks pass is the form copied to the singleton and makeRegisterCall started on a worker
     * thread.
     */
    public void createAccountPressed(View v) {
        if (formValidates()) {
            if (!termsInput.isChecked()) {
            	Toast.makeText(this, "You must agree to the terms and conditions before creating your account", Toast.LENGTH_LONG).show();
            } else {
	            // The progress dialog stays up while the worker runs. It is dismissed by an error
	            // dialog or by the finally block of updateAccountInformation.
	            BBProgressDialogManager.getInstance().show(this);
	            CardAccountManager card = CardAccountManager.getInstance();
	            // Every value is written before the thread starts, because makeRegisterCall reads
	            // the singleton and not the views. termsAgreed is always true at this point.
	            card.firstName = firstNameInput.getText().toString();
	            card.lastName =  lastNameInput.getText().toString();
	            card.addressOne =  addressOneInput.getText().toString();
	            card.addressTwo = addressTwoInput.getText().toString();
	            card.city = cityInput.getText().toString();
	            card.zip = zipInput.getText().toString();
	            // Spinner choices are stored as their text, such as "CA" or "Dr.", which onCreate
	            // matches back to a position.
	            card.state = stateInput.getSelectedItem().toString();
	            card.salutation = salutationInput.getSelectedItem().toString();
	            card.emailOptIn = optInInput.isChecked();
	            card.termsAgreed = termsInput.isChecked();
	            card.phone = phoneInput.getText().toString();
	
	
	            Thread t = new Thread(new Runnable() {
	
	                public void run() {
	                    RegistrationPersonalActivity.this.makeRegisterCall();
	                }
	            });
	            t.start();
            }
        }
    }

    /**
     * Returns true only when every check passes. All checks run even after one fails, so every bad
     * text field is marked at once. The text fields get inline errors through setError, while the
     * state, salutation and phone checks write errText. A later check overwrites an earlier one,
     * so with both salutation and phone failing, the alert names only the phone.
     */
    public boolean formValidates() {
        boolean validates = true;
        String errText = "";
        String givenFirstName = firstNameInput.getText().toString();
        String givenLastName = lastNameInput.getText().toString();
        String givenAddressOne = addressOneInput.getText().toString();
        addressTwoInput.getText().toString();
        String givenCity = cityInput.getText().toString();
        String givenZip = zipInput.getText().toString();
        String givenState = stateInput.getSelectedItem().toString();
        String givenSalutation = salutationInput.getSelectedItem().toString();
        String givenPhone = phoneInput.getText().toString();

        if (BasicUtil.empty(givenFirstName)) {
            firstNameInput.setError("First Name must not be empty");
            validates = false;
        }

        if (BasicUtil.empty(givenLastName)) {
            lastNameInput.setError("Last Name must not be empty");
            validates = false;
        }

        if (BasicUtil.empty(givenAddressOne)) {
            addressOneInput.setError("Address One must not be empty");
            validates = false;
        }

        if (BasicUtil.empty(givenCity)) {
            cityInput.setError("City must not be empty");
            validates = false;
        }

        if (BasicUtil.empty(givenZip)) {
            zipInput.setError("Zip Code must not be empty");
            validates = false;
        }

        // State and salutation come from spinner selections; their messages can appear only in the
        // alert, never beside the spinner.
        if (BasicUtil.empty(givenState)) {
            errText = "State must not be empty.";
            validates = false;
        }

        if (BasicUtil.empty(givenSalutation)) {
            errText = "You must select a salutation.";
            validates = false;
        } else {
            if (givenSalutation.equals("Salutation")) {
                errText = "You must select a salutation.";
                validates = false;
            }
        }

        // Phone gets no inline error; its only feedback is the alert text.
        if (BasicUtil.empty(givenPhone)) {
            errText = "Phone must not be empty.";
            validates = false;
        }

        // This runs after the empty check, so an empty zip ends with this message, because the
        // second setError replaces the first. Only the length is checked: "1234" fails, while
        // "12345" and "123456789" pass.
        if (givenZip.length() < 5) {
            zipInput.setError("Zip code must be at least 5 digits long");
            validates = false;
        }
        // The toast is shown on any failure, except while stopping. The alert appears only when a
        // spinner or phone check set errText.
        if (!validates && !quietCheck) {
            CharSequence text = "There were errors in the form.\nPress corresponding red indicator to see further details";
            int duration = Toast.LENGTH_LONG;

            // The toast is centred so that it appears over the form rather than at the bottom
            // edge.
            Toast toast = Toast.makeText(this, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (!BasicUtil.empty(errText)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                builder.create().show();

            }
        }

        return validates;
    }

    /**
     * Builds a new list on each call. Its order fixes the spinner positions, and the selected
     * string itself is what gets stored and sent.
     */
    public static ArrayList<String> salutationList() {
        ArrayList<String> salutationList = new ArrayList<String>();
        salutationList.add("Mr.");
        salutationList.add("Ms.");
        salutationList.add("Mrs.");
        salutationList.add("Dr.");
        salutationList.add("Rev.");
        return salutationList;
    }

    /**
     * Builds a new list on each call. The adapter and the prefill loop in onCreate both call this
     * method, so entries can be reordered without breaking the lookup, as long as every call
     * returns the same order.
     */
    public static ArrayList<String> stateAbbrev() {
        ArrayList<String> stateAbbrev = new ArrayList<String>();
        stateAbbrev.add("AL");
        stateAbbrev.add("AK");
        stateAbbrev.add("AS");
        stateAbbrev.add("AZ");
        stateAbbrev.add("AR");
        stateAbbrev.add("CA");
        stateAbbrev.add("CO");
        stateAbbrev.add("CT");
        stateAbbrev.add("DE");
        stateAbbrev.add("DC");
        stateAbbrev.add("FL");
        stateAbbrev.add("GA");
        stateAbbrev.add("GU");
        stateAbbrev.add("HI");
        stateAbbrev.add("ID");
        stateAbbrev.add("IL");
        stateAbbrev.add("IN");
        stateAbbrev.add("IA");
        stateAbbrev.add("KS");
        stateAbbrev.add("KY");
        stateAbbrev.add("LA");
        stateAbbrev.add("ME");
        stateAbbrev.add("MD");
        stateAbbrev.add("MA");
        stateAbbrev.add("MI");
        stateAbbrev.add("MN");
        stateAbbrev.add("MS");
        stateAbbrev.add("MO");
        stateAbbrev.add("MT");
        stateAbbrev.add("NE");
        stateAbbrev.add("NV");
        stateAbbrev.add("NH");
        stateAbbrev.add("NJ");
        stateAbbrev.add("NM");
        stateAbbrev.add("NY");
        stateAbbrev.add("NC");
        stateAbbrev.add("ND");
        stateAbbrev.add("MP");
        stateAbbrev.add("OH");
        stateAbbrev.add("OK");
        stateAbbrev.add("OR");
        stateAbbrev.add("PA");
        stateAbbrev.add("PR");
        stateAbbrev.add("RI");
        stateAbbrev.add("SC");
        stateAbbrev.add("SD");
        stateAbbrev.add("TN");
        stateAbbrev.add("TX");
        stateAbbrev.add("UT");
        stateAbbrev.add("VT");
        stateAbbrev.add("VA");
        stateAbbrev.add("VI");
        stateAbbrev.add("WA");
        stateAbbrev.add("WV");
        stateAbbrev.add("WI");
        stateAbbrev.add("WY");
        stateAbbrev.add("AA");
        stateAbbrev.add("AE");
        stateAbbrev.add("AP");
        return stateAbbrev;
    }

    /**
     * Uses the sign-in path, logging in with the stored username, password and card code before
     * loading the account.
     */
    public void updateAccountInformation() {
        updateAccountInformation(false);
    }

    /**
     * Both callers in this class run it on a new thread from a success dialog's OK button. With
     * alreadyLoggedIn true, it asks for account information without a new sign-in; with false, it
     * signs in using the credentials in CardAccountManager. The result is kept in the singleton
     * and the login saved to preferences before navigation. Every failure is only logged, so the
     * user sees no message.
     */
    public void updateAccountInformation(boolean alreadyLoggedIn) {
        try {
            GuestAuthenticationFields fields = new GuestAuthenticationFields();

            fields.setUsername(CardAccountManager.getInstance().userName);
            fields.setPassword(CardAccountManager.getInstance().password);
            AccountInformation info;
            if (!alreadyLoggedIn) {
                info = PxApiManager.getInstance().getApi().signIn(this, PxApiManager.getInstance().cardCode, fields);
            } else {
                // Try and grab the account info here
                info = PxApiManager.getInstance().getApi().getAccountInformation(this);
            }
            // Stored before navigation so the logged-in screen can read the account from the
            // singleton. saveLoginToPreferences takes only the context and works from the
            // singleton.
            CardAccountManager.getInstance().pxAccountInformation = info;
            CardAccountManager.saveLoginToPreferences(this);

            // A null info throws here, after it has been stored but before navigation, and ends in
            // the generic catch.
            info.getUsername();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    // The logged-in screen is started from the main thread, and the progress
                    // dialog is dismissed after that.
                    Intent i = new Intent(RegistrationPersonalActivity.this, MyCardLoggedInActivity.class);

                    RegistrationPersonalActivity.this.startActivity(i);
                    BBProgressDialogManager.getInstance().dismiss();
                }
            });
        } catch (PxInvalidInputsException iie) {
            // Every failure branch below only logs and returns. The finally block still clears the
            // progress dialog, so the user is left on this screen with no message.
            BBLog.e("Invalid Inputs Exception caught while registering: " +iie.getErrorsByField());
            return;
        } catch (PxException e) {
            BBLog.e("Caught px exception: " +e.getResponse());
            return;
        } catch(PxInsufficientAuthInfoException e) {
            BBLog.e("Caught px exception: " +e.getAuthenticationMethods());
            return;
        }catch(PxInsufficientTokenScopeException e) {
            BBLog.e("Caught invalid token exception: " +e.getResponse());
            return;
        }
        catch(PxInvalidTokenException e) {
            BBLog.e("Caught invalid token exception: " +e.getMessage());
            return;
        }
        catch (IOException e) {
            BBLog.e("Caught IO exception: " +e.getMessage());
            return;
        }
        catch (Exception e) {
            BBLog.e("Generic Exception caught while registering: " +e.getMessage());
            return;
        } finally {
            // Runs on every exit, including success, so the progress dialog is cleared whether or
            // not navigation happened.
            runOnUiThread(new Runnable() {
                public void run() {
                    BBProgressDialogManager.getInstance().dismiss();
                }
            });
        }

    }
    /**
     * Runs on its own thread, started by makeRegisterCall when a card number is already stored. It
     * calls register rather than createAndRegister, so no card type is passed and no Dailey
     * account is made. On success, the returned number replaces card.cardNumber, and the same
     * success dialog leads to updateAccountInformation(true).
     */
    public void signInExistingCard(UserFields user, AccountFields account, List<String> uniques) {
        String registerError = "";
        try {

            final String newCardNumber = PxApiManager.getInstance().getApi().register(this, user, account, uniques);

            CardAccountManager card = CardAccountManager.getInstance();

            // The number returned by register overwrites the one that sent the flow down this
            // path.
            card.cardNumber = newCardNumber;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationPersonalActivity.this);
                    builder.setMessage("Registration successful!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    Thread t = new Thread(new Runnable() {

                                        public void run() {
                                            RegistrationPersonalActivity.this.updateAccountInformation(true);
                                        }
                                    });
                                    t.start();
                                }
                            });
                    builder.create().show();
                }
            });
        } catch (PxUniquenessException ue) {
            // Every failure branch fills registerError, so the finally block shows an error
            // dialog and dismisses the progress dialog.
            BBLog.e("Uniqueness Exception caught while registering: " +ue.getField());
            // The message here is fixed and does not name the field, unlike the uniqueness branch
            // in makeRegisterCall.
            registerError = "An account with this email already exists.";
            return;
        } catch (PxInvalidInputsException iie) {
            BBLog.e("Invalid Inputs Exception caught while registering: " +iie.getErrorsByField());
            // The prefix ends with a colon and a blank line before the per-field lines. For
            // example, code too_short on key "user/password" produces "Invalid inputs provided: "
            // and then "(password) - Value was too short.". This list has no check for
            // invalid_zip, so that code adds nothing here.
            registerError = "Invalid inputs provided: " + "\n\n";
            Map<String, List<String>> errorsByField = iie.getErrorsByField();
            for (Map.Entry<String,List<String>> entry : errorsByField.entrySet()) {
                String key= entry.getKey();
                List<String> val = entry.getValue();

                // Keep only the field name after the slash
                if (key != null) {
                    String[] keyArr = key.split("/");
                    if (keyArr != null && keyArr.length >= 2) {
                        key = keyArr[1];
                    }
                }

                // A null code is skipped; each remaining code is compared against every check, so
                // a code matching two checks adds two lines.
                for (String valString : val) {
                    if (valString == null) {
                        continue;
                    }
                    if (valString.equals("invalid_zip_state_combo")) {registerError += "(" + key + ")" +  " - Invalid ZIP and state combination.\n\n";};
                    if (valString.equals("username_exists")) {registerError += "(" + key + ")" +  " - An account with this email address already exists.\n\n";};
                    if (valString.equals("cannot_be_set_unless_registered")) {registerError += "(" + key + ")" +  " - Cannot be set unless the user is registered.\n\n";};
                    if (valString.equals("invalid_can_postal_format")) {registerError += "(" + key + ")" +  " - Canadian postal code was formatted incorrectly.\n\n";};
                    if (valString.equals("invalid_date")) {registerError += "(" + key + ")" +  " - Invalid date format, too far in the past or in the future.\n\n";};
                    if (valString.equals("invalid_email")) {registerError += "(" + key + ")" +  " - Invalid email address.\n\n";};
                    if (valString.equals("invalid_enumeration")) {registerError += "(" + key + ")" +  " - Value is not an allowed option for this field.\n\n";};
                    if (valString.equals("invalid_field")) {registerError += "(" + key + ")" +  " - Field cannot be sent for this operation.\n\n";};
                    if (valString.equals("invalid_format")) {registerError += "(" + key + ")" +  " - Non-specific formatting error in the value.\n\n";};
                    if (valString.equals("invalid_negative")) {registerError += "(" + key + ")" +  " - Non-negative value required.\n\n";};
                    if (valString.equals("invalid_negative_or_zero")) {registerError += "(" + key + ")" +  " - Positive value required.\n\n";};
                    if (valString.equals("invalid_non_numeric")) {registerError += "(" + key + ")" +  " - Must be numeric.\n\n";};
                    if (valString.equals("invalid_numeric")) {registerError += "(" + key + ")" +  " - Must not be entirely numeric.\n\n";};
                    if (valString.equals("invalid_positive")) {registerError += "(" + key + ")" +  " - Non-positive value required.\n\n";};
                    if (valString.equals("invalid_positive_or_zero")) {registerError += "(" + key + ")" +  " - Negative value required.\n\n";};
                    if (valString.equals("invalid_postal_province_combo")) {registerError += "(" + key + ")" +  " - Canadian postal code was not valid for the province.\n\n";};
                    if (valString.equals("invalid_username_length")) {registerError += "(" + key + ")" +  " - Username must be 6-16 characters.\n\n";};
                    if (valString.equals("invalid_username_numeric")) {registerError += "(" + key + ")" +  " - Username cannot be all numeric.\n\n";};
                    if (valString.equals("invalid_username_underscore")) {registerError += "(" + key + ")" +  " - Username cannot have leading underscores.\n\n";};
                    if (valString.equals("invalid_username_whitespace")) {registerError += "(" + key + ")" +  " - Username cannot have leading or trailing spaces.\n\n";};
                    if (valString.equals("invalid_value")) {registerError += "(" + key + ")" +  " - Non-specific error with the value.\n\n";};
                    if (valString.equals("invalid_zip_format")) {registerError += "(" + key + ")" +  " - US ZIP Code was formatted incorrectly.\n\n";};
                    if (valString.equals("invalid_zip_state_combo")) {registerError += "(" + key + ")" +  " - US ZIP code was not valid for the state.\n\n";};
                    if (valString.equals("non_null_field")) {registerError += "(" + key + ")" +  " - Value should not be present (e.g. prohibited by other settings).\n\n";};
                    if (valString.equals("null_field")) {registerError += "(" + key + ")" +  " - Value is required.\n\n";};
                    if (valString.equals("overflow")) {registerError += "(" + key + ")" +  " - Must less than or equal to some maximum number.\n\n";};
                    if (valString.equals("password_no_alpha")) {registerError += "(" + key + ")" +  " - Password must have at least 1 alphabetic character.\n\n";};
                    if (valString.equals("password_no_nonalpha")) {registerError += "(" + key + ")" +  " - Password must have at least 1 non-alphabetic character (digit or punctuation).\n\n";};
                    if (valString.equals("too_long")) {registerError += "(" + key + ")" +  " - Value was too long.\n\n";};
                    if (valString.equals("too_short")) {registerError += "(" + key + ")" +  " - Value was too short.\n\n";};
                    if (valString.equals("underflow")) {registerError += "(" + key + ")" +  " - Must greater than or equal to some minimum number.\n\n";};
                }
            }

            return;
        } catch (PxException e) {
            BBLog.e("Caught px exception: " +e.getResponse());
            // The raw server response is shown as is; this method has no uniquenessConflict
            // replacement.
            registerError = e.getResponse();
            return;
        } catch (PxInvalidTokenException e) {
            BBLog.e("Caught invalid token exception: " +e.getMessage());
            registerError = e.getMessage();
            return;
        }
        catch (Exception e) {
            BBLog.e("Generic Exception caught while registering: " +e.getMessage());
            // Also catches runtime failures from the register call. A null message becomes the
            // generic text in finally.
            registerError = e.getMessage();
            return;
        } finally {
            // Shows the collected errors on the UI thread once any catch has returned. A failure
            // without a message gets a generic text.
            if (registerError == null) {
                registerError = "Registration failed.";
            }
            if (!BasicUtil.empty(registerError)) {
                final String finalRegisterError = registerError;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BBProgressDialogManager.getInstance().dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationPersonalActivity.this);
                        builder.setMessage("The following error(s) occurred while registering: " + "\n\n" + finalRegisterError)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                    }
                                });
                        builder.create().show();
                    }
                });
            }
        }

    }


}
