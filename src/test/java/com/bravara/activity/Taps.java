package com.bravara.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.ScreenDump;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The user's taps shared by the share, scan and account tests, and the way to the screens they start on. */
final class Taps {

    /** From the app's start to the home carousel, then its first slide (/landing) in MainActivity. */
    static Activity landing(AppDriver app) throws Exception {
        home(app);
        final View screen = app.current.getWindow().getDecorView();
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                return !all(screen, NetworkImageView.class).isEmpty();
            }
        });
        all(screen, NetworkImageView.class).get(0).performClick();
        app.follow();
        app.waitForText("Welcome to Bravara");
        return app.current;
    }

    /** From the app's start to the FLAVORS tab (MainActivity). */
    static Activity flavors(AppDriver app) throws Exception {
        return BrowsePagesTest.openFlavorsTab(app);
    }

    /** The FLAVORS tab, then its settings button: the /Settings page in MainModalActivity. */
    static Activity settings(AppDriver app) throws Exception {
        flavors(app);
        action(app, "target", "/Settings").performClick();
        app.follow();
        app.waitForText("SIGN IN");
        return app.current;
    }

    private static void home(AppDriver app) throws Exception {
        app.start(LaunchActivity.class);
        app.follow();
        app.follow();
    }

    /** Waits for the view on the current screen whose action has that value under that key (the last one: on the page on top). */
    static View action(AppDriver app, final String key, final String value) throws Exception {
        final View[] found = new View[1];
        final Activity activity = app.current;
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = find(activity.getWindow().getDecorView(), key, value);
                return found[0] != null;
            }
        });
        if (found[0] == null) {
            throw new AssertionError("no action " + key + "=" + value + " on\n" + ScreenDump.text(activity));
        }
        return found[0];
    }

    private static View find(View view, String key, String value) {
        View found = null;
        Object tag = view.getTag(R.id.widget_pagenav_data);
        if (tag instanceof Bundle && value.equals(String.valueOf(((Bundle) tag).get(key)))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), key, value);
                found = hit != null ? hit : found;
            }
        }
        return found;
    }

    /** Taps the row showing this text (the text itself or its nearest parent that takes taps). */
    static void tapText(AppDriver app, String text) throws Exception {
        View view = app.waitForText(text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Types into the field with that id on the page on top. */
    static void type(Activity activity, String field, String text) {
        ViewGroup pages = (ViewGroup) activity.findViewById(R.id.main_frame);
        View page = pages.getChildAt(pages.getChildCount() - 1);
        ((EditText) page.findViewWithTag(field)).setText(text);
    }

    /** The views of that type under the view, in screen order (the pages on top last). */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private Taps() {
    }
}
