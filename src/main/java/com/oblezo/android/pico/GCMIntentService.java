/*
 * Bridges the GCM client library to the app: each GCMBaseIntentService callback is forwarded with
 * its arguments unchanged to the GCMWrapper singleton, which does all the handling.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.oblezo.android.pico.gcm.GCMWrapper;

/**
 * The GCM intent service (started by GCMBroadcastReceiver as &lt;package&gt;.GCMIntentService,
 * hence the brand subclass): hands each GCM event to GCMWrapper.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMWrapper.getInstance().onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMWrapper.getInstance().onUnregistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// These callbacks run on the intent service's worker thread, not the main thread.
		GCMWrapper.getInstance().onMessage(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		// total is the number of pending messages the GCM server discarded.
		GCMWrapper.getInstance().onDeletedMessages(context, total);
	}

	@Override
	protected void onError(Context context, String errorId) {
		GCMWrapper.getInstance().onError(context, errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// The returned boolean goes back to the library, which decides from it whether to retry.
		return GCMWrapper.getInstance().onRecoverableError(context, errorId);
	}
}
