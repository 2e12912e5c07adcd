/*
 * Intercepts outgoing calls and decides how each one is routed. onReceive acts only when
 * interception is enabled and the number is not an emergency number under the current call policy.
 * A native outgoing-call broadcast is cancelled and re-dialed as a direct call. A persisted
 * next-call-to-GSM flag lets that re-dialed call pass through untouched on its second trip. The
 * app's own broadcast goes to checkCallInterceptionOption, which cancels the call or leaves it
 * alone and may show a popup, hand it to a remote SIP peer or start DialerService.
 * setCallInterceptionIntentFilter enables or disables the interception activities to match the
 * same checks.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.CallVideoInterceptionActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * OutCallReceiver is a BroadcastReceiver for catching outgoing calls.
 * When an outgoing call is intercepted by the OutCallReceiver, the call is transfered
 * to the DialerService.
 *
 */
public class OutCallReceiver extends BroadcastReceiver {
	
	private static final String TAG = "CatchCall";

	/**
	 * Intent extra key for the remote-call marker.
	 */
	public static final String REMOTE_CALL = "remote.call";
	
	private static final String NATIVE_BROADCAST = "android.intent.action.NEW_OUTGOING_CALL"; 
	private static final String MV_BROADCAST = "com.android.intent.outgoingcall"; 
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		Log.d(TAG,"phonenumber = "+phoneNumber);
		// When no call policy is set, no number is treated as an emergency number.
		if( checkIfCallInterceptionIsEnabled(context) && 
				(LoginManager.callPolicy==null || !LoginManager.callPolicy.isEmergencyNumber(phoneNumber))){
			final String action = intent.getAction();
			Log.d(TAG, "---> onReceive action: " + action);

			boolean ignoreCurrentCall = Prefs.getSPNextCallToGsm();
			Log.d(TAG, "ignore current call:  " + ignoreCurrentCall);
			// On versions below Jelly Bean, a native call with the flag unset is left as it is,
			// since the MV_BROADCAST check below cannot match the same action.
			if (action.equals(NATIVE_BROADCAST)) {		// Action for native call		
				// This flag was set by callGSMBroadcast, so the re-dialed call is let through once
				// and the flag is reset for the next call.
				if (ignoreCurrentCall) {
					Prefs.setSPNextCallToGsm(false);
					return;
				}
				else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					callGSMBroadcast(this, context, intent, phoneNumber);
				}
			}
			if (action.equals(MV_BROADCAST)) {
				checkCallInterceptionOption(this, context, intent, phoneNumber);
			} 
		}
	}
	
	/**
	 * The flag is set before dialing, so the NEW_OUTGOING_CALL broadcast for the new call takes
	 * the ignore path in onReceive.
	 */
	private static void callGSMBroadcast(final BroadcastReceiver broadcastReceiver, final Context context, final Intent intent, final String phoneNumber) {
		Log.d(TAG, "callGSMBroadcast");
		Prefs.setSPNextCallToGsm(true);
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Null result data cancels the original call in the ordered outgoing-call broadcast; the
		// ACTION_CALL intent then places it again.
		broadcastReceiver.setResultData(null);
		context.startActivity(callIntent);
	}
	
	private static void checkCallInterceptionOption(final BroadcastReceiver broadcastReceiver, final Context context, final Intent intent, final String phoneNumber) {
		Log.d(TAG, "checkCallInterceptionOption");
		
		// The call is blocked when the app is neither open nor holding a CLRW object. The
		// closed-app popup is shown only if AndroidAdapter has a context.
		if (!(Prefs.isAppOpen() || LoginManager.getClrw()!=null))
		{
			Log.d(TAG, "outgoing call: outgoing call is disabled");
			broadcastReceiver.setResultData(null);
			if (AndroidAdapter.getContext()!=null)
			{
				Intent dialogIntent = new Intent(context, PopUpActivity.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dialogIntent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_APP_CLOSED);
				context.startActivity(dialogIntent);
			}
		}
		else if (!MVPhoneCommands.isRegistered()) 
		{
			Log.d(TAG, "outgoing call: " + phoneNumber + " (NO PROXY REGISTRATION)");
		}
		else 
		{		
			boolean isRemoteCall = intent.getBooleanExtra(REMOTE_CALL, false);
			final String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getRemoteSipAccountServer();
			
			// When a remote SIP server is configured, the number is sent to it and the broadcast
			// result is left unchanged.
			if (remoteSipAccountServer!=null && !remoteSipAccountServer.equals(""))
			{
				//calling remote sip
				RemoteClientManager.sendCallingRemoteSipMessageAction(phoneNumber);
			}
			else if (MVPhoneCommands.isActiveCall()) 
			{
				broadcastReceiver.setResultData(null);
				Log.d(TAG, "outgoing call: " + phoneNumber + " (DURING A CALL)");
			} 
			else if (phoneNumber.length() < 2) 
			{
				broadcastReceiver.setResultData(null);
				Log.d(TAG, "outgoing call: " + phoneNumber + " (NO PHONE NUMBER)");
			} 
			else
			{
				Log.d(TAG, "outgoing call: " + phoneNumber + " (CATCH!)");
				// A resource flag chooses between asking the user to pick GSM or VoIP and routing
				// straight to VoIP.
				if (PicoUtils.getStringBoolean(R.string.ask_user_to_choose_voip_or_gsm) )
				{
					broadcastReceiver.setResultData(null);
					Intent dialogIntent = new Intent(context, PopUpActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_ASK_GSM_OR_VOIP);
					dialogIntent.putExtra("phone_number", phoneNumber);
					context.startActivity(dialogIntent);
				}
				else
				{
					// DialerService takes the number from this static field, so it must be set
					// before the service starts.
					PhApp.natvieCallPhoneNumber = phoneNumber;
					try
					{
						broadcastReceiver.setResultData(null);
					} 
					catch (Exception e) 
					{
						// A failure to cancel is only logged, and the dialer service is still
						// started.
						Log.e(TAG, "error returning value for the bradcast");
					}
				 	WakefulIntentService.acquireStaticLock(context);
				 	context.startService(new Intent(context, DialerService.class));
				}
			}
		}
	}
	
	/**
	 * Returns true when the local resource flag or the CMS flag allows interception and the
	 * network checks also pass. For example, a local false, a CMS true and a matching network give
	 * true.
	 */
	public static boolean checkIfCallInterceptionIsEnabled(final Context context){
		boolean enabled = false;
		boolean callInterception = getInterceptionFlagFromCMS();
		
		if (!PicoUtils.getStringBoolean(R.string.use_out_call_receiver) && !callInterception)
		{
			Log.d(TAG, "call interception is failed on CMS and local flags");
		}
		else if (!checkNetworkParams(context)) 
		{
			Log.d(TAG, "call interception is failed on checkNetworkParams");
		}
		else
			enabled=true;
		
		return enabled;
	}
	
	/**
	 * True only when the interception setting has been changed and its state is ENABLED_BY_USER;
	 * otherwise the result is false.
	 */
	private static boolean getInterceptionFlagFromCMS()
	{
		if(Prefs.getCallInterceptionEnabledChange())
			return (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
		return false;
	}
	
	private static boolean checkNetworkParams(final Context context)
	{
		// The resource must hold an integer string, or parseInt throws NumberFormatException.
		final String enabledNetworkForCatchingNativeCalls = context.getString(R.string.enabled_network_for_catching_native_calls);
		final int enabledNetworkForCatchingNativeCallsValue = Integer.parseInt(enabledNetworkForCatchingNativeCalls);
		
		final ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (!NetworkUtils.isNetworkConnected(cm))
			return false;
		
		// a configured value of 2 accepts any network type
		if (NetworkUtils.getNetworkTypeAsInt(cm) != enabledNetworkForCatchingNativeCallsValue && enabledNetworkForCatchingNativeCallsValue != 2)
			return false;
		
		// The SSID prefix is compared case-insensitively, so the prefix "Office" matches
		// "office-5G".
		final String ssid = NetworkUtils.getWifiSsid(context);
		final String enabledNetworkSSIDPrefix = context.getString(R.string.enabled_network_ssid_prefix);
		if (!ssid.toLowerCase().startsWith(enabledNetworkSSIDPrefix.toLowerCase()))
			return false;
		
		return true;
	}

	/**
	 * Synchronized and static so concurrent toggles apply component states one at a time. A
	 * requested enable is turned into a disable when the interception checks fail.
	 */
	public static synchronized void setCallInterceptionIntentFilter(boolean enableCallInterception)
	{
		
		if (!enableCallInterception || !checkIfCallInterceptionIsEnabled(AndroidAdapter.getContext()))
		{
			android.util.Log.d(TAG, "setCallInterceptionIntentFilter is disabled");
			enableCallInterception=false;
		}
		
			
			android.util.Log.d(TAG, "setCallInterceptionIntentFilter: "+enableCallInterception);
			
			PackageManager pm = AndroidAdapter.getContext().getPackageManager();
			// DONT_KILL_APP keeps the process running while the component state changes.
			pm.setComponentEnabledSetting(new ComponentName(AndroidAdapter.getContext(), CallInterceptionActivity.class), enableCallInterception ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			final String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getRemoteSipAccountServer();						
			// The video interception activity is toggled only when a remote SIP server is
			// configured; otherwise it keeps its previous state.
			if (remoteSipAccountServer!=null && !remoteSipAccountServer.equals(""))
			{
				pm.setComponentEnabledSetting(new ComponentName(AndroidAdapter.getContext(), CallVideoInterceptionActivity.class), enableCallInterception ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
	}
}
