/*
 * Stand-in for the Facebook SDK (com.facebook). The real SDK only talks to Facebook's sign-in
 * service and Graph servers, which cannot be reached here; this one keeps the Graph in memory.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    private static Context sContext;

    private FacebookSdk() {
    }

    /**
     * Seeds the in-memory Graph and reads back the token and profile kept from the last run.
     */
    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
        Graph.load();
        AccessToken.load(preferences());
        Profile.load(preferences());
    }

    /**
     * The stand-in writes no debug log, so there is nothing to switch.
     */
    public static void setIsDebugEnabled(boolean enabled) {
    }

    /**
     * Where the current token and profile are kept across restarts; null before sdkInitialize.
     */
    static SharedPreferences preferences() {
        return sContext == null ? null
                : sContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
    }
}
