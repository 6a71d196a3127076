/*
 * Checks start-up through LaunchActivity. Online, it fetches /AppMenu and /Home from the release
 * host and opens MainActivity with the menu's tab bar, then CMSHomeActivity. With no active
 * network, it starts the Connectivity screen and finishes itself.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravara.AppDriver;
import com.cysavio.meat.Connectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launchFetchesMenuAndHomeAndOpensTheHomeScreen() throws Exception {
        AppDriver app = new AppDriver();
        app.start(LaunchActivity.class);

        Activity main = app.follow();
        assertTrue(main instanceof MainActivity);
        assertNotNull(StubServers.cms.lastRequest("/AppMenu"));
        assertNotNull(StubServers.cms.lastRequest("/Home"));
        // The home request must go to the release host.
        assertEquals("release-server.example", StubServers.cms.lastRequest("/Home").host);
        // The tab bar is built from the menu's tabBar items, each showing its title; the last is left out.
        assertEquals(Arrays.<Object>asList("HOME", "FLAVORS", "FIND", "MY CARD", "MORE"),
                CMSHomeActivityTest.tabTags(main));

        // MainActivity then starts the home screen as the next activity.
        Activity home = app.follow();
        assertTrue(home instanceof CMSHomeActivity);
    }

    @Test
    public void offlineLaunchOpensTheConnectivityScreen() throws Exception {
        AppDriver app = new AppDriver();
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the launch check.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity launch = app.start(LaunchActivity.class);

        Intent next = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Connectivity.class.getName(), next.getComponent().getClassName());
        // The launch activity finishes instead of staying beneath the connectivity screen.
        assertTrue(launch.isFinishing());
    }
}
