/*
 * Parses a single transaction record (flags, store and terminal identifiers, type and timestamp)
 * together with its optional "details" array of per-wallet amounts, which TransactionDetailJSON
 * handles. A null object yields null.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.Transaction;
import com.jalvivio.client.android.api.TransactionDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionJSON {
    public static Transaction fromJSON(JSONObject jo) throws JSONException {
    	// The raw object is written to the debug log before the null check.
    	Log.d("BBDEBUG", "TRANSACTION: " + jo);
        Transaction t = null;
        if (jo != null) {
        	t = new Transaction();
        	// optBoolean and optInt fall back to false and 0 when a key is missing or can't be
        	// converted, so an absent "authorized" reads as not authorized and a missing
        	// transactionId reads as 0.
        	t.setAuthorized(jo.optBoolean("authorized"));
        	// The JSON key is "datetime" in lower case, which differs from the setter's casing.
        	t.setDateTime(JSONUtil.optString(jo, "datetime"));
        	t.setGuestType(jo.optBoolean("guestType"));
        	t.setOperatorId(jo.optInt("operatorId"));
        	t.setPosTransactionNumber(JSONUtil.optString(jo, "posTransactionNumber"));
        	t.setPxAuthCode(JSONUtil.optString(jo, "pxAuthCode"));
        	t.setSender(JSONUtil.optString(jo, "sender"));
        	t.setStoreMerchant(JSONUtil.optString(jo, "storeMerchant"));
        	t.setStoreName(JSONUtil.optString(jo, "storeName"));
        	t.setStoreNumber(JSONUtil.optString(jo, "storeNumber"));
        	t.setTerminalId(JSONUtil.optString(jo, "terminalId"));
        	t.setTransactionId(jo.optInt("transactionId"));
        	t.setTransactionType(JSONUtil.optString(jo, "transactionType"));
        	
        	JSONArray details = jo.optJSONArray("details");
        	if(details != null){
        		List<TransactionDetail> dList = new ArrayList<TransactionDetail>();
        		for(int i=0; i<details.length(); i++){
        			// Unlike the history parser, this uses getJSONObject, which throws
        			// JSONException for an element that is not an object and so aborts the whole
        			// transaction.
        			dList.add(TransactionDetailJSON.fromJSON(details.getJSONObject(i)));
        		}
        		t.setDetails(dList);
        	}
        }
        return t;
    }
}
