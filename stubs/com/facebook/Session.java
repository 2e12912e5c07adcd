// Stand-in for the Facebook SDK 3.x com.facebook.Session (Facebook sign-in) used by
// pico.FacebookActivity. The sign-in service is not rebuilt: opening a session always ends in
// CLOSED_LOGIN_FAILED with an exception saying sign-in is unavailable, so no access token ever
// exists and the app goes on as a user who did not sign in.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        session.state = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null) {
            callback.call(session, session.state, new FacebookException("Facebook sign-in is not available"));
        }
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return null;
    }

    /**
     * Ignores its arguments and returns false; the SDK's Session completes a pending login here.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only changes state here; the SDK's method also clears the cached token.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        if (activeSession == this) {
            activeSession = null;
        }
    }
}
