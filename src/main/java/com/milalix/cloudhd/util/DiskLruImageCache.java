/*
 * Stores bitmaps as compressed files in a DiskLruCache opened under the app's cache directory,
 * with each URL reduced to an MD5 hex key. getBitmap decodes the single stream of a snapshot, and
 * putBitmap compresses into an editor, commits and flushes. If opening the cache failed,
 * mDiskCache stays null and both methods do nothing, so every lookup misses.
 */
package com.milalix.cloudhd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk image cache for Volley in the app's cache folder. A read or write that fails is logged and
 * counts as a miss.
 */
public class DiskLruImageCache implements ImageCache {
    private static final String TAG = LogUtils.makeLogTag(DiskLruImageCache.class);
    /**
     * DiskLruCache discards an existing cache whose stored version differs, so raising this number
     * drops all cached images.
     */
    private static final int APP_VERSION = 1;
    /**
     * One file per entry, hence index 0 in getInputStream and newOutputStream.
     */
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskCache;
    private CompressFormat mCompressFormat;
    /**
     * Passed to Bitmap.compress, which takes 0 to 100 and ignores the value for lossless formats
     * such as PNG.
     */
    private int mCompressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
        try {
            mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName),
                    APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Disk cache can't be opened", e);
        }
    }

    @Override
    public Bitmap getBitmap(String url) {
        if (mDiskCache == null) {
            return null;
        }
        // try-with-resources closes the snapshot, and its stream with it, once decoding is done.
        // Data that decodeStream can't read gives null, which counts as a miss.
        try (DiskLruCache.Snapshot snapshot = mDiskCache.get(createKey(url))) {
            return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Disk cache read failed", e);
            return null;
        }
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (mDiskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another edit of the same key is open, and this put is then
            // skipped.
            editor = mDiskCache.edit(createKey(url));
            if (editor == null) {
                return;
            }
            try (OutputStream out = editor.newOutputStream(0)) {
                bitmap.compress(mCompressFormat, mCompressQuality, out);
            }
            // commit publishes the file, and flush writes the journal so the entry is recorded on
            // disk right away.
            editor.commit();
            mDiskCache.flush();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Disk cache write failed", e);
            try {
                if (editor != null) {
                    // abort discards the partial file so a half-written image is never read back;
                    // a failure here is ignored because the write has already failed.
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Volley's keys hold characters that DiskLruCache refuses, so each becomes the hex MD5 of it.
     */
    private static String createKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // Signum 1 makes BigInteger read the digest as positive, and %032x restores leading
            // zeros, so every key is exactly 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
