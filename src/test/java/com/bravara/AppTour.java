/*
 * Drives the app through AppDriver. Each activity the app starts is followed and dumped, and then
 * bottom-bar tabs 1 to 4 are clicked in turn, each followed by the same follow-and-dump loop. The
 * shots counter numbers the files so they sort in visiting order.
 */
package com.bravara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bravara.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (not part of the test run): launches the app against the replacement
 * servers, follows each activity it starts, then opens each tab, writing every screen to
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    private final File dir = new File("target/screens");
    /**
     * Counts dumps, zero-padded to two digits, so the first 99 names sort in order.
     */
    private int shots;

    @Test
    public void tour() throws Exception {
        AppDriver app = new AppDriver();
        dump(app.start(LaunchActivity.class));
        while (followed(app)) {
            dump(app.current);
        }
        // Tab 0 is not clicked. The loop stops early when the current screen has no tab bar, or
        // has fewer children than the index.
        for (int tab = 1; tab < 5; tab++) {
            ViewGroup bar = (ViewGroup) app.current.findViewById(com.bravara.R.id.bbmeat_ios_menu);
            if (bar == null || bar.getChildCount() <= tab) {
                break;
            }
            View button = bar.getChildAt(tab);
            button.performClick();
            app.settle();
            while (followed(app)) {
                dump(app.current);
            }
            app.settle();
            dump(app.current);
        }
    }

    private boolean followed(AppDriver app) throws Exception {
        app.settle();
        // peek leaves the intent queued so that follow can still take it. Calling follow when
        // nothing started would wait its full ten seconds and then throw.
        if (shadowOf(app.app).peekNextStartedActivity() == null) {
            return false;
        }
        app.follow();
        app.settle();
        return true;
    }

    private void dump(Activity activity) throws Exception {
        shots++;
        String name = String.format("%02d-%s", shots, activity.getClass().getSimpleName());
        ScreenDump.write(activity, dir, name);
        System.out.println("screen " + name + "\n" + ScreenDump.text(activity));
    }
}
