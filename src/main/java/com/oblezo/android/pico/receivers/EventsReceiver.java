/*
 * Reacts to connectivity-change broadcasts, and only while the login state is ACTIVE. When the
 * network info attached to the broadcast reports a connection, it takes the static wake lock and
 * starts ConnectivityService. When the network is disconnected, it hangs up every call and reports
 * a login state change with both arguments set to zero.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

public class EventsReceiver extends BroadcastReceiver {
	static final String TAG = "MVReceiver";

	private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		String action = intent.getAction();
		Log.d(TAG, action);

		if(action.equals(CONNECTIVITY_ACTION) && 
				LoginManager.getAppState()==
				LoginManager.AppLoginState.ACTIVE) 
		{
			// The network info comes from the broadcast extra rather than a fresh query, so it
			// describes the network that triggered the change.
			NetworkInfo notConnected = (NetworkInfo)
				intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			boolean isConnected = notConnected.isConnected(); 

			Log.d(TAG,"Internet is connected: "+isConnected);

			if(isConnected)
			{
				Log.d(TAG, "connection changed and catched");
				// The lock is taken before the service is started, so the handoff to
				// ConnectivityService happens while the static lock is held.
				WakefulIntentService.acquireStaticLock(context);
				context.startService(new Intent(context, ConnectivityService.class));
			}
			else
			{
				MVPhoneCommands.hangupAll();
				// Reporting a state change of (0,0) follows the hangup, so no call survives once
				// the state is updated.
				MVPhoneCommands.loginStateChanged(0,0);
			}
		}
	}
}
