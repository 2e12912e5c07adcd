/*
 * Reacts to network connectivity changes in a wakeful intent service. Every change hangs up all
 * calls and resets the login state. On loss it raises wifi-loss dialogs through the registered
 * DialogCallbacks; on restore it checks the local or CMS connection policy, logs out if the policy
 * fails, and otherwise restarts an offline-login session or reinitialises the phone thread and
 * account. The static callback list is shared with the UI code that registers dialogs. The
 * connection type saved in Prefs is what showWifiLossPopup compares with to detect that wifi was
 * lost.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.util.ArrayList;

/**
 * Handles network connectivity changes.
 */
public class ConnectivityService extends WakefulIntentService {

	static final String TAG = "ConnectivityService";
	/**
	 * Hooks that UI screens register; registerCallback keeps each one in the list at most once.
	 */
	private static ArrayList<DialogCallback> dialogCallbackList = new ArrayList<DialogCallback>();
	
	
	public ConnectivityService() {
		super("ConnectivityService");
	}

	@Override
	public void doWakefulWork(Intent intent) {
		ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnectionUp = NetworkUtils.isNetworkConnected(connManager);
		
		// Runs before the up or down branch, so any connectivity change ends active calls and
		// marks the login as changed.
		MVPhoneCommands.hangupAll();
		MVPhoneCommands.isSipAlgNetwork = false;
		Log.d(ConnectivityService.TAG, "connection changed state: " + isConnectionUp);
		MVPhoneCommands.loginStateChanged(0, 0);
		
		if (!isConnectionUp) {
			// This must run before Prefs.setConnectionType(-1), because it reads the previously
			// saved type to decide whether wifi was lost.
			showWifiLossPopup(connManager);
			// update connection type to avoid showing wifi alert when close the popup
			Prefs.setConnectionType(-1);
			
		} else {
			LanguageManager.getInstance().updateLanguage();
			
			if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
				// When the local policy fails, the connection is closed and the login handling
				// below is skipped.
				if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
					// update connection type to avoid showing wifi alert when close the popup 
					Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(connManager));
					closeConnection();
					return;
				}
			} else {
				if(!checkConnectionPolicy(connManager)) {
					// update connection type to avoid showing wifi alert when close the popup
					Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(connManager));
					closeConnection();
					return;
				}
			}
			
			// In an offline-login session the app is marked closed and restarted rather than
			// logged in again in place.
			if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
				Prefs.setAppOpen(false);
				PicoUtils.restartApplication();
			} else {
				// Saving the current type lets the next change detect a loss of wifi.
				Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(connManager));
				PhApp.reinitPhoneThread(AndroidAdapter.getContext());
				LoginManager.updateAccount();
				
				if (PicoUtils.getStringBoolean(R.string.enable_gcm)) {
					MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());				
				}
				if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
					// The contact check runs on its own thread, so this method returns without
					// waiting for it.
					Thread th = new Thread(new Runnable() {
						
						@Override
						public void run() {
							CMMSAdderessBookRecords.getInstance().CheckSyncedContacts();
						}
					});
					th.start();
				}
			}
		}
	}
	
	/**
	 * Returns true only for mobile with any policy other than WIFI_ONLY, or for wifi with
	 * WIFI_ONLY or USER_CONTROLLED; any other network type, no connection, or no CMS policy gives
	 * false.
	 */
	public static boolean checkConnectionPolicy(ConnectivityManager connManager) {
		// showWifiLossPopup returns false on every path, so the close loop runs after it on every
		// call.
		if (!showWifiLossPopup(connManager)) {
			closeAllConnectivityPopups();
		}
		
		if (!NetworkUtils.isNetworkConnected(connManager) || (CmsParamsManager.getConnectionPolicy() == null)) {
			return false;
		}
		
		// valueOf throws IllegalArgumentException if the CMS string names no constant; the null
		// case is already handled above.
		DistributionEnums.ConnectionPolicy policy = DistributionEnums.ConnectionPolicy.valueOf(CmsParamsManager.getConnectionPolicy());
		switch (NetworkUtils.getNetworkTypeAsInt(connManager)) {
		case ConnectivityManager.TYPE_MOBILE:
			if (policy != DistributionEnums.ConnectionPolicy.WIFI_ONLY) {
				return true;
			}
			break;
		case ConnectivityManager.TYPE_WIFI:
			if ((policy == DistributionEnums.ConnectionPolicy.WIFI_ONLY) || (policy == DistributionEnums.ConnectionPolicy.USER_CONTROLLED)) {
				return true;
			}
			break;
		}
		return false;
	}
	
	private void closeConnection() {
		MVPhoneCommands.loginStateChanged(0, 0);
		MVPhoneCommands.setRegisteredState(false);
		MVPhoneCommands.logout();
	}
	
	private static void closeAllConnectivityPopups() {
		Log.d(TAG, "Nr of closeDialog dialogs: " + dialogCallbackList.size());
		for (DialogCallback dialogCallback : dialogCallbackList) {
			Log.d(TAG, "closeDialog");
			dialogCallback.closeDialog();			
		}
	}
	
	/**
	 * The popup string "0" disables it. Otherwise every callback's createWifiLossDialog fires when
	 * the saved type is wifi and the current network is missing, disconnected, or not wifi; for
	 * example, a saved TYPE_WIFI with an active mobile network raises the dialogs.
	 */
	private static boolean showWifiLossPopup(ConnectivityManager connManager) {
		Log.d(TAG, "chack for wifi loss");
		boolean displayCallBackWizard = false;
		String enableWifiLossPopup = AndroidAdapter.getContext().getString(R.string.enable_wifi_loss_popup);
		if ("0".equals(enableWifiLossPopup )) {
			Log.d(TAG, "no need to display wifi loss popup");
		} else if (((connManager == null) || connManager.getActiveNetworkInfo() == null 
				|| !NetworkUtils.isNetworkConnected(connManager) || connManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)
				&& Prefs.getConnectionType() == ConnectivityManager.TYPE_WIFI) {
			
			Log.d(TAG, "Nr of createWifiLossDialog dialogs: " + dialogCallbackList.size());
			for (DialogCallback dialogCallback : dialogCallbackList) {
				dialogCallback.createWifiLossDialog();			
			}
		}
		return displayCallBackWizard;
	}
	
	/**
	 * Register callback to be called when wifi is lost
	 * @param dialogCallback to be executed
	 */
	public static void registerCallback(DialogCallback dialogCallback) {
		// Removing first keeps one entry per callback, and registering it again moves it to the
		// end of the list.
		dialogCallbackList.remove(dialogCallback);
		dialogCallbackList.add(dialogCallback);
	}
	
	public static void unregisterCallback(DialogCallback dialogCallback) {
		dialogCallbackList.remove(dialogCallback);
	}

	public interface DialogCallback {
		public void createWifiLossDialog();
		public void closeDialog();
		public void createCallBackModeDialog();
	}
}
