/*
 * Reads and writes a wallet balance with its optional list of expirations, passing each expiration
 * to ExpirationJSON. fromJSON returns null for a null object, while toJSON dereferences its
 * argument and so needs a non-null Balance.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceJSON {
    public static Balance fromJSON(JSONObject jo) throws JSONException {
        Balance balance = null;
        if (jo != null) {
            balance = new Balance();
            // optInt gives 0 when walletCode is missing or not numeric.
            balance.setWalletCode(jo.optInt("walletCode"));
            balance.setName(JSONUtil.optString(jo, "name"));
            balance.setBalance(JSONUtil.optBigDecimal(jo, "balance"));
            JSONArray expirationArray = jo.optJSONArray("expirations");
            if (expirationArray != null) {
                List<Expiration> expirationList = new ArrayList<Expiration>();
                balance.setExpirations(expirationList);
                for (int i = 0; i < expirationArray.length(); i++)
                    expirationList.add(ExpirationJSON.fromJSON(expirationArray.getJSONObject(i)));
            }
        }
        return balance;
    }

    public static JSONObject toJSON(Balance balance) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("walletCode", balance.getWalletCode());
        jo.putOpt("name", balance.getName());
        // The amount is sent as the BigDecimal's string, which keeps its scale: 12.50 goes out as
        // "12.50", not 12.5. A null amount leaves the key out.
        jo.putOpt("balance", balance.getBalance() == null ? null : balance.getBalance().toString());
        // A null expiration list leaves the key out, while an empty list is written as [].
        if (balance.getExpirations() != null) {
            JSONArray expirationArray = new JSONArray();
            for (Expiration expiration: balance.getExpirations())
                expirationArray.put(ExpirationJSON.toJSON(expiration));
            jo.put("expirations", expirationArray);
        }
        return jo;
    }
}
