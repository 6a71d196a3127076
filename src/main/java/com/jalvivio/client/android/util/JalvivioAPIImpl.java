/*
 * Implements the client API by building JSON request bodies, sending them through RestClient, and
 * turning each JSON reply into a domain object or a typed exception. The current session
 * (tokenInfo and its computed expirationTime) is kept in memory and mirrored into identity rows in
 * the local PxDatabase, so a card can be signed in again later from its stored refresh token. A
 * sign-in, refresh or successful register has to fill tokenInfo first: the later calls read the
 * access token, username and printed card number from it. Several of those calls retry once
 * through refreshToken when RestClient reports an invalid token. The same database also caches
 * per-location short card numbers from check-in and third-party refresh tokens from the SSO flow.
 */
package com.jalvivio.client.android.util;

import android.content.Context;
import android.util.Log;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.Location;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxCreditCardDeclinedException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.api.exception.PxUnverifiedEmailException;
import com.jalvivio.client.android.database.DefaultIdentity;
import com.jalvivio.client.android.database.Identity;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.database.ShortCardNum;
import com.jalvivio.client.android.json.AccountFieldsJSON;
import com.jalvivio.client.android.json.AccountInformationJSON;
import com.jalvivio.client.android.json.AuthenticationMethodJSON;
import com.jalvivio.client.android.json.CheckinReplyJSON;
import com.jalvivio.client.android.json.ExternalAccountJSON;
import com.jalvivio.client.android.json.GuestAuthenticationFieldsJSON;
import com.jalvivio.client.android.json.JSONUtil;
import com.jalvivio.client.android.json.LocationJSON;
import com.jalvivio.client.android.json.SavedCreditCardJSON;
import com.jalvivio.client.android.json.TokenInfoJSON;
import com.jalvivio.client.android.json.TransactionHistoryJSON;
import com.jalvivio.client.android.json.UserFieldsJSON;
import com.jalvivio.client.android.rest.RestClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalvivioAPIImpl implements JalvivioAPI {
    /**
     * Fixed serialization id for this class; leaving it unchanged keeps already serialized
     * instances readable.
     */
    private static final long serialVersionUID = 7328440137642706637L;

    /**
     * Connection settings fixed at construction and copied into every request body; merchantId is
     * later parsed with Integer.valueOf, so it must hold a decimal integer.
     */
    private String merchantId;
    private String url;
    private String version;
    private String clientId;
    private String clientSecret;
    private String scope;

    /**
     * The current session. Null means signed out; refreshToken, signIn and ssoAccessToken set it
     * to null before their request, and fillTokenInfo replaces it only when a reply parses to a
     * non-null TokenInfo.
     */
    private TokenInfo tokenInfo;
    /**
     * Local time at which the session token lapses, computed in fillTokenInfo and written into the
     * identity row by updateIdentity; no method here checks it before using the token.
     */
    private Date expirationTime;
    /**
     * Card number remembered by registerExistingCard; doRegister sends it only when the session
     * has no card number or an empty one.
     */
    private String registrationCardNumber;

    /**
     * The settings other than scope pass through StringUtil.trimOrNull; scope is stored exactly as
     * given and sent unchanged as the OAuth scope in refresh and sign-in requests.
     */
    public JalvivioAPIImpl(String merchantId, String url, String version, String clientId, String clientSecret, String scope) {
        this.merchantId = StringUtil.trimOrNull(merchantId);
        this.url = StringUtil.trimOrNull(url);
        this.version = StringUtil.trimOrNull(version);
        this.clientId = StringUtil.trimOrNull(clientId);
        this.clientSecret = StringUtil.trimOrNull(clientSecret);
        this.scope=scope;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Username comes only from the session; it is null when signed out and is never read from the
     * database.
     */
    public String getUsername() {
        return tokenInfo == null ? null : tokenInfo.getUsername();
    }

    /**
     * The no-argument form passes a null context, so it only ever returns the session card number
     * and never falls back to the database.
     */
    @Override
    public String getCardNumber() {
        return getCardNumber(null);
    }

    /**
     * Prefers the card number of the live session; only when there is no session and a context is
     * supplied does it open the database and return the default identity's card number, or null if
     * no default exists.
     */
    public String getCardNumber(Context ctx) {
        String printedCardNumber;

        if (tokenInfo != null) {
            printedCardNumber = tokenInfo.getPrintedCardNumber();
        } else {
            printedCardNumber = null;
            if (ctx != null) {
                PxDatabase pxDb = new PxDatabase(ctx);
                DefaultIdentity defaultIdentity = pxDb.getDefaultIdentity();
                // The database is closed right after the lookup, before the identity's fields are
                // read.
                pxDb.close();
                if (defaultIdentity != null) {
                    printedCardNumber = defaultIdentity.cardNum;
                }
            }
        }

        return printedCardNumber;
    }

    /**
     * Token accessors all read the session and return null when signed out; isSignedIn relies on
     * getAccessToken returning null in that case.
     */
    public String getAccessToken() {
        return tokenInfo == null ? null : tokenInfo.getAccessToken();
    }

    public String getRefreshToken() {
        return tokenInfo == null ? null : tokenInfo.getRefreshToken();
    }

    public Integer getExpiresIn() {
        return tokenInfo == null ? null : tokenInfo.getExpiresIn();
    }

    /**
     * Clears only the in-memory session. expirationTime and every stored identity, including its
     * refresh token, stay as they are, so signInWithExistingCard can still restore the card
     * afterwards.
     */
    @Override
    public void deleteToken() {
        tokenInfo = null;
    }

    /*
     * Requests a new token with the refresh token stored for the card's
     * identity, then updates that identity in the local db.
     */

    private void refreshToken(Context ctx, String printedCardNumber) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        // The identity is looked up by card number alone (username null). A card with no stored
        // identity fails here, before any network call, with "Identity not found".
        Identity identity = getIdentity(ctx, printedCardNumber);
        if (identity == null) {
            throw new PxException("Identity not found", null);
        }

        // The old session is dropped before the request, so if the request or its parsing fails
        // the instance is left signed out rather than holding a token the server may already have
        // rotated.
        tokenInfo = null;
        expirationTime = null;

        JSONObject response = null;
        try {
            JSONObject jo = new JSONObject();

            // The body is an anonymous refresh_token grant using the instance's client credentials
            // and scope, plus the username, card number and refresh token from the stored
            // identity.
            jo.putOpt("authentication", "anonymous");
            jo.putOpt("grant_type", "refresh_token");
            jo.putOpt("client_id", clientId);
            jo.putOpt("client_secret", clientSecret);
            // Integer.valueOf throws NumberFormatException for a null or non-numeric merchantId;
            // that unchecked exception is not wrapped into a PxException.
            jo.putOpt("merchantId", Integer.valueOf(merchantId));
            jo.putOpt("scope", this.scope);

            jo.putOpt("username", identity.username);
            jo.putOpt("printedCardNumber", identity.cardNum);
            jo.putOpt("refresh_token", identity.refreshToken);

            response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

            // Any "error" field in the reply becomes a PxException carrying the error text and the
            // raw reply.
            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            fillTokenInfo(response);

            // now that we have the access tokens
            // we can update our database
            updateIdentity(ctx, (AccountInformation) null);

        } catch (JSONException e) {
            // JSON build or parse failures are rethrown as PxException, with the raw reply
            // attached when one had already been received.
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
    }

    /*
     * This can be used to look up a user with just their printedCardNumber (similar to
     * returning user login)
     */
    @Override
    public AccountInformation signInWithExistingCard(Context ctx, String printedCardNumber) throws PxException, IOException,
            PxInvalidTokenException, PxInsufficientTokenScopeException {
        // Order matters: refreshToken fills the session and updates the identity,
        // getAccountInformation needs that new access token, the second updateIdentity then
        // records whether the account is registered, and finally this card becomes the default
        // identity.
        refreshToken(ctx, printedCardNumber);

        AccountInformation acctInfo = getAccountInformation(ctx);
        updateIdentity(ctx, acctInfo);
        updateDefaultIdentity(ctx);

        return acctInfo;
    }

    /*
     * Signs in with the given client credentials and stores the returned
     * refresh token as the card's third-party refresh token.
     */
    @Override
    public TokenInfo signInSSO(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields, String client_id, String client_secret, String ssoScope) throws IOException, PxException,
            PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
        // Unlike signIn, this uses the caller's client id, secret and scope and never touches
        // tokenInfo, so the instance's own session is unchanged by it.
        JSONObject response = null;
        TokenInfo ti;
        try {
            JSONObject jo = new JSONObject();

            jo.putOpt("authentication", "anonymous");
            jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset");
            jo.putOpt("client_id", client_id);
            jo.putOpt("client_secret", client_secret);
            jo.putOpt("merchantId", Integer.valueOf(merchantId));
            jo.putOpt("scope", ssoScope);
            // cardTemplateCode is parsed with Integer.valueOf, so a non-numeric code throws
            // NumberFormatException before anything is sent.
            jo.putOpt("cardTemplateCode", Integer.valueOf(cardTemplateCode));

            jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields));

            response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

            // Three error shapes are told apart: an authentication-information shortfall, a
            // per-field validation failure, and any other error text, which becomes a plain
            // PxException.
            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                if (error.equals("insufficient_information_to_authenticate")) {
                    List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
                    // The suggested methods come from "tryMethods"; when that array is absent the
                    // exception carries an empty list.
                    JSONArray methodsArray = response.optJSONArray("tryMethods");
                    if (methodsArray != null) {
                        for (int i = 0; i < methodsArray.length(); i++) {
                            methods.add(AuthenticationMethodJSON.fromJSON(methodsArray.getJSONObject(i)));
                        }
                    }
                    throw new PxInsufficientAuthInfoException(methods);
                } else if (error.equals("invalid_request")) {
                    // The per-field errors are copied into a map keyed by field name, each key
                    // holding its messages in reply order; for example
                    // {"email":["required","invalid"]} becomes email mapped to [required,
                    // invalid].
                    Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
                    JSONObject errs = response.optJSONObject("errorsByField");
                    JSONArray names = errs.names();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        List<String> errors = new ArrayList<String>();
                        errorsByField.put(name, errors);
                        JSONArray fieldErrs = errs.getJSONArray(name);
                        for (int j = 0; j < fieldErrs.length(); j++) {
                            errors.add(fieldErrs.getString(j));
                        }
                    }
                    throw new PxInvalidInputsException(errorsByField);
                } else {
                    throw new PxException(error, response.toString());
                }
            }

            // no exceptions, proceed


            ti = TokenInfoJSON.fromJSON(response);

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

        Log.i(this.toString(), "Got token, storing in API db");
        // now that we have the access tokens
        // we can update our database
        PxDatabase pxDb = new PxDatabase(ctx);
        // The third-party refresh token is stored under the card number that the reply itself
        // names, which ssoAccessToken later uses as its lookup key.
        String printedCardNumber = ti.getPrintedCardNumber();
        String ssoRefreshToken = ti.getRefreshToken();

        pxDb.setThirdPartyRefreshToken(printedCardNumber, ssoRefreshToken);

        return ti;
    }

    /*
     *  Trades the stored third-party refresh token for an access token and
     *  stores the new third-party refresh token.
     */

    @Override
    public String ssoAccessToken(Context ctx, String printedCardNumber, String client_id, String client_secret) throws IOException, PxException,
            PxInvalidTokenException, PxInsufficientTokenScopeException {

        // Reads the third-party refresh token saved by signInSSO or by an earlier call of this
        // method for the same card.
        PxDatabase pxDb = new PxDatabase(ctx);
        String ssoRefreshToken = pxDb.getThirdPartyRefreshToken(printedCardNumber);

        // Without a stored token there is nothing to exchange, so the method fails before any
        // network call.
        if(ssoRefreshToken == null)
            {
                Log.e(this.toString(), "failed to find sso token in the db!");
               throw new PxException("SSO Refresh Token not found", null);
            }

        // The instance session is cleared even though the token obtained here is returned rather
        // than stored, so after this call isSignedIn returns false until another sign-in.
        tokenInfo = null;
        expirationTime = null;

        JSONObject response = null;
        try {
            JSONObject jo = new JSONObject();

            jo.putOpt("authentication", "anonymous");
            jo.putOpt("grant_type", "refresh_token");
            jo.putOpt("client_id", client_id);
            jo.putOpt("client_secret", client_secret);
            jo.putOpt("merchantId", Integer.valueOf(merchantId));
            // The scope for this exchange is fixed to "user_read account_read" and does not use
            // the instance scope or the scope given to signInSSO.
            String myscope="user_read account_read";
            jo.putOpt("scope", myscope);

            jo.putOpt("refresh_token", ssoRefreshToken);

            response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            TokenInfo ti = TokenInfoJSON.fromJSON(response);

            // The reply carries a new third-party refresh token, which replaces the stored one so
            // the next exchange for this card presents the latest token.
            pxDb.setThirdPartyRefreshToken(printedCardNumber, ti.getRefreshToken());

            // Only the access token is handed back; the rest of the parsed TokenInfo is discarded.
            return ti.getAccessToken();

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
    }

    @Override
    public AccountInformation signIn(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields) throws IOException,
            PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
        // The short form always fetches account information after signing in.
        return signIn(ctx, cardTemplateCode, fields, true);
    }

    /**
     * Signs in with the instance credentials by sending the guest fields for a card template; on
     * success the session, the identity row and the default identity are all updated, and the
     * account information is returned when requested.
     */
    @Override
    public AccountInformation signIn(Context ctx, String cardTemplateCode, GuestAuthenticationFields fields, boolean fetchAccountInformation) throws IOException,
            PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
        AccountInformation acctInfo = null;

        // The previous session is dropped first, so any failure below leaves the instance signed
        // out.
        tokenInfo = null;
        expirationTime = null;

        JSONObject response = null;
        try {
            JSONObject jo = new JSONObject();

            jo.putOpt("authentication", "anonymous");
            jo.putOpt("grant_type", "http://jalvivio.com/oauth/fieldset");
            jo.putOpt("client_id", clientId);
            jo.putOpt("client_secret", clientSecret);
            jo.putOpt("merchantId", Integer.valueOf(merchantId));
            jo.putOpt("scope", this.scope);
            jo.putOpt("cardTemplateCode", Integer.valueOf(cardTemplateCode));

            jo.putOpt("fields", GuestAuthenticationFieldsJSON.toJSON(fields));

            response = RestClient.requestGuestToken(ctx, url, version, jo.toString());

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                // The error mapping here is the same as in signInSSO: missing authentication
                // information, per-field invalid inputs, or a generic PxException.
                if (error.equals("insufficient_information_to_authenticate")) {
                    List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
                    JSONArray methodsArray = response.optJSONArray("tryMethods");
                    if (methodsArray != null) {
                        for (int i = 0; i < methodsArray.length(); i++) {
                            methods.add(AuthenticationMethodJSON.fromJSON(methodsArray.getJSONObject(i)));
                        }
                    }
                    throw new PxInsufficientAuthInfoException(methods);
                } else if (error.equals("invalid_request")) {
                    Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
                    JSONObject errs = response.optJSONObject("errorsByField");
                    JSONArray names = errs.names();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        List<String> errors = new ArrayList<String>();
                        errorsByField.put(name, errors);
                        JSONArray fieldErrs = errs.getJSONArray(name);
                        for (int j = 0; j < fieldErrs.length(); j++) {
                            errors.add(fieldErrs.getString(j));
                        }
                    }
                    throw new PxInvalidInputsException(errorsByField);
                } else {
                    throw new PxException(error, response.toString());
                }
            }

            // no exceptions, proceed
            fillTokenInfo(response);

            // now that we have the access tokens, we can look up the account information
            if (fetchAccountInformation) {
                acctInfo = getAccountInformation(ctx);
            }

            updateIdentity(ctx, acctInfo);
            // The signed-in card becomes the default, so getCardNumber(ctx) returns it after
            // deleteToken.
            updateDefaultIdentity(ctx);

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

        return acctInfo;
    }

    @Override
    public CheckinReply checkIn(Context ctx, Location location) throws IOException, PxException, PxAlreadyCheckedInException,
            PxInvalidTokenException {
        JSONObject response = null;
        try {
            JSONObject jo = new JSONObject();

            // Checks the session's card in at the store identified by location.getCode(); the card
            // number is sent both at the top level and inside an "account" object.
            jo.putOpt("authentication", "oauth");
            jo.putOpt("access_token", getAccessToken());
            jo.putOpt("client_id", clientId);
            jo.putOpt("client_secret", clientSecret);
            jo.putOpt("merchantId", Integer.valueOf(merchantId));
            jo.putOpt("storeCode", location.getCode());
            jo.putOpt("username", getUsername());
            jo.putOpt("printedCardNumber", getCardNumber());
            // The check-in time is the device's current time formatted as "yyyy-MM-dd HH:mm:ss Z",
            // which ends in a numeric zone offset such as +0100.
            jo.putOpt("checkinTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
            JSONObject account = new JSONObject();
            account.putOpt("printedCardNumber", getCardNumber());
            jo.putOpt("account", account);

            // An invalid-token reply triggers exactly one refresh and resend; if the resend fails
            // again its exception propagates. A scope failure at either step becomes a PxException
            // carrying the first exception's message.
            try {
                response = RestClient.postCheckin(ctx, url, version, jo.toString());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    // Only the access token in the already built body is replaced; the card number
                    // and check-in time from the first attempt are sent again unchanged.
                    jo.putOpt("access_token", getAccessToken());
                    response = RestClient.postCheckin(ctx, url, version, jo.toString());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String result = JSONUtil.optString(response, "result");
            if (!result.equals("success")) {
                String errorCode = JSONUtil.optString(response, "errorCode");
                String errorMessage = JSONUtil.optString(response, "errorMessage");
                // An already-checked-in reply is answered from the local cache: the exception
                // carries the short card number stored for this card and store if it has not
                // expired, otherwise null.
                if (errorCode.equalsIgnoreCase("checkin.already_checked_in")) {
                    PxDatabase cardDb = new PxDatabase(ctx);
                    ShortCardNum scn = cardDb.getShortCardNum(getCardNumber(), location.getCode());
                    cardDb.close();

                    String shortCardNumber = null;
                    // An expiration time equal to the current instant still counts as valid,
                    // because only a time strictly before now is rejected.
                    if (scn != null && !scn.expirationTime.before(new Date())) {
                        shortCardNumber = scn.shortCardNum;
                    }

                    throw new PxAlreadyCheckedInException(errorMessage, shortCardNumber);
                } else {
                    throw new PxException(errorMessage, response.toString());
                }
            }

            // if we made it here, everything was successful
            CheckinReply ci = CheckinReplyJSON.fromJSON(response);
            // A short card number is cached per card and store code, so
            // getShortCardNumberForLocation and a later already-checked-in reply can return it
            // without asking the server.
            if (ci.getShortCardNumber() != null) {
                PxDatabase cardDb = new PxDatabase(ctx);
                // Fallback expiry is now plus 30 minutes, computed before parsing so it is ready
                // if the parse fails; a reply at 12:00 with an unreadable time is cached until
                // 12:30.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.MINUTE, 30);
                Date expirationTime;
                try {
                    // The server's expiration is parsed with the same pattern used for the
                    // check-in time; a value in another format goes to the fallback.
                    expirationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(ci.getExpirationTime());
                } catch (ParseException e) {
                    expirationTime = c.getTime();
                    Log.e("PXAPI", "Unable to parse expiration time. Assuming 30 minutes.");
                }
                cardDb.setShortCardNum(getCardNumber(), location.getCode(), ci.getShortCardNumber(), expirationTime);
                cardDb.close();
            }

            return ci;

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

    }

    //
    // User Information Touchpoints
    //

    // -- Account Info --
    // User must be signed in.

    @Override
    public AccountInformation getAccountInformation(Context ctx) throws IOException, PxException, PxInvalidTokenException {
        JSONObject response = null;
        try {
            try {
                // Uses getCardNumber(ctx), so without a session the card number can come from the
                // default identity while the access token is null.
                response = RestClient.getAccountInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(ctx), getAccessToken(), getClientId(), getClientSecret());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    // The refresh targets the card just used; after it succeeds,
                    // getCardNumber(ctx) and getAccessToken read the new session for the resend.
                    refreshToken(ctx, getCardNumber(ctx));
                    response = RestClient.getAccountInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(ctx), getAccessToken(), getClientId(), getClientSecret());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            // A reply with an "error" field is turned into a PxException rather than parsed as
            // account information.
            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            AccountInformation acctInfo = AccountInformationJSON.fromJSON(response);
            return acctInfo;

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

    }

    // Nearby Locations
    @Override
    public List<Location> nearbyLocations(Context ctx, double latitude, double longitude, Double maxDistance, Integer maxLocations) throws IOException, PxException {
        JSONObject response = null;
        try {
            try {
                // The request sends no token; the two token exceptions RestClient declares are
                // caught with empty handlers.
                response = RestClient.getNearbyLocations(ctx, url, version, merchantId, latitude, longitude, maxDistance, maxLocations);
            } catch (PxInvalidTokenException e) {
            } catch (PxInsufficientTokenScopeException e) {
            }

            JSONArray locationsArray = response.optJSONArray("locations");

            // The result is null, not an empty list, when the reply has no "locations" array or
            // the array is empty.
            List<Location> locations = null;
            if (locationsArray != null && locationsArray.length() != 0) {
                locations = new ArrayList<Location>();
                for (int i = 0; i < locationsArray.length(); i++) {
                    locations.add(LocationJSON.fromJSON(locationsArray.getJSONObject(i)));
                }
            }
            return locations;

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

    }

    /*
     * Register a card.
     */

    @Override
    public String registerExistingCard(Context ctx, String cardNumber,
            UserFields userFields, AccountFields accountFields,
            List<String> uniqueFields) throws IOException, PxException,
            PxUniquenessException, PxInvalidInputsException,
            PxInvalidTokenException {
        // The card number is remembered so doRegister can send it when the session has none,
        // typically before any sign-in for that card.
        registrationCardNumber = cardNumber;
        return doRegister(ctx, false, userFields, accountFields, uniqueFields,
                null);
    }
    @Override
    public String register(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException,
            PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException {
        // Registers the card of the current session using its access token.
        return doRegister(ctx, false, userFields, accountFields, uniqueFields, null);
    }

    @Override
    public String createAndRegister(Context ctx, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException,
            PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException {
        // Creates a new card from the template and registers it in one anonymous request, with no
        // session needed beforehand.
        return doRegister(ctx, true, userFields, accountFields, uniqueFields, cardTemplateCode);
    }

    /**
     * Shared by the three registration entry points. doCreate decides between an anonymous
     * create-and-register call and an OAuth register call on an existing card; on success the
     * returned tokens become the session and the card number is returned.
     */
    private String doRegister(Context ctx, boolean doCreate, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException,
            PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException {
        JSONObject response = null;
        try {
            JSONObject jo = new JSONObject();

            // The create path sends only the card template code as identification; the
            // existing-card path sends the session access token and a card number.
            if (doCreate) {
                jo.putOpt("authentication", "anonymous");
                jo.putOpt("cardTemplateCode", Integer.valueOf(cardTemplateCode));
            } else {
                jo.putOpt("authentication", "oauth");
                jo.putOpt("access_token", getAccessToken());
                // The session card number wins; registrationCardNumber is used only when the
                // session card number is null or an empty string.
                if( (getCardNumber() == null) || (getCardNumber().equals(""))) {
                    jo.putOpt("printedCardNumber", registrationCardNumber);
                } else {
                    jo.putOpt("printedCardNumber", getCardNumber());
                }
            }
            jo.putOpt("client_id", clientId);
            jo.putOpt("client_secret", clientSecret);
            jo.putOpt("merchantId", Integer.valueOf(merchantId));

            jo.putOpt("setUserFields", UserFieldsJSON.toJSON(userFields));
            jo.putOpt("setAccountFields", AccountFieldsJSON.toJSON(accountFields));

            JSONObject integration = new JSONObject();
            integration.putOpt("identifier", clientId);
            integration.putOpt("secret", clientSecret);

            // A null uniqueFields list is sent as an empty "enforceUniqueFields" array.
            JSONArray uniqueFieldsArray = new JSONArray();
            if (uniqueFields != null) {
                for (String field : uniqueFields) {
                    uniqueFieldsArray.put(field);
                }
            }
            jo.put("enforceUniqueFields", uniqueFieldsArray);

            // Only the existing-card register call retries after an invalid token; the create call
            // has no token to refresh.
            if (doCreate) {
                response = RestClient.postCreateAndRegister(ctx, url, version, jo.toString());
            } else {
                try {
                    response = RestClient.postRegister(ctx, url, version, jo.toString());
                } catch (PxInvalidTokenException e) {
                    // If we have an invalid token, we try a refresh and then try to do your set again
                    try {
                        refreshToken(ctx, getCardNumber());
                        // The retry reuses the same body with only the access token swapped for
                        // the refreshed one.
                        jo.putOpt("access_token", getAccessToken());
                        response = RestClient.postRegister(ctx, url, version, jo.toString());
                    }  catch (PxInsufficientTokenScopeException ee) {
                        throw new PxException(e.getMessage(), null);
                    }
                } catch (PxInsufficientTokenScopeException e) {
                    throw new PxException(e.getMessage(), null);
                }

            }

            String result = JSONUtil.optString(response, "result");
            // A reply without a "result" field is reported through its "error" field.
            if (result == null) {
                result = JSONUtil.optString(response, "error");
                throw new PxException(result, response.toString());
            } else if (result.equals("success") || result.equals("cardCreatedSuccess")) {
                JSONObject tokens = response.optJSONObject("oauthTokens");
                fillTokenInfo(tokens);
                // The identity for the new session is stored or updated with its registered flag
                // set to true.
                updateIdentity(ctx, true); // the user is now registered
            } else if (result.equals("uniquenessConflict")) {
                // A uniqueness conflict names the single field that clashed, taken from
                // "conflictingField"; if that field is missing, getString throws and the
                // JSONException handler below rewraps it.
                throw new PxUniquenessException(response.getString("conflictingField"));
            } else if (result.equals("invalidInputs")) {
                Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
                JSONObject errs = response.optJSONObject("errorsByField");
                JSONArray names = errs.names();
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    List<String> errors = new ArrayList<String>();
                    errorsByField.put(name, errors);
                    JSONArray fieldErrs = errs.getJSONArray(name);
                    for (int j = 0; j < fieldErrs.length(); j++) {
                        errors.add(fieldErrs.getString(j));
                    }
                }
                throw new PxInvalidInputsException(errorsByField);
            } else {
                // Any other result value is reported through the reply's "responseMessage" text.
                throw new PxException(response.optString("responseMessage"), response.toString());
            }

        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }

        // Read after fillTokenInfo, so the create path returns the number of the newly created
        // card from the new session.
        return getCardNumber();
    }

    //
    // local functions
    //

    private void fillTokenInfo(JSONObject jo) throws JSONException {
        // Replaces the session only when the reply parses to a TokenInfo; a null parse leaves both
        // the session and expirationTime as they were.
        TokenInfo ti = TokenInfoJSON.fromJSON(jo);

        if (ti != null) {
            tokenInfo = ti;
            // expiresIn is treated as minutes and added to the current time: a value of 60 read at
            // 10:00 gives an expiration of 11:00. With no expiresIn, expirationTime keeps its
            // previous value.
            if (getExpiresIn() != null) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, getExpiresIn());
                expirationTime = c.getTime();
            }
        }
    }

    /**
     * Looks up an identity by card number only and closes the database in the finally block, so
     * the handle is released even if the lookup throws.
     */
    private Identity getIdentity(Context ctx, String printedCardNumber) {
        Identity identity;

        PxDatabase pxDb = new PxDatabase(ctx);
        try {
            identity = pxDb.getIdentity(null, printedCardNumber);
        } finally {
            if (pxDb != null) {
                pxDb.close();
            }
        }

        return identity;
    }

    /**
     * A missing AccountInformation maps to a null flag, which the overload reads as leaving the
     * registered state unchanged.
     */
    private void updateIdentity(Context ctx, AccountInformation acctInfo) {
        updateIdentity(ctx, acctInfo == null ? null : acctInfo.isRegistered());
    }

    /**
     * Writes the current session into the identity row matching the session's username and card
     * number, inserting a row if none matches; the session must be non-null when a row is
     * inserted.
     */
    private void updateIdentity(Context ctx, Boolean isRegistered) {
        PxDatabase pxDb = new PxDatabase(ctx);
        try {
            // The lookup key comes from the session, so this has to run after fillTokenInfo has
            // set the new session.
            Identity identity = pxDb.getIdentity(getUsername(), getCardNumber());

            if (identity != null) {
                // A null flag keeps the stored registered value; the token fields and expiration
                // are overwritten in every update.
                if (isRegistered != null) {
                    identity.isRegistered = isRegistered;
                }
                identity.username = getUsername();
                identity.cardNum = getCardNumber();
                identity.accessToken = getAccessToken();
                identity.refreshToken = getRefreshToken();
                identity.expirationTime = expirationTime;
                pxDb.updateIdentity(identity);
            } else {
                // New rows default to unregistered when no flag is given.
                pxDb.insertIdentity(tokenInfo.getUsername(), tokenInfo.getPrintedCardNumber(), isRegistered == null ? false : isRegistered, tokenInfo.getAccessToken(), tokenInfo.getRefreshToken(), expirationTime);
            }
        } finally {
            if (pxDb != null) {
                pxDb.close();
            }
        }
    }

    private void updateDefaultIdentity(Context ctx) {
        PxDatabase pxDb = new PxDatabase(ctx);
        // Marks the session's card as the default identity; the username argument is null, so the
        // choice is by card number.
        pxDb.setDefaultIdentity(null, getCardNumber());
        pxDb.close();
    }



    /**
     * Signed in means only that an access token is held; expirationTime is not compared with the
     * current time.
     */
    @Override
    public boolean isSignedIn() {
        // user is signed in if they have an access token
        return getAccessToken() != null;
    }

    @Override
    public String getShortCardNumberForLocation(Context ctx, String locationCode) {
        // Returns the cached short card number for this card and store, or null when none is
        // cached or the cached value has expired; expiry uses the same rule as checkIn.
        String shortCardNumber = null;

        PxDatabase cardDb = new PxDatabase(ctx);
        ShortCardNum scn = cardDb.getShortCardNum(getCardNumber(), locationCode);
        cardDb.close();

        if (scn != null && !scn.expirationTime.before(new Date())) {
            shortCardNumber = scn.shortCardNum;
        }

        return shortCardNumber;
    }

    /**
     * True when the database holds at least one identity, whether or not it is registered or
     * signed in.
     */
    @Override
    public boolean hasSavedCard(Context ctx) {
        PxDatabase pxDb = new PxDatabase(ctx);
        Identity identity = pxDb.getFirstIdentity();
        pxDb.close();
        return identity != null;
    }

    /**
     * Returns the stored card list exactly as the database supplies it, with no session needed.
     */
    @Override
    public List<String> getSavedCards(Context ctx) {
        PxDatabase pxDb = new PxDatabase(ctx);
        List<String> cards = pxDb.getCards();
        pxDb.close();
        return cards;
    }

    /**
     * The index of the default identity comes from the database; its meaning with no default set
     * is whatever getDefaultIdentityIndex returns.
     */
    @Override
    public int getDefaultCardIndex(Context ctx) {
        PxDatabase pxDb = new PxDatabase(ctx);
        int index = pxDb.getDefaultIdentityIndex();
        pxDb.close();
        return index;
    }

    /**
     * Checks for a stored identity by card number alone, ignoring usernames.
     */
    @Override
    public boolean isCardSaved(Context ctx, String cardNumber) {
        PxDatabase pxDb = new PxDatabase(ctx);
        Identity identity = pxDb.getIdentity(null, cardNumber);
        pxDb.close();
        return identity != null;
    }

	@Override
	public void editExternalAccounts(Context ctx, String constrainByIntegration, String operation, List<ExternalAccount> externalAccounts) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
		// The reply is never parsed, so response keeps its initial value; success here means only
		// that no exception was thrown.
		String response = "";
        Log.i(this.toString(), "Send editExternalAccounts message");
		// The operation is checked before any request is built, so an unknown operation never
		// reaches the server.
		if(!operation.equals("add") && !operation.equals("set") && !operation.equals("remove")) {
	    	  throw new PxException("Operation ("+operation+") not one of {add, set, remove}","editExternalAccounts call cancelled");
		}
		try {
			JSONObject jo = new JSONObject();

			jo.putOpt("authentication", "oauth"); 
			jo.putOpt("access_token", getAccessToken());
			jo.putOpt("client_id", clientId);
			jo.putOpt("client_secret", clientSecret);
			// constrainByIntegration only acts as a switch: when it is non-null and the operation
			// is "set", the request carries clientId as the constraint, not the argument's own
			// value.
			if(constrainByIntegration != null) {
				if(operation.equals("set")) {
					jo.putOpt("constrainByIntegration", clientId); 
				}
			}
			jo.putOpt("merchantId", Integer.valueOf(merchantId));
			jo.putOpt("operation", operation);
			jo.putOpt("printedCardNumber", getCardNumber());
			JSONArray accountsArray = new JSONArray();
			// Each external account is serialized in list order into the "externalAccounts" array;
			// this call has no invalid-token retry.
			for(ExternalAccount ea : externalAccounts) {
				accountsArray.put(ExternalAccountJSON.toJSON(ea));
			}
			jo.putOpt("externalAccounts", accountsArray);
			
            // The reply is converted to a string and discarded; errors reach the caller only
            // through exceptions thrown by RestClient.
            RestClient.postEditExternalAccounts(ctx, url, version, jo.toString()).toString();

		} catch (JSONException e) {
                throw new PxException(e.getMessage(), response == null ? null : response.toString());
    	}
		
	}

	@Override
	public void recharge(Context ctx, String amount, boolean saveCard, boolean useSavedCard, String cardType, String cardholderName, String cardNumber, String expirationMonth, String expirationYear, String cardSecurityCode, String savedCardCode, String savedCardLastFour, String addressStreet, String addressCity, String addressState, String addressZip, String addressCountry) throws PxException, PxUnverifiedEmailException, PxCreditCardDeclinedException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException, PxInvalidInputsException {
		
		JSONObject response = null;
		Log.i(this.toString(), "Send recharge message");
		try {
                        JSONObject jo = new JSONObject();

			// Recharges the session's card with the session access token; unlike the read calls
			// there is no refresh-and-retry on an invalid token.
			jo.putOpt("authentication", "oauth"); 
			jo.putOpt("access_token", getAccessToken());
			jo.putOpt("client_id", clientId);
			jo.putOpt("client_secret", clientSecret);
			jo.putOpt("merchantId", Integer.valueOf(merchantId));
			jo.putOpt("printedCardNumber", getCardNumber());
			
			// The amount is parsed with Double.valueOf, so a non-numeric string throws
			// NumberFormatException before any request is sent.
			jo.put("amount", Double.valueOf(amount));
			
			JSONObject payment= new JSONObject();
			// A saved card is identified by its code and last four digits; a new card is sent in
			// full, with its expiry month and year parsed as integers and a flag asking the server
			// to save it.
			if(useSavedCard) {
				payment.putOpt("paymentMethodType", "SAVED_CC");
				payment.putOpt("savedCardCode", savedCardCode);
				payment.putOpt("lastFour", savedCardLastFour);
			} else {
				payment.putOpt("paymentMethodType", "CC");
				payment.putOpt("cardType", cardType);
				payment.putOpt("cardholderName", cardholderName);
				payment.putOpt("cardNumber", cardNumber);
				payment.put("expirationMonth", Integer.valueOf(expirationMonth));
				payment.put("expirationYear", Integer.valueOf(expirationYear));
				payment.putOpt("cardSecurityCode", cardSecurityCode);
				payment.put("saveCard", saveCard);
				JSONObject address = new JSONObject();
				address.putOpt("street", addressStreet);
				address.putOpt("city", addressCity);
				address.putOpt("stateProvince", addressState);
				address.putOpt("postalCode", addressZip);
				address.putOpt("country", addressCountry);
				// The billing address is added to the top-level request, not inside
				// "paymentMethod", and only when a new card is used.
				jo.putOpt("address", address);
			}
			
			jo.putOpt("paymentMethod", payment);
			
			response = RestClient.postRecharge(ctx, url, version, jo.toString());
			
            // Any result other than "success" falls through to the error-code mapping below.
            String result = response.optString("result");
            if (result == null) {
                result = response.optString("error");
                throw new PxException(result, response.toString());
            } else if (result.equals("success")) {
            } else {
		String errorCode = response.optString("errorCode");
		String errorMessage = response.optString("errorMessage");
		String errorDetail = response.optString("errorDetail");

		// Error codes are compared ignoring case and map to the unverified-email, card-declined
		// and invalid-input exceptions; any other code becomes a PxException with the server's
		// message.
		if (errorCode.equalsIgnoreCase("recharge.email_not_verified")) {
		    throw new PxUnverifiedEmailException(errorMessage, response.toString());
		} else if (errorCode.equalsIgnoreCase("recharge.cc_auth_declined")) {
		    // The decline detail is appended to the message: "Declined" with detail "Do not honor"
		    // becomes "Declined: Do not honor".
		    if(errorDetail != null) {
		    	errorMessage += ": "+errorDetail;
		    }
		    throw new PxCreditCardDeclinedException(errorMessage, response.toString());
		} else if (errorCode.equalsIgnoreCase("recharge.invalid_input")) {
                    // Per-field errors are collected exactly as in the sign-in paths, one list of
                    // messages for each field name.
                    Map<String, List<String>> errorsByField = new HashMap<String, List<String>>();
                    JSONObject errs = response.optJSONObject("errorsByField");
                    JSONArray names =errs.names();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        List<String> errors = new ArrayList<String>();
                        errorsByField.put(name, errors);
                        JSONArray fieldErrs = errs.getJSONArray(name);
                        for (int j = 0; j < fieldErrs.length(); j++) {
                            errors.add(fieldErrs.getString(j));
                        }
		    }
		    throw new PxInvalidInputsException(errorsByField);
		} else {
                    throw new PxException(errorMessage, response.toString());
		}
            }
		} catch (JSONException e) {
                throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public void autoRechargeEnable(Context ctx, String amount, String threshold, boolean saveCard, boolean useSavedCard, String cardType, String cardholderName, String cardNumber, String expirationMonth, String expirationYear, String cardSecurityCode, String savedCardCode, String savedCardLastFour, String addressStreet, String addressCity, String addressState, String addressZip, String addressCountry) throws PxException, PxUnverifiedEmailException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {

		JSONObject response = null;
		Log.i(this.toString(), "Send auto recharge enable message");
		try {
                        // Builds the same body as recharge plus the balance threshold at which the
                        // auto recharge should fire; both numbers are parsed as doubles and a
                        // non-numeric string throws NumberFormatException.
                        JSONObject jo = new JSONObject();

			jo.putOpt("authentication", "oauth"); 
			jo.putOpt("access_token", getAccessToken());
			jo.putOpt("client_id", clientId);
			jo.putOpt("client_secret", clientSecret);
			jo.putOpt("merchantId", Integer.valueOf(merchantId));
			jo.putOpt("printedCardNumber", getCardNumber());
			
			jo.put("amount", Double.valueOf(amount));
			jo.put("threshold", Double.valueOf(threshold));
			
			JSONObject payment= new JSONObject();
			if(useSavedCard) {
				payment.putOpt("paymentMethodType", "SAVED_CC");
				payment.putOpt("savedCardCode", savedCardCode);
				payment.putOpt("lastFour", savedCardLastFour);
			} else {
				payment.putOpt("paymentMethodType", "CC");
				payment.putOpt("cardType", cardType);
				payment.putOpt("cardholderName", cardholderName);
				payment.putOpt("cardNumber", cardNumber);
				payment.put("expirationMonth", Integer.valueOf(expirationMonth));
				payment.put("expirationYear", Integer.valueOf(expirationYear));
				payment.putOpt("cardSecurityCode", cardSecurityCode);
				payment.put("saveCard", saveCard);
				JSONObject address = new JSONObject();
				address.putOpt("street", addressStreet);
				address.putOpt("city", addressCity);
				address.putOpt("stateProvince", addressState);
				address.putOpt("postalCode", addressZip);
				address.putOpt("country", addressCountry);
				jo.putOpt("address", address);
			}
			
			jo.putOpt("paymentMethod", payment);
			
			response = RestClient.postAutoRechargeEnable(ctx, url, version, jo.toString());
			// The raw reply is written to the debug log before being examined.
			Log.d("BBDEBUG", "RESPONSE FROM AUTO RECHARGE ENABLE: " + response);
			
            String result = response.optString("result");
            if (result == null) {
                result = response.optString("error");
                throw new PxException(result, response.toString());
            } else if (result.equals("success")) {
            } else {
            	String errorCode = response.optString("errorCode");
            	String errorMessage = response.optString("errorMessage");
            	// Only the unverified-email code gets its own exception here; a declined card or
            	// invalid input is reported as a generic PxException.
            	if (errorCode.equalsIgnoreCase("recharge.email_not_verified")) {
                    throw new PxUnverifiedEmailException(errorMessage, response.toString());
            	} else {
                    throw new PxException(errorMessage, response.toString());
            	}
            }
		} catch (JSONException e) {
                throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public void autoRechargeDisable(Context ctx, boolean deleteSavedCard) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
		
		JSONObject response = null;
		Log.i(this.toString(), "Send auto recharge disable message");
		try {
            // The request names the session's card and says whether the saved card should be
            // deleted along with turning auto recharge off.
            JSONObject jo = new JSONObject();

			jo.putOpt("authentication", "oauth"); 
			jo.putOpt("access_token", getAccessToken());
			jo.putOpt("client_id", clientId);
			jo.putOpt("client_secret", clientSecret);
			jo.putOpt("merchantId", Integer.valueOf(merchantId));
			jo.putOpt("printedCardNumber", getCardNumber());
			
			jo.put("deleteSavedCard", deleteSavedCard);
			
			response = RestClient.postAutoRechargeDisable(ctx, url, version, jo.toString());
			Log.d("BBDEBUG", "RESPONSE FROM AUTO RECHARGE DISABLE: " + response);
			
            String result = response.optString("result");
            if (result == null) {
                result = response.optString("error");
                throw new PxException(result, response.toString());
            } else if (result.equals("success")) {
            } else {
            	// Every non-success result becomes a PxException carrying the server's message.
            	String errorCode = response.optString("errorCode");
            	String errorMessage = response.optString("errorMessage");
           		throw new PxException(errorMessage, response.toString());
            }
		} catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	@Override
	public void sendVerificationEmail(Context ctx, String userName) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
		
		JSONObject response = null;
		Log.i(this.toString(), "Send verification email message");
		try {
            // Asks the server to send a verification email for the given username, authenticated
            // with the session token.
            JSONObject jo = new JSONObject();

			jo.putOpt("authentication", "oauth"); 
			jo.putOpt("access_token", getAccessToken());
			jo.putOpt("client_id", clientId);
			jo.putOpt("client_secret", clientSecret);
			jo.putOpt("merchantId", Integer.valueOf(merchantId));
			jo.putOpt("username", userName);
			
			response = RestClient.postSendVerificationEmail(ctx, url, version, jo.toString());
			Log.d("BBDEBUG", "RESPONSE FROM VERIFICATION EMAIL: " + response);
			
            // This reply has no result field to check; the call counts as failed when either an
            // error code or an error message is present.
            String errorCode = JSONUtil.optString(response, "errorCode");
            String errorMessage = JSONUtil.optString(response, "errorMessage");
            if (errorCode != null || errorMessage != null) {
                throw new PxException(errorMessage, response.toString());
            }
		} catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public SavedCreditCard getSavedCard(Context ctx) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
		try {
            try {
                // Reads the saved payment card for the session's card, refreshing the token and
                // resending once on an invalid token.
                response = RestClient.getSavedCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.getSavedCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

			// The "savedCard" object is logged and then parsed; what a reply without that object
			// yields depends on SavedCreditCardJSON.fromJSON.
			Log.d("BBDEBUG", "SAVED CREDIT CARD: " + response.optJSONObject("savedCard"));
            // no exceptions, proceed
            return SavedCreditCardJSON.fromJSON(response.optJSONObject("savedCard"));
        } catch (JSONException e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public String getRechargeHistory(Context ctx) throws IOException, PxException, PxInvalidTokenException {
        JSONObject response = null;
        try {
            try {
                // Fetches the recharge history with the same single refresh-and-retry pattern used
                // by the other read calls.
                response = RestClient.getRechargeHistory(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.getRechargeHistory(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }
            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }
            // The history is returned as the raw JSON text of the reply, not parsed here.
            return response.toString();
        } catch (Exception e) {
          throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}

	@Override
	public TransactionHistory getTransactionHistory(Context ctx, String dateStart) throws IOException, PxException, PxInvalidTokenException {
                JSONObject response = null;

        try {
            try {
                // dateStart is passed to RestClient unchanged, and its format is not checked here.
                response = RestClient.getTransactionHistory(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), dateStart);
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.getTransactionHistory(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), dateStart);
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            return TransactionHistoryJSON.fromJSON(response);
        } catch (Exception e) {
          throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public UserFields getUserInformation(Context ctx )throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
        try {
            try {
                // Along with the card number, the session username is sent to pick whose user
                // fields to read.
                response = RestClient.getUserInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), getUsername());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.getUserInformation(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), getUsername());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            return UserFieldsJSON.fromJSON(response.optJSONObject("fields"));
        } catch (Exception e) {
          throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }		
	}
	
	@Override
	public Boolean isAutoRechargeEnrolled(Context ctx) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
        try {
            try {
                response = RestClient.getAutoRechargeStatus(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.getAutoRechargeStatus(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret());
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
            Log.d("BBDEBUG", "AUTO RECHARGE STATUS: " + response.optBoolean("enrolled"));
            // optBoolean returns false when "enrolled" is missing or not a boolean, so a reply
            // without the field reads as not enrolled.
            return response.optBoolean("enrolled");
        } catch (Exception e) {
            throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
	
	@Override
	public String deleteSavedCard(Context ctx, String lastFour, String savedCardCode) throws IOException, PxException, PxInvalidTokenException {
		JSONObject response = null;
        try {
            try {
                // The saved card to delete is identified by its last four digits and saved-card
                // code, with the same single refresh-and-retry on an invalid token.
                response = RestClient.deleteSavedCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), lastFour, savedCardCode);
            } catch (PxInvalidTokenException e) {
                // If we have an invalid token, we try a refresh and then try to do your set again
                try {
                    refreshToken(ctx, getCardNumber());
                    response = RestClient.deleteSavedCard(ctx, getUrl(), getVersion(), getMerchantId(), getCardNumber(), getAccessToken(), getClientId(), getClientSecret(), lastFour, savedCardCode);
                }  catch (PxInsufficientTokenScopeException ee) {
                    throw new PxException(e.getMessage(), null);
                }
            } catch (PxInsufficientTokenScopeException e) {
                throw new PxException(e.getMessage(), null);
            }

            String error = JSONUtil.optString(response, "error");
            if (error != null) {
                throw new PxException(error, response.toString());
            }

            // no exceptions, proceed
           Log.d("BBDEBUG", "DELETED SAVED CREDIT CARD: " + response);
            // On success the raw reply text is returned, and any failure is rewrapped as a
            // PxException by the broad handler below.
            return response.toString();
        } catch (Exception e) {
          throw new PxException(e.getMessage(), response == null ? null : response.toString());
        }
	}
}
