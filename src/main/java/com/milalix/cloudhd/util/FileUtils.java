/*
 * Turns a picked image Uri into something reachable by file path. getPath answers for file: Uris
 * and for media-store content: Uris. getImageUriWithAuthority streams any readable Uri into a
 * timestamped JPEG in the ClouHD folder on external storage and returns that copy's Uri.
 * cleanDirectory empties the folder once it grows too large, and copy is the stream pump shared
 * with SiteUtils.
 */
package com.milalix.cloudhd.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths behind image Uris, and the app's folder on external storage that holds copies of images
 * that have no file of their own.
 */
public class FileUtils {
    private static final String TAG = LogUtils.makeLogTag(FileUtils.class);
    private static final String FOLDER_NAME = "ClouHD";

    private FileUtils() {
    }

    /**
     * The file path behind a file: Uri, or the _data column of a media content: Uri; null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources skips closing a null cursor, and the null check below handles
            // that case.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                LogUtils.LOGW(TAG, "No path for " + uri, e);
            }
        }
        return null;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        // Compares the authority only; the Uri's path plays no part.
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Copies the image behind the Uri into the app's folder and returns the copy's file: Uri, or
     * null when it can't be read.
     */
    public static Uri getImageUriWithAuthority(Context context, Uri uri) {
        File directory = getDirectory();
        // The result isn't checked: if the folder can't be made, the FileOutputStream below throws
        // and the method returns null.
        directory.mkdirs();
        // Always named .jpg whatever format the source has, because the bytes are copied
        // unchanged.
        File copy = new File(directory, "image_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            copy(in, out);
            return Uri.fromFile(copy);
        } catch (IOException | RuntimeException e) {
            LogUtils.LOGW(TAG, "Can't copy " + uri, e);
            copy.delete();
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream; a read of 0 bytes just loops again.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Empties the app's folder once its files together pass Config.MAX_CACHED_DATA bytes.
     */
    public static void cleanDirectory() {
        // listFiles gives null when the folder doesn't exist or can't be read.
        File[] files = getDirectory().listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // All or nothing: with a limit of 100 MB, 101 MB of files are all deleted and 99 MB are
        // all kept.
        if (size > Config.MAX_CACHED_DATA) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
    }
}
