/*
 * Adds the login fragment once and passes every activity result on to whatever fragment sits in
 * the container.
 */
package com.milalix.cloudhd.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.milalix.cloudhd.R;

/**
 * Launcher: hosts the login fragment and hands it the sign-in results that come back here.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // commit is asynchronous: the fragment is attached on a later main-thread pass, not by
            // the time this call returns.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, MainActivityFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginManager starts the sign-in from this activity, so the result arrives here.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        // The container can be empty, and this check keeps a result from failing on a missing
        // fragment.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
