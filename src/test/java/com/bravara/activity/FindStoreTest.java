/*
 * Robolectric tests of store finding from the home screen's third tab. Each test opens
 * MainActivity on that tab with a maps package installed, then searches by ZIP through the search
 * field or by the device position through the compass and near-me buttons. The tests check the
 * requests the stub server records, the store rows, the map markers and the intents of the store
 * detail. Pages are stacked in main_frame, so page, storeNames and firstButton all read its last
 * child, and search records the children before submitting so it can tell a new page from the old.
 * The location tests depend on the answer to the permission dialog being kept between clicks.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.ScreenDump;
import com.cysavio.meat.components.BBImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.CmsServer;
import stubs.StubServers;

/** Finding a store from the FIND tab: search by ZIP, "use my location", the map and the store detail. */
@RunWith(RobolectricTestRunner.class)
public class FindStoreTest {

    /**
     * Text of the results page when a ZIP has no store; search waits for it to know the empty page
     * has arrived.
     */
    private static final String NO_STORE = "Bravara is not currently in your area. Check back often to see when we have a store near you.";

    /**
     * Built in the constructor, and JUnit makes a new instance for each test method, so every test
     * gets its own driver.
     */
    private final AppDriver app;

    public FindStoreTest() throws Exception {
        app = new AppDriver();
    }

    @Test
    public void zipSearchListsTheStoresNearThatZipNearestFirstOnListAndMap() throws Exception {
        MainActivity find = openFindTab();

        search("92618", "Irvine Spectrum");
        // The typed ZIP reaches the server unchanged as the location parameter of the FindResults
        // request.
        assertEquals("92618", StubServers.cms.lastRequest("/FindResults").param("location"));
        List<String> irvine = Arrays.asList("Irvine Spectrum", "Newport Coast", "Tustin Market Place");
        assertEquals(irvine, storeNames(find));
        // findText returns the name's TextView; its parent is the row holding the rating value,
        // flavor mark and row image views.
        View tustin = (View) AppDriver.findText(page(find), "Tustin Market Place").getParent();
        assertEquals("6.7", ((TextView) tustin.findViewById(R.id.rating_value)).getText().toString());
        assertEquals(View.VISIBLE, tustin.findViewById(R.id.flavor_mark).getVisibility());
        View irvineRow = (View) AppDriver.findText(page(find), "Irvine Spectrum").getParent();
        assertEquals(View.VISIBLE, irvineRow.findViewById(R.id.yl_row_image).getVisibility());
        // The markers carry the same titles in the same order as the list rows.
        assertEquals(irvine, markerTitles(map(find)));

        search("90012", "Downtown LA");
        List<String> la = Arrays.asList("Downtown LA", "Pasadena Old Town");
        assertEquals(la, storeNames(find));
        assertEquals(la, markerTitles(map(find)));

        // A ZIP with no store still replaces the page; markerTitles skips untitled markers, so the
        // empty marker list only rules out titled ones.
        search("10001", NO_STORE);
        assertEquals(new ArrayList<String>(), storeNames(find));
        assertEquals(new ArrayList<String>(), markerTitles(map(find)));
    }

    @Test
    public void useMyLocationAsksOnceThenSearchesTheZipOfThePosition() throws Exception {
        MainActivity find = openFindTab();
        LocationManager locations = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated before the click so the app's position request gets 33.62, -117.87.
        shadowOf(locations).simulateLocation(fix(33.62, -117.87));

        find.findViewById(R.id.compass).performClick();
        app.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow the app to use your current location to find stores near you?",
                shadowOf(ask).getMessage().toString());
        // While the dialog is open nothing has gone to the geocoder yet.
        assertNull(StubServers.cms.lastRequest("/maps/api/geocode/json"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitForText("Newport Coast");
        // The geocode request is recorded by the same stub with its host, here the maps API host,
        // and its latlng parameter joins latitude and longitude with a comma.
        CmsServer.Request geocode = StubServers.cms.lastRequest("/maps/api/geocode/json");
        assertEquals("maps.googleapis.com", geocode.host);
        assertEquals("33.62,-117.87", geocode.param("latlng"));
        // The stub geocoder's answer for that point, 92660, is then searched like a typed ZIP,
        // which puts Newport Coast first.
        assertEquals("92660", StubServers.cms.lastRequest("/FindResults").param("location"));
        assertEquals(Arrays.asList("Newport Coast", "Irvine Spectrum", "Tustin Market Place"), storeNames(find));
        // hasMarkerAt compares coordinates with ==, so it only matches a marker placed at exactly
        // the simulated values.
        assertTrue("the map shows where the user is", hasMarkerAt(map(find), 33.62, -117.87));

        // The answer is kept: "near me" looks the position up without asking again.
        shadowOf(locations).simulateLocation(fix(34.05, -118.25));
        // Clearing the recorded dialogs lets the null check below prove that no second dialog
        // opened.
        ShadowDialog.reset();
        firstButton(find).performClick();
        app.waitForText("Downtown LA");
        assertNotNull(StubServers.cms.lastRequest("/FindNearMe"));
        assertNull(ShadowDialog.getLatestDialog());
        // The new fix at 34.05, -118.25 turns into 90012 and gives the two LA stores.
        assertEquals("90012", StubServers.cms.lastRequest("/FindResults").param("location"));
        assertEquals(Arrays.asList("Downtown LA", "Pasadena Old Town"), storeNames(find));
    }

    @Test
    public void declinedLocationIsKeptAndThePositionIsNeverLookedUp() throws Exception {
        MainActivity find = openFindTab();
        find.findViewById(R.id.compass).performClick();
        app.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();

        ShadowDialog.reset();
        find.findViewById(R.id.compass).performClick();
        app.settle();
        // With the refusal kept, the second compass click opens no dialog and sends neither the
        // geocode nor the search request.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(StubServers.cms.lastRequest("/maps/api/geocode/json"));
        assertNull(StubServers.cms.lastRequest("/FindResults"));
    }

    @Test
    public void storeDetailDialsDirectsAndStarsTheStoreAsFavourite() throws Exception {
        MainActivity find = openFindTab();
        search("92780", "Tustin Market Place");
        // From 92780 the order is Tustin, Irvine, Newport; the favourite check at the end compares
        // against this order.
        assertEquals(Arrays.asList("Tustin Market Place", "Irvine Spectrum", "Newport Coast"), storeNames(find));

        ((View) AppDriver.findText(page(find), "Newport Coast").getParent()).performClick();
        app.waitForText("21157 Newport Coast Dr, Newport Beach, CA 92660");
        app.waitForText("10am - 10pm daily");
        // The phone text opens the dialer with digits only: "(949) 555-0115" becomes
        // tel:9495550115.
        app.waitForText("(949) 555-0115").performClick();
        Intent dial = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9495550115", dial.getDataString());

        find.findViewById(R.id.get_directions).performClick();
        Intent directions = shadowOf(app.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions use a google.navigation URI with the full address as its query.
        assertEquals("google.navigation:q=21157 Newport Coast Dr, Newport Beach, CA 92660", directions.getDataString());

        // After the star and the back press, the same 92780 search puts Newport Coast first, ahead
        // of nearer stores, and shows its visitedImage view.
        find.findViewById(R.id.favoriteStore).performClick();
        find.onBackPressed();
        app.settle();
        search("92780", "Tustin Market Place");
        assertEquals(Arrays.asList("Newport Coast", "Tustin Market Place", "Irvine Spectrum"), storeNames(find));
        View newport = (View) AppDriver.findText(page(find), "Newport Coast").getParent();
        assertEquals(View.VISIBLE, newport.findViewById(R.id.visitedImage).getVisibility());
    }

    /** Launches the app on a device with Google Maps and taps the FIND tab of the home screen. */
    private MainActivity openFindTab() throws Exception {
        // The shadow package manager then lists the maps package as installed.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.app.getPackageManager()).installPackage(maps);
        app.start(LaunchActivity.class);
        // Two follows pass the launch screen to the home screen, whose tab bar child at index 2 is
        // FIND.
        app.follow();
        app.follow();
        ((ViewGroup) app.current.findViewById(R.id.bbmeat_ios_menu)).getChildAt(2).performClick();
        MainActivity find = (MainActivity) app.follow();
        app.waitForText("Find a Bravara near you");
        return find;
    }

    /** Types the ZIP into the search field, submits it from the keyboard and waits for the new page. */
    private void search(String zip, final String shown) throws Exception {
        final MainActivity find = (MainActivity) app.current;
        // Children of the frame before the submit: the wait ends only when the top page is a view
        // not among them and shows the expected text, so text on the old page can't end it early.
        final List<View> before = new ArrayList<View>();
        ViewGroup frame = (ViewGroup) find.findViewById(R.id.main_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            before.add(frame.getChildAt(i));
        }
        EditText field = (EditText) find.findViewById(R.id.search_field);
        field.setText(zip);
        // Submits the field as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        boolean shownNow = app.run(new Callable<Boolean>() {
            public Boolean call() {
                return !before.contains(page(find)) && AppDriver.findText(page(find), shown) != null;
            }
        });
        // On failure the screen dump shows what was displayed instead.
        assertTrue("no \"" + shown + "\" on:\n" + ScreenDump.text(find), shownNow);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the fix a current timestamp rather than leaving its time at zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The page on top: pushed pages are added over the ones below. */
    private static ViewGroup page(MainActivity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.main_frame);
        // The last child is the page pushed most recently.
        return (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
    }

    /** The store names of the rows shown, top to bottom. */
    private static List<String> storeNames(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        collect(page(activity), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // A view that is not visible is skipped with all its children, so rows on hidden pages are
        // not counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with the name id is taken as a row's name; the depth-first walk gives the
        // rows in tree order.
        if (view.getId() == R.id.name && view instanceof TextView) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /** The first button of the page (on the FIND page: "near me"). */
    private static View firstButton(MainActivity activity) {
        List<View> buttons = new ArrayList<View>();
        // getTouchables lists the page's touchable views in tree order, and the first BBImageView
        // among them is returned.
        for (View v : page(activity).getTouchables()) {
            if (v instanceof BBImageView) {
                buttons.add(v);
            }
        }
        // The assertion message dumps the screen when the page has no such button.
        assertTrue(ScreenDump.text(activity), buttons.size() > 0);
        return buttons.get(0);
    }

    /** The map of the page shown, once the map widget has filled it. */
    private GoogleMap map(MainActivity activity) throws Exception {
        // Runs the main looper's work due in the next five seconds so delayed map setup is done
        // before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_id);
        // Fails with a plain assertion, instead of a later NullPointerException, when the fragment
        // has no map.
        assertNotNull(fragment.getMap());
        return fragment.getMap();
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        // Markers are read from the map's markers list in order; those with no title are skipped.
        for (MarkerOptions marker : map.markers) {
            if (marker.getTitle() != null) {
                titles.add(marker.getTitle());
            }
        }
        return titles;
    }

    private static boolean hasMarkerAt(GoogleMap map, double latitude, double longitude) {
        for (MarkerOptions marker : map.markers) {
            // Coordinates must match exactly; no tolerance is allowed.
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return true;
            }
        }
        return false;
    }
}
