/*
 * Builds a TransactionHistory from a response holding a "walletInfo" array and a "transactions"
 * array, passing each element to TransactionWalletJSON or TransactionJSON. A null object yields
 * null, and a missing array leaves that list unset.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Transaction;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.TransactionWallet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryJSON {
    public static TransactionHistory fromJSON(JSONObject jo) throws JSONException {
    	TransactionHistory t = null;
        if (jo != null) {
        	t = new TransactionHistory();
        	JSONArray wallets = jo.optJSONArray("walletInfo");
        	if(wallets != null){
        		List<TransactionWallet> tWalletList = new ArrayList<TransactionWallet>();
        		for(int i=0; i<wallets.length(); i++){
        			// optJSONObject returns null for an element that is not an object instead of
        			// throwing. The callee maps null to null, so that element becomes a null entry
        			// and list indexes stay aligned with the array.
        			tWalletList.add(TransactionWalletJSON.fromJSON(wallets.optJSONObject(i)));
        		}
        		t.setWallets(tWalletList);
        	}
        	JSONArray transactions = jo.optJSONArray("transactions");
        	if(transactions != null){
        		List<Transaction> tList = new ArrayList<Transaction>();
        		for(int i=0; i<transactions.length(); i++){
        			tList.add(TransactionJSON.fromJSON(transactions.optJSONObject(i)));
        		}
        		t.setTransactions(tList);
        	}
        }
        return t;
    }
}
