package com.elnovik.social;

import com.elnovik.locale.LocaleManager;

/**
 * One social network the user can sign in with: who is signed in on it, and where its users'
 * avatars come from. The avatar lookups go to the content host, which answers for the networks.
 */
public class SocialNetwork {
    private final String networkName;
    private String userId;
    private String displayName;
    private String accessToken;
    private String accessSecret;
    private String apiKey;

    public SocialNetwork(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * The id of the user signed in on this network, or null.
     */
    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    void setSession(String userId, String displayName, String accessToken, String accessSecret) {
        this.userId = userId;
        this.displayName = displayName;
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    protected String getSocialBaseURL() {
        return LocaleManager.getInstance().getCurrentLocale().getContentHost() + "social/";
    }

    /**
     * Facebook gives the picture itself; Google gives a JSON with image.url.
     */
    public String getAvatarURL(String id) {
        if ("Google".equals(networkName)) {
            return getSocialBaseURL() + "google/people/" + id + "?fields=image&key=" + apiKey;
        }
        return getSocialBaseURL() + networkName.toLowerCase() + "/" + id + "/picture";
    }
}
