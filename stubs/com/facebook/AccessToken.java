/*
 * Stand-in for the Facebook SDK's AccessToken: a token string, its user and the permissions it
 * was granted. The current one is kept in shared preferences, as the real SDK does.
 */
package com.facebook;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    /**
     * The SDK's public constructor also takes an application id, declined permissions, a token
     * source and expiry and refresh times; this one keeps no expiry.
     */
    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
        SharedPreferences preferences = FacebookSdk.preferences();
        if (preferences == null) {
            return;
        }
        if (accessToken == null) {
            preferences.edit().remove("token").remove("user_id").remove("permissions").apply();
        } else {
            preferences.edit().putString("token", accessToken.token)
                    .putString("user_id", accessToken.userId)
                    .putString("permissions", TextUtils.join(",", accessToken.permissions)).apply();
        }
    }

    static void load(SharedPreferences preferences) {
        String token = preferences.getString("token", null);
        sCurrent = token == null ? null : new AccessToken(token, preferences.getString("user_id", ""),
                Arrays.asList(preferences.getString("permissions", "").split(",")));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
