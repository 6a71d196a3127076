/*
 * Collects credit card and billing address input, validates it and stores the result in the shared
 * CardAccountManager singleton before closing. On create, a background thread loads the user's
 * profile from the Px API while a progress dialog shows. prefillFields then fills the form on the
 * UI thread from stored payment data, the saved card and that profile. addCardPressed, the button
 * handler, gathers every validation error into one dialog, or writes all fields to
 * CardAccountManager and finishes; the is_editing and is_auto_reloading extras change the title
 * and force the card to be saved.
 */
package com.bravara.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.cysavio.toolkit.util.BasicUtil;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.bravara.R;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.bravara.utils.CardTabJsonManager;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;

public class MyCardAddCreditCardActivity extends BaseFragmentActivity {

	EditText nameEdit;
	EditText addressOneEdit;
	EditText addressTwoEdit;
	EditText cityEdit;
	EditText zipEdit;
	EditText cardNumberEdit;
	EditText expirationMonthEdit;
	EditText expirationYearEdit;
	EditText cvvEdit;
	Spinner stateSpinner;
	Spinner cardTypeSpinner;

	Spinner countrySpinner;
	
	CheckBox saveCardCheckBox;
	TextView registrationOptInText;
	
	/**
	 * Both flags come from the launching intent and stay false when the extras or their keys are
	 * absent.
	 */
	boolean isEditing = false;
	boolean isAutoReloading = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		// The json comes from the CardTabJsonManager singleton, not from the intent.
		json = CardTabJsonManager.getInstance().getJson();

		setContentView(R.layout.mycard_addcreditcard_activity);

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isEditing = extras.getBoolean("is_editing");
			isAutoReloading = extras.getBoolean("is_auto_reloading");
		}

		final ActionBar ab = getSupportActionBar();
		ab.getCustomView().findViewById(R.id.bbmeat_abs_title_image).setVisibility(View.GONE);
		TextView titleText = (TextView) ab.getCustomView().findViewById(R.id.bbmeat_abs_title_text);
		// The title is set to the add text first and replaced only when editing.
		titleText.setText("ADD CREDIT CARD");
		if (isEditing) {
			titleText.setText("EDIT CREDIT CARD");
		}
		ab.show();
		nameEdit = (EditText) findViewById(R.id.name);
		addressOneEdit = (EditText) findViewById(R.id.address_one);
		addressTwoEdit = (EditText) findViewById(R.id.address_two);
		cityEdit = (EditText) findViewById(R.id.city);
		zipEdit = (EditText) findViewById(R.id.zip);
		cardNumberEdit = (EditText) findViewById(R.id.card_number);
		expirationMonthEdit = (EditText) findViewById(R.id.expiration_month);
		expirationYearEdit = (EditText) findViewById(R.id.expiration_year);
		cvvEdit = (EditText) findViewById(R.id.card_cvv);

		stateSpinner = (Spinner) findViewById(R.id.state);
		cardTypeSpinner = (Spinner) findViewById(R.id.card_type);
		
		saveCardCheckBox = (CheckBox) findViewById(R.id.save_card);
		registrationOptInText = (TextView) findViewById(R.id.registration_opt_in_text);
		
		// In auto-reload mode the save choice is fixed: the box is checked, hidden and not
		// clickable, and addCardPressed and prefillFields also keep it true.
		if (isAutoReloading) {
			saveCardCheckBox.setVisibility(View.INVISIBLE);
			registrationOptInText.setVisibility(View.INVISIBLE);
			saveCardCheckBox.setChecked(true);
			saveCardCheckBox.setClickable(false);
		}
		
		
		// Called after every view field is found, since prefillFields writes to them once the
		// profile request ends.
		refreshUserInformation();

		stateSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Touching a spinner hides the soft keyboard using a nearby field's window token;
				// returning false lets the spinner still handle the touch and open.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), 0);
				return false;
			}
		});

		cardTypeSpinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cardNumberEdit.getWindowToken(), 0);
				return false;
			}
		});

	}

	public void addCardPressed(final View v) {
		// Each failed check appends a message wrapped in newlines, so all errors are reported
		// together; an empty errText means the input passed.
		String errText = "";

		String cardholderNameInput = nameEdit.getText().toString();
		String cardNumberInput = cardNumberEdit.getText().toString();
		String expirationMonthInput = expirationMonthEdit.getText().toString();
		String expirationYearInput = expirationYearEdit.getText().toString();
		String cvvInput = cvvEdit.getText().toString();

		String addressOneInput = addressOneEdit.getText().toString();
		String addressTwoInput = addressTwoEdit.getText().toString();
		String cityInput = cityEdit.getText().toString();
		String zipInput = zipEdit.getText().toString();

		if (BasicUtil.empty(cardholderNameInput)) {
			errText += "\nCardholder Name must not be empty.\n";
		}

		// An empty card number also reaches the numeric check below, where an empty string fails
		// the parse and adds a second message.
		if (BasicUtil.empty(cardNumberInput)) {
			errText += "\nCard Number must not be empty.\n";
		}

		if (cardNumberInput != null) {
			// A star in the number, as in a masked value like ****1234, is rejected as non-numeric
			// without parsing.
			if (cardNumberInput.contains("*")) {
				errText += "\nCard Number must be numeric.\n";
			} else {
				try {
					// NumberFormat.parse reads only a leading number, so the card number is also
					// matched against digits only. The year, CVV and zip checks below rely on the
					// parse alone.
					NumberFormat.getInstance().parse(cardNumberInput);
					if (!cardNumberInput.matches("\\d+")) {
						throw new ParseException(cardNumberInput, 0);
					}
				} catch (ParseException e) {
					errText += "\nCard Number must be numeric.\n";
				}
			}
		}

		if (BasicUtil.empty(expirationMonthInput)) {
			errText += "\nExpiration Month must not be empty.\n";
		} else {
			// A two-digit month from 01 to 12 is required. "07" passes, "13" does not.
			if (expirationMonthInput.length() != 2) {
				errText += "\nExpiration Month must be in MM format.\n";
			} else if (!expirationMonthInput.matches("0[1-9]|1[0-2]")) {
				errText += "\nExpiration Month must be between 01 and 12.\n";
			}

			// The month is parsed even after a format error, so ab adds both the range message and
			// the numeric message.
			try {
				NumberFormat.getInstance().parse(expirationMonthInput);
			} catch (ParseException e) {
				errText += "\nExpiration Month must be numeric.\n";
			}

		}

		if (BasicUtil.empty(expirationYearInput)) {
			errText += "\nExpiration Year must not be empty.\n";
		} else {
			// Only the length and a leading number are checked here, so four digits pass and 12
			// fails with the format message.
			if (expirationYearInput.length() != 4) {
				errText += "\nExpiration Year must be in YYYY format.\n";
			}

			try {
				NumberFormat.getInstance().parse(expirationYearInput);
			} catch (ParseException e) {
				errText += "\nExpiration Year must be numeric.\n";
			}
		}

		if (BasicUtil.empty(cvvInput)) {
			errText += "\nCard Security Code (CVV) must not be empty.\n";
		} else {
			try {
				NumberFormat.getInstance().parse(cvvInput);
			} catch (ParseException e) {
				errText += "\nCard Security Code (CVV) must be numeric.\n";
			}
		}

		if (BasicUtil.empty(addressOneInput)) {
			errText += "\nAddress One must not be empty.\n";
		}

		if (BasicUtil.empty(cityInput)) {
			errText += "\nCity must not be empty.\n";
		}

		if (BasicUtil.empty(zipInput)) {
			errText += "\nZip Code must not be empty.\n";
		} else {
			try {
				NumberFormat.getInstance().parse(zipInput);
			} catch (ParseException e) {
				errText += "\nZip Code must be numeric.\n";
			}
		}

		if (!BasicUtil.empty(errText)) {

			// The dialog only dismisses itself, and the form stays open for corrections.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please correct the following error(s) before continuing: \n" + errText).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// save data
			CardAccountManager.getInstance().paymentCardholderName = cardholderNameInput;
			CardAccountManager.getInstance().paymentCardNumber = cardNumberInput;
			// The selected spinner entry is stored as text, so the entry strings themselves become
			// the card type and state.
			CardAccountManager.getInstance().paymentCardType = cardTypeSpinner.getSelectedItem().toString();
			CardAccountManager.getInstance().paymentExpirationMonth = expirationMonthInput;
			CardAccountManager.getInstance().paymentExpirationYear = expirationYearInput;
			CardAccountManager.getInstance().paymentSecurityCode = cvvInput;

			CardAccountManager.getInstance().paymentStreet = addressOneInput;
			// Address two is appended after a space, so 12 Main St and Apt 4 are stored as 12 Main
			// St Apt 4.
			if (!BasicUtil.empty(addressTwoInput)) {
				CardAccountManager.getInstance().paymentStreet = addressOneInput + " " + addressTwoInput;
			}
			CardAccountManager.getInstance().paymentCity = cityInput;
			CardAccountManager.getInstance().paymentState = stateSpinner.getSelectedItem().toString();
			CardAccountManager.getInstance().paymentZip = zipInput;
			// Country is always stored as US, whatever the profile holds.
			CardAccountManager.getInstance().paymentCountry = "US";
			CardAccountManager.getInstance().paymentSaveCard = saveCardCheckBox.isChecked();
			// Auto-reload overrides the checkbox so the card is always saved.
			if (isAutoReloading) {
				CardAccountManager.getInstance().paymentSaveCard = true;
			}
			CardAccountManager.getInstance().paymentUseSavedCard = false; // since
																			// a
																			// new
																			// card
																			// was
																			// just
																			// added/edited
																			// it
																			// will
																			// override
																			// using
																			// a
																			// saved
																			// card
																			// (if
																			// originally
																			// set
																			// to
																			// be
																			// true)

			finish();
		}
	}

	/**
	 * Values come in priority order: payment fields already in CardAccountManager, then the saved
	 * card's details when paymentUseSavedCard is set or no card number was entered, then the
	 * profile for any name or address part still empty.
	 */
	public void prefillFields() {

		String cardType, cardholderName, theCardNumber, expirationMonth, expirationYear, cvv;

		// The local copies start from whatever CardAccountManager currently holds, such as input
		// saved by an earlier addCardPressed.
		cardType = CardAccountManager.getInstance().paymentCardType;
		cardholderName = CardAccountManager.getInstance().paymentCardholderName;
		theCardNumber = CardAccountManager.getInstance().paymentCardNumber;
		expirationMonth = CardAccountManager.getInstance().paymentExpirationMonth;
		expirationYear = CardAccountManager.getInstance().paymentExpirationYear;
		cvv = CardAccountManager.getInstance().paymentSecurityCode;

		// Only the card type, cardholder name and expiry month and year are copied from the saved
		// card, with the expiry numbers turned into strings.
		if (CardAccountManager.getInstance().pxSavedCreditCard != null) {
			String savedCardType, savedCardholderName, savedCardNumber, savedExpirationMonth, savedExpirationYear;

			savedCardType = CardAccountManager.getInstance().pxSavedCreditCard.getSavedCardCode();
			savedCardNumber = CardAccountManager.getInstance().pxSavedCreditCard.getLastFour();
			savedExpirationMonth = "" + CardAccountManager.getInstance().pxSavedCreditCard.getExpirationMonth();
			savedExpirationYear = "" + CardAccountManager.getInstance().pxSavedCreditCard.getExpirationYear();
			savedCardholderName = CardAccountManager.getInstance().pxSavedCreditCard.getCardholderName();

			savedCardType = CardAccountManager.getInstance().pxSavedCreditCard.getCardType();

			// use the saved card values when requested or when no card number has been entered
			if (CardAccountManager.getInstance().paymentUseSavedCard
					|| BasicUtil.empty(CardAccountManager.getInstance().paymentCardNumber)) {
				cardType = savedCardType;
				cardholderName = savedCardholderName;
				expirationMonth = savedExpirationMonth;
				expirationYear = savedExpirationYear;

			}

		} else {
			if (BasicUtil.empty(theCardNumber)){
			}
		}

		String addressStreet, addressCity, addressState, addressZip, addressCountry;

		addressStreet = CardAccountManager.getInstance().paymentStreet;
		addressCity = CardAccountManager.getInstance().paymentCity;
		addressState = CardAccountManager.getInstance().paymentState;
		addressZip = CardAccountManager.getInstance().paymentZip;
		addressCountry = CardAccountManager.getInstance().paymentCountry;

		String amount = CardAccountManager.getInstance().paymentAmount;

		// pxUserInformation is null when no profile request has succeeded yet, and then no profile
		// fallback applies.
		UserFields userInfo = CardAccountManager.getInstance().pxUserInformation;

		if (userInfo != null) {
			if (BasicUtil.empty(cardholderName)) {
				// The profile name is the first and last name joined by one space.
				cardholderName = userInfo.getFirstName() + " " + userInfo.getLastName();
			}

			if (BasicUtil.empty(addressStreet)) {
				addressStreet = userInfo.getAddress1();
				if (!BasicUtil.empty(userInfo.getAddress2())) {
					// Address lines from the profile are joined with a space, matching how
					// addCardPressed stores address two.
					addressStreet += " " + userInfo.getAddress2();
				}
			}

			if (BasicUtil.empty(addressCity)) {
				addressCity = userInfo.getCity();
			}

			if (BasicUtil.empty(addressState)) {
				addressState = userInfo.getStateProvince();
			}
			if (BasicUtil.empty(addressZip)) {
				addressZip = userInfo.getPostalCode();
			}

			if (BasicUtil.empty(addressCountry)) {
				addressCountry = userInfo.getCountry();
			}
		}

		nameEdit.setText(cardholderName);
		addressOneEdit.setText(addressStreet);
		cityEdit.setText(addressCity);
		zipEdit.setText(addressZip);
		// The card number and CVV fields are always shown empty, so they must be typed again each
		// time.
		theCardNumber = "";
		cardNumberEdit.setText(theCardNumber);
		expirationMonthEdit.setText(expirationMonth);
		expirationYearEdit.setText(expirationYear);
		cvvEdit.setText("");

		String[] stateArr = getResources().getStringArray(R.array.state_abbreviations);

		// The spinner is set to the index whose entry equals the state text; with no match its
		// selection is left as it was.
		for (int i = 0; i < stateArr.length; i++) {
			String state = stateArr[i];
			if (state != null) {
				if (state.equals(addressState)) {
					stateSpinner.setSelection(i);
				}
			}
		}

		String[] cardArr = getResources().getStringArray(R.array.cc_types);

		// Card type is matched the same way against the cc_types array.
		for (int i = 0; i < cardArr.length; i++) {
			String cardSelection = cardArr[i];
			if (cardSelection != null) {
				if (cardSelection.equals(cardType)) {
					cardTypeSpinner.setSelection(i);
				}
			}
		}
		
		// Outside auto-reload the box mirrors the stored paymentSaveCard flag.
		if (!isAutoReloading) {
			saveCardCheckBox.setChecked(CardAccountManager.getInstance().paymentSaveCard);
		}
	}

	public void refreshUserInformation() {

		// The profile call blocks on the network, so it runs on a new thread, and every view
		// change is posted back with runOnUiThread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				getUserInformation();
			}
		});
		t.start();
	}

	public void getUserInformation() {

		try {

			// The progress dialog is shown on the UI thread because this method runs on the worker
			// thread started by refreshUserInformation.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.show(MyCardAddCreditCardActivity.this);
				}
			});

			// Blocks until the server answers or throws. On any exception the fields are
			// prefilled from stored data only.
			final UserFields userInfo = PxApiManager.getInstance().getApi().getUserInformation(this);

			// The profile is cached in CardAccountManager before prefillFields runs, which reads
			// it from there.
			CardAccountManager.getInstance().pxUserInformation = userInfo;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prefillFields();
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});
		}

		catch (PxException pae) {
			// Each failure is logged and then handled the same way by showProfileLoadFailure.
			BBLog.e("Caught px exception: " + pae.getResponse());
			pae.printStackTrace();
			showProfileLoadFailure();
		} catch (PxInvalidTokenException e) {
			BBLog.e("Caught invalid token exception: " + e.getMessage());
			e.printStackTrace();
			showProfileLoadFailure();
		} catch (IOException e) {
			BBLog.e("Caught IO exception: " + e.getMessage());
			e.printStackTrace();
			showProfileLoadFailure();
		} catch (Exception e1) {
			BBLog.e("Generic Exception caught while logging in: " + e1.getMessage());
			e1.printStackTrace();
			showProfileLoadFailure();
		} finally {
			// The finally block dismisses the dialog on every path, including after an exception.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BBProgressDialogManager.getInstance();
					BBProgressDialogManager.dismiss();
				}
			});
		}

	}

	private void showProfileLoadFailure() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The form is still prefilled from stored payment data and any cached profile
				// before the toast explains the failure.
				prefillFields();
				Toast.makeText(MyCardAddCreditCardActivity.this, "Could not load your profile information.",
						Toast.LENGTH_LONG).show();
			}
		});
	}

}
