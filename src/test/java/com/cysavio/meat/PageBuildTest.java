/*
 * Checks how MainActivity builds pages served by the CMS stub. Served pages must show their title,
 * texts and images, and the request must carry the expected Accept header. Forms must send their
 * fields by POST, and the search field must send its text as a GET query. Back on the root page
 * must ask before exiting. Page helpers come from BrowsePagesTest. imagesShown and countImages
 * walk a page's view tree to find image views that have no picture.
 */
package com.cysavio.meat;

import static com.bravara.activity.BrowsePagesTest.navTitle;
import static com.bravara.activity.BrowsePagesTest.openFlavorsTab;
import static com.bravara.activity.BrowsePagesTest.shows;
import static com.bravara.activity.BrowsePagesTest.tab;
import static com.bravara.activity.BrowsePagesTest.tap;
import static com.bravara.activity.BrowsePagesTest.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravara.AppDriver;
import com.bravara.ScreenDump;
import com.bravara.activity.MainActivity;
import com.cysavio.meat.components.BBImageView;
import com.cysavio.meat.fragments.AppExitDialogFragment;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CmsServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PageBuildTest {

    @Test
    public void servedPagesAreBuiltIntoPageFragmentsShowingTheirTextsAndImages() throws Exception {
        AppDriver app = new AppDriver();
        final MainActivity main = openFlavorsTab(app);
        // Each row holds the path, the navigation title, the text to wait for and then the further
        // texts the page must show.
        String[][] pages = {
            {"/landing", "WELCOME", "Welcome to Bravara", "Fresh frozen yogurt, with a new flavor every week.",
                "CURRENT FLAVORS", "Build your cup", "Tell a friend"},
            {"/Nutrition", "NUTRITION", "Frozen yogurt, per ounce", "23-32 cal", "Nonfat, with live and active cultures",
                "Mango", "28 cal/oz", "Toppings", "Candy", "Load more..."},
            {"/Flavor?id=1", "TART", "Tart", "Our classic tangy tart, nonfat and full of live and active cultures.",
                "FIND THIS FLAVOR", "4.0 / 5 based on 2 reviews", "So fresh", "Good with fruit on top."},
            {"/AllStores", "ALL STORES", "Irvine Spectrum", "71 Fortune Dr, Irvine, CA 92618", "11am - 11pm daily"},
        };
        for (String[] page : pages) {
            main.sendServerRequest(page[0]);
            waitForPage(app, main, page[1], page[2]);
            // The regex drops the query, so "/Flavor?id=1" is looked up as "/Flavor" in the stub's
            // recorded requests.
            assertEquals("ios-framework/json", StubServers.cms.lastRequest(page[0].replaceAll("\\?.*", "")).header("Accept"));
            assertEquals(page[1], navTitle(main));
            // The checks start at index 3 because indexes 0 to 2 hold the path, the title and the
            // text already waited for.
            for (int i = 3; i < page.length; i++) {
                assertTrue(page[0] + " shows " + page[i], shows(main, page[i]));
            }
            final View view = main.getCurrentPage().getView();
            // The view is kept in a final variable for the lambda. On failure the message carries
            // a text dump of the screen.
            assertTrue(page[0] + " images:\n" + ScreenDump.text(main), app.run(() -> imagesShown(view)));
        }
    }

    /** Every image view of the page shows its picture. */
    private static boolean imagesShown(View view) {
        // Index 0 counts BBImageViews and index 1 counts those without a drawable. Only index 1
        // decides, so {4,0} passes, {4,1} fails and a page with no images passes.
        int[] images = {0, 0};
        countImages(view, images);
        return images[1] == 0;
    }

    private static void countImages(View view, int[] images) {
        // A BBImageView's children are not searched. Any other group is searched child by child.
        if (view instanceof BBImageView) {
            images[0]++;
            images[1] += ((ImageView) view).getDrawable() == null ? 1 : 0;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                countImages(((ViewGroup) view).getChildAt(i), images);
            }
        }
    }

    @Test
    public void formsSendTheirFieldsWithTheirMethodAndTheAnswerIsTheNextPage() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);
        main.sendServerRequest("/BuildCup");
        waitForPage(app, main, "BUILD A CUP", "Pick a size");

        View page = main.getCurrentPage().getView();
        tap(main, "Large");
        // One click on the qty control's increment button yields qty=2 in the sent fields.
        page.findViewWithTag("qty").findViewById(R.id.increment_button).performClick();
        ((CheckBox) page.findViewWithTag("toppings")).setChecked(true);
        ((EditText) page.findViewWithTag("name")).setText("Ann");
        tap(main, "cupSubmit");

        waitForPage(app, main, "YOUR CUP", "Ann's cup with toppings");
        CmsServer.Request sent = StubServers.cms.lastRequest("/Cup.json");
        assertEquals("POST", sent.method);
        // A TreeMap sorts the keys, so the expected string does not depend on the order of the
        // stub's field map.
        assertEquals("{name=Ann, qty=2, size=L, toppings=yes}", new TreeMap<String, String>(sent.fields).toString());
        assertTrue(shows(main, "$12.50"));
        assertTrue(shows(main, "$13.50"));

        // the search field sends its form by GET, the text in the query
        tab(main, 2);
        waitForPage(app, main, "FIND", "Find a Bravara near you");
        EditText search = (EditText) main.getCurrentPage().getView().findViewById(R.id.search_field);
        search.setText("Tustin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForPage(app, main, "FIND", "Tustin Market Place");
        sent = StubServers.cms.lastRequest("/FindResults");
        assertEquals("GET", sent.method);
        // The empty flavor_id is sent as well, next to the typed location.
        assertEquals("{flavor_id=, location=Tustin}", new TreeMap<String, String>(sent.query).toString());
    }

    @Test
    public void theBackKeyOnTheRootPageAsksToExit() throws Exception {
        AppDriver app = new AppDriver();
        MainActivity main = openFlavorsTab(app);

        main.onBackPressed();
        app.settle();
        // Back on the root page adds the exit dialog under the tag "appExitDialog" rather than
        // leaving.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("appExitDialog") instanceof AppExitDialogFragment);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertFalse(main.isFinishing());
        // The negative button keeps the activity, and the one back stack entry remains.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        app.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // The positive button of a second dialog finishes the activity.
        assertTrue(main.isFinishing());
    }
}
