/*
 * Plain stand-in for the RedLaser barcode SDK class BarcodeScanActivity (com.ebay.redlasersdk), written for this
 * project; not the real SDK, which is not available here. There is no camera scanner here:
 * the activity keeps its settings, finds no barcode and, when done, finishes without a result.
 */
package com.ebay.redlasersdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BarcodeScanActivity extends Activity {

    /** The symbologies the scanner looks for. */
    public final BarcodeTypes enabledTypes = new BarcodeTypes();

    private boolean mTorch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("orientationPortrait".equals(getOrientationSetting())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** "orientationPortrait" fixes the scanner to portrait; null leaves the device's choice. */
    public String getOrientationSetting() {
        return null;
    }

    /** Ends scanning; no barcode was found, so the activity finishes as cancelled. */
    protected void doneScanning() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean isTorchAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean getTorch() {
        return mTorch;
    }

    public void setTorch(boolean on) {
        mTorch = on && isTorchAvailable();
    }

    /** Called on a camera error; the stand-in has no camera and never calls it. */
    protected void onError(int error) {
    }

    /** Called with the scan progress; the stand-in never scans and never calls it. */
    protected void onScanStatusUpdate(Map<String, Object> scanStatus) {
    }

    public static class BarcodeTypes {
        private final Set<String> mEnabled = new HashSet<String>();

        public boolean isEnabled(String type) {
            return mEnabled.contains(type);
        }

        private void set(String type, boolean enabled) {
            if (enabled) {
                mEnabled.add(type);
            } else {
                mEnabled.remove(type);
            }
        }

        public void setUpce(boolean enabled) { set("UPCE", enabled); }
        public void setCode128(boolean enabled) { set("CODE128", enabled); }
        public void setQRCode(boolean enabled) { set("QRCODE", enabled); }
        public void setEan2(boolean enabled) { set("EAN2", enabled); }
        public void setEan5(boolean enabled) { set("EAN5", enabled); }
        public void setEan8(boolean enabled) { set("EAN8", enabled); }
        public void setEan13(boolean enabled) { set("EAN13", enabled); }
        public void setCode39(boolean enabled) { set("CODE39", enabled); }
        public void setCode93(boolean enabled) { set("CODE93", enabled); }
        public void setDataMatrix(boolean enabled) { set("DATAMATRIX", enabled); }
        public void setITF(boolean enabled) { set("ITF", enabled); }
        public void setRSS14(boolean enabled) { set("RSS14", enabled); }
        public void setSticky(boolean enabled) { set("STICKY", enabled); }
        public void setCodabar(boolean enabled) { set("CODABAR", enabled); }
    }
}
