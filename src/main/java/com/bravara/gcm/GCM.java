package com.bravara.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.io.IOException;

public class GCM {
	public static final String ID  = "YOUR_GCM_SENDER_ID";
	public static final String KEY = "YOUR_GCM_API_KEY";
	
	protected static String sRegistrationId;
	
	// Retries registration up to 10 times, only counting failures that raise an IOException
	public static String tryRegister(final Context ctx) {
		int maxRetries = 10;
		String registrationId = null;

		while (maxRetries > 0 && registrationId == null) {
			try {
				registrationId = GoogleCloudMessaging.getInstance(ctx).register(ID);
			} catch (IOException e) {
				maxRetries--;
			}
		}
		
		return registrationId;
	}
	
	public static void init(final Context ctx) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				sRegistrationId = tryRegister(ctx);
			}
			
		}).start();
	}
	
	public static void signUpForPush(final Context ctx) {
		JalvivioLiaison.the(ctx).pushRegister(sRegistrationId);
	}
}
