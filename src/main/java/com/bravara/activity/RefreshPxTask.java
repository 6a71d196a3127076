/*
 * Background task that refetches the logged-in account's information, stores it back in the shared
 * CardAccountManager, then has the stamps activity record the reload time and redraw. Execute it
 * with the activity as the first argument; only that first element is used.
 */
package com.bravara.activity;

import android.os.AsyncTask;

import com.cysavio.toolkit.util.BBLog;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;

import java.util.Date;

class RefreshPxTask extends AsyncTask<FlavorQuestStampsActivity, Void, FlavorQuestStampsActivity> {

    /**
     * Set only on a successful refresh; stays null with no API, no logged-in account, an exception
     * or a null result, and then onPostExecute leaves the activity untouched.
     */
    protected Date mReloadDate;

    @Override
    protected FlavorQuestStampsActivity doInBackground(FlavorQuestStampsActivity... activity) {
        CardAccountManager currentCard = CardAccountManager.getInstance();
        AccountInformation currentAccount = currentCard != null ? currentCard.pxAccountInformation
                : null;
        JalvivioAPI pxApi = PxApiManager.getInstance().getApi();
        AccountInformation refreshedAccount = null;

        if (pxApi != null && currentAccount != null) {
            try {
                refreshedAccount = pxApi.getAccountInformation(activity[0]);
            } catch (Exception e) {
                BBLog.e(e.toString());
            }

            if (refreshedAccount != null) {
                CardAccountManager.getInstance().pxAccountInformation = refreshedAccount;
                mReloadDate = new Date();
            }
        }

        return activity[0];
    }

    @Override
    protected void onPostExecute(FlavorQuestStampsActivity activity) {
        if (mReloadDate != null) {
            activity.setReloadDate(mReloadDate);
            activity.updateStamps();
        }
    }
}
