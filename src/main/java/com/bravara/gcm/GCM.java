/*
 * Registers the device with Google Cloud Messaging on a background thread and passes the resulting
 * ID to JalvivioLiaison.pushRegister. Two static fields, the ID and a pending sign-up context, are
 * shared under the class lock. If signUpForPush runs before registration finishes, its context is
 * parked, and the registering thread completes the sign-up once it has an ID.
 */
package com.bravara.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravara.activity.more.utils.JalvivioLiaison;

import java.io.IOException;

public class GCM {
	public static final String ID  = "YOUR_GCM_SENDER_ID";
	public static final String KEY = "YOUR_GCM_API_KEY";
	
	protected static String sRegistrationId;
	private static Context sPendingSignUpCtx;
	
	// Retries registration up to 10 times, only counting failures that raise an IOException
	public static String tryRegister(final Context ctx) {
		int maxRetries = 10;
		String registrationId = null;

		// Exits on the first non-null ID or after ten IOExceptions. If every attempt throws, the
		// method returns null.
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
				String id = tryRegister(ctx);
				Context pending;
				// Storing the ID and taking the pending context happen in one locked step. A
				// sign-up that ran before this step left its context here, and one that runs after
				// it reads the ID stored here.
				synchronized (GCM.class) {
					sRegistrationId = id;
					pending = sPendingSignUpCtx;
					sPendingSignUpCtx = null;
				}
				if (pending != null) {
					// The ID can be null here if registration failed, and it is passed on as is.
					JalvivioLiaison.the(pending).pushRegister(id);
				}
			}
			
		}).start();
	}
	
	public static void signUpForPush(final Context ctx) {
		String id;
		synchronized (GCM.class) {
			id = sRegistrationId;
			if (id == null) {
				// The application context is stored so that the static field does not keep the
				// caller, possibly an activity, alive.
				sPendingSignUpCtx = ctx.getApplicationContext();
				return;
			}
		}
		// pushRegister is called outside the lock.
		JalvivioLiaison.the(ctx).pushRegister(id);
	}
}
