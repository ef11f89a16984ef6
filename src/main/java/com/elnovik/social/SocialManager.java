package com.elnovik.social;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.UserProfileActivity;
import com.elnovik.utilities.CommonUtilities;
import com.facebook.Profile;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Locale;

/**
 * The social networks and their sign-in. Signing in goes through the networks' SDKs (stand-ins
 * here), which sign in the name the user gives on the login screen.
 */
public class SocialManager {
    /** Request code of the login screen (LoginActivity). */
    public static final int LOGIN_REQUEST_CODE = 7;

    private static SocialManager instance;

    private final SocialNetwork facebookSocial = new SocialNetwork("Facebook");
    private final TwitterSocial twitterSocial = new TwitterSocial();
    private final SocialNetwork googleSocial = new SocialNetwork("Google");

    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public SocialNetwork getFacebookSocial() {
        return facebookSocial;
    }

    public TwitterSocial getTwitterSocial() {
        return twitterSocial;
    }

    public SocialNetwork getGoogleSocial() {
        return googleSocial;
    }

    /**
     * The network of that name; the anonymous device identity gets a network of its own.
     */
    public SocialNetwork getSocial(String networkName) {
        if ("Facebook".equals(networkName)) {
            return facebookSocial;
        } else if ("Twitter".equals(networkName)) {
            return twitterSocial;
        } else if ("Google".equals(networkName)) {
            return googleSocial;
        }
        return new SocialNetwork(networkName);
    }

    public boolean isFacebookLoggedIn() {
        return Profile.getCurrentProfile() != null;
    }

    public boolean isTwitterLoggedIn() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
    }

    /**
     * Signs the name in on the network and returns the network with its session. The same name
     * always gets the same user id.
     */
    public SocialNetwork signIn(String networkName, String name) {
        String trimmed = name.trim();
        long id = trimmed.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL;
        String userId = String.valueOf(id);
        String accessToken = "standin-" + networkName.toLowerCase(Locale.ROOT) + "-" + userId;
        SocialNetwork network = getSocial(networkName);
        if (network == facebookSocial) {
            Profile.setCurrentProfile(new Profile(userId, trimmed));
            network.setSession(userId, trimmed, accessToken, "");
        } else if (network == twitterSocial) {
            String accessSecret = "standin-secret-" + userId;
            TwitterCore.getInstance().getSessionManager()
                    .setActiveSession(new TwitterSession(new TwitterAuthToken(accessToken, accessSecret), id, trimmed));
            network.setSession(userId, trimmed, accessToken, accessSecret);
        } else {
            network.setSession(userId, trimmed, accessToken, "");
        }
        return network;
    }

    /**
     * After a login started from a profile screen, the profile of the signed-in user is shown.
     */
    public void onActivityResult(UserProfileActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK && CommentsManager.isLoggedIn()) {
            activity.startActivity(CommonUtilities.generateUserProfileIntent(activity));
            activity.finish();
        }
    }
}
