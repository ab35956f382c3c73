/*
 * Stand-in for the Facebook SDK's Profile: the signed-in user's id and names, kept in shared
 * preferences beside the current token.
 */
package com.facebook;

import android.content.SharedPreferences;

public final class Profile {
    private static Profile sCurrent;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrent = profile;
        // Unlike the SDK, no profile-changed broadcast is sent; only the static field and the
        // preferences change.
        SharedPreferences preferences = FacebookSdk.preferences();
        if (preferences == null) {
            return;
        }
        if (profile == null) {
            preferences.edit().remove("profile_id").remove("first_name").remove("last_name").apply();
        } else {
            preferences.edit().putString("profile_id", profile.id)
                    .putString("first_name", profile.firstName)
                    .putString("last_name", profile.lastName).apply();
        }
    }

    static void load(SharedPreferences preferences) {
        String id = preferences.getString("profile_id", null);
        sCurrent = id == null ? null : new Profile(id, preferences.getString("first_name", ""),
                preferences.getString("last_name", ""));
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
