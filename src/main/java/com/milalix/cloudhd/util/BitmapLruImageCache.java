/*
 * Serves as Volley's in-memory ImageCache, keyed by URL. LruCache evicts the least recently used
 * bitmaps once the summed sizes pass maxSize.
 */
package com.milalix.cloudhd.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory image cache for Volley; its size is counted in bytes of bitmap.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per row times rows. A 100×50 ARGB_8888 bitmap counts 400 × 50 = 20000, so maxSize
        // must also be given in bytes.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
