/*
 * Converts a saved payment card's descriptive fields (card type, holder name, last four digits,
 * expiry month and year, and saved-card code) between JSON and SavedCreditCard. fromJSON returns
 * null for a null object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.SavedCreditCard;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedCreditCardJSON {
    public static SavedCreditCard fromJSON(JSONObject jo) throws JSONException {
        SavedCreditCard scc = null;
        if (jo != null) {
            scc = new SavedCreditCard();
            scc.setCardType(JSONUtil.optString(jo, "cardType"));
            scc.setCardholderName(JSONUtil.optString(jo, "cardholderName"));
            scc.setLastFour(JSONUtil.optString(jo, "lastFour"));
            scc.setExpirationMonth(JSONUtil.optInteger(jo, "expirationMonth"));
            scc.setExpirationYear(JSONUtil.optInteger(jo, "expirationYear"));
            scc.setSavedCardCode(JSONUtil.optString(jo, "savedCardCode"));
        }
        return scc;
    }

    public static JSONObject toJSON(SavedCreditCard scc) throws JSONException {
        JSONObject jo = new JSONObject();
        // putOpt skips null values, so any field whose getter returns null is left out of the
        // output instead of being written as JSON null.
        jo.putOpt("cardType", scc.getCardType());
        jo.putOpt("cardholderName", scc.getCardholderName());
        jo.putOpt("lastFour", scc.getLastFour());
        jo.putOpt("expirationMonth", scc.getExpirationMonth());
        jo.putOpt("expirationYear", scc.getExpirationYear());
        jo.putOpt("savedCardCode", scc.getSavedCardCode());
        return jo;
    }
}
