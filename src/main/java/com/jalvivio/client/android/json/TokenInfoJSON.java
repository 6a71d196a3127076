package com.jalvivio.client.android.json;

import com.jalvivio.client.android.util.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfoJSON {
    /**
     * Returns null for null input. The token keys use the OAuth2 names; username and
     * printedCardNumber name the guest and card the tokens were issued for.
     */
    public static TokenInfo fromJSON(JSONObject jo) throws JSONException {
        TokenInfo ti = null;
        if (jo != null) {
            ti = new TokenInfo();
            ti.setAccessToken(JSONUtil.optString(jo, "access_token"));
            ti.setRefreshToken(JSONUtil.optString(jo, "refresh_token"));
            ti.setExpiresIn(JSONUtil.optInteger(jo, "expires_in"));
            ti.setUsername(JSONUtil.optString(jo, "username"));
            ti.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
        }
        return ti;
    }
}
