/*
 * Keeps process-wide access to Volley through a static instance set in onCreate. The request queue
 * and image loader are built lazily on first use and then reused. Server addresses come from the
 * private "settings" preferences, with the string resource as default, and are read on each call.
 * A changed setting therefore applies to the next request without rebuilding the queue.
 */
package com.qq.wallpaper.activities;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.qq.wallpaper.R;

/**
 * Holds the app's one Volley request queue and image loader. Every request goes to the server
 * that the "server_url" setting names (R.string.server_url when unset), whatever host its URL
 * names; the path and query stay.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts, which is why screens and adapters can call getInstance
        // during their own lifecycle.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public String getServerUrl() {
        return getSharedPreferences("settings", MODE_PRIVATE).getString("server_url", getString(R.string.server_url));
    }

    /**
     * The address of an image file that the server keeps.
     */
    public String getUploadUrl(String fileName) {
        return getServerUrl() + "/upload/" + fileName;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    return getServerUrl() + url.substring(url.indexOf('/', url.indexOf("//") + 2));
                }
            }));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Built on the same queue, so image fetches pass through the same host rewriting as
            // API requests.
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the cache counts entries: it holds at most 50
                // bitmaps and evicts the least recently used.
                private final LruCache<String, Bitmap> cache = new LruCache<>(50);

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
