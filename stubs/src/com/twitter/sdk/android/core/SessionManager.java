package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's SessionManager: the active session, in memory.
 */
public class SessionManager<T> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }
}
