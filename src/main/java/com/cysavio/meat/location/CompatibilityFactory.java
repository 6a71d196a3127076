package com.cysavio.meat.location;

import android.os.Build;
import android.os.StrictMode;

/**
 * Hands out the platform-dependent helpers of the location package.
 */
public class CompatibilityFactory {

    private CompatibilityFactory() {}

    /**
     * Returns null before Gingerbread, where android.os.StrictMode does not exist.
     */
    public static IStrictMode getStrictMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return null;
        }
        return new IStrictMode() {
            @Override
            public void enableStrictMode() {
                // Violations are only logged, nothing is killed.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
            }
        };
    }
}
