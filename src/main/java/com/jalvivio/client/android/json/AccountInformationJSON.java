/*
 * Turns the server's account JSON into an AccountInformation. Plain members go through JSONUtil's
 * readers, which give null for a missing key. Nested objects go to AccountFieldsJSON and
 * BalanceJSON, and balanceList builds the two balance lists element by element.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Card;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationJSON {
    /**
     * Returns null for null input. A missing object or array leaves that member null.
     */
    public static AccountInformation fromJSON(JSONObject jo) throws JSONException {
        AccountInformation ai = null;
        if (jo != null) {
            ai = new AccountInformation();
            ai.setUsername(JSONUtil.optString(jo, "username"));
            ai.setRegistered(JSONUtil.optBoolean(jo, "isRegistered"));
            // optJSONObject gives null when the key is missing or is not an object, so a Card is
            // made only when there is one, and only its printed number is copied.
            JSONObject primaryCard = jo.optJSONObject("primaryCard");
            if (primaryCard != null) {
                Card card = new Card();
                card.setPrintedCardNumber(JSONUtil.optString(primaryCard, "printedCardNumber"));
                ai.setPrimaryCard(card);
            }
            // optInteger yields null, not 0, when tierCode is missing or JSON null.
            ai.setTierCode(JSONUtil.optInteger(jo, "tierCode"));
            ai.setTierLabel(JSONUtil.optString(jo, "tierLabel"));
            ai.setFields(AccountFieldsJSON.fromJSON(jo.optJSONObject("fields")));
            ai.setStoredValueBalance(BalanceJSON.fromJSON(jo.optJSONObject("storedValueBalance")));
            ai.setChargeBalance(BalanceJSON.fromJSON(jo.optJSONObject("chargeBalance")));
            ai.setPointBalances(balanceList(jo.optJSONArray("pointBalances")));
            ai.setRewardBalances(balanceList(jo.optJSONArray("rewardBalances")));
        }
        return ai;
    }

    /**
     * Keeps the array's order. A null array gives null rather than an empty list, so callers can
     * tell a missing array from an empty one. getJSONObject throws JSONException when an element
     * is not an object, which ends the whole fromJSON call.
     */
    private static List<Balance> balanceList(JSONArray array) throws JSONException {
        List<Balance> balances = null;
        if (array != null) {
            balances = new ArrayList<Balance>();
            for (int i = 0; i < array.length(); i++)
                balances.add(BalanceJSON.fromJSON(array.getJSONObject(i)));
        }
        return balances;
    }
}
