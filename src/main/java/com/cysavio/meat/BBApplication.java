/*
 * Sets up process-wide services when the application starts: strict mode when the bbmeat_debug
 * resource is true, a default cookie manager that accepts every cookie for java.net connections,
 * and an HTTP response cache installed from a background thread.
 */
package com.cysavio.meat;

import android.app.Application;
import android.os.Build;

import com.cysavio.meat.location.CompatibilityFactory;
import com.cysavio.meat.location.IStrictMode;
import com.cysavio.toolkit.util.BBLog;
import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import roboguice.util.Ln;

public class BBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BBLog.d("BBApplication onCreate");
        
        // Enable strict mode in debug builds
        IStrictMode strictMode = CompatibilityFactory.getStrictMode();
        // CompatibilityFactory may return null, in which case strict mode stays off even in debug
        // builds.
        if (getResources().getBoolean(R.bool.bbmeat_debug) && strictMode != null)
            strictMode.enableStrictMode();

        // set global cookie handler
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // Installing the cache works with files under the cache directory, so it runs on its own
        // thread and onCreate returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                enableHttpResponseCache();
            }
        }.start();
    }

    
    private void enableHttpResponseCache() {
        // 10 * 1024 * 1024 = 10,485,760 bytes, kept in the "http" folder of the cache directory.
        long httpCacheSize = AppConstants.DEFAULT_HTTP_CACHE_MB * 1024 * 1024;
        File httpCacheDir = new File(getCacheDir(), "http");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                BBLog.d("Installing default android.net.http.HttpResponseCache");
                // The platform cache class is reached by reflection; any failure there falls back
                // to the bundled backport, and if that also fails it is only logged and no cache
                // is installed.
                Class.forName("android.net.http.HttpResponseCache")
                        .getMethod("install", File.class, long.class)
                        .invoke(null, httpCacheDir, httpCacheSize);
            } catch (Exception httpResponseCacheNotAvailable) {
                Ln.d(httpResponseCacheNotAvailable, "android.net.http.HttpResponseCache failed to install. Using com.integralblue.httpresponsecache.HttpResponseCache.");
                try {
                    HttpResponseCache.install(httpCacheDir, httpCacheSize);
                } catch (Exception httpResponseCacheNotAvailable2) {
                    Ln.e(httpResponseCacheNotAvailable2, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache");
                }
            }
        } else {
            try {
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (Exception e) {
                Ln.e(e, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache");
    
            }
        }
    }

}
