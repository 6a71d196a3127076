/*
 * Checks the Connectivity activity under Robolectric's simulated network and main looper. With no
 * active network it stays open, and once a connected wifi network appears it finishes within ten
 * simulated seconds. Leaving it with back while offline and destroying it leaves no task scheduled
 * on the main looper.
 */
package com.cysavio.meat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void staysWhileOfflineAndClosesOnceBackOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Connectivity screen = Robolectric.buildActivity(Connectivity.class).setup().get();

        // Idling the main looper for 30 simulated seconds runs every delayed check posted in that
        // time.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Ten simulated seconds are enough for a check to see the connected network and finish the
        // activity.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingWithBackWhileOfflineEndsTheChecks() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Connectivity> screen = Robolectric.buildActivity(Connectivity.class).setup();

        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // A next task time of zero means the main looper has nothing queued, so no check is still
        // scheduled after the activity is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
