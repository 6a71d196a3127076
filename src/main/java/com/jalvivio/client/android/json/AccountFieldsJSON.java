/*
 * Converts account data between an org.json tree and the AccountFields model, passing each perk to
 * PerkJSON and each external account to ExternalAccountJSON. fromJSON returns null for a null
 * object; otherwise it reads the customer number, the enroll date and the two optional arrays.
 * toJSON writes a "style" marker, the customer number and whichever of the two lists are non-null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.Perk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFieldsJSON {
    public static AccountFields fromJSON(JSONObject jo) throws JSONException {
        AccountFields af = null;
        if (jo != null) {
            af = new AccountFields();
            af.setCustomerNumber(JSONUtil.optString(jo, "customerNumber"));
            af.setEnrollDate(JSONUtil.optString(jo, "enrollDate"));
            // optJSONArray yields null when "perks" is absent or is not an array, so the perks
            // stay unset instead of becoming an empty list. Any element that is not an object
            // makes getJSONObject throw JSONException, which aborts the whole parse.
            JSONArray perkArray = jo.optJSONArray("perks");
            if (perkArray != null) {
                List<Perk> perkList = new ArrayList<Perk>();
                af.setPerks(perkList);
                for (int i = 0; i < perkArray.length(); i++)
                    perkList.add(PerkJSON.fromJSON(perkArray.getJSONObject(i)));
            }
            JSONArray eaArray = jo.optJSONArray("externalAccounts");
            if (eaArray != null) {
                List<ExternalAccount> eaList = new ArrayList<ExternalAccount>();
                af.setExternalAccounts(eaList);
                for (int i = 0; i < eaArray.length(); i++)
                    eaList.add(ExternalAccountJSON.fromJSON(eaArray.getJSONObject(i)));
            }
        }
        return af;
    }

    public static JSONObject toJSON(AccountFields af) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("style", "typed");
        JSONUtil.putOptTyped(jo, "customerNumber", af.getCustomerNumber());
        // A null list leaves the "perks" key out entirely, while an empty list is written as [].
        if (af.getPerks() != null) {
            JSONArray perkArray = new JSONArray();
            for (Perk perk: af.getPerks())
                perkArray.put(PerkJSON.toJSON(perk));
            jo.putOpt("perks", perkArray);
        }
        if (af.getExternalAccounts() != null) {
            JSONArray eaArray = new JSONArray();
            for (ExternalAccount ea: af.getExternalAccounts())
                eaArray.put(ExternalAccountJSON.toJSON(ea));
            jo.putOpt("externalAccounts", eaArray);
        }
        return jo;
    }
}
