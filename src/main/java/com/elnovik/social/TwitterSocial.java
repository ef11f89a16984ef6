package com.elnovik.social;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Twitter: the avatar lookup answers a JSON with profile_image_url_https and needs the signed-in
 * session's authorization.
 */
public class TwitterSocial extends SocialNetwork {

    public TwitterSocial() {
        super("Twitter");
    }

    @Override
    public String getAvatarURL(String id) {
        return getSocialBaseURL() + "twitter/users/show.json?user_id=" + id;
    }

    /**
     * The Authorization header of a lookup of the user id, made with the active session's token.
     */
    public String getAuthHeaderValue(String id) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        String token = session == null ? "" : session.getAuthToken().token;
        return "OAuth oauth_token=\"" + token + "\", user_id=\"" + id + "\"";
    }
}
