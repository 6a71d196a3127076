package com.bravara.activity.fqcms;

import android.os.AsyncTask;

import com.cysavio.toolkit.util.BBLog;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;

import java.util.Date;

/**
 * The purpose of this class is to load Jalvivio data
 * without causing the UI thread to wait for the fetch to complete
 *
 */
class RefreshPxTask extends AsyncTask<FlavorQuestHomeActivity, Void, FlavorQuestHomeActivity> {

    /**
     * Set only after a successful fetch. onPostExecute treats null as nothing to update.
     */
    protected Date mReloadDate;

    @Override
    protected FlavorQuestHomeActivity doInBackground(FlavorQuestHomeActivity... activitys) {
        CardAccountManager currentCard = CardAccountManager.getInstance();
        AccountInformation currentAccount = (null != currentCard) ? currentCard.pxAccountInformation : null;
        
        JalvivioAPI pxApi = PxApiManager.getInstance().getApi();
        AccountInformation refreshedAccount = null;
        
        // If we have an API instance and a logged in account...
        if(null != pxApi && null != currentAccount) {

            // Wrap this in a try/catch so that a failed fetch is only logged
            try {
                // Fetch a refreshed AccountInformation object
                refreshedAccount = pxApi.getAccountInformation(activitys[0]);
            }
            catch (Exception ex) {
                BBLog.e(ex.toString());
            }

            if (null != refreshedAccount) {
                // It's possible that we lost session if refreshedAccount is null here so we don't save the new account object
                CardAccountManager.getInstance().pxAccountInformation = refreshedAccount;
                mReloadDate = new Date();
            }
        }

        // The activity is handed back so onPostExecute, which runs on the UI thread, can update
        // it.
        return activitys[0];
    }

    @Override
    protected void onPostExecute(FlavorQuestHomeActivity result) {

        // The reload time and stamps change only when the fetch succeeded. Otherwise the activity
        // is left as it was.
        if (null != mReloadDate) {
            result.setReloadDate(mReloadDate);
            result.updateStamps();
        }
    }

}
