/*
 * Plain stand-in for the RedLaser barcode SDK class RedLaserExtras (com.ebay.redlasersdk), written for this
 * project; not the real SDK, which is not available here. The licence check stays in force:
 * there is no licence here, so the scanner never reports itself ready.
 */
package com.ebay.redlasersdk;

import android.app.Activity;

public final class RedLaserExtras {

    private RedLaserExtras() {
    }

    public enum RLScannerReadyState {
        EvalModeReady,
        LicensedModeReady,
        MissingOrInvalidLicense
    }

    public static RLScannerReadyState checkReadyStatus(Activity activity) {
        return RLScannerReadyState.MissingOrInvalidLicense;
    }
}
