/*
 * Parses one wallet descriptor, with its name, scale and wallet code, into a TransactionWallet,
 * returning null for a null object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.TransactionWallet;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionWalletJSON {
    public static TransactionWallet fromJSON(JSONObject jo) throws JSONException {
        TransactionWallet tc = null;
        if (jo != null) {
            tc = new TransactionWallet();
            tc.setName(JSONUtil.optString(jo, "name"));
            // optInt returns 0 for a missing scale or wallet code.
            tc.setScale(jo.optInt("scale"));
            tc.setWalletCode(jo.optInt("walletCode"));
        }
        return tc;
    }
}
