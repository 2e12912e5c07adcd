package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;

/**
 * Sends the next REGISTER of a RegistrationClient: the refresh before the registration expires, or
 * the new login after a failed proxy or a closed connection. Does nothing once cancelled or once
 * the client is closed.
 */
class RegistrationTimerTask implements Runnable {

	static final String TAG = "RegTimerTask";

	private final RegistrationClient registrationClient;
	private volatile boolean cancelled;

	RegistrationTimerTask(RegistrationClient registrationClient) {
		this.registrationClient = registrationClient;
	}

	void cancel() {
		cancelled = true;
	}

	public void run() {
		if (cancelled || registrationClient.isClosed())
			return;
		Log.d(TAG, "send REGISTER " + registrationClient);
		registrationClient.login();
	}
}
