/*
 * Starts CmpnsService for every broadcast it receives. The intent's action is not checked, so
 * which broadcasts arrive depends only on how the receiver is registered.
 */
package com.ixlator.android.cmpnsclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlator.android.cmpnsclient.util.Log;

/**
* 
* Starts {@link CmpnsService} when a broadcast is received
*
*/
public class CmpnsBootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "PushSocketReceiver";
	  
    @Override
	public void onReceive(Context context, Intent intent) {		
		Intent i = new Intent(context, CmpnsService.class);
		Log.d(TAG, "onReceive PushSocketReceiver");
		context.startService(i);
	}
}
