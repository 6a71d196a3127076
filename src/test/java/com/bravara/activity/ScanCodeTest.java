/*
 * Tests the home page's scan-to-win action from end to end. scan taps the scan target and follows
 * into the QR capture activity. It then feeds that activity a synthetic camera frame encoding the
 * code and passes the capture result back to the main activity, which queries the stub server's
 * /scanURL. The first test checks the prize text for a known code and the rejection text for an
 * unknown one. The second runs a bare scan action directly and checks that no activity is started.
 */
package com.bravara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bravara.AppDriver;
import com.bravara.zxing.CaptureActivity;
import com.cysavio.meat.ActionType;
import com.cysavio.meat.WidgetBuilder;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubs.StubServers;

/** J10: "scan to win" from the home page, through the QR scanner, to the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    @Test
    public void knownCodeShowsThePrizeAndUnknownCodeIsNotValid() throws Exception {
        AppDriver app = new AppDriver();
        Activity main = Taps.landing(app);

        scan(app, main, "BRAVARA-FREE-CUP");
        app.waitForText("A free cup of frozen yogurt is yours. Show this screen at the register.");
        assertEquals("BRAVARA-FREE-CUP", StubServers.cms.lastRequest("/scanURL").param("code"));

        scan(app, main, "BRAVARA-2013 X");
        app.waitForText("Sorry, the code BRAVARA-2013 X is not valid.");
    }

    /** Taps the scan button, shows the scanner a camera frame holding the code as a QR code, and returns its result. */
    private static void scan(AppDriver app, Activity main, String code) throws Exception {
        // Every scan starts from the landing activity, so the driver's current activity is reset
        // before the tap.
        app.current = main;
        Taps.action(app, "target", "/scanURL?code=").performClick();
        CaptureActivity capture = (CaptureActivity) app.follow();
        assertEquals("QR_CODE_MODE", capture.getIntent().getStringExtra("SCAN_MODE"));

        int size = 240;
        // The encoder fills a 240 by 240 bit matrix, with true marking a dark module.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter size, so
        // 240x240 needs 57600 + 28800 = 86400 bytes.
        byte[] nv21 = new byte[size * size * 3 / 2];
        // Chroma 128 is neutral, so the frame is grey-scale; the luma plane is overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark modules get luma 16 and light ones 235, the black and white of
                // limited-range video, laid out row by row.
                nv21[y * size + x] = (byte) (qr.get(x, y) ? 16 : 235);
            }
        }
        byte[] blank = new byte[nv21.length];
        // An all-zero frame holds no code, so handleFrame reports no decode; only the real frame
        // decodes and finishes the scanner.
        assertFalse(capture.handleFrame(blank, size, size));
        assertTrue(capture.handleFrame(nv21, size, size));
        assertTrue(capture.isFinishing());

        ShadowActivity shadow = shadowOf(capture);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("QR_CODE", shadow.getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        app.current = main;
        // main receives the capture's intent, result code and data as if the scanner had returned
        // to it, which is what leads to the /scanURL request the test checks.
        shadowOf(main).receiveResult(capture.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void genericScanActionStopsAtTheScannerLicenceCheck() throws Exception {
        AppDriver app = new AppDriver();
        Activity main = Taps.landing(app);
        // Builds a scan action from bare JSON options and runs it on the main activity, bypassing
        // the page's buttons.
        ActionType.executeAction(WidgetBuilder.processActionOptions(
                new JsonParser().parse("{\"type\": \"scan\"}").getAsJsonObject()), (MainActivity) main);
        // No activity is started, so the scanner is not opened for this action.
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }
}
