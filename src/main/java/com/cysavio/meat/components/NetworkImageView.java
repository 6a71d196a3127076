package com.cysavio.meat.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Volley's NetworkImageView plus one ImageLoader shared by the whole application.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    /**
     * Decoded bitmaps kept in memory, in kilobytes: an eighth of the heap.
     */
    private static final int CACHE_SIZE_KB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static ImageLoader imageLoader;
    private static Context loaderApplication;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Created on the first call over the application context, so any context may be passed and
     * every caller of the application gets the same loader, request queue and bitmap cache.
     */
    public static synchronized ImageLoader defaultImageLoader(Context context) {
        if (imageLoader == null || loaderApplication != context.getApplicationContext()) {
            loaderApplication = context.getApplicationContext();
            RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE_KB) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
