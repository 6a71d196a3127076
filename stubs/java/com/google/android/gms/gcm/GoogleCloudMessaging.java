/*
 * Plain stand-in for the Google Play services class GoogleCloudMessaging
 * (com.google.android.gms.gcm), written for this project; not the real SDK, which is not
 * available here. Push is not rebuilt: registration only derives an id locally and nothing is
 * sent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns the registration id of this app for the sender. The id is derived from the app
     * package and the sender id, so the same pair always gets the same id.
     */
    public String register(String senderId) throws IOException {
        if (TextUtils.isEmpty(senderId)) {
            throw new IOException("INVALID_SENDER");
        }
        String key = mContext.getPackageName() + ":" + senderId;
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }
}
