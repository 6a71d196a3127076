/*
 * Checks that starring a flavor and a store keeps them starred after the app starts again with a
 * new AppDriver, that starred items move to the top of their lists, and that a second tap removes
 * the star. The page helpers come from BrowsePagesTest. rows and starred both walk the current
 * page's view tree through collect; starred keeps only names whose star is visible.
 */
package com.bravara.widgets;

import static com.bravara.activity.BrowsePagesTest.openFlavorsTab;
import static com.bravara.activity.BrowsePagesTest.tab;
import static com.bravara.activity.BrowsePagesTest.tap;
import static com.bravara.activity.BrowsePagesTest.waitForPage;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void starredFlavorAndStoreSurviveARestartAndListFirst() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);
        // Before anything is starred, Dark Chocolate heads the flavor list.
        assertEquals("Dark Chocolate", rows(main).get(0));

        tap(main, "Strawberry Banana");
        waitForPage(app, main, "STRAWBERRY BANANA", "NUTRITIONAL INFO");
        // The favoriteFlavor button on the flavor page stars Strawberry Banana.
        main.getCurrentPage().getView().findViewById(R.id.favoriteFlavor).performClick();

        // Tab 2 is the store finder, whose FIND page search waits for.
        tab(main, 2);
        search(app, main);
        // Before any store is starred, the search lists Irvine Spectrum first.
        assertEquals("Irvine Spectrum", rows(main).get(0));
        tap(main, "Tustin Market Place");
        waitForPage(app, main, "TUSTIN MARKET PLACE", "(714) 555-0114");
        main.getCurrentPage().getView().findViewById(R.id.favoriteStore).performClick();

        // a new start of the app reads the stars back from the preferences
        app = new AppDriver();
        main = openFlavorsTab(app);
        // Starring moves Strawberry Banana above Dark Chocolate, which had led the list before.
        assertEquals("Strawberry Banana", rows(main).get(0));
        assertEquals("Dark Chocolate", rows(main).get(1));
        // Only the starred flavor has a visible star.
        assertEquals("[Strawberry Banana]", starred(main).toString());

        tab(main, 2);
        search(app, main);
        assertEquals("Tustin Market Place", rows(main).get(0));
        assertEquals("Irvine Spectrum", rows(main).get(1));
        // The store star survived the restart as well, and it moves Tustin Market Place to the
        // top.
        assertEquals("[Tustin Market Place]", starred(main).toString());

        // a second tap takes the star off again
        tap(main, "Tustin Market Place");
        waitForPage(app, main, "TUSTIN MARKET PLACE", "(714) 555-0114");
        main.getCurrentPage().getView().findViewById(R.id.favoriteStore).performClick();
        // After the star is taken off, back and a new search rebuild the list, and Irvine Spectrum
        // leads again.
        main.onBackPressed();
        search(app, main);
        assertEquals("Irvine Spectrum", rows(main).get(0));
    }

    private static void search(AppDriver app, MainActivity main) throws Exception {
        waitForPage(app, main, "FIND", "Find a Bravara near you");
        EditText field = (EditText) main.getCurrentPage().getView().findViewById(R.id.search_field);
        // The search uses zip 92618, and the results count as loaded once "Newport Coast" is
        // shown.
        field.setText("92618");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForPage(app, main, "FIND", "Newport Coast");
    }

    /** Names of the list rows on the current page, top to bottom. */
    private static List<String> rows(MainActivity main) {
        List<String> names = new ArrayList<String>();
        collect(main.getCurrentPage().getView(), names, false);
        return names;
    }

    private static List<String> starred(MainActivity main) {
        List<String> names = new ArrayList<String>();
        collect(main.getCurrentPage().getView(), names, true);
        return names;
    }

    private static void collect(View view, List<String> names, boolean starredOnly) {
        // A name view's star is the visitedImage under the same parent. A name view is not
        // searched further, and any other group is searched child by child, top to bottom.
        if (view.getId() == R.id.name) {
            View star = ((View) view.getParent()).findViewById(R.id.visitedImage);
            // When starredOnly is false the star view is never read, so rows also works for rows
            // that have no star.
            if (!starredOnly || star.getVisibility() == View.VISIBLE) {
                names.add(((TextView) view).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names, starredOnly);
            }
        }
    }
}
