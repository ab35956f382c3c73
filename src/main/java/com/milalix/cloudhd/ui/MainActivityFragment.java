/*
 * Runs a sign-in screen built on the Facebook SDK, with login and logout buttons, a name label, an
 * avatar and a button that leaves for an image viewer. The token stored through SiteUtils decides
 * which controls show when the view is built, and an empty stored token counts as logged out.
 * Login results reach mFacebookCallback only because onActivityResult forwards them to the
 * CallbackManager registered in onCreate. After a first successful login the callback asks for
 * publish permission, then waits for the current profile before it saves the token and user ID and
 * shows the logged-in controls.
 */
package com.milalix.cloudhd.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.milalix.cloudhd.AppforoVolley;
import com.milalix.cloudhd.R;
import com.milalix.cloudhd.http.ImageLoaderAnimate;
import com.milalix.cloudhd.util.SiteUtils;

import java.util.Arrays;

public class MainActivityFragment extends Fragment {

    /**
     * The controls change as a group: logged in shows logout, name label, avatar and done; logged
     * out shows only the login button.
     */
    private Button mFacebookLogout, mFacebookLogin, mDone;
    private TextView mTitle, mTitleInfo, mLogAs;
    private ImageView mAvatar;
    private CallbackManager mCallbackManager;

    public static MainActivityFragment newInstance() {
        return new MainActivityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per fragment instance in onCreate, before any login button can be
        // pressed.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        mTitle = (TextView) v.findViewById(R.id.title);
        mTitleInfo = (TextView) v.findViewById(R.id.title_info);
        mLogAs = (TextView) v.findViewById(R.id.login_as);
        mAvatar = (ImageView) v.findViewById(R.id.avatar);

        mFacebookLogout = (Button) v.findViewById(R.id.btn_logout);
        mFacebookLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitleInfo.setText(R.string.title_info_not_login);
                // The request reads the current access token when it is built, so it has to come
                // before logOut; sending a DELETE to me/permissions revokes the app's granted
                // permissions.
                new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions", null, HttpMethod.DELETE).executeAsync();
                LoginManager.getInstance().logOut(); //Loggout and clean cache
                mFacebookLogout.setVisibility(View.GONE);
                mLogAs.setVisibility(View.GONE);
                mAvatar.setVisibility(View.GONE);
                mDone.setVisibility(View.GONE);

                // Empty values are what onCreateView and the login callback test for to detect the
                // logged-out state.
                SiteUtils.saveFacebookToken(getActivity(), "");
                SiteUtils.saveFacebookID(getActivity(), "");
                mFacebookLogin.setVisibility(View.VISIBLE);
            }
        });
        mFacebookLogin = (Button) v.findViewById(R.id.btn_facebook);
        mFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome returns through onActivityResult, then mCallbackManager, then
                // mFacebookCallback.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("user_photos", "public_profile", "email", "user_friends"));
            }
        });
        mDone = (Button) v.findViewById(R.id.btn_done);
        mDone.setText(R.string.title_move_to_gallery);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the host first means pressing back from the viewer does not return to
                // this screen.
                getActivity().finish();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("image/*");
                startActivity(intent);
            }
        });

        // Only the stored token is checked here, not the SDK's current access token.
        if (SiteUtils.readFacebookToken(getActivity()).equals("")) {
            mFacebookLogout.setVisibility(View.GONE);
            mLogAs.setVisibility(View.GONE);
            mAvatar.setVisibility(View.GONE);
            mDone.setVisibility(View.GONE);
            mFacebookLogin.setVisibility(View.VISIBLE);
            mTitleInfo.setText(R.string.title_info_not_login);
        } else {
            mFacebookLogout.setVisibility(View.VISIBLE);
            mLogAs.setVisibility(View.VISIBLE);
            mAvatar.setVisibility(View.VISIBLE);
            mDone.setVisibility(View.VISIBLE);
            mFacebookLogin.setVisibility(View.GONE);
            mTitleInfo.setText(R.string.title_info_logged_in);
            Profile profile = Profile.getCurrentProfile();
            // The name is shown last name first, formatted into the title_login_as string.
            mLogAs.setText(String.format(getString(R.string.title_login_as), profile.getLastName() + " " + profile.getFirstName()));
            String userId = SiteUtils.readFacebookID(getActivity());
            // The avatar URL is built from the stored user ID, with person_image_empty as both the
            // placeholder and the error image.
            String profileImgUrl = "https://graph.facebook.com/" + userId + "/picture?type=large";
            AppforoVolley.getImageLoaderAnimate().get(profileImgUrl, ImageLoaderAnimate.getImageListener(mAvatar, R.drawable.person_image_empty, R.drawable.person_image_empty, true));
        }
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The avatar is requested again only while the logged-in layout is showing.
        if (mAvatar.getVisibility() == View.VISIBLE) {
            String userId = SiteUtils.readFacebookID(getActivity());
            String profileImgUrl = "https://graph.facebook.com/" + userId + "/picture?type=large";
            AppforoVolley.getImageLoaderAnimate().get(profileImgUrl, ImageLoaderAnimate.getImageListener(mAvatar, R.drawable.person_image_empty, R.drawable.person_image_empty, true));
        }
    }

    /**
     * The callback is declared with the raw FacebookCallback type but is created for LoginResult.
     */
    private FacebookCallback mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult) {
            // This branch runs only when no token is stored; with a stored token a successful
            // login changes nothing here.
            if (SiteUtils.readFacebookToken(getActivity()).equals("")) {
                LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList("publish_actions"));
                // The runnable saves through the application context, which stays valid after
                // the user leaves this screen.
                final Context context = getActivity().getApplicationContext();
                // Update the UI shortly after requesting publish permissions
                final Handler handler = new Handler();
                // Every 1200 ms the current profile is read, until it has loaded.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Profile profile = Profile.getCurrentProfile();
                        if (profile != null) {
                            mTitleInfo.setText(R.string.title_info_logged_in);
                            // The token comes from the SDK's current access token, while the saved
                            // user ID comes from the login result.
                            String token = AccessToken.getCurrentAccessToken().getToken();
                            SiteUtils.saveFacebookToken(context, token);
                            SiteUtils.saveFacebookID(context, loginResult.getAccessToken().getUserId());
                            mLogAs.setText(String.format(context.getString(R.string.title_login_as), profile.getLastName() + " " + profile.getFirstName()));

                            String userId = loginResult.getAccessToken().getUserId();
                            String profileImgUrl = "https://graph.facebook.com/" + userId + "/picture?type=large";
                            AppforoVolley.getImageLoaderAnimate().get(profileImgUrl, ImageLoaderAnimate.getImageListener(mAvatar, R.drawable.person_image_empty, R.drawable.person_image_empty, true));
                            mFacebookLogout.setVisibility(View.VISIBLE);
                            mLogAs.setVisibility(View.VISIBLE);
                            mAvatar.setVisibility(View.VISIBLE);
                            mDone.setVisibility(View.VISIBLE);
                            mFacebookLogin.setVisibility(View.GONE);

                        } else {
                            // The same runnable is posted again on the same handler, so checks
                            // fall at 1200, 2400, 3600 ms and onward after the request.
                            handler.postDelayed(this, 1200);
                        }
                    }
                }, 1200);
            }
        }

        // A cancelled login leaves the screen unchanged.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
            // The SDK's error message is shown to the user as a long toast.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never delivers login results to mFacebookCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
