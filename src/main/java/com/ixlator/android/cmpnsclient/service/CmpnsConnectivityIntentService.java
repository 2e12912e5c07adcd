/*
 * Reacts to connectivity-change intents on the IntentService worker thread. When the network comes
 * up it syncs missed calls and arms the configuration alarm to fire at once. When the network goes
 * down it reports DISCONNECTED, cancels the alarm and closes any live push connection.
 */
package com.ixlator.android.cmpnsclient.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.util.Log;

public class CmpnsConnectivityIntentService extends IntentService {
	
	private final static String TAG = "CmpnsConnectivityIntentService"; 
	
	public CmpnsConnectivityIntentService() {
		super("CmpnsConnectivityIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onReceive");	
		final Prefs prefs = new Prefs(this);
		
		String registrationId = prefs.getDeviceRegistrationID();
		// Handling continues only if the stored registration ID begins with "POP"; a missing ID or
		// any other prefix ends it here.
		if(registrationId == null || !registrationId.startsWith("POP")) {
			return;
		}
		
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if(CmpnsConnectivityReceiver.isConnectionAvailable(this)) {
				Log.i(TAG, "connected");
				CmpnsMissedCalls.startSyncMissedCalls(this);

				CmpnsAlarmAndLocks.setGetConfigurationAlarm(this, prefs, true);
			} else {
				Log.i(TAG, "not connected");
				CmpnsService.startApplicationOnPushStateChanged(this, CmpnsService.PushState.DISCONNECTED);
				CmpnsAlarmAndLocks.cancleAlarm(this);
				
				if (PushMessageHandler.instance != null) {
					Log.i(TAG, "PushMessageHandler closeConnection");
					PushMessageHandler.instance.closeConnection();
				} else {
					Log.i(TAG, "PushMessageHandler instance null");
				}
			}
		}
	}
}
