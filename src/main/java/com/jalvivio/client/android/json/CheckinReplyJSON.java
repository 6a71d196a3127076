package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CheckinReply;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinReplyJSON {
    /**
     * Returns null for null input. expirationTime stays text; the caller parses it.
     */
    public static CheckinReply fromJSON(JSONObject jo) throws JSONException {
        CheckinReply cr = null;
        if (jo != null) {
            cr = new CheckinReply();
            cr.setShortCardNumber(JSONUtil.optString(jo, "shortCardNumber"));
            cr.setExpirationTime(JSONUtil.optString(jo, "expirationTime"));
        }
        return cr;
    }
}
