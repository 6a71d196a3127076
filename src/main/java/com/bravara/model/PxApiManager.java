/*
 * Lazily creates one singleton that builds a JalvivioAPI from fixed merchant, version and scope
 * values plus a URL and client credentials picked once in the constructor from
 * MainApplication.ENVIRONMENT. resetApi, also reached through newInstance, builds a new API object
 * with the same settings and replaces pxApi. Later getApi calls see the new object, while
 * references obtained earlier still point to the old one.
 */
package com.bravara.model;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.JalvivioAPIFactory;
import com.bravara.MainApplication;

/**
 * Singleton used to contain shared JalvivioAPI object.
 *
 */
public class PxApiManager {
	
	public JalvivioAPI 				pxApi;
	public String 						cardCode = "1";
	
	public String 						getClientId() {
		return clientId;
	}

	private String 						clientId;
	private String 						clientSecret;

	private String						merchantId = "322";
	private String						url;
	private String  					version = "13.2.0";
	private String						scope = "user_read user_write account_read account_write";
    
    private PxApiManager() {
    	// Every environment other than RELEASE uses the train URL and credentials.
    	if (MainApplication.ENVIRONMENT != MainApplication.Environment.RELEASE) {
    		url = "https://www.train.jalvivio.com:1283/rest/";
    		clientId = "YOUR_TRAIN_CLIENT_ID";
    		clientSecret = "YOUR_TRAIN_CLIENT_SECRET";
    	} else {
    		url = "https://api.pxsweb.com/rest/";
    		clientId = "YOUR_RELEASE_CLIENT_ID";
    		clientSecret = "YOUR_RELEASE_CLIENT_SECRET";
    	}

    	// The constructor and resetApi both pass the same arguments to the factory.
    	pxApi = JalvivioAPIFactory.getInstance(merchantId, url, version, clientId, clientSecret, scope);
    }

    public static PxApiManager getInstance() {
		return PxApiManagerHolder.INSTANCE;
    }
    
    private static class PxApiManagerHolder {
		public static final PxApiManager INSTANCE = new PxApiManager();
	}
    
    public static void newInstance() {
    	// Keeps the same PxApiManager instance and replaces only its pxApi.
    	PxApiManager.getInstance().resetApi();
    }
    
    @Override
    public String toString() {
    	return "PxApiManager: {" + 
    		"'email' : '" + pxApi + "'" +
    		"}";
    }
    
    public JalvivioAPI getApi() {
    	return pxApi;
    }
    
    public void resetApi() {
		pxApi = JalvivioAPIFactory.getInstance(merchantId, url, version, clientId, clientSecret, scope);
    }

}
