/*
 * Stand-in for the Facebook SDK's LoginManager: sign-in goes through the stand-in's
 * SignInActivity, and a granted result makes a new current AccessToken and Profile for the
 * account of the in-memory Graph.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Graph;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager sInstance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks = new WeakHashMap<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Unlike the SDK, which throws a FacebookException when a publish permission is passed
        // here, no permission is checked.
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Read permissions are accepted too; the SDK throws for them here.
        logIn(activity, permissions);
    }

    /**
     * Starts the sign-in screen for a result and returns; the result comes back through the
     * activity's onActivityResult and CallbackManager.
     */
    private void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putStringArrayListExtra(SignInActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Called by CallbackManager.onActivityResult; false when the result is not a sign-in's.
     */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback = mCallbacks.get(callbackManager);
        // onError is never called here, unlike the SDK, which reports failed sign-ins through it;
        // any non-OK result or missing data counts as a cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        JSONObject account = Graph.getAccount();
        String userId = account.optString("id");
        Set<String> permissions = new HashSet<>(data.getStringArrayListExtra(SignInActivity.EXTRA_PERMISSIONS));
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(userId)) {
            permissions.addAll(current.getPermissions());
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, permissions);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, account.optString("first_name"), account.optString("last_name")));
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
