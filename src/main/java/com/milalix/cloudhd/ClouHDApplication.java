/*
 * Application subclass whose onCreate records itself as the static instance, starts the Facebook
 * SDK, builds the shared Volley queue with a memory image cache, and then turns on the SDK's debug
 * mode. It also carries a selected user list and a selected place as JSON in memory; both are null
 * until set and are lost when the process ends.
 */
package com.milalix.cloudhd;

import android.app.Application;

import com.facebook.FacebookSdk;

import java.util.List;

import org.json.JSONObject;

public class ClouHDApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static ClouHDApplication appforoApplication = null;

    public static ClouHDApplication getInstance() {
        return appforoApplication;
    }

    /**
     * Stored by reference: readers get the very list passed to setSelectedUsers, not a copy.
     */
    private List<JSONObject> selectedUsers;
    private JSONObject selectedPlace;

    public List<JSONObject> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(List<JSONObject> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    public JSONObject getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(JSONObject selectedPlace) {
        this.selectedPlace = selectedPlace;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appforoApplication = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Runs in Application.onCreate, which Android calls before any activity is created, so the
        // Volley getters work from the first screen on.
        init();
        FacebookSdk.setIsDebugEnabled(true);
    }

    private void init() {
        //init volley
        AppforoVolley.init(this, AppforoVolley.CacheType.MEMORY);
    }


}
