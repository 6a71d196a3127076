/*
 * Robolectric tests of push messages. The first sends a GCM receive broadcast, filed under the
 * app's package as category, and expects exactly one notification titled Bravara carrying the
 * message text. The second starts registration with GCM.init, which sets the static registration
 * id in the background, and polls it for up to two seconds.
 */
package com.bravara.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushedMessageShowsANotification() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        push.putExtra("message", "Double stamps all weekend!");
        // The broadcast is only queued; idling the main looper runs the receiver so the
        // notification gets posted.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Bravara", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Double stamps all weekend!", shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void initRegistersAndKeepsTheRegistrationId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the static id first keeps a value from an earlier test from passing the check.
        GCM.sRegistrationId = null;
        GCM.init(app);
        // Up to 100 waits of 20 ms, about two seconds, stopping as soon as the id is set.
        for (int i = 0; i < 100 && GCM.sRegistrationId == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(GCM.sRegistrationId);
        // The kept id must equal what registering GCM.ID returns in this environment.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(GCM.ID), GCM.sRegistrationId);
    }
}
