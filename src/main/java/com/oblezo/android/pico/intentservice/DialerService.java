/*
 * Opens the dial pad in a new task with the number stored in PhApp.natvieCallPhoneNumber and the
 * StartCall extra set, after flagging in PhApp that the call came from the native caller. Any
 * error while starting the activity is logged and not rethrown.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.mvutil.Log;

public class DialerService extends WakefulIntentService {

	static final String TAG = "DialerService";

	public DialerService() {
		super(DialerService.TAG);
	}

	@Override
	public void doWakefulWork(Intent intent) {
		try {
			// start the dial pad and place the call
			PhApp.isFromNativeCaller = true;
			final Intent mIntent = new Intent(AndroidAdapter.getContext(), DialPadActivity.class);
			mIntent.putExtra("RemoteUID", PhApp.natvieCallPhoneNumber);
			mIntent.putExtra("StartCall", Boolean.TRUE);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(mIntent);

		} catch (Throwable e) {
			Log.e(TAG, "start activity error", e);
		}
	}
}
