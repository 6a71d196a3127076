/*
 * Robolectric tests of the home screen the app reaches after launch. Each test builds an
 * AppDriver, starts LaunchActivity and follows two screen changes to a CMSHomeActivity, then works
 * its views against the stub servers. The tests cover the feed request, the tab bar's tags, the
 * action bar background, the carousel's slide images and filtering, the screens opened by the
 * slide, settings and tab buttons, and the toast shown when the feed answers with an error status.
 * openHome, waitForSlides and shownSlide hold the shared steps, and tabTags is package-visible so
 * other tests can read the tab bar the same way.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.ScreenDump;
import com.bravara.activity.more.MoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CMSHomeActivityTest {

    /**
     * Prefix of every slide image URL the feed serves; the pager's URLs and the recorded image
     * request are checked against it.
     */
    private static final String IMG = "http://release-server.example/img/";

    /**
     * Set by openHome, or directly in the error test, so the helpers that call run, settle and
     * follow need one of those to have run first.
     */
    private AppDriver app;

    /** Launches the app and follows it to the home screen, as the user meets it. */
    private CMSHomeActivity openHome() throws Exception {
        app = new AppDriver();
        app.start(LaunchActivity.class);
        // The first follow leaves the launch screen and the second lands on the home screen; the
        // cast makes a changed launch flow fail right here.
        app.follow();
        return (CMSHomeActivity) app.follow();
    }

    private void waitForSlides(final CMSHomeActivity home, final int count) throws Exception {
        app.run(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's page count reaches the expected number, 3 for this feed, once the
                // filtered slides are in; the settle that follows lets their images load before
                // the caller reads them.
                return home.vViewPager.getAdapter().getCount() == count;
            }
        });
        app.settle();
    }

    /** The image view of the carousel page the user sees now. */
    private NetworkImageView shownSlide(CMSHomeActivity home) {
        ViewPager pager = home.vViewPager;
        // Asks the adapter for the fragment at the pager's current position, so the result follows
        // setCurrentItem.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The support library wraps each page's view in a frame.
        return (NetworkImageView) ((ViewGroup) page.getView()).getChildAt(0);
    }

    /** The tags of the tab bar's buttons: the titles of the menu items whose images they show. */
    static List<Object> tabTags(Activity activity) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.bbmeat_ios_menu);
        List<Object> tags = new ArrayList<Object>();
        // Tags are read in child order, so the list order is the order of the buttons in the bar.
        for (int i = 0; i < bar.getChildCount(); i++) {
            tags.add(bar.getChildAt(i).getTag());
        }
        return tags;
    }

    @Test
    public void homeShowsTheMenuTabsAndTheFeedSlidesWhichSwipeAndOpenTheirLinks() throws Exception {
        CMSHomeActivity home = openHome();
        waitForSlides(home, 3);
        assertNotNull(StubServers.cms.lastRequest("/cms/home.json"));
        assertEquals(Arrays.<Object>asList("HOME", "FLAVORS", "FIND", "MY CARD", "MORE"), tabTags(home));
        // the navigation bar's served background image takes the place of its tint once loaded
        Object actionBar = home.getWindow().getDecorView().findViewById(
                home.getResources().getIdentifier("action_bar_container", "id", "android"));
        // The container is looked up by the framework's own id name and its private mBackground
        // field is read by reflection.
        assertTrue(ReflectionHelpers.getField(actionBar, "mBackground") instanceof BitmapDrawable);

        NetworkImageView slide = shownSlide(home);
        assertEquals(IMG + "slide.png", slide.getImageURL());
        // The message carries a text dump of the screen, so a failed image load shows what was
        // there.
        assertNotNull("first slide image not loaded:\n" + ScreenDump.text(home), slide.getDrawable());

        // Moving to page 1 and settling has the pager build that page and fetch its image, which
        // the stub server then records.
        home.vViewPager.setCurrentItem(1);
        app.settle();
        slide = shownSlide(home);
        assertEquals(IMG + "slides/flavors.png", slide.getImageURL());
        assertNotNull(slide.getDrawable());
        assertNotNull(StubServers.cms.lastRequest("/img/slides/flavors.png"));

        // The click starts MainActivity with the slide's action as its target extra: "/Flavors",
        // the second entry of mActions in the filtering test.
        slide.performClick();
        Activity page = app.follow();
        assertTrue(page.getClass().getName(), page instanceof MainActivity);
        assertEquals("/Flavors", page.getIntent().getStringExtra("target"));
        app.waitForText("CURRENT FLAVORS");
    }

    @Test
    public void expiredAndNotYetStartedSlidesAreLeftOut() throws Exception {
        CMSHomeActivity home = openHome();
        waitForSlides(home, 3);
        // The feed holds five: a 2014 slide that has ended and a 2098 one not yet started are dropped.
        assertEquals(Arrays.asList(IMG + "slide.png", IMG + "slides/flavors.png", IMG + "slides/passport.png"),
                home.mImages);
        // mActions lines up with mImages: the entry at the same index belongs to the same slide.
        assertEquals(Arrays.asList("/landing", "/Flavors", "/CountriesMap"), home.mActions);
    }

    @Test
    public void settingsButtonAndCardAndMoreTabsOpenTheirScreens() throws Exception {
        CMSHomeActivity home = openHome();
        ViewGroup bar = (ViewGroup) home.findViewById(R.id.bbmeat_ios_menu);

        home.findViewById(R.id.settings_button).performClick();
        // getNextStartedActivity takes the started intents off a queue in order, so each check
        // below reads only the intent its own click started.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NativeSettingsActivity.class.getName(), next.getComponent().getClassName());

        bar.getChildAt(BaseFragmentActivity.MY_CARD_TAB_NUMBER).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(MyCardHomeActivity.class.getName(), next.getComponent().getClassName());
        // The My Card tab passes the served menu JSON, which holds the tabBar, under com.bb.json
        // and finishes the home screen; the More tab is then clicked on that finishing activity.
        assertTrue(next.getStringExtra("com.bb.json").contains("tabBar"));
        assertTrue(home.isFinishing());

        bar.getChildAt(BaseFragmentActivity.MORE_TAB_NUMBER).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("com.bb.json").contains("tabBar"));
    }

    @Test
    public void feedErrorStatusShowsTheHomeErrorToast() throws Exception {
        app = new AppDriver();
        // The failure is set before launch so the home screen's very first feed request gets
        // status 503.
        StubServers.cms.failWith("/cms/home.json", 503);
        app.start(LaunchActivity.class);
        app.follow();
        final CMSHomeActivity home = (CMSHomeActivity) app.follow();
        final String error = home.getString(R.string.home_cms_error);
        assertTrue("no error toast", app.run(new Callable<Boolean>() {
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertNotNull(StubServers.cms.lastRequest("/cms/home.json"));
        // The failed feed leaves the carousel with no pages.
        assertEquals(0, home.vViewPager.getAdapter().getCount());
    }
}
