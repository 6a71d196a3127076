/*
 * Builds the same notification as the broadcast receiver, but on the IntentService worker thread.
 * Intents are queued and handled one at a time, and no result code is set.
 */
package com.bravara.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bravara.R;

public class GcmIntentService extends IntentService {
	protected NotificationManager mNotificationManager;
	
	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.app_icon)
			.setContentTitle("Bravara")
			.setContentText(intent.getStringExtra("message"));
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (manager != null) {
			// The receiver uses the same ID 1, so a notification from either path replaces the
			// other's.
			manager.notify(1, builder.getNotification());
		}
	}
}
