/*
 * Robolectric tests of the tabbed page browser. Each test boots the app through AppDriver and
 * reaches the FLAVORS page with openFlavorsTab. It then drives pages by tapping texts or tags, and
 * checks titles, the fragment back stack depth and the requests the stub CMS server recorded.
 * waitForPage polls through AppDriver.run, so assertions after it see the page already loaded.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.ScreenDump;
import com.cysavio.meat.BaseMeatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BrowsePagesTest {

    /** From the app's start: the home screen's FLAVORS tab opens MainActivity holding the served menu. */
    public static MainActivity openFlavorsTab(AppDriver app) throws Exception {
        // The launch screen and the screen after it each start one activity, so two follows reach
        // the screen with the tab bar; tab 1 then starts MainActivity.
        app.start(LaunchActivity.class);
        app.follow();
        app.follow();
        tab(app.current, 1);
        MainActivity main = (MainActivity) app.follow();
        waitForPage(app, main, "FLAVORS", "Tart");
        return main;
    }

    /**
     * Clicks the bottom-bar child at index; in these tests 0 leads home, 1 to FLAVORS, 2 to FIND
     * and 3 to the card screen.
     */
    public static void tab(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(com.bravara.R.id.bbmeat_ios_menu)).getChildAt(index).performClick();
    }

    /** Waits until the current page has this title and shows this text. */
    public static void waitForPage(AppDriver app, final BaseMeatActivity main, final String title,
            final String text) throws Exception {
        // The page's view is checked first because shows searches it and would fail on null. The
        // title check stops an older page that shows the same text from passing.
        boolean shown = app.run(() -> main.getCurrentPage() != null && main.getCurrentPage().getView() != null
                && title.equals(main.getCurrentPage().getTitle()) && shows(main, text));
        assertTrue("no " + title + " page with \"" + text + "\":\n" + ScreenDump.text(main), shown);
    }

    /** The current page (not the pages stacked under it) shows a view with this text. */
    public static boolean shows(BaseMeatActivity main, String text) {
        return AppDriver.findText(main.getCurrentPage().getView(), text) != null;
    }

    /** Taps the current page's view with this text, or its id tag, through the view that handles the tap. */
    public static void tap(BaseMeatActivity main, String textOrId) {
        // Labels often sit inside the clickable row or button, so the search climbs parents until
        // one has a click listener. It must meet such an ancestor before the top of the view tree.
        View page = main.getCurrentPage().getView();
        View v = AppDriver.findText(page, textOrId);
        v = v == null ? page.findViewWithTag(textOrId) : v;
        assertNotNull("no " + textOrId + " on:\n" + ScreenDump.text(main), v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    public static String navTitle(Activity activity) {
        return ((TextView) activity.findViewById(com.cysavio.meat.R.id.bbmeat_abs_title_text)).getText().toString();
    }

    /**
     * Back stack entries of the activity's fragment manager: the first page counts as one, and
     * each pushed page adds one.
     */
    private static int stack(BaseMeatActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    @Test
    public void eachTabLoadsItsPage() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);
        assertEquals("FLAVORS", navTitle(main));
        assertNotNull(StubServers.cms.lastRequest("/Flavors"));

        tab(main, 2);
        waitForPage(app, main, "FIND", "Find a Bravara near you");
        // FIND replaces FLAVORS instead of stacking on it, so the count stays at one.
        assertEquals(1, stack(main));

        tab(main, 0);
        Activity home = app.follow();
        assertTrue(home instanceof CMSHomeActivity);
        assertEquals("app-release.example", StubServers.cms.lastRequest("/Home").host);
        // Tab 0 hands over to a new activity and finishes MainActivity rather than keeping it
        // below.
        assertTrue(main.isFinishing());

        tab(home, 1);
        main = (MainActivity) app.follow();
        waitForPage(app, main, "FLAVORS", "Tart");
        tab(main, 3);
        // Tab 3 starts MyCardHomeActivity. The intent is read rather than followed, and it carries
        // a JSON string under com.bb.json.
        Intent card = shadowOf(app.app).getNextStartedActivity();
        assertEquals(MyCardHomeActivity.class.getName(), card.getComponent().getClassName());
        assertNotNull(card.getStringExtra("com.bb.json"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pagesPushAppendAndTheBackKeyWalksBack() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);

        tap(main, "CURRENT FLAVORS");
        waitForPage(app, main, "NUTRITION", "Frozen yogurt, per ounce");
        assertEquals(2, stack(main));
        assertEquals("NUTRITION", navTitle(main));
        // the pushed page hides the one below it
        View pushed = ((ViewGroup) main.getCurrentPage().getView()).getChildAt(0);
        assertEquals(PixelFormat.OPAQUE, pushed.getBackground().getOpacity());

        // Load more appends rows to the same page, so the depth stays at 2 and the earlier Tart
        // row is still shown.
        tap(main, "Load more...");
        waitForPage(app, main, "NUTRITION", "Matcha Green Tea");
        assertEquals(2, stack(main));
        assertTrue(shows(main, "Tart"));

        tap(main, "Matcha Green Tea");
        waitForPage(app, main, "MATCHA GREEN TEA", "NUTRITIONAL INFO");
        assertEquals(3, stack(main));

        // Each back press pops one page, taking the depth from 3 to 2 to 1.
        main.onBackPressed();
        waitForPage(app, main, "NUTRITION", "Matcha Green Tea");
        main.onBackPressed();
        waitForPage(app, main, "FLAVORS", "Tart");
        assertEquals("FLAVORS", navTitle(main));
        assertEquals(1, stack(main));
    }

    @Test
    public void modalPageOpensInTheModalActivityAndDismisses() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);

        // The first right-hand action bar button asks for /Settings, which opens in the modal
        // activity. It is started for result with request code 1, and the modal's left button
        // finishes it with RESULT_OK.
        ViewGroup right = (ViewGroup) main.findViewById(com.cysavio.meat.R.id.bbmeat_abs_rightmenu_buttons);
        right.getChildAt(0).performClick();
        Intent next = shadowOf(app.app).peekNextStartedActivity();
        assertEquals("/Settings", next.getStringExtra("target"));
        MainModalActivity modal = (MainModalActivity) app.follow();
        waitForPage(app, modal, "SETTINGS", "TERMS & PRIVACY");
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);

        ViewGroup left = (ViewGroup) modal.findViewById(com.cysavio.meat.R.id.bbmeat_abs_leftmenu_buttons);
        left.getChildAt(0).performClick();
        assertTrue(modal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
    }

    @Test
    public void actionsUpdateReloadRunSequencesAndPopToRoot() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);
        tap(main, "CURRENT FLAVORS");
        waitForPage(app, main, "NUTRITION", "PICK A TOPPING");
        tap(main, "PICK A TOPPING");
        waitForPage(app, main, "TOPPINGS", "Pick a kind first");

        // update of a widget: the kind picked refills the topping select in place
        tap(main, "Fruit");
        waitForPage(app, main, "TOPPINGS", "Strawberries");
        assertFalse(shows(main, "Pick a kind first"));

        // reload: the page is asked again and rebuilt in place
        tap(main, "refresh");
        waitForPage(app, main, "TOPPINGS", "Pick a kind first");
        // There are two requests to /Toppings, the first load and the reload, while the depth
        // stays at 3: FLAVORS, NUTRITION and TOPPINGS.
        assertEquals(2, count("/Toppings"));
        assertEquals(3, stack(main));

        // sequence of submit and pop: the form is sent, the page leaves and the answer takes its place
        tap(main, "Candy");
        waitForPage(app, main, "TOPPINGS", "Sprinkles");
        tap(main, "Sprinkles");
        // addToCup submits the form as a POST. The recorded parameters hold the picked topping and
        // a size of M that the test never picks.
        tap(main, "addToCup");
        waitForPage(app, main, "YOUR CUP", "Your cup with toppings");
        assertEquals("POST", StubServers.cms.lastRequest("/Cup.json").method);
        assertEquals("sprinkles", StubServers.cms.lastRequest("/Cup.json").param("toppings"));
        assertEquals("M", StubServers.cms.lastRequest("/Cup.json").param("size"));
        // The answer page takes the place of the submitted one, so the depth is back to 3, not 4.
        assertEquals(3, stack(main));

        // pop-root then push: the root page stays and the pushed page goes on top of it
        main.onBackPressed();
        waitForPage(app, main, "NUTRITION", "PICK A TOPPING");
        tap(main, "PICK A TOPPING");
        waitForPage(app, main, "TOPPINGS", "Pick a kind first");
        // The depth goes from 3 to 1 on the pop and back to 2 with the push.
        tap(main, "startOver");
        waitForPage(app, main, "FLAVORS", "Tart");
        assertEquals(2, stack(main));
    }

    @Test
    public void errorStatusIsReportedAndThePageStays() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);

        // A path the stub answers with 404 ends in a toast with the status, while the page stack,
        // title and activity are untouched.
        main.sendServerRequest("/SummerMenu");
        app.run(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Request error: 404", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stack(main));
        assertEquals("FLAVORS", main.getCurrentPage().getTitle());
        assertFalse(main.isFinishing());
    }

    /**
     * Counts the stub's recorded requests whose path equals this one exactly.
     */
    private static int count(String path) {
        int n = 0;
        for (stubs.CmsServer.Request r : StubServers.cms.requests()) {
            n += r.path.equals(path) ? 1 : 0;
        }
        return n;
    }
}
