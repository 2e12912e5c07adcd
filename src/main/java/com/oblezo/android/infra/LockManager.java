/*
 * Holds process-wide, reference-counted Android wake locks for three uses (program running, active
 * call, wakeup timer), plus one proximity-sensor lock that is not counted. Each counted lock is
 * created and acquired by its first acquirer and released when its counter drops to zero; acquire
 * and release return true only on those two transitions. The call-dimming helpers use that true
 * result so that only the first call saves and changes window brightness and the system screen-off
 * timeout, and only the last release restores them. Screen changes are posted to a caller-supplied
 * Handler, and the saved timeout is kept in SharedPreferences.
 */
package com.oblezo.android.infra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * This class manages the programRunningLock and the activeCallLock used
 * to wake up the CPU, screen or keyboard, during the program running and active calls, respectively.
 *
 */
public class LockManager {
	
	private static final String TAG = "LockManager";

	/**
	 * Name of the private SharedPreferences file that holds the screen-off timeout saved by
	 * setScreenTimeOut.
	 */
	public static final String SP_KEY = "SP_KEY";

	/**
	 * A null lock means it is not held; the counter beside it counts acquires that have not yet
	 * been matched by a release.
	 */
	private static PowerManager.WakeLock programRunningLock = null;
	private static int programRunningCounter = 0;

	private static PowerManager.WakeLock activeCallLock = null;
	private static int activeCallCounter = 0;
	
	private static PowerManager.WakeLock wakeupTimerLock = null;
	private static int wakeupTimerCounter = 0;
	
	private static PowerManager.WakeLock proximityWakeLock = null;
	
	/**
	 * Set by the runnable in setScreenDimming and read back by the runnable in
	 * releaseScreenDimming, together with currentScreenBrightness.
	 */
	public static Window currentWindow = null;

	private static final String SCREEN_TIME_OUT = "screen_time_out";
	public static float currentScreenBrightness = 0;


	/**
	 * Put here non-API flags and constants.
	 */
	public static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;	
	
	/**
	 * Creates and acquires a partial wake lock on the first call, otherwise only increments the
	 * counter. Two calls give counter 1 (returns true), then 2 (returns false).
	 */
	public static synchronized boolean acquireProgramRunningLock() {
		if (programRunningLock == null) {
			PowerManager pm = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
			programRunningLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "programRunningLock");
			programRunningLock.acquire();
			programRunningCounter = 1;
		}
		else {
			programRunningCounter++;
		}
		Log.d(TAG, "acquire program-running ("+programRunningCounter+")");
		return programRunningCounter == 1;
	}

	/**
	 * Decrements the counter and releases the lock once it reaches zero or below; returns true
	 * only on that release, and false when no lock exists.
	 */
	public static synchronized boolean releaseProgramRunningLock() {
		if (programRunningLock != null) {
			programRunningCounter--;
			Log.d(TAG, "release program-running-lock ("+programRunningCounter+")");

			if (programRunningCounter <= 0) {
				programRunningLock.release();
				programRunningLock = null;
				programRunningCounter = 0;
				return true;
			}
		}
		return false;
	}
	
	public static synchronized boolean acquireWakeupTimerLock() {
		if (wakeupTimerLock == null) {
			PowerManager pm = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
			wakeupTimerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeupTimerLock");
			wakeupTimerLock.acquire();
			wakeupTimerCounter = 1;
		}
		else {
			wakeupTimerCounter++;
		}
		Log.d(TAG, "acquire wakeup-timer-lock ("+wakeupTimerCounter+")");
		return wakeupTimerCounter == 1;
	}

	/**
	 * Unlike the other release methods, this returns true whenever a lock existed, even if other
	 * holders still keep it acquired.
	 */
	public static synchronized boolean releaseWakeupTimerLock() {
		if (wakeupTimerLock != null) {
			wakeupTimerCounter--;
			Log.d(TAG, "release wakeup-timer-lock ("+wakeupTimerCounter+")");

			if (wakeupTimerCounter <= 0) {
				wakeupTimerLock.release();
				wakeupTimerLock = null;
				wakeupTimerCounter = 0;
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * The flag picks a full, screen-waking lock or a partial one, but only when the lock is
	 * created; later acquirers share whatever type the first caller chose.
	 */
	public static synchronized boolean acquireActiveCallLockEx(boolean dimOrBrightOrKeyguard) {
		if (activeCallLock == null) {
			PowerManager pm = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);

			int lockValue;
			if (dimOrBrightOrKeyguard) {
				lockValue = PowerManager.FULL_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
			}
			else {
				lockValue = PowerManager.PARTIAL_WAKE_LOCK;
			}
			activeCallLock = pm.newWakeLock(lockValue, "activeCallLock");
			activeCallLock.acquire();
			activeCallCounter = 1;
		}
		else {
			activeCallCounter++;
		}
		Log.d(TAG, "acquire active-call-lock ("+activeCallCounter+")");
		return activeCallCounter == 1;
	}

	public static synchronized boolean releaseActiveCallLockEx() {
		if (activeCallLock != null) {
			activeCallCounter--;
			Log.d(TAG, "release active-call-lock ("+activeCallCounter+")");

			if (activeCallCounter <= 0) {
				activeCallLock.release();
				activeCallLock = null;
				activeCallCounter = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Zeroing the counters first means each release call drops its counter to -1, so the <= 0
	 * branch releases the lock however many acquires were outstanding. The active-call release
	 * here also re-enables the keyguard.
	 */
	public static synchronized void releaseAllLocks() {
		programRunningCounter = 0;
		activeCallCounter = 0;
		wakeupTimerCounter = 0;

		releaseProgramRunningLock();
		releaseActiveCallLock();
		releaseWakeupTimerLock();
		AndroidAdapter.releaseWifiLock();
	}

	/**
	 * Always asks for the full screen-waking lock, then disables the keyguard on every call, not
	 * only on the first.
	 */
	public static synchronized void acquireActiveCallLock() {
		acquireActiveCallLockEx(true);
		GUIUtils.disableKeyguard(AndroidAdapter.getContext());
	}

	public static synchronized void releaseActiveCallLock() {
		releaseActiveCallLockEx();
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
	}

	/**
	 * Dimming and timeout are applied only if this call created the active-call lock, so nested
	 * calls do not overwrite the saved brightness or timeout.
	 */
	public static synchronized void acquireActiveCallLockDim(final Activity activity, final Handler handler, 
		final boolean screenDimmingDuringACall, final boolean screenTimeOutDuringACall) {
		if (acquireActiveCallLockEx(false)) {
			if (screenDimmingDuringACall) {
				setScreenDimming(activity, handler);
			}

			if (screenTimeOutDuringACall) {
				setScreenTimeOut(handler);
			}
		}
	}

	/**
	 * Runs on the handler's thread; it stores the window and its current brightness in static
	 * fields, then sets the brightness to 0.1.
	 */
	public static synchronized void setScreenDimming(final Activity activity, Handler handler) {
		handler.post(new Runnable(){
			public void run() {
				currentWindow = activity.getWindow();
				WindowManager.LayoutParams lp = currentWindow.getAttributes();
				currentScreenBrightness = lp.screenBrightness;
				Log.i(TAG, "Current brightness is " + currentScreenBrightness);
				
				lp.screenBrightness = 0.1f;
				currentWindow.setAttributes(lp);
				Log.i(TAG, "Set brightness to 10%");
			}		
		});
	}

	/**
	 * When the current timeout is already 0, nothing is stored, so a later restore uses the
	 * previously saved value or the default of 60.
	 */
	public static synchronized void setScreenTimeOut(Handler handler) {
		handler.post(new Runnable(){
			public void run() {
				try {	
					int ScreenTimeOut = Settings.System.getInt(AndroidAdapter.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
					if (ScreenTimeOut != 0) {
						setScreenTimeOutSharedPreferences(ScreenTimeOut);
						Log.i(TAG, "Current SCREEN_OFF_TIMEOUT is " + ScreenTimeOut);
						Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
						Log.i(TAG, "Set SCREEN_OFF_TIMEOUT to 0");
					}
				}
				catch (Exception e) {
					Log.e(TAG, "Oops", e);
				}
			}		
		});
	}

	/**
	 * Restores the screen settings only when this call actually released the lock, mirroring the
	 * first-acquirer check in acquireActiveCallLockDim.
	 */
	public static synchronized void releaseActiveCallLockDim(final Handler handler, 
		final boolean screenDimmingDuringACall, final boolean screenTimeOutDuringACall) {
		if (releaseActiveCallLockEx()) {
			if (screenDimmingDuringACall) {
				releaseScreenDimming(handler);
			}

			if (screenTimeOutDuringACall) {
				releaseScreenTimeOut(handler);
			}
		}
	}

	/**
	 * Relies on setScreenDimming's runnable having run first, since currentWindow is only set
	 * there.
	 */
	public static synchronized void releaseScreenDimming(Handler handler) {
		handler.post(new Runnable(){
			public void run() {
				WindowManager.LayoutParams lp = currentWindow.getAttributes();
				lp.screenBrightness = currentScreenBrightness;
				try {
					Log.i(TAG, "Set brightness back to " + currentScreenBrightness);
					currentWindow.setAttributes(lp);
				}
				catch (Exception e) {
					Log.e(TAG, "Oops", e);
				}			
			}		
		});
	}

	public static synchronized void releaseScreenTimeOut(Handler handler) {
		handler.post(new Runnable(){
			public void run() {
				try {
					int screenTimeOut = getScreenTimeOutSharedPreferences();
					Log.i(TAG, "Set SCREEN_OFF_TIMEOUT back to " + screenTimeOut);
					Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeOut);
				}
				catch (Exception e) {
					Log.e(TAG, "Oops", e);
				}
			}		
		});
	}

	/**
	 * Returns 60 when no timeout has been saved yet.
	 */
	public static int getScreenTimeOutSharedPreferences() {
		SharedPreferences sp = AndroidAdapter.getContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		return sp.getInt(SCREEN_TIME_OUT, 60); // Default screen time out
	}

	/**
	 * Uses commit, which writes synchronously, so the value is stored before the timeout setting
	 * is changed.
	 */
	public static void setScreenTimeOutSharedPreferences(int timeOut) {
		SharedPreferences sp = AndroidAdapter.getContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SCREEN_TIME_OUT, timeOut); 
		ed.commit();
	}

	// ---- Proximity sensor support ---

	public static void acquireProximitySensorScreenLock() {		
		// Not synchronized, unlike the counted locks. The lock object is created once and kept,
		// and it is acquired only when not already held, so a single release undoes any number of
		// these calls.
		Log.d(TAG,"acquireProximitySensorScreenLock");
		
		if (proximityWakeLock == null) {
			Log.d(TAG, "proximityWakeLock == null, create new lock");
			PowerManager pm = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
			proximityWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SpeakerProximity");
		}

		// just make sure we don't call acquire() when it is already have
		if (!proximityWakeLock.isHeld()) {
			Log.d(TAG, "acquire proximity lock");
			proximityWakeLock.acquire();
		} else {
			Log.d(TAG, "do not acquire proximity lock, it is held already");
		}
	}

	/**
	 * Leaves the lock object in place so the next acquire reuses it; it does nothing if the lock
	 * was never created or is not held.
	 */
	public static void releaseProximitySensorScreenLock() {
		Log.d(TAG,"releaseProximitySensorScreenLock");
		
		if (proximityWakeLock != null) {
			if (proximityWakeLock.isHeld()) {
				Log.d(TAG, "release proximity lock");
				proximityWakeLock.release();
			}
		}
	}
}
