/*
 * Robolectric tests of the promo home screens. Each screen is started with the served app menu in
 * its intent. A test taps a ViewPager slide or a link, follows the activity it starts, and checks
 * the screen type, the CMS request and that the find tab is selected. One test recreates the
 * slider screen to check that its slide still works.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bravara.AppDriver;
import com.bravara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PromoHomesTest {

    @Test
    public void sliderHomesSlideOpensTheFindTab() throws Exception {
        AppDriver app = new AppDriver();
        Activity slider = start(app, NativeSliderActivity.class);
        ViewPager pager = (ViewPager) slider.findViewById(R.id.get_real_pager);
        // past the season's last date only the home slide is left
        assertEquals(1, pager.getAdapter().getCount());

        // Clicks the first child view of the slide at index 0.
        tapSlide(pager, 0);
        Activity main = app.follow();
        assertTrue(main instanceof MainActivity);
        app.waitForText("FIND");
        // The home slide asks the CMS for the find page without a flavor_id parameter.
        assertEquals(null, StubServers.cms.lastRequest("/FindHome").param("flavor_id"));
        assertOnFindTab(main);
    }

    @Test
    public void getRealSlideOpensItsFlavorOnTheFindTabAndLearnMoreTheDetails() throws Exception {
        AppDriver app = new AppDriver();
        Activity home = start(app, GetRealHomeActivity.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.get_real_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // after 9 June 2014 the slides are the third and fourth flavors
        tapSlide(pager, 0);
        // peekNextStartedActivity leaves the intent in the queue, so follow can still take it
        // below.
        Intent find = shadowOf(app.app).peekNextStartedActivity();
        assertTrue(find.getBooleanExtra("com.bb.popstack", false));
        Activity main = app.follow();
        app.waitForText("FIND");
        // This time the find page request carries the tapped slide's flavor_id.
        assertEquals("3936", StubServers.cms.lastRequest("/FindHome").param("flavor_id"));
        assertOnFindTab(main);

        // The home screen is still held, so its view can be clicked after the main screen has been
        // followed.
        home.findViewById(R.id.advantage).performClick();
        Activity details = app.follow();
        assertTrue(details instanceof GetRealDetailsActivity);
        app.waitForText("DETAILS");
    }

    @Test
    public void sliderHomeKeepsItsSlideWhenRecreated() throws Exception {
        AppDriver app = new AppDriver();
        start(app, NativeSliderActivity.class);
        // recreate returns the new instance, and the pager is read from it, not from the first
        // one.
        Activity slider = app.recreate();
        app.settle();
        tapSlide((ViewPager) slider.findViewById(R.id.get_real_pager), 0);
        assertOnFindTab(app.follow());
    }

    @Test
    public void promoFiveOpensTheFanChoicePage() throws Exception {
        AppDriver app = new AppDriver();
        start(app, PromoFiveHomeActivity.class);
        app.waitForText("Fan Choice Awards").performClick();

        Activity web = app.follow();
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://www.frozen-treats.example/fanchoiceawards/?mobile=1",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Started as an intent would start it, with the served app menu for its tab bar. */
    private static Activity start(AppDriver app, Class<? extends Activity> home) throws Exception {
        Intent intent = new Intent(app.app, home);
        // The menu JSON comes from another test class and is passed under the key the screens read
        // for their tab bar.
        intent.putExtra("com.bb.json", FlavorQuestStampsTest.menu());
        Activity activity = app.start(home, intent);
        // Lets the screen finish loading before the caller looks at its views.
        app.settle();
        return activity;
    }

    /**
     * Takes the pager's child view at that index and clicks that view's first child.
     */
    private static void tapSlide(ViewPager pager, int page) {
        ((ViewGroup) pager.getChildAt(page)).getChildAt(0).performClick();
    }

    private static void assertOnFindTab(Activity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.bbmeat_ios_menu);
        // The tab bar's third image must be built from the selected find drawable resource.
        assertEquals(R.drawable.tab_find_selected,
                shadowOf(((ImageView) tabs.getChildAt(2)).getDrawable()).getCreatedFromResId());
    }
}
