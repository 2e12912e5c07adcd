/*
 * Shows no screen: onCreate reads the number from the intent data, clears the next-call-to-GSM
 * flag, rebroadcasts the number to this app's outgoing call receiver and finishes at once.
 * Subclasses change only isRemoteCall, which sets the REMOTE_CALL extra.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.mvutil.Log;

/**
 * Takes a native call (CALL / tel:) that OutCallReceiver re-dialled and hands it back to
 * OutCallReceiver as the app's own outgoing call broadcast ("com.android.intent.outgoingcall"),
 * which places it as a VoIP call. OutCallReceiver enables this activity only while call
 * interception is on.
 */
public class CallInterceptionActivity extends Activity {

	private static final String TAG = "CallInterception";
	public static final String MV_BROADCAST = "com.android.intent.outgoingcall";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		// For an intent with data tel:0123 the scheme-specific part is 0123. An intent without
		// data gives null, and then nothing is broadcast.
		String phoneNumber = (data == null) ? null : data.getSchemeSpecificPart();
		Log.d(TAG, "intercepted call to " + phoneNumber);
		if (phoneNumber != null) {
			// The call goes VoIP, so the native call that the flag let through will not come.
			Prefs.setSPNextCallToGsm(false);
			Intent intent = new Intent(MV_BROADCAST);
			// setPackage limits delivery of the broadcast to this app's own receivers.
			intent.setPackage(getPackageName());
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
			intent.putExtra(OutCallReceiver.REMOTE_CALL, isRemoteCall());
			// Ordered broadcast with no receiver permission required.
			sendOrderedBroadcast(intent, null);
		}
		// finish runs on every path, so the activity never stays on screen.
		finish();
	}

	/**
	 * Hook for subclasses; false here, so calls from this activity go out without the remote-call
	 * mark.
	 */
	protected boolean isRemoteCall() {
		return false;
	}
}
