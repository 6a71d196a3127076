package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Expiration;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpirationJSON {
    /**
     * Returns null for null input. expirationDate is read as yyyy-MM-dd.
     */
    public static Expiration fromJSON(JSONObject jo) throws JSONException {
        Expiration e = null;
        if (jo != null) {
            e = new Expiration();
            e.setExpirationDate(JSONUtil.optDate(jo, "expirationDate"));
            e.setAmount(JSONUtil.optBigDecimal(jo, "amount"));
        }
        return e;
    }

    /**
     * Writes the date as yyyy-MM-dd and the amount as a string, like BalanceJSON does its balance.
     */
    public static JSONObject toJSON(Expiration e) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("expirationDate", e.getExpirationDate() == null ? null : e.getExpirationDate().toString());
        jo.putOpt("amount", e.getAmount() == null ? null : e.getAmount().toString());
        return jo;
    }
}
