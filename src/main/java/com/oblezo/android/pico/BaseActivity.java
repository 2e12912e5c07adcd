/*
 * Relaxes the StrictMode thread policy, lets any instance be closed by a shared kill broadcast,
 * and makes sure the app-wide GUI handler exists. Each instance registers a private receiver in
 * onCreate (unless closeActivity is false). killAllActivities broadcasts the matching action and
 * type, and every registered instance calls finish. The receiver is unregistered in onDestroy.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;

import com.oblezo.mvutil.Log;

public class BaseActivity extends Activity {

	protected boolean closeActivity = true;

	private static final String TAG = "BaseActivity";

	public static final String KILL_INTENT_ACTION = "com.oblezo.android.pico.kill_action";
	public static final String KILL_INTENT_TYPE = "content://kill_action";

	private KillReceiver mKillReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// permitAll turns off StrictMode checks for this thread, so disk or network work on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		mKillReceiver = new KillReceiver();
		// A subclass must set closeActivity to false before this runs to opt out; it then never
		// receives the kill broadcast.
		if (closeActivity) 
		{
			this.registerReceiver(mKillReceiver, IntentFilter.create(KILL_INTENT_ACTION, KILL_INTENT_TYPE));
		}
		if (PhApp.getGuiHandler() == null)
		{
			PhApp.setGuiHandler();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The call is guarded because unregistering a receiver that was never registered
		// (closeActivity false) throws IllegalArgumentException, which is swallowed here.
		try
		{
            unregisterReceiver(mKillReceiver);
		}
		catch(Throwable e)
		{
		}
	}
	
	@Override    
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	
	}
	
	private final class KillReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BBB", "Killing activity received");
			// Action and MIME type must both match, mirroring the registered filter and the intent
			// built in killAllActivities.
			if (KILL_INTENT_ACTION.equals(intent.getAction()) 	&& KILL_INTENT_TYPE.equals(intent.getType()))	{
				finish();
				Log.d("BBB", "Activity killed");
			}
		}
	}
	
	public void killAllActivities() {
		Intent intent = new Intent(KILL_INTENT_ACTION);
		intent.setType(KILL_INTENT_TYPE);
		sendBroadcast(intent);
	}
	
}
