/*
 * Holds the app-wide Volley request queue and an animated image loader in static fields, built
 * once by init and then handed out by the two getters. init creates the queue, picks an image
 * cache by CacheType (a 50 MB disk cache, or a memory cache sized to a sixth of the app's memory
 * class), and wraps queue and cache in one ImageLoaderAnimate, so image requests share the same
 * queue and cache. init must run before either getter; until then each getter throws
 * IllegalStateException.
 */
package com.milalix.cloudhd;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.milalix.cloudhd.http.ImageLoaderAnimate;
import com.milalix.cloudhd.util.BitmapLruImageCache;
import com.milalix.cloudhd.util.DiskLruImageCache;

public class AppforoVolley {
    /**
     * Folder name handed to the disk cache; only the DISK case reads it.
     */
    private static String FOLDER_NAME = "ClouHD";
    private static RequestQueue mRequestQueue;
    private static ImageLoaderAnimate mImageLoaderAnimate;
    /**
     * Kept only so the loader can be built at the end of init; nothing else in this class reads
     * it.
     */
    private static ImageLoader.ImageCache mImageCache;

    private AppforoVolley() {
        // no instances
    }

    /**
     * Overwrites the static fields on every call, so a second call replaces the queue and loader
     * the getters return.
     */
    public static void init(Context context, CacheType cacheType) {
        mRequestQueue = Volley.newRequestQueue(context);
        switch (cacheType) {
            case DISK:
                // 50 * 1024 * 1024 = 52,428,800 bytes of disk space.
                int diskCacheSize = 50 * 1024 * 1024;
                // PNG is lossless, so Android ignores the quality argument of 100 for it.
                mImageCache = new DiskLruImageCache(context, FOLDER_NAME,
                        diskCacheSize, Bitmap.CompressFormat.PNG, 100);
                break;

            case MEMORY:
                // getMemoryClass reports the per-app heap limit in megabytes.
                int memClass = ((ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE)).getMemoryClass();

                // Use 1/6th of the available memory for this memory cache.
                int cacheSize = 1024 * 1024 * memClass / 6;
                // Example: a memory class of 48 gives 1024 * 1024 * 48 / 6 = 8,388,608 bytes, an 8
                // MB cache.
                mImageCache = new BitmapLruImageCache(cacheSize);
            default:
                int memClasstmp = ((ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE)).getMemoryClass();

                // Use 1/6th of the available memory for this memory cache.
                int cacheSizetmp = 1024 * 1024 * memClasstmp / 6;
                mImageCache = new BitmapLruImageCache(cacheSizetmp);
                break;
        }
        // Built last so it wraps the queue and cache chosen above; getImageLoaderAnimate hands out
        // this single instance.
        mImageLoaderAnimate = new ImageLoaderAnimate(mRequestQueue, mImageCache);
    }

    /**
     * Throws when called before init, for example from code that runs ahead of
     * ClouHDApplication.onCreate.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoaderAnimate getImageLoaderAnimate() {
        if (mImageLoaderAnimate != null) {
            return mImageLoaderAnimate;
        } else {
            throw new IllegalStateException("ImageLoaderAnimate not initialized");
        }
    }

    /**
     * Chooses the cache in init: DISK for the file-backed cache, MEMORY for the bitmap cache in
     * the heap.
     */
    public static enum CacheType {
        DISK, MEMORY
    }
}
