/*
 * Drives the app under Robolectric to the flavors-of-the-world page and checks the countries map
 * and the country list against the stub servers. openCountriesMap signs in, launches the app and
 * opens the page through the home carousel, and it is public so other tests can reach the page the
 * same way. pinchImage finds the map view in the page, and tap turns a point of the half-size map
 * bitmap into a touch on that view. Each tap or row click is judged by the promo page text and by
 * the parameters of the last /PromoFlavor.json request the CMS stub received.
 */
package com.bravara.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.activity.LaunchActivity;
import com.bravara.activity.MainActivity;
import com.bravara.model.DaileyAccountManager;
import com.bravara.utils.PinchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CmsServer;
import stubs.StubServers;

/** The "flavors of the world" page: the countries map with its pins, the country list and the passport promo. */
@RunWith(RobolectricTestRunner.class)
public class CountriesMapTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own AppDriver.
     */
    private final AppDriver app;

    public CountriesMapTest() throws Exception {
        app = new AppDriver();
    }

    @Test
    public void pinsMarkTheVisitedCountriesAndATapRequestsThatCountrysPromo() throws Exception {
        MainActivity main = openCountriesMap(app, "ann@example.com", "frozen1");
        // The visit count "3" matches the three pins checked below.
        assertNotNull(AppDriver.findText(main.findViewById(R.id.countries_visit_number), "3"));

        // The map is decoded at half size; ann visited Brazil (700,820), Japan (1700,400) and Mexico (420,520).
        PinchImageView map = pinchImage(main.findViewById(R.id.main_frame));
        // The shadow bitmap describes the drawing calls made on it, so counting "drawable/pin"
        // markers counts the pins drawn.
        String drawn = shadowOf(((BitmapDrawable) map.getDrawable()).getBitmap()).getDescription();
        // Splitting on the marker gives one more piece than there are markers when text follows
        // the last one, so three pins give four pieces and the count 3.
        assertEquals(drawn, 3, drawn.split("drawable/pin").length - 1);
        // Each point is halved for the half-size bitmap: Brazil (700,820) becomes (350,410), Japan
        // (1700,400) becomes (850,200) and Mexico (420,520) becomes (210,260).
        assertTrue(drawn, drawn.contains("at (350,410)") && drawn.contains("at (850,200)") && drawn.contains("at (210,260)"));

        // (860,210) lies 10 pixels right of and below Japan's pin at (850,200), so the tap lands
        // on that pin.
        tap(map, 860, 210);
        app.waitForText("Matcha from Japan");
        app.waitForText("This stamp is in your passport.");
        // The promo request carries the tapped country's name, id, flavor and image path.
        CmsServer.Request promo = StubServers.cms.lastRequest("/PromoFlavor.json");
        assertEquals("Japan", promo.param("country"));
        assertEquals("2", promo.param("countryID"));
        assertEquals("Matcha", promo.param("flavor"));
        assertEquals("img/countries/jp.png", promo.param("countryImage"));

        // An unvisited country has no pin; its box lies below right of its point (1040,360).
        main.onBackPressed();
        // Back has returned to the same map view. Italy's point (1040,360) halves to (520,180),
        // and the tap at (558,247) falls inside the box that lies below and to the right of it.
        tap(map, 520 + 18 + 20, 180 + 47 + 20);
        app.waitForText("Stracciatella from Italy");
        app.waitForText("Try it to add this stamp to your passport.");
        // Italy's id 3 shows that the box tap picked Italy and not a visited country.
        assertEquals("3", StubServers.cms.lastRequest("/PromoFlavor.json").param("countryID"));
    }

    @Test
    public void countryRowsListVisitedCountriesFirstWithACheckAndOpenTheirTargets() throws Exception {
        MainActivity main = openCountriesMap(app, "ann@example.com", "frozen1");
        List<String> rows = new ArrayList<String>();
        List<Boolean> checked = new ArrayList<Boolean>();
        // Two parents up from the "Brazil: Mango" text is the list that holds all the rows.
        ViewGroup list = (ViewGroup) AppDriver.findText(main.findViewById(R.id.main_frame), "Brazil: Mango").getParent().getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.countryName);
            // Children without a countryName view are skipped, so only country rows are collected.
            if (name != null) {
                rows.add(name.getText().toString());
                // A row counts as checked when its visitedImage has a drawable, not by the image's
                // visibility.
                checked.add(((ImageView) list.getChildAt(i).findViewById(R.id.visitedImage)).getDrawable() != null);
            }
        }
        // The three visited countries come first, in the same order as the pins, and the two
        // unvisited ones follow.
        assertEquals(Arrays.asList("Brazil: Mango", "Japan: Matcha", "Mexico: Tres Leches", "Italy: Stracciatella",
                "Australia: Pavlova"), rows);
        assertEquals(Arrays.asList(true, true, true, false, false), checked);

        ((View) AppDriver.findText(list, "Australia: Pavlova").getParent()).performClick();
        // Clicking the row itself opens the same promo page as a map tap, with Australia's id 5.
        app.waitForText("Pavlova from Australia");
        assertEquals("5", StubServers.cms.lastRequest("/PromoFlavor.json").param("countryID"));
    }

    /**
     * Signs the web account in as the My Card login does, launches the app and taps the home
     * carousel's "flavors of the world" slide.
     */
    public static MainActivity openCountriesMap(AppDriver app, String email, String password) throws Exception {
        // Asserting the sign-in makes a failed web sign-in stop the test here rather than at a
        // later screen.
        assertTrue(DaileyAccountManager.getInstance().signIn(app.app, email, password));
        app.start(LaunchActivity.class);
        // Each follow moves the driver to the next started activity, which is why follow's result
        // at the end can be cast to MainActivity.
        app.follow();
        app.follow();
        app.settle();
        ViewPager pager = (ViewPager) app.current.findViewById(R.id.pager);
        // Slide 2 of the carousel is the flavors-of-the-world slide, which the link argument
        // checked below confirms.
        pager.setCurrentItem(2);
        app.settle();
        Fragment slide = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals("/CountriesMap", slide.getArguments().getString("link"));
        ((ViewGroup) slide.getView()).getChildAt(0).performClick();
        // Clicking the slide's first child opens the page in a new MainActivity.
        MainActivity main = (MainActivity) app.follow();
        app.waitForText("FLAVORS OF THE WORLD");
        // Opening the map sends no promo request, so the requests checked in the tests come from
        // the taps and row clicks.
        assertNull(StubServers.cms.lastRequest("/PromoFlavor.json"));
        return main;
    }

    /**
     * Searches the view tree depth first and returns the first PinchImageView it finds, or null
     * when there is none.
     */
    private static PinchImageView pinchImage(View view) {
        if (view instanceof PinchImageView) {
            return (PinchImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PinchImageView found = pinchImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up on the point of the (half-size) map bitmap, as the map is shown. */
    private static void tap(PinchImageView map, float x, float y) {
        // A bitmap point maps to the view by the map's scale plus its translation; at scale 1 and
        // no translation, (860,210) stays (860,210).
        float viewX = x * map.getScaleX() + map.getTranslateX();
        float viewY = y * map.getScaleY() + map.getTranslateY();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        // Both events share one down time, and the up follows 50 ms after the down, so the map
        // receives a short tap at one point.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
    }
}
