package com.bravara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavio.meat.service.SiteService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.StubServers;

/**
 * Runs the app under Robolectric as the device would: the replacement servers answer, every service
 * intent the app starts is handled, the main looper and the app's background threads get to run, and
 * each activity the app starts can be followed.
 */
public class AppDriver {

    public final Application app;
    private final SiteService site;
    private final Method handleIntent;
    public Activity current;
    private ActivityController<? extends Activity> started;

    public AppDriver() throws Exception {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        site = Robolectric.buildService(SiteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SiteService.class),
                site.onBind(null));
        handleIntent = SiteService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handleIntent.setAccessible(true);
    }

    /** Creates, starts and resumes the activity, as the system would for the intent. */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        current = controller.get();
        return controller.get();
    }

    /** Re-creates the last started activity as on a rotation: its state saved, then restored. */
    public Activity recreate() {
        current = started.recreate().get();
        return current;
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Handles the services the app started and lets the app run until done holds (max ten seconds). */
    public boolean run(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (SiteService.class.getName().equals(service.getComponent().getClassName())) {
                    handleIntent.invoke(site, service);
                } else {
                    startService(service);
                }
            }
            // the app's clock moves on too, so delayed main-thread work (Volley's image delivery...) runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Lets the app run for a moment (requests, images, background tasks). */
    public void settle() throws Exception {
        final long until = System.currentTimeMillis() + 300;
        run(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }

    /** Waits for the next activity the app starts and brings it up. */
    public Activity follow() throws Exception {
        final Intent[] next = new Intent[1];
        run(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (next[0] == null) {
            throw new AssertionError("the app started no activity");
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class);
        return start(type, next[0]);
    }

    /** Waits until the current screen shows a view with this text (exact, trimmed). */
    public View waitForText(final String text) throws Exception {
        final View[] found = new View[1];
        run(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = findText(current.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        if (found[0] == null) {
            throw new AssertionError("no \"" + text + "\" on " + current.getClass().getSimpleName()
                    + ":\n" + ScreenDump.text(current));
        }
        return found[0];
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findText(group.getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
