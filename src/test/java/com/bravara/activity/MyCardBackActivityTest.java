/*
 * Checks the back of the loyalty card: the card number drawn as a Code 128 barcode that decodes to
 * the same digits, and the reward rows built from the account's reward balances. Each test first
 * clears the in-memory card account. It then reaches the back screen through the dashboard with a
 * saved login and a tap on the card image. The scan helper catches the barcode view's black
 * rectangles on a canvas and feeds them to the ZXing reader. The rows helper builds each adapter
 * row to read its title and expiry text.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravara.AppDriver;
import com.bravara.R;
import com.bravara.component.BarCodeGenerator;
import com.google.gson.JsonParser;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyCardBackActivityTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Card account state is held statically across tests, so it is cleared before each one.
        MyCardHomeActivityTest.signedOut();
    }

    /** Dashboard (saved login), then a tap on the card. */
    private Activity openCardBack(String email, String password, String balance) throws Exception {
        Activity card = MyCardDashboardTest.openDashboardWithSavedLogin(app, email, password, balance);
        card.findViewById(R.id.mycard_image).performClick();
        Activity back = app.follow();
        assertTrue(back instanceof MyCardBackActivity);
        return back;
    }

    /** Each reward row as "title | expiration text". */
    private static List<String> rows(Activity back) {
        ListView list = (ListView) back.findViewById(R.id.perk_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so every row
            // is read even though the list is never laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.perk_row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.expiration)).getText());
        }
        return rows;
    }

    /** Draws the view and reads its black bars back as one row of modules, as a scanner would. */
    private static String scan(final View barcode) throws Exception {
        // The array holds one bit per pixel column; a column is set when a black bar covers it.
        final BitArray row = new BitArray(barcode.getWidth());
        Canvas canvas = new Canvas(Bitmap.createBitmap(barcode.getWidth(), barcode.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only black, non-empty rectangles inside the view's width count as bars, and any
                // other paint colour is skipped. setRange is end-exclusive, so a rectangle from 3
                // to 5 sets bits 3 and 4.
                if (paint.getColor() == Color.BLACK && bottom > top && left >= 0 && right <= barcode.getWidth()) {
                    row.setRange((int) left, (int) right);
                }
            }
        };
        barcode.draw(canvas);
        // decodeRow reads the bits as row 0 with no hints and throws if they are not a valid Code
        // 128 symbol, which fails the test.
        return new Code128Reader().decodeRow(0, row, null).getText();
    }

    @Test
    public void cardBackShowsTheNumberAsBarcodeAndTheRewards() throws Exception {
        Activity back = openCardBack("ann@example.com", "frozen1", "$12.50");

        app.waitForText("6001000000000011");
        View barcode = ((ViewGroup) back.findViewById(R.id.barcode_section)).getChildAt(0);
        assertTrue(barcode instanceof BarCodeGenerator);
        assertEquals("6001000000000011", scan(barcode));

        List<String> rows = rows(back);
        // Ann's stub account yields six reward rows; a row with no expiration shows nothing after
        // the separator.
        assertEquals(6, rows.size());
        assertEquals("Free Yogurt | EXPIRES 12/31/2099", rows.get(0));
        assertEquals("Free Cup | ", rows.get(1));
        assertEquals("Flavor Quest 4 | EXPIRES 12/31/2099", rows.get(2));

        app.waitForText("Done").performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void rewardRowsFollowTheLastExpirationAndNameRules() throws Exception {
        // Gson's JsonParser parses leniently, so the unquoted keys and single-quoted strings here
        // are accepted.
        StubServers.loyalty.account("carol@example.com").add("rewardBalances", new JsonParser().parse("["
                + "{walletCode: 16, name: 'Free Yogurt Real Reward', balance: 3, expirations: ["
                + "  {expirationDate: '2099-01-31', amount: 1}, {expirationDate: '2099-05-31', amount: 2}]},"
                + "{walletCode: 17, balance: 1},"
                + "{walletCode: 23, name: 'Birthday Cup', balance: 1, expirations: [{expirationDate: '2099-07-04', amount: 0}]}"
                + "]"));

        Activity back = openCardBack("carol@example.com", "swirl333", "$40.00");

        List<String> rows = rows(back);
        // the last expiration gives the count and the date; no name reads "Free Yogurt"; no
        // expirations give one undated row; an amount of 0 gives none
        assertEquals(3, rows.size());
        // Wallet 16 has balance 3, but its last expiration's amount of 2 gives two rows dated
        // 05/31/2099. Wallet 17 gives the undated third row, and wallet 23's amount of 0 adds
        // none, making 3 in all.
        assertEquals("Free Yogurt | EXPIRES 05/31/2099", rows.get(0));
        assertEquals("Free Yogurt | EXPIRES 05/31/2099", rows.get(1));
        assertEquals("Free Yogurt | ", rows.get(2));
    }
}
