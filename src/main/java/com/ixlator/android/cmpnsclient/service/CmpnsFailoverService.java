/*
 * Exists only to start CmpnsService: onCreate sends the start request before calling
 * super.onCreate, and onBind returns null, so clients cannot bind to it.
 */
package com.ixlator.android.cmpnsclient.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixlator.android.cmpnsclient.util.Log;

/**
* 
* A service that starts {@link CmpnsService} when it is created.
*
*/
public class CmpnsFailoverService extends Service {

	public final static String TAG = "CmpnsFailoverService";
	
	@Override
	public void onCreate() {		
		Log.d(TAG, "onCreate");
		Intent intent = new Intent(this, CmpnsService.class);
		startService(intent);
		
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}

}
