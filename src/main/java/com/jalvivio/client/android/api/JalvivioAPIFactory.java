package com.jalvivio.client.android.api;

import com.jalvivio.client.android.util.JalvivioAPIImpl;

/**
 * Creates the client API. Every call returns a new instance holding no token, which is how
 * callers reset the API.
 */
public class JalvivioAPIFactory {

    public static JalvivioAPI getInstance(String merchantId, String url, String version, String clientId,
            String clientSecret, String scope) {
        return new JalvivioAPIImpl(merchantId, url, version, clientId, clientSecret, scope);
    }

}
