/*
 * Keeps three strings in one private SharedPreferences file behind save and read pairs, and checks
 * a version URL. Saving goes through apply, which updates memory at once and writes the file in
 * the background, so a read right after a save already sees the new value. checkNewVersion does
 * blocking network I/O and hands only its toast back to the main looper through a Handler.
 */
package com.milalix.cloudhd.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.milalix.cloudhd.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The saved Facebook token, user id and album, and the check for a newer version on the market.
 * A value never saved reads as "".
 */
public class SiteUtils {
    private static final String TAG = LogUtils.makeLogTag(SiteUtils.class);
    private static final String PREFERENCES = "clouhd";
    private static final String KEY_TOKEN = "facebook_token";
    private static final String KEY_ID = "facebook_id";
    private static final String KEY_ALBUM = "facebook_album";

    private SiteUtils() {
    }

    public static void saveFacebookToken(Context context, String token) {
        save(context, KEY_TOKEN, token);
    }

    public static String readFacebookToken(Context context) {
        return read(context, KEY_TOKEN);
    }

    public static void saveFacebookID(Context context, String id) {
        save(context, KEY_ID, id);
    }

    public static String readFacebookID(Context context) {
        return read(context, KEY_ID);
    }

    public static void saveFacebookAlbum(Context context, String albumId) {
        save(context, KEY_ALBUM, albumId);
    }

    public static String readFacebookAlbum(Context context) {
        return read(context, KEY_ALBUM);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, String value) {
        // apply reports no failure. Saving null removes the key, so the next read gives the
        // default.
        preferences(context).edit().putString(key, value).apply();
    }

    private static String read(Context context, String key) {
        // The default makes a missing value and an empty one look the same to callers.
        return preferences(context).getString(key, "");
    }

    /**
     * Runs off the main thread. When the market's version differs from the installed one, a toast
     * names it; any failure is only logged.
     */
    public static void checkNewVersion(final Context context) {
        try {
            // Blocking: on the main thread, Android throws NetworkOnMainThreadException, and the
            // catch below only logs it.
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.VERSION_URL).openConnection();
            // Config.CONNECTION_TIMEOUT is taken as milliseconds, the unit both setters use.
            connection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
            connection.setReadTimeout(Config.CONNECTION_TIMEOUT);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // An HTTP error status (400 and up) makes getInputStream throw, and the method ends in
            // the log.
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copy(in, body);
            } finally {
                // Runs whether or not the read succeeded, so the connection is released either
                // way.
                connection.disconnect();
            }
            // Expects an object with a version string, such as {"version":"2.1"}; a missing key
            // throws JSONException, which is logged.
            final String version = new JSONObject(body.toString("UTF-8")).getString("version");
            String installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // Any difference counts, not only a higher number: a market version of 2.0 against an
            // installed 2.1 also shows the toast.
            if (!version.equals(installed)) {
                // Toasts need a looper thread, so posting to the main looper lets this method run
                // on a background thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.title_new_version, version),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Version check failed", e);
        }
    }
}
