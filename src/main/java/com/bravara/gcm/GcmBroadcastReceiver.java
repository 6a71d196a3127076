/*
 * Turns each received broadcast into a status-bar notification whose text is the intent's
 * "message" extra, then reports the broadcast as handled with RESULT_OK.
 */
package com.bravara.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bravara.R;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.app_icon)
			.setContentTitle("Bravara")
			.setContentText(intent.getStringExtra("message"));
		
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (manager != null) {
			// The fixed ID 1 makes each new message replace the previous notification instead of
			// adding another.
			manager.notify(1, builder.getNotification());
		}
		
		// The result code only has an effect on ordered broadcasts.
		setResultCode(Activity.RESULT_OK);
	}

}
