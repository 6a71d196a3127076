/*
 * Wraps calls to a remote sale, saved-card and message API behind a single shared instance
 * obtained from the(Context), which must be called first because the constructor is private. Sale
 * configuration, message reads and deletions go out through Projectile, while pricing and sale
 * execution are JSON bodies queued on one shared Volley RequestQueue; results come back through
 * small listener interfaces, mostly as Bundles keyed by the BUNDLE_ constants. Every sale-related
 * request carries the fixed merchant, program, template and tier values. Blocking helpers read
 * saved-card and user data through the JalvivioAPI client, and credentials are reloaded from
 * CardAccountManager preferences on each use.
 */
package com.bravara.activity.more.utils;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cysavio.toolkit.util.BBLog;
import com.cysavio.toolkit.util.BBProgressDialogManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.SavedCreditCard;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nicktate.projectile.JsonElementListener;
import org.nicktate.projectile.Method;
import org.nicktate.projectile.Projectile;
import org.nicktate.projectile.StringListener;

/*
 * This class makes the assumptions that
 *  * All Volley Requests are Json
 *  * Merchant Id is Fixed constant
 *  * Each Volley Response contains  "result" & error fields
 */
public class JalvivioLiaison {

    public static final String SAVED_CARD_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/payment/savedCard.json/";

    public static final String SALE_CONFIG_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/sale/saleConfig.json/";

    public static final String EXECUTE_SALE_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/sale/executeSale.json/";

    public static final String EDIT_EXISTING_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/enrollment/editExternalAccounts.json/";

    public static final String GET_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/message/myMessages.json/";

    public static final String DELETE_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/message/deleteMessage.json/";

    public static final String CALC_PRICE_URL
            = "https://www.train.jalvivio.com:1283/rest/13.2.0/sale/calculatePrice.json/";

    /**
     * Sent as a text parameter to Projectile but passed through Integer.parseInt for the JSON
     * bodies, so it must remain a decimal integer or calculatePrice and executeSale throw
     * NumberFormatException.
     */
    public static final String MERCHANT_ID = "322";

    public static final String REWARD_EGIFT = "EGIFT";

    /**
     * These three strings are the keys under which configureSale and calculatePrice place their
     * results in the Bundles they hand to listeners.
     */
    public static final String BUNDLE_ITEM_CONFIGS_CODE = "com.bravara.activity.more.utils.BUNDLE_ITEM_CONFIGS_CODE";
    public static final String BUNDLE_ITEM_CONFIGS_STYLE_CODE = "com.bravara.activity.more.utils.BUNDLE_ITEM_CONFIGS_STYLE_CODE";
    public static final String BUNDLE_TOTAL_PRICE = "com.bravara.activity.more.utils.BUNDLE_TOTAL_PRICE";

    protected JalvivioAPI mPxApi;

    protected CardAccountManager mAccount;

    protected Context mCtx;

    /**
     * Created once, from the Context of the first the() call, and shared by calculatePrice and
     * executeSale, which add their requests to it.
     */
    protected static RequestQueue sVolleyRequests;

    protected static JalvivioLiaison sInstance = null;

    private JalvivioLiaison() {
        // Both collaborators come from their own getInstance() calls, so this object holds the
        // same API client and account as the rest of the app.
        mPxApi = PxApiManager.getInstance().getApi();
        mAccount = CardAccountManager.getInstance();
    }

    public static class CreditCard {
        public String cardType;
        public String cardholderName;
        public String lastFourDigits;
        public String savedCardCode;
    }

    public static class MailboxMessage {
        public long code;
        public String message;
        public String date;
        public String sourceType;
        public String messageType;
    }


    /**
     * Lazily creates the shared instance and its request queue on the first call; later calls
     * reuse both and only swap the Context.
     */
    public static JalvivioLiaison the(Context ctx) {
        if ( sInstance == null ) {
            sInstance = new JalvivioLiaison();
            sVolleyRequests = Volley.newRequestQueue(ctx);
        }
        // Reassigned on every call, so dialogs, preference reads and Projectile requests use
        // whichever Context was passed most recently.
        sInstance.mCtx = ctx;
        return sInstance;
    }

    public interface MailboxListener {
        void onMessagesReceived(List<MailboxMessage> messages);
    }

    public interface SaleExecutedListener {
        void onSaleExecuted(Bundle results);
    }

    public interface CalculatePriceListener {
        void onPriceCalculated(Bundle results);
    }

    public interface ConfigureSaleListener {
        void onSaleConfigured(Bundle results);
    }

    /** Does nothing. */
    public void pushRegister(String registrationId){
    }

    /** Shows the progress dialog */
    protected void showProgressDialog(){
        BBProgressDialogManager.getInstance().show(mCtx);
    }

    protected void dismissProgressDialog(){
        BBProgressDialogManager.getInstance().dismiss();
    }

    /** Asynchronously will attempt to get sale configuration from api.  The item config
     * code and style code will be received on the provided ConfigureSaleListener.  If the
     * config is not received, the codes will not be present in the bundle.
     * @param l The listener for receiving the results
     */
    public void configureSale(final ConfigureSaleListener l) {

        // The dialog is dismissed in both the response and error callbacks, so it closes whether
        // or not the request succeeds.
        showProgressDialog();

        Projectile.draw(mCtx).aim(SALE_CONFIG_URL)
            .addParam("authentication", "anonymous")
            .addParam("merchantId", MERCHANT_ID)
            .addParam("programType", REWARD_EGIFT)
            .addParam("cardTemplateCode", getCardTemplateCode())
            .addParam("tierCode", getCardTierCode())
            .fire(new JsonElementListener() {
                @Override
                public void onResponse(JsonElement resp) {

                    dismissProgressDialog();

                    // A non-object response leaves respObj null; getJsonArrayFromPath returns null
                    // for a null object, so the listener then gets an empty Bundle.
                    JsonObject respObj = null;
                    if ( resp.isJsonObject() )
                        respObj = resp.getAsJsonObject();

                    Bundle bundle = new Bundle();

                    // Looks up the "itemConfigs" array inside the "program" object; a missing key
                    // or a non-object "program" also yields null.
                    JsonArray itemConfigs
                            = Utils.getJsonArrayFromPath(respObj, "program/itemConfigs");

                    // Only the first item config is used, and within it only the first style.
                    if ( itemConfigs != null && itemConfigs.size() >= 1 ) {
                        try {
                            // The code is stored before the style is parsed, so if "styles" is
                            // missing or empty the Bundle still holds BUNDLE_ITEM_CONFIGS_CODE but
                            // not the style code.
                            String code = itemConfigs.get(0).getAsJsonObject().get("code").getAsString();
                            bundle.putString(BUNDLE_ITEM_CONFIGS_CODE, code);

                            String styleCode
                                    = itemConfigs.get(0).getAsJsonObject().get("styles")
                                                 .getAsJsonArray().get(0).getAsJsonObject()
                                                 .get("code").getAsString();
                            bundle.putString(BUNDLE_ITEM_CONFIGS_STYLE_CODE,
                                             styleCode);
                        } catch (NullPointerException | IndexOutOfBoundsException | IllegalStateException npe) {
                            BBLog.e("Error Parsing json on sale config.");
                        }
                    }

                    // The listener is called on every successful response, possibly with an empty
                    // Bundle, so callers must check for each key.
                    l.onSaleConfigured(bundle);
                }

                @Override
                public void onError(VolleyError error) {
                    dismissProgressDialog();
                    BBLog.e(
                            "Error Sale: "
                                    + (error.networkResponse != null ? new String(error.networkResponse.data) : String.valueOf(error)));
                    // On failure the listener still fires, with an empty Bundle, matching the case
                    // where the config could not be parsed.
                    l.onSaleConfigured(new Bundle());
                }
            });
    }

    /** A call require fetching user name and password */
    public void requestMessages(final MailboxListener l) {

        // Credentials are read from preferences at the moment the request is built, and an absent
        // name or password is sent as an empty string.
        Projectile.draw(mCtx).aim(GET_URL)
                .method(Method.GET)
                .addParam("authentication", "guest")
                .addParam("merchantId", MERCHANT_ID)
                .addParam("username", getUsername())
                .addParam("password", getPassword())
                .fire(new JsonElementListener() {
                    @Override
                    public void onResponse(JsonElement resp) {

                        // The listener is only invoked for a JSON object response; any other
                        // response shape, or a network error, produces no callback.
                        if ( resp.isJsonObject() ) {

                            JsonArray array = Utils.getJsonArrayFromPath(resp.getAsJsonObject(),
                                                                         "messages");
                            List<MailboxMessage> messages = new ArrayList<MailboxMessage>();
                            // Gson fills each MailboxMessage by matching JSON field names to its
                            // public fields; fields absent from an element stay at 0 or null.
                            Gson gson = new GsonBuilder().create();

                            // A missing or non-array "messages" value makes array null, and the
                            // loop then ends at once, so the listener receives an empty list.
                            for ( int i = 0; array != null && i < array.size(); i++ ) {
                                messages.add(gson.fromJson(array.get(i), MailboxMessage.class));
                            }

                            l.onMessagesReceived(messages);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        BBLog.e("Error: " + (error.networkResponse != null ? new String(error.networkResponse.data) : String.valueOf(error)));
                    }
                });
    }

    /** A call requires fetching user name and password */
    public void deleteMessage(long mesgId) {

        // No listener is passed in; the outcome of the deletion is only logged.
        Projectile.draw(mCtx).aim(DELETE_URL)
                .method(Method.DELETE)
                .addParam("authentication", "guest")
                .addParam("merchantId", MERCHANT_ID)
                .addParam("username", getUsername())
                .addParam("password", getPassword())
                .addParam("messageCode", "" + mesgId)
                .fire(new StringListener() {
                    @Override
                    public void onResponse(String resp) {
                        BBLog.d("Succeessful Jalvivio Resp:"+resp);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        BBLog.e("Erroneous Jalvivio Response " + (error.networkResponse != null ? new String(error.networkResponse.data) : String.valueOf(error)));
                    }
                });
    }

    /** Asks the api to calculate the price of an order.  The total price, if returned,
     * is delivered on the listener under BUNDLE_TOTAL_PRICE.
     *
     * @param orderItemGroups The order item group sent with the request
     * @param totalPrice The value of grand total
     * @param l The listener to receive the calculated value
     */
    public void calculatePrice(final Map<String, Object> orderItemGroups,
            final String totalPrice, final CalculatePriceListener l) {

        // The body is built eagerly here, so getCardTemplateCode and getCardTierCode are parsed
        // before any request is queued; with the current values "0" and "7" become the integers 0
        // and 7.
        JSONObject json = new JSONObject(new HashMap<String, Object>(){{
            put("authentication", "anonymous");
            put("merchantId", Integer.parseInt(MERCHANT_ID));
            put("programType", REWARD_EGIFT);
            put("cardTemplateCode", Integer.parseInt(getCardTemplateCode()));
            put("tierCode", Integer.parseInt(getCardTierCode()));
            // Sent as the string "false" rather than a JSON boolean, unlike the numeric fields
            // above.
            put("hasGiftBox", "false");
            put("totalPrice", totalPrice);
            // The caller's single map is wrapped as the only element of the orderItemGroups array.
            put("orderItemGroups", new JSONArray(new ArrayList<JSONObject>(){{
                add(new JSONObject(orderItemGroups));
            }}));
        }});

        // With a non-null body this Volley request is sent as a POST, and the response must parse
        // as a JSON object or the error listener is called.
        JsonObjectRequest requestReceipt
                = new JsonObjectRequest(
                CALC_PRICE_URL,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Bundle bundle = new Bundle();

                        String total = null;
                        // An absent "order" object or "totalPrice" key leaves total null, so the
                        // Bundle is delivered without BUNDLE_TOTAL_PRICE.
                        try { total = response.getJSONObject("order").getString("totalPrice"); } catch (JSONException e) { }
                        try { response.getJSONObject("order").getString("promotionItemCount"); } catch (JSONException e) { }

                        if ( total != null ) bundle.putString(BUNDLE_TOTAL_PRICE, total);

                        l.onPriceCalculated(bundle);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BBLog.e(
                        "Error calculating price: " + (error.networkResponse != null ? new String(error.networkResponse.data) : String.valueOf(error)));
                // Failure is reported the same way as a response without a total: an empty Bundle.
                l.onPriceCalculated(new Bundle());
            }
        });

        sVolleyRequests.add(requestReceipt);
    }

    public void executeSale(
            final Map<String, Object> dataMap, final SaleExecutedListener l) {

        showProgressDialog();

        // Fixed fields are put first and the caller's map afterwards, so any same-named key in
        // dataMap replaces them; a "tierCode" entry in dataMap, for example, overrides 7.
        JSONObject json = new JSONObject(new HashMap<String, Object>(){{
            put("merchantId",  Integer.parseInt(MERCHANT_ID));
            put("programType", REWARD_EGIFT);
            put("cardTemplateCode", Integer.parseInt(getCardTemplateCode()));
            put("tierCode", Integer.parseInt(getCardTierCode()));

            putAll(dataMap);
        }});

        JsonObjectRequest requestReceipt
                = new JsonObjectRequest(
                        EXECUTE_SALE_URL,
                        json,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                dismissProgressDialog();

                                if ( l != null ) {
                                    Bundle b = new Bundle();
                                    // optString returns an empty string when "result" or
                                    // "errorMessage" is absent, so both keys are always present in
                                    // the Bundle.
                                    b.putString("status", response.optString("result"));
                                    b.putString("mesg",   response.optString("errorMessage"));
                                    l.onSaleExecuted(b);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError response) {

                        dismissProgressDialog();

                        Bundle b = new Bundle();
                        // "-1" marks a transport or HTTP failure, letting the listener tell it
                        // apart from a result value sent by the server.
                        b.putString("status", "-1");
                        // With no networkResponse (for example a timeout), reading its data throws
                        // and the generic message is used instead.
                        try {
                            b.putString("mesg", new String(response.networkResponse.data));
                        } catch ( Exception e ) {
                            b.putString("mesg", "Encountered an error.  Please check your inputs and try again.");
                        }
                        l.onSaleExecuted(b);

                        BBLog.e(
                                "Error executing:  " + b.getString("mesg"));
                    }
                });

        sVolleyRequests.add(requestReceipt);
    }

    /**
     * Returned as text and parsed as an int by calculatePrice and executeSale, so it must stay
     * numeric.
     */
    public String getCardTemplateCode(){
        return "0";
    }

    /**
     * Same rule as getCardTemplateCode: must parse as an int for the JSON request bodies.
     */
    public String getCardTierCode(){
        return "7";
    }

    public String getIntegration(){
        return PxApiManager.getInstance().getClientId();
    }


    /*
        This performs a blocking call against jalvivio to retrieve the card
        information associated to the saved account.  Returns null on failure.
     */
    public CreditCard getSavedCard() {
        // If the client returns no saved card, this empty CreditCard with all fields null is
        // returned, which differs from the null returned when the call throws.
        CreditCard cc = new CreditCard();
        try {
            SavedCreditCard savedCC = mPxApi.getSavedCard(mCtx);
            if ( savedCC != null ) {
                cc.cardType = savedCC.getCardType();
                cc.cardholderName = savedCC.getCardholderName();
                cc.lastFourDigits = savedCC.getLastFour();
                cc.savedCardCode = savedCC.getSavedCardCode();
            }
        } catch (IOException | PxException | PxInvalidTokenException e) {
            // Any of the three checked failures turns the result into null, so callers must handle
            // both null and an all-null CreditCard.
            cc = null;
        }
        return cc;
    }

    public boolean isLoggedIn(){
        // Logged-in state depends only on whether CardAccountManager currently holds account
        // information, not on the stored credentials.
        return mAccount.pxAccountInformation != null;
    }

    public String getUsername(){
        // Reloads the stored login each time, so a change saved to preferences is picked up on the
        // next request.
        mAccount.loadLoginFromPreferences(mCtx);
        return mAccount.userName != null ? mAccount.userName : "";
    }

    public String getPassword(){
        mAccount.loadLoginFromPreferences(mCtx);
        return mAccount.password != null ? mAccount.password: "";
    }

    public UserFields getUserInformation(){
        UserFields fields;
        try {
            fields = mPxApi.getUserInformation(mCtx);
        } catch ( Exception e ) {
            // Any exception from the client, including runtime ones, is swallowed and replaced by
            // a new UserFields, so this method never returns null.
            fields = new UserFields();
        }
        return fields;
    }
}
