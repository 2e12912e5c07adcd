/*
 * Schedules one repeating wake-up alarm whose broadcast returns to this receiver, and uses it for
 * two jobs. While a PushMessageHandler instance exists, each firing sends a keep-alive; otherwise
 * it fetches the push server configuration and opens the socket on a background thread. Static
 * fields hold the running flag and the current CPU and Wi-Fi locks, which callers take and release
 * through the lock methods, passing the mode from the configuration.
 */
package com.ixlator.android.cmpnsclient.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.data.CmpnsApi;
import com.ixlator.android.cmpnsclient.data.CmpnsConfiguration;
import com.ixlator.android.cmpnsclient.util.Log;

import java.io.InputStream;

/**
* 
* Use the alarm and locks mechanism in order to handle push messages
*
*/
public class CmpnsAlarmAndLocks extends BroadcastReceiver{


	private static PowerManager.WakeLock activeCallLock;

	private static final String ALARM_ID = "CMPNS";
	private static WifiManager.WifiLock wifilock;

	protected static final String TAG = "CmpnsAlarm";

	/**
	 * Set while a socket thread runs, so alarms that fire in the meantime do not start a second
	 * one; the thread clears it in a finally block.
	 */
	protected static boolean flag = false;


	@Override
	public void onReceive(Context context, Intent intent) {

		if (PushMessageHandler.instance != null) {
			PushMessageHandler.instance.sendKeepAlive();
			return;
		}
		Prefs prefs = new Prefs(context);
		// Without a registration ID or a network there is nothing to connect to, so the alarm is
		// stopped until something sets it again.
		if (prefs.getDeviceRegistrationID() == null || !CmpnsConnectivityReceiver.isConnectionAvailable(context)) {
			Log.i(TAG, "no connection");
			cancleAlarm(context);
			return;
		}

		if (flag) {
			Log.i(TAG, "already running");
		} else {
			flag = true;
			startSocketThread(context, prefs);
		}
	}

	private void startSocketThread(final Context context, final Prefs prefs) {
		Thread runningThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "startSocketThread");
				try {
					makeSocket(context, prefs);
				} finally {
					flag = false;
				}
				Log.i(TAG, "runningThread over!");
			}
		});
		runningThread.start();
	}

	private void makeSocket(Context context, Prefs prefs) {
		C2DMServiceConfiguration configuration = prefs.getConfiguration();
		if(configuration == null)
			return;
		CmpnsService.setLogLevel(configuration.getLogLevel());
		String cmpnsServerUrl = null;
		int i = 0;
		CmpnsConfiguration cmpnsConfiguration = null;
		// Addresses are tried in list order, and the loop stops at the first one that returns a
		// configuration. With an empty list none is tried and the error branch below runs.
		for (CmpnsAddress address : configuration.getAddresses()) {
			if (cmpnsConfiguration != null) {
				break;
			}
			i++;
			cmpnsServerUrl = CmpnsService.getHttpString(configuration, address.ip, address.port);
			Log.d(TAG, "(" + i + ") Trying " + cmpnsServerUrl);
			cmpnsConfiguration = getConfiguration(context, configuration, cmpnsServerUrl);
		}
		if (cmpnsConfiguration != null) {
			Log.i(TAG, "Push server was located at " + cmpnsServerUrl);
			Log.i(TAG, "C2DMServiceConfiguration is: " + configuration.toString());
			Log.i(TAG, "cmpnsConfiguration is: " + cmpnsConfiguration.toString());
			this.cancleAlarm(context);
			Log.d(TAG, "cmpnsConfiguration is not null");
			prefs.setStatusUrl(cmpnsServerUrl);
			prefs.setStatusMode(configuration.getMode());
			prefs.setIP(cmpnsConfiguration.getIp());
			prefs.setPort(cmpnsConfiguration.getPort());
			prefs.setAuthToken(cmpnsConfiguration.getAuthToken());
			PushMessageHandler messageHandler = new PushMessageHandler();
			InputStream in_s = context.getResources().openRawResource(configuration.getP12Handle());
			String registrationId = prefs.getDeviceRegistrationID();
			// make the socket connection.
			messageHandler.start(context, in_s, registrationId, configuration.getTlsPassword(),
					cmpnsConfiguration, configuration.getKeepAliveTimeout(), configuration.isCloseConnectionAfterPush());
			Log.d(TAG, "socket faild. set new Alarm");
			flag = false;

			// When start returns, the alarm is re-armed at the normal interval only if the
			// registration and the network are still present; otherwise it stays cancelled.
			if (prefs.getDeviceRegistrationID() == null || !CmpnsConnectivityReceiver.isConnectionAvailable(context)) {
				Log.i(TAG, "no connection");
				cancleAlarm(context);
			} else {
				setGetConfigurationAlarm(context, prefs, false);
			}
		} else {
			// Every address failed, so the application is told through the GET_CONFIGURATION_ERROR
			// push state.
			CmpnsService.startApplicationOnPushStateChanged(context, CmpnsService.PushState.GET_CONFIGURATION_ERROR);
		}
		flag = false;
	}

	private CmpnsConfiguration getConfiguration(Context context, C2DMServiceConfiguration c2dmConfiguration, String cmpnsServerUrl) {
		CmpnsApi.init(context,
				cmpnsServerUrl,
				c2dmConfiguration.getUserName(),
				c2dmConfiguration.getLanguage(),
				c2dmConfiguration.getMajorVersion(),
				c2dmConfiguration.getMinorVersion(),
				c2dmConfiguration.getPatchVersion());
		CmpnsConfiguration cmpnsConfiguration = null;
		try {
			// Any Throwable from the request is logged and turned into null, which makes the
			// caller move on to the next address.
			cmpnsConfiguration = CmpnsApi.getConfiguration();
		} catch (Throwable e) {
			Log.e(TAG, "Cannot perform getConfiguration Cmpns API", e);
		}
		return cmpnsConfiguration;
	}

	/**
	* Sets the alarm manager for socket connection. 
	*/
	protected static void setGetConfigurationAlarm(Context context, Prefs prefs, boolean immediately) {
		// Skipped while a handler is live, since the alarm then carries keep-alives. The interval
		// is in seconds, so 300 becomes 300000 ms.
		if (PushMessageHandler.instance == null) {
			C2DMServiceConfiguration configuration = prefs.getConfiguration();
			if (configuration != null) {
				long millis = configuration.getInterval() * 1000; // milliseconds
				CmpnsAlarmAndLocks.setAlarm(context, millis, immediately);
			}
		}
	}

	/**
	 * Uses the same intent and request code as the configuration alarm, so setting one replaces
	 * the other; onReceive tells them apart by whether a handler instance exists.
	 * keepAliveInterval is passed on as milliseconds.
	 */
	protected static void setKeepAliveAlarm(Context context, long keepAliveInterval) {
		CmpnsAlarmAndLocks.setAlarm(context, keepAliveInterval, false);
	}

	private static void setAlarm(Context context, long millis, boolean immediately) {
		Log.i(TAG, "set Alarm. interval: " + millis / 1000 + " seconds.");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context, CmpnsAlarmAndLocks.class);
		myIntent.setData(Uri.parse(CmpnsAlarmAndLocks.ALARM_ID));

		// With immediately false and millis 60000, the first firing is 60 s from now and then
		// every 60 s after. With immediately true it fires at once and then every 60 s.
		long firstTime = System.currentTimeMillis();

		if (!immediately) {
			firstTime += millis;
		}

		// Request code 0 and the fixed data URI make this PendingIntent match the one cancleAlarm
		// builds, and FLAG_CANCEL_CURRENT replaces any earlier one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, millis,
				pendingIntent);
	}
	
	/**
	* Cancels alarm 
	* @param context
	*            the application context from which to cancel the alarm
	*/
	protected static void cancleAlarm(Context context) {
		Log.i(TAG, "cancle Alarm");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent myIntent = new Intent(context, CmpnsAlarmAndLocks.class);
		myIntent.setData(Uri.parse(CmpnsAlarmAndLocks.ALARM_ID));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pendingIntent);
	}

	/**
	* Locks the CPU. A full lock also wakes up the screen.
	* @param context
	*            the application context from which to lock the CPU
	*/
	protected static void cpuLock(C2DMServiceConfiguration.CpuMode cpuMode, boolean full, Context context) {
		// In UNLOCK mode no wake lock is taken; cpuRelease must be given the same mode, or it
		// would skip a held lock.
		if (cpuMode == C2DMServiceConfiguration.CpuMode.UNLOCK) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		int powerLevel;
		if (full) {
			// A full lock turns the screen on when acquired and keeps it on briefly after release;
			// a partial lock keeps only the CPU running.
			powerLevel = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
		} else {
			powerLevel = PowerManager.PARTIAL_WAKE_LOCK;
		}
		activeCallLock = pm.newWakeLock(
				powerLevel, "activeCallLock");
		activeCallLock.acquire();
		Log.d(TAG, "acquiring cpu lock");
	}
	
	/**
	* Releases the CPU lock.
	*/
	protected static void cpuRelease(C2DMServiceConfiguration.CpuMode cpuMode) {
		if (cpuMode == C2DMServiceConfiguration.CpuMode.UNLOCK) {
			return;
		}
		if (activeCallLock != null) {
			Log.d(TAG, "Releasing cpu lock");
			activeCallLock.release();
			activeCallLock = null;
		}
	}

	/**
	* Locks the WIFI. Keep WIFI active even if screen brightness is set to off.
	* @param context
	*            the application context from which to lock the WIFI
	*/
	protected static void acquireWifiLock(C2DMServiceConfiguration.WifiMode wifiMode, Context context) {
		if (wifiMode == C2DMServiceConfiguration.WifiMode.UNLOCK) {
			return;
		}
		// The Wi-Fi lock is created once and reused, and acquire is skipped when the lock is
		// already held, so repeated calls take it only once.
		if (wifilock == null) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifilock = wm.createWifiLock("wifilock");
		}
		if (!wifilock.isHeld()) {
			Log.d(TAG, "acquiring Wifi lock");
			wifilock.acquire();
		}
	}
	
	/**
	* Releases the WIFI lock.
	*/
	protected static void releaseWifiLock(C2DMServiceConfiguration.WifiMode wifiMode) {
		if (wifiMode == C2DMServiceConfiguration.WifiMode.UNLOCK) {
			return;
		}
		if (wifilock != null && wifilock.isHeld()) {
			Log.d(TAG, "Releasing Wifi lock");
			wifilock.release();
			wifilock = null;
		}
	}


}
