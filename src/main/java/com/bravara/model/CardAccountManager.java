/*
 * Keeps one process-wide set of account, profile, payment-form and session fields as public
 * mutable fields on a lazily created singleton. Static helpers mirror username, password and
 * last-auth time to the default SharedPreferences. authExpired reads the persisted time rather
 * than the in-memory lastAuth, so saveLastAuthToPreferences must run before a new login counts as
 * fresh. newInstance and clearPaymentMethod reset groups of fields in place instead of creating a
 * new object, so references held elsewhere stay valid.
 */
package com.bravara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.UserFields;

/**
 * Singleton to contain accounting information for a user account.
 *
 */
public class CardAccountManager {
	
    /**
     * The fields have no locking or accessors, and every caller reads and writes the same shared
     * values.
     */
    public String cardNumber;
    public String regCode;
    public String userName;
    public String email;
    public String password;
    public String dobMM;
    public String dobDD;
    public String dobYYYY;    
    public String firstName;
    public String lastName;
	public String salutation;
    public String addressOne;
    public String addressTwo;
    public String city;
    public String state;
    public String phone;
    public String zip;
    public boolean emailOptIn;
    public boolean termsAgreed;
    /**
     * Milliseconds since the epoch, the same scale as System.currentTimeMillis in authExpired. A
     * value of 0 means no recorded auth.
     */
    public long lastAuth;

    public Context storedContext;
    
    // Userdata from PxApi via login
	public int ouncesRemaining;
	public AccountInformation 		pxAccountInformation;
	public SavedCreditCard 			pxSavedCreditCard;
	public UserFields 				pxUserInformation;
	public TransactionHistory 		pxTransactionHistory;
	public DaileyAccount 			loggedInDaileyAccount;
	public boolean					isAutoRechargeEnrolled = false;
	
	// FB login stuff
	public String 					lastUpdatedTime;
	public String					fbAccessToken;
	public String					fbUserId;

	// Local payment inputs
	public String					paymentCardType;
	public String					paymentCardholderName;
	public String					paymentCardNumber;
	public String					paymentExpirationMonth;
	public String					paymentExpirationYear;
	public String					paymentSecurityCode;
	public String					paymentStreet;
	public String					paymentCity;
	public String					paymentState;
	public String					paymentZip;
	public String					paymentCountry;
	public boolean					paymentSaveCard;
	public boolean					paymentUseSavedCard;
	public String					paymentAmount;
	public String					reloadThreshold;
	
	// Strings for SharedPreference keys
	public static final String 		PREF_KEY_USERNAME = "ylMyCardUsername";
	public static final String 		PREF_KEY_PASSWORD = "ylMyCardPassword";
	public static final String 		PREF_KEY_LASTAUTH = "ylMyCardLastAuth";
		
    /**
     * Private, so the holder class below is the only place an instance is created.
     */
    private CardAccountManager() {
    }
    
    /**
     * Clears data in object so it can be used as a placeholder for login info
     */
    public void newInstance() {
    	// newInstance resets every field except storedContext, which keeps its reference across a
    	// reset.
    	cardNumber = null; regCode = null; userName = null; email = null; 
    	password = null; dobMM = null; dobDD = null; dobYYYY = null; 
    	salutation = null; firstName = null; lastName = null;
    	addressOne = null; addressTwo = null; city = null; state = null; zip = null; phone = null;
    	emailOptIn = false; termsAgreed = false;
    	ouncesRemaining = 0;
    	pxAccountInformation = null; pxSavedCreditCard = null; pxUserInformation = null; 
    	pxTransactionHistory = null; loggedInDaileyAccount = null;
    	isAutoRechargeEnrolled = false;
    	
    	fbAccessToken = null; fbUserId = null;
    	paymentCardType = null;
    	paymentCardholderName = null;
    	paymentCardNumber = null;
    	paymentExpirationMonth = null;
    	paymentExpirationYear = null;
    	paymentSecurityCode = null;
    	paymentStreet = null;
    	paymentCity = null;
    	paymentState = null;
    	paymentZip = null;
    	paymentCountry = null;
    	paymentSaveCard = false;
    	paymentUseSavedCard = false;
    	paymentAmount = null;
    	reloadThreshold = null;
    	
    	lastUpdatedTime = null;
    	lastAuth  = 0;
    }

    /**
     * Singleton getter.
     * 
     * @return CardAccountManager instance
     */
    public static CardAccountManager getInstance() {
		// The JVM initialises the holder class on the first call, which gives lazy, thread-safe
		// creation without explicit locking.
		return CardAccountManagerHolder.INSTANCE;
    }
    
    private static class CardAccountManagerHolder {
		public static final CardAccountManager INSTANCE = new CardAccountManager();
	}
    
    /**
     * Searches SharedPreferences for an existing login; if that exists, sets it to this
     * object. Otherwise, will result in empty values in object
     * 
     * @param ctx Context
     */
    public static void loadLoginFromPreferences(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Missing keys give the empty string, so after loading the three fields are "" rather than
		// null when nothing was saved.
		String newUserName = settings.getString(PREF_KEY_USERNAME, "");
		String newPassword = settings.getString(PREF_KEY_PASSWORD, "");
		
		CardAccountManager.getInstance().userName = newUserName;
		// email is filled from the same stored username value.
		CardAccountManager.getInstance().email = newUserName;
		CardAccountManager.getInstance().password = newPassword;
    }
    
    /**
     * Saves current login credentials to SharedPreferences
     * 
     * @param ctx Context
     */
    public static void saveLoginToPreferences(Context ctx) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		// The editor is committed twice. Each commit writes synchronously, so the username is
		// persisted before the password is written.
		preferenceEditor
				.putString(PREF_KEY_USERNAME, CardAccountManager.getInstance().userName)
				.commit();
		
		preferenceEditor
				.putString(PREF_KEY_PASSWORD, CardAccountManager.getInstance().password)
				.commit();
    }

    /**
     * Deletes login credentials from SharedPreferences
     * @param ctx Context
     */
    public static void deleteLoginFromPreferences(Context ctx) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		preferenceEditor.remove(PREF_KEY_USERNAME).commit();
		preferenceEditor.remove(PREF_KEY_PASSWORD).commit();
    }
    
    /**
     * Reads the last auth time from SharedPreferences and sets it to this
     * object. Otherwise, will result in 0
     * 
     * @param ctx Context
     */
    public static void loadLastAuthFromPreferences(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults to 0 when nothing was saved, which authExpired then treats as expired.
		long newLastAuth = settings.getLong(PREF_KEY_LASTAUTH, 0);

		CardAccountManager.getInstance().lastAuth = newLastAuth;
    }

    /**
     * Retrieves the last auth time from pref manager
     * 
     * @param ctx
     * @return long previous auth time in millis, or 0
     */
    public static long getLastAuthFromPreferences(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Performs the same read as loadLastAuthFromPreferences but only returns the value and
		// leaves the singleton untouched.
		long newLastAuth = settings.getLong(PREF_KEY_LASTAUTH, 0);

		return newLastAuth;
    }
    
    /**
     * Saves the current auth time to preferences
     * 
     * @param ctx Context
     */
    public static void saveLastAuthToPreferences(Context ctx) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		// Persists whatever lastAuth currently holds, so the caller must set lastAuth before
		// calling.
		preferenceEditor
				.putLong(PREF_KEY_LASTAUTH, CardAccountManager.getInstance().lastAuth)
				.commit();
    }

    /**
     * Deletes last auth time from SharedPreferences
     * @param ctx Context
     */
    public static void deleteLastAuthFromPreferences(Context ctx) {
		SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		preferenceEditor.remove(PREF_KEY_LASTAUTH).commit();
    }
    
    /**
     * Determines if authentication has expired; max timeout is 30 mins.
     * 
     * @return boolean
     */
    public static boolean authExpired(Context ctx) {
    	
    	long lastAuth = getLastAuthFromPreferences(ctx);
    	long currTime = System.currentTimeMillis();
    	
    	// 1800000 ms is 30 minutes. If nothing was saved, lastAuth is 0 and the difference is the
    	// whole current time, so the result is expired. A save made 10 minutes ago gives 600000,
    	// which is not above the limit, so the result is false. Because the comparison is strict,
    	// exactly 30 minutes still counts as valid.
    	return currTime - lastAuth > 1800000L;
    }
    
	public void clearPaymentMethod() {
		// Clears the same payment fields as newInstance plus pxSavedCreditCard. Profile and login
		// fields are left as they are.
		pxSavedCreditCard = null;
    	paymentCardType = null;
    	paymentCardholderName = null;
    	paymentCardNumber = null;
    	paymentExpirationMonth = null;
    	paymentExpirationYear = null;
    	paymentSecurityCode = null;
    	paymentStreet = null;
    	paymentCity = null;
    	paymentState = null;
    	paymentZip = null;
    	paymentCountry = null;
    	paymentSaveCard = false;
    	paymentUseSavedCard = false;
    	paymentAmount = null;
    	reloadThreshold = null;
	}

    @Override
    public String toString() {
    	// Includes profile fields only. userName, password, payment fields and tokens are left
    	// out.
    	return "CardAccountManager: {" + 
			"'email' : '" + email + "'," +
			"'dobMM' : '" + dobMM + "'," +
			"'dobDD' : '" + dobDD + "'," +
			"'dobYYYY' : '" + dobYYYY + "'," +
    		"'firstName' : '" + firstName + "'," +
    		"'lastName' : '" + lastName + "'," +
    		"'addressOne' : '" + addressOne + "'," +
    		"'addressTwo' : '" + addressTwo + "'," +
    		"'city' : '" + city + "'," +
    		"'state' : '" + state + "'," +
    		"'zip' : '" + zip + "'," +
    		"'emailOptIn' : '" + emailOptIn + "'," +
    		"'termsAgreed' : '" + termsAgreed + "'" +
    		"}";
    }
}
