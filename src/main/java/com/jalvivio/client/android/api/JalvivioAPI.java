package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxCreditCardDeclinedException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.api.exception.PxUnverifiedEmailException;
import com.jalvivio.client.android.util.TokenInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Contract for the client's account, loyalty and payment calls. It extends Serializable, so every
 * implementation and its non-transient fields must be serializable. Most calls take a Context and
 * declare PxInvalidTokenException for an expired or otherwise invalid token.
 */
public interface JalvivioAPI extends Serializable {
    public void autoRechargeDisable(Context context, boolean keepSynchronous) throws PxException, PxInsufficientTokenScopeException,
            IOException, PxInvalidTokenException;

    /**
     * Threshold and amount are passed as strings, not numbers, so callers supply them already
     * formatted. All card and billing fields are plain strings too.
     */
    public void autoRechargeEnable(Context context, String cardNumber, String expiration,
            boolean ignoreExisting, boolean sendReceipt, String threshold, String amount, String cvv,
            String firstName, String lastName, String address1, String address2, String city,
            String state, String postalCode, String country, String phoneNumber, String emailAddress)
            throws PxException, PxUnverifiedEmailException, PxInsufficientTokenScopeException, IOException,
            PxInvalidTokenException;

    /**
     * A refused check-in can surface as PxAlreadyCheckedInException, which carries the short card
     * number so the caller can still show it.
     */
    public CheckinReply checkIn(Context context, Location location) throws IOException, PxException,
            PxAlreadyCheckedInException, PxInvalidTokenException;

    /**
     * Takes the same inputs as register plus a card number.
     */
    public String createAndRegister(Context context, UserFields user, AccountFields account,
            List<String> favoriteLocationCodes, String cardNumber) throws IOException, PxException,
            PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

    public String deleteSavedCard(Context context, String cardNumber, String multiCardMask)
            throws IOException, PxException, PxInvalidTokenException;

    /**
     * Removes all persisted SSO tokens off the device. This method can be called when a user deletes
     * an account (via the OAuth2 service).
     */
    public void deleteToken();

    /**
     * Declared without public, but interface methods are public regardless. The same holds for the
     * other members below that omit it.
     */
    void editExternalAccounts(Context context, String cardNumber, String cardExpiration,
            List<ExternalAccount> externalAccounts) throws PxException, PxInsufficientTokenScopeException,
            IOException, PxInvalidTokenException;

    public AccountInformation getAccountInformation(Context context) throws IOException, PxException,
            PxInvalidTokenException;

    /**
     * The user's card number if the user has signed in otherwise the return value is empty
     *
     * @return The user's card number if the user has signed in otherwise the return value is empty
     */
    String getCardNumber();

    public int getDefaultCardIndex(Context context);

    public String getRechargeHistory(Context context) throws IOException, PxException, PxInvalidTokenException;

    /**
     * Convenience method to retrieve the tokenized credit card. Note that the internal endpoint is called which requires
     * special permissions. Contact Jalvivio support for more information.
     * @param context
     *            the context to allow access to the account information.
     * @return a {@link SavedCreditCard} representing the tokenized credit card
     * @throws PxException
     *             when the server has indicated an error in the request.
     * @throws IOException
     *             when the server has indicated an error in the request.
     * @throws PxInvalidTokenException
     *             when the AuthToken has expired or is otherwise invalid.
     */
    SavedCreditCard getSavedCard(Context context) throws IOException, PxException, PxInvalidTokenException;

    /**
     * This query and the card queries that follow declare no checked exceptions, so
     * implementations cannot report IOException or token failures through them.
     */
    public List<String> getSavedCards(Context context);

    public String getShortCardNumberForLocation(Context context, String multiCardMask);

    public TransactionHistory getTransactionHistory(Context context, String page) throws IOException, PxException,
            PxInvalidTokenException;

    public UserFields getUserInformation(Context context) throws IOException, PxException,
            PxInvalidTokenException;

    public boolean hasSavedCard(Context context);

    /**
     * Returns whether the signed in user has enrolled in auto recharge.
     *
     * @param context
     * @return true if the user has enrolled, false if the user needs verification or is not enrolled, null otherwise
     * @throws IOException
     * @throws PxException
     * @throws PxInvalidTokenException
     */
    public Boolean isAutoRechargeEnrolled(Context context) throws IOException, PxException,
            PxInvalidTokenException;

    public boolean isCardSaved(Context context, String cardNumber);

    /**
     * @return true if currently signed in, false otherwise
     */
    public boolean isSignedIn();

    /**
     * Latitude and longitude are primitives. Radius and result limit are boxed, so only they can
     * be passed as null. Unlike most calls, this one declares no PxInvalidTokenException.
     */
    public List<Location> nearbyLocations(Context context, double latitude, double longitude,
            Double radiusMeters, Integer resultLimit) throws IOException, PxException;

    /**
     * Amount, CSC and expiry date are strings. A declined card is reported through its own
     * PxCreditCardDeclinedException rather than only as a general PxException.
     */
    public void recharge(
        Context context,
        String cardNumber,
        boolean saveCard,
        boolean sendEmailReceipt,
        String rechargeAmount,
        String nameOnCard,
        String address1,
        String address2,
        String city,
        String state,
        String postalCode,
        String country,
        String phoneNumber,
        String emailAddress,
        String csc,
        String expDate,
        String cardType) throws PxException, PxUnverifiedEmailException, PxCreditCardDeclinedException,
            PxInsufficientTokenScopeException, IOException, PxInvalidTokenException, PxInvalidInputsException;

    public String register(Context context, UserFields user, AccountFields account,
            List<String> favoriteLocationCodes) throws IOException, PxException,
            PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

    /**
     * Same user, account and favorite-location inputs as register, plus the card number to
     * register against.
     */
    public String registerExistingCard(Context context, String cardNumber, UserFields user,
            AccountFields account, List<String> favoriteLocationCodes) throws IOException,
            PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;

    public void sendVerificationEmail(Context context, String phoneNumber) throws PxException, PxInsufficientTokenScopeException,
            IOException, PxInvalidTokenException;

    /**
     * Logs the user in.
     *
     * @param context
     * @param locationCode
     *   pass an empty string ("") if your client does not have multiple merchants
     * @param authFields
     * @return the account information if successfully logged in
     * @throws IOException
     * @throws PxInvalidInputsException
     * @throws PxInsufficientAuthInfoException
     * @throws PxInvalidTokenException
     * @throws PxInsufficientTokenScopeException
     * @throws PxException
     */
    public AccountInformation signIn(Context context, String locationCode,
            GuestAuthenticationFields authFields) throws IOException, PxException, PxInvalidTokenException,
            PxInvalidInputsException, PxInsufficientTokenScopeException,
            PxInsufficientAuthInfoException;

    /**
     * Overload that adds isDefaultPasswordSet; the four-argument form above takes no such flag.
     */
    public AccountInformation signIn(Context context, String locationCode,
            GuestAuthenticationFields authFields, boolean isDefaultPasswordSet) throws IOException, PxException,
            PxInvalidTokenException, PxInvalidInputsException, PxInsufficientTokenScopeException,
            PxInsufficientAuthInfoException;

    /**
     * Returns a TokenInfo rather than AccountInformation. The caller supplies the SSO client id,
     * secret and scope.
     */
    public TokenInfo signInSSO(Context context, String locationCode, GuestAuthenticationFields authFields,
            String ssoClientId, String clientSecret, String scope) throws IOException, PxException,
            PxInvalidTokenException, PxInsufficientTokenScopeException,
            PxInsufficientAuthInfoException, PxInvalidInputsException;

    public AccountInformation signInWithExistingCard(Context context, String cardNumber)
            throws PxException, IOException, PxInvalidTokenException,
            PxInsufficientTokenScopeException;

    String ssoAccessToken(Context context, String ssoClientId, String username, String clientSecret)
            throws IOException, PxException, PxInvalidTokenException,
            PxInsufficientTokenScopeException;

}
