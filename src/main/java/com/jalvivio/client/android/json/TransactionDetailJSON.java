/*
 * Parses one per-wallet line of a transaction, with its accrued, balance and redeemed amounts and
 * its wallet code, into a TransactionDetail; a null object yields null.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.TransactionDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailJSON {
    public static TransactionDetail fromJSON(JSONObject jo) throws JSONException {
    	// The raw object, even a null one, is logged at debug level under the tag "BBDEBUG" before
    	// the null check.
    	Log.d("BBDEBUG", "TRANSACTION DETAIL: " + jo);
        TransactionDetail td = null;
        if (jo != null) {
        	td = new TransactionDetail();
        	td.setAccrued(JSONUtil.optBigDecimal(jo, "accrued"));
        	td.setBalance(JSONUtil.optBigDecimal(jo, "balance"));
        	td.setRedeemed(JSONUtil.optBigDecimal(jo, "redeemed"));
        	// optInt falls back to 0 for a missing wallet code.
        	td.setWalletCode(jo.optInt("walletCode"));
        }
        return td;
    }
}
