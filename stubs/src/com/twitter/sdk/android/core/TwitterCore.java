package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterCore: keeps the session of the person signed in on the login
 * screen; there is no Twitter behind it.
 */
public class TwitterCore {
    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
