/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity hands it the sign-in result, and
 * it passes that on to the LoginManager callback registered with it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches LoginManager; the SDK routes by request code.
        return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
