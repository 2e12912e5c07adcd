/*
 * Wraps the system telephony service as a lazily created singleton that can listen for mobile data
 * connection changes. getInstance creates the instance and fetches the TelephonyManager from the
 * AndroidAdapter context, which is stored in a static field. startListen and stopListen turn the
 * data-state subscription on and off, guarded by a flag. Each state change refreshes the login
 * state in the GUI and the notification's registration state. is3gLowQuality classifies the
 * current network type.
 */
package com.oblezo.android.pico.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class MVPhoneDataStateListener extends PhoneStateListener {
	private static final String TAG = "MVPhoneDataStateListener";
	
	/**
	 * Set once, on the first getInstance call, and shared by every method below.
	 */
	private static TelephonyManager mTelephonyManager;
	private static MVPhoneDataStateListener instance;
	private boolean isListening;
	
	private MVPhoneDataStateListener() {}
	
	public static MVPhoneDataStateListener getInstance() {
		if (instance == null) {
			instance = new MVPhoneDataStateListener();
			// The TelephonyManager is fetched only when the instance is first created, so
			// AndroidAdapter must already hold a context at that point.
			mTelephonyManager = (TelephonyManager)AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
		return instance;
	}
	
	public void startListen() {
		// The flag turns repeated calls into no-ops until stopListen clears it.
		if (!isListening) {
			isListening = true;
			Log.d(TAG, "startListen");
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}
	
	public void stopListen() {
		isListening = false;
		Log.d(TAG, "stopListen");
		// Unlike startListen, this always unregisters, even when listening was never started.
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public void onDataConnectionStateChanged(final int state) {
		// The new state value is not used past super; the handlers below re-read the current
		// registration instead.
		super.onDataConnectionStateChanged(state);
		CallBackHandler.loginStateChangedGUI();
		NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
	}
	
	public boolean is3gLowQuality() {
		final int networkType = mTelephonyManager.getNetworkType();
		boolean returnValue;
		// GPRS, EDGE and every type not listed count as low quality; the EVDO, HSPA, UMTS and
		// eHRPD family and LTE do not.
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				returnValue = true;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				returnValue = false;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				returnValue = false;
				break;
			// An unknown or newer network type is treated as low quality.
			default:
				returnValue = true;
				break;
		}
		return returnValue;
		
		
	}
}
