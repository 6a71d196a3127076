/*
 * Converts an ExternalAccount, an integration name plus an account code, to and from JSON with
 * matching key names.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ExternalAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAccountJSON {
    /**
     * Returns null for null input.
     */
    public static ExternalAccount fromJSON(JSONObject jo) throws JSONException {
        ExternalAccount ea = null;
        if (jo != null) {
            ea = new ExternalAccount();
            ea.setIntegration(JSONUtil.optString(jo, "integration"));
            ea.setAccountCode(JSONUtil.optString(jo, "accountCode"));
        }
        return ea;
    }

    /**
     * Expects a non-null account, since there is no null check here as in fromJSON; putOpt leaves
     * unset fields out.
     */
    public static JSONObject toJSON(ExternalAccount ea) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("integration", ea.getIntegration());
        jo.putOpt("accountCode", ea.getAccountCode());
        return jo;
    }
}
