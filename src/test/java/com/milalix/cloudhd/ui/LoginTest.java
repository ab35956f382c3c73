/*
 * Drives the Facebook login on the main screen, where the Facebook button starts sign-in
 * activities for result. signInFrom runs each of those and hands its result back, once for read
 * permissions and once for publish permission. The tests then check the screen, the saved token
 * and id, logout and revocation, saving when the profile arrives after the screen is gone, and the
 * gallery hand-off. Delayed main-looper work is advanced with idleFor.
 */
package com.milalix.cloudhd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.SignInActivity;
import com.milalix.cloudhd.R;
import com.milalix.cloudhd.TestSupport;
import com.milalix.cloudhd.util.SiteUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Runs the sign-in screen that the login asked for and hands its result back. */
    private static void signInFrom(Activity main) {
        // Takes the oldest start-for-result request that main has not yet handed out, so each call
        // answers the next sign-in step in order.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        // Only create() is run, so the sign-in screen must have set its result code and data by
        // then; receiveResult delivers them to main's onActivityResult under the request's code.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).create().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
    }

    @Test
    public void logInThenLogOut() {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_facebook).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());

        main.findViewById(R.id.btn_facebook).performClick();
        signInFrom(main);
        // The fragment asks for publish permission next; its screen updates 1200 ms later.
        signInFrom(main);
        // With the main looper paused, idleFor runs the tasks due within the next 1200 ms of fake
        // time, including the delayed screen update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertEquals("Logged in as Berg Anna", ((TextView) main.findViewById(R.id.login_as)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.avatar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_done).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_facebook).getVisibility());
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertTrue(token.getPermissions().containsAll(Arrays.asList("user_photos", "publish_actions")));
        // The token and the account id 100001 are also copied into the app's own storage, which
        // SiteUtils reads.
        assertEquals(token.getToken(), SiteUtils.readFacebookToken(main));
        assertEquals("100001", SiteUtils.readFacebookID(main));

        main.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_facebook).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        // After logout the stored token reads as an empty string, not null.
        assertEquals("", SiteUtils.readFacebookToken(main));
        assertNull(AccessToken.getCurrentAccessToken());
        // The Graph revoked the old token's permissions.
        GraphRequest albums = new GraphRequest(token, "me/albums", null, HttpMethod.GET);
        assertNotNull(GraphRequest.executeBatchAndWait(
                new GraphRequestBatch(Collections.singletonList(albums))).get(0).getError());
    }

    @Test
    public void loginIsSavedWhenTheProfileComesAfterTheScreenIsLeft() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        main.findViewById(R.id.btn_facebook).performClick();
        signInFrom(main);
        signInFrom(main);
        // The profile is still loading when the user leaves the screen.
        Profile.setCurrentProfile(null);
        // The activity is destroyed before the profile arrives, so whatever saves the token must
        // outlive it; the check reads through the application context for that reason.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        Profile.setCurrentProfile(new Profile("100001", "Anna", "Berg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        assertEquals(AccessToken.getCurrentAccessToken().getToken(),
                SiteUtils.readFacebookToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void galleryButtonOpensImageViewer() {
        // Signing in before launch makes the main screen start logged in, with the gallery button
        // already shown.
        TestSupport.signIn("user_photos", "publish_actions");
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_done).getVisibility());

        main.findViewById(R.id.btn_done).performClick();

        // The viewer is an implicit ACTION_VIEW intent for any image type, and main finishes once
        // it has started it.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertTrue(main.isFinishing());
    }
}
