/*
 * Stand-in for the Facebook SDK's sign-in screen: it signs the stand-in account in at once and
 * returns RESULT_OK with the permissions asked for, all granted.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_PERMISSIONS,
                getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        setResult(RESULT_OK, result);
        finish();
    }
}
