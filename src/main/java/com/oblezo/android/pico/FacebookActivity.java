/*
 * Runs one social sign-in or sign-out, then closes. onCreate registers the activity as
 * SocialManager's GUI listener and shows progress. The sign-in path opens a Facebook SDK session
 * and hands its token to SocialManager. Either SocialManager callback, or a session that closes
 * without opening, leads to done. done unregisters the listener, reports the result, optionally
 * starts the main screen and finishes.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialGuiListener;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

/**
 * Facebook sign-in and sign-out. Without a stored token it signs in with Facebook and connects the
 * access token to the CMMS account (SocialManager, which stores Prefs2 FACEBOOK_TOKEN and loads the
 * social contacts); with one it disconnects and clears it. The static callback hears whether the
 * user is signed in afterwards; with the extra "START_APP" the main screen follows.
 */
public class FacebookActivity extends BasePicoActivity implements SocialGuiListener {

	private static final String TAG = "FacebookActivity";
	public static final String START_APP = "START_APP";

	/**
	 * Set from outside and static; done reads it once per run, and nothing here clears it
	 * afterwards.
	 */
	public static FacebookCallback callback;

	public interface FacebookCallback {
		void onChange(boolean loggedIn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SocialManager.getInstance().setLoginGuiListener(this);
		showProgressDialog();
		if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
			SocialManager.getInstance().runDisconnectSocialNetwork();
		} else {
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				public void call(Session session, SessionState state, Exception exception) {
					// The status callback can fire for intermediate states. Only an opened session
					// or a closed one acts; an opened session waits for onConnectToSocial before
					// finishing.
					if (session.isOpened()) {
						SocialManager.getInstance().runConnectSocialNetwork(session.getAccessToken());
					} else if (state.isClosed()) {
						Log.d(TAG, "Facebook sign-in failed: " + exception);
						// A failed or cancelled sign-in ends here without calling SocialManager.
						done();
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Session.getActiveSession() != null) {
			// Forwards the login activity's result to the active Facebook session; without this,
			// the session opened in onCreate would never complete.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public void onConnectToSocial(boolean success, int errorCode) {
		Log.d(TAG, "onConnectToSocial " + success + " " + errorCode);
		done();
	}

	public void onDisconnectToSocial(boolean success, int errorCode) {
		Log.d(TAG, "onDisconnectToSocial " + success + " " + errorCode);
		if (Session.getActiveSession() != null) {
			// Also clears the SDK's cached token, so the next sign-in starts without a saved
			// session.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		done();
	}

	private void done() {
		// Unregistering first stops later SocialManager callbacks from reaching an activity that
		// is finishing.
		SocialManager.getInstance().setLoginGuiListener(null);
		hideProgressDialog();
		if (callback != null) {
			// loggedIn comes from the stored token after the operation, not from the success flag,
			// so a disconnect that left the token in place reports true.
			callback.onChange(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null);
		}
		if (getIntent().getBooleanExtra(START_APP, false)) {
			startActivity(new Intent(this, PicoUtils.getMainGuiClass()));
		}
		finish();
	}
}
