/*
 * Keeps one process-wide binding to CmpnsService in static fields and exposes the ICmpnsApiService
 * proxy once the connection callback has set it. Starting the service also starts
 * CmpnsFailoverService, and stopping it unbinds first, then stops both services.
 */
package com.ixlator.android.cmpnsclient.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixlator.android.cmpnsclient.util.Log;

public class CmpnsServiceConnection {

	private static final String TAG = "CMPNS_SERVICE_CONNECTION";

	/**
	 * Set asynchronously in onServiceConnected, so it stays null right after startCmpnService
	 * returns. Only unbindService clears it.
	 */
	private static ICmpnsApiService service;

	private final static ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			CmpnsServiceConnection.service = ICmpnsApiService.Stub.asInterface(service);
			Log.i(TAG, "**********************************");
			Log.i(TAG, "* CmpnsService service connected *");
			Log.i(TAG, "*********************************");
		}

		// The service field keeps its last value here.
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "CmpnsService service disconnected");
		}
	};

	public static ICmpnsApiService getService() {
		return service;
	}

	public static void startCmpnService(Context context) {

		// Only a non-null proxy counts as connected. The service is started as well as bound so
		// that it outlives an unbind.
		if (service != null) {
			Log.w(TAG, "Service is already connected");
		} else {
			Intent intent = new Intent(context, CmpnsService.class);
			context.startService(intent);
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

			Intent failoverServiceIntent = new Intent(context, 
													  CmpnsFailoverService.class);
			context.startService(failoverServiceIntent);
		
		Log.i(TAG, "CmpnsService started");
		}
	}
	
	public static void bindService(Context context) {
		Intent intent = new Intent(context, CmpnsService.class);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public static void unbindService(Context context) {
		// Unbinds only while a proxy is held. Clearing it lets the next startCmpnService bind
		// again.
		if (connection != null && service != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				Log.e(TAG, "Unbind service exception", e);
			}
			service = null;
		}
	}

	public static void stopC2DMService(Context context) {
		Log.i(TAG, "stopC2DMService()");

		if (context != null) {
			unbindService(context);

			Log.i(TAG, "context.stopService()");
			Intent intent = new Intent(context, CmpnsService.class);
			context.stopService(intent);

			Intent failoverServiceIntent = new Intent(context, 
													  CmpnsFailoverService.class);
			context.stopService(failoverServiceIntent);
		}
	}
}
