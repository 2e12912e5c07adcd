/*
 * Runs a C2DM receiver service that the client app binds to through an ICmpnsApiService binder,
 * and each binder call hands off to a private c2DM* method. Initialisation saves the configuration
 * in Prefs and then takes one of two paths. With OS_2_2_AND_UP mode and a Google account, it
 * registers with C2DM and prepares CmpnsApi. Otherwise it builds a local "POP-" registration ID,
 * takes CPU and Wi-Fi locks, schedules a configuration alarm and, in OS_2_2_AND_UP mode, waits for
 * a Google account to be added. Results reach the app only as broadcasts limited to its own
 * package, carrying messages, tokens, push states and missed calls.
 */
package com.ixlator.android.cmpnsclient.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.data.CallDetails;
import com.ixlator.android.cmpnsclient.data.CmpnsApi;
import com.ixlator.android.cmpnsclient.data.LoginResponse;
import com.ixlator.android.cmpnsclient.data.MissedCall;
import com.ixlator.android.cmpnsclient.util.Log;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Backend C2DM service. It is bound by the client application and
 * broadcasts push messages, tokens and push state changes to it.
 */
public class CmpnsService extends C2DMBaseReceiver {

	/**
	 * Values sent as the "state" extra of PUSH_STATE_ACTION broadcasts; EXIT is sent on logoff.
	 */
	public enum PushState {
		DISCONNECTED, GET_CONFIGURATION_ERROR, SOCKET_ERROR, CERTIFICATE_ERROR, SUCCESS, EXIT
	}

	private final static String VERSION = "1.0.36";

	public static final String START_ACTION 
		= "com.ixlator.android.cmpns.action.START";
	public static final String INCOMING_MESSAGE 
		= "INCOMING_MESSAGE";

	public static final String TOKEN_ACTION 
		= "com.ixlator.android.cmpns.action.TOKEN";
	public static final String PUSH_STATE_ACTION 
		= "com.ixlator.android.cmpns.action.PUSH_STATE";

	public static final String MISSED_CALL_ACTION 
		= "com.ixlator.android.cmpns.action.MISSED_CALL";

	/**
	 * Mutable and static: c2DMInit overwrites it from the configuration before calling
	 * C2DMessaging.register, so the constructor only sees whatever value it held when the instance
	 * was built.
	 */
	public static String SENDER_ID = "";
	private static final String TAG = "CmpnsService";

	public static final String TOKEN_READY = "token_ready";
	public static final String TOKEN_LOSS = "token_loss";
	public static final String TOKEN_ERROR = "token_error";


	/**
	 * Last state broadcast by startApplicationOnPushStateChanged, shared by every caller in the
	 * process and used to drop repeated states.
	 */
	private static PushState currentPushState;


	/**
	 * Created in onCreate, so every binder call and callback that reads Prefs depends on onCreate
	 * having run first.
	 */
	private Prefs prefs;

	public static final String CMPNS_NEW_JOINER_NOTIFICATION = "c.a.n.n.j";
	public static final String CMPNS_NEW_SOCIAL_JOINER_NOTIFICATION = "c.a.n.n.j";
	public static final String CMPNS_MISSED_CALL_NOTIFICATION = "c.a.n.m.c";
	public static final String CMPNS_INCOMING_CALL_NOTIFICATION = "c.a.n.i.c";
	public static final String CMPNS_INCOMING_MESSAGE_NOTIFICATION = "c.a.n.i.m";
	public static final String CMPNS_SERVICE_EXPIRATION_WARNING = "c.a.n.s.e.w";
	public static final String CMPNS_LOW_BALANCE_NOTIFICATION = "c.a.n.l.b";
	public static final String CMPNS_PROMOTIONAL_NOTIFICATION = "c.a.n.p";
	public static final String CMPNS_SOCIAL_CONNECTION_APPROVAL_NOTIFICATION = "c.a.n.s.p.a";
	public static final String CMPNS_SOCIAL_CONNECTION_APPROVAL_REQUEST_NOTIFICATION = "c.a.n.r.s.p.a";
	public static final String CMPNS_CUSTOM_NOTIFICATION = "c.a.n.c";

	/**
	 * Passes SENDER_ID as it stands at construction time; later changes made by c2DMInit do not
	 * reach this call.
	 */
	public CmpnsService() {
		super(SENDER_ID);
		Log.d(TAG, "CMPNS version: " + VERSION);
		Log.d(TAG, "--->>> CmpnsService service Ctr ready");
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "--->>> In onCreate of CmpnsService");
		// Prefs is created before anything else here because the saved configuration is read from
		// it a few lines below.
		prefs = new Prefs(this);
		Log.d(TAG, "onCreate service");
		super.onCreate();

		C2DMServiceConfiguration configuration = prefs.getConfiguration();

		if (configuration != null) {
			Log.d(TAG, "onCreate set configuration");
			// Restores a saved configuration when the service is recreated; the pid check in
			// c2DMInit makes this a no-op unless the process has changed since the pid was stored.
			c2DMInit(configuration, false);

		} else {
			Log.d(TAG, "onCreate configuration = null");
		}
	}

	/**
	 * Active only while the fallback path waits for a Google account. Once one exists, it undoes
	 * that path by cancelling the alarm and releasing the CPU and Wi-Fi locks with the saved
	 * modes. It then unregisters itself and reinitialises in OS_2_2_AND_UP mode.
	 */
	OnAccountsUpdateListener accountListener = new OnAccountsUpdateListener() {
		public void onAccountsUpdated(Account[] accounts) {
			Log.i(TAG, "on Accounts Updated");
			if (isGoogleAccountSet(CmpnsService.this)) {
				C2DMServiceConfiguration configuration = 
					prefs.getConfiguration();
				CmpnsAlarmAndLocks.cancleAlarm(CmpnsService.this);
				CmpnsAlarmAndLocks.cpuRelease(configuration.getCpuMode());
				CmpnsAlarmAndLocks.releaseWifiLock(configuration.getWifiMode());
				removeAccountListener();
				configuration.setMode(
						C2DMServiceConfiguration.Mode.OS_2_2_AND_UP);
				// accountChange is true so the pid check is skipped; the pid still matches in the
				// same process and would otherwise stop the reinit.
				c2DMInit(configuration, true);
			}
		}
	};

	private void setAccountListener() {
		// Removing first keeps the listener from being registered twice when c2DMInit runs again.
		// A null handler delivers callbacks on the main thread, and false means no immediate call
		// for the accounts that already exist.
		removeAccountListener();
		AccountManager.get(this)
					  .addOnAccountsUpdatedListener(accountListener, 
							  						null, 
							  						false);
	}

	private void removeAccountListener() {
		AccountManager.get(this)
					  .removeOnAccountsUpdatedListener(accountListener);
	}

	/**
	 * True when AccountManager reports at least one account of type "com.google"; it decides
	 * between the C2DM path and the fallback path.
	 */
	public static boolean isGoogleAccountSet(Context context) {
		Account[] accounts = AccountManager.get(context)
										   .getAccountsByType("com.google");
		if (accounts.length > 0) {
				Log.i(TAG, "There is account of google");
				return true;
		}
		Log.i(TAG, "There is not account of google!!!");
		return false;
	}

	/**
	 * Synchronized because it runs both from onCreate and from binder threads, and it writes Prefs
	 * and SENDER_ID.
	 */
	private synchronized void c2DMInit(C2DMServiceConfiguration configuration,
			boolean accountChange) {
		setLogLevel(configuration.getLogLevel());
		Log.d(TAG, "init: " + configuration.toString());

		if (!accountChange) {
			long pid = android.os.Process.myPid();
			Log.d(TAG, "old " + prefs.getPid() + " ,new " + pid);

			// The same stored pid means init already ran in this process, so nothing is repeated.
			// A restarted process gets a new pid and initialises again.
			if (pid == prefs.getPid()) {
				Log.d(TAG, "c2DMInit same process id");
				return;
			}
			Log.d(TAG, "c2DMInit new process id");
			prefs.setPid(pid);
		}

		prefs.setConfiguration(configuration);

		SENDER_ID = configuration.getSenderId();
		if (configuration.getMode() 
				== C2DMServiceConfiguration.Mode.OS_2_2_AND_UP 
				&& isGoogleAccountSet(this)) {
			String deviceRegistrationID = 
						C2DMessaging.getRegistrationId(this);
			if (deviceRegistrationID == null 
					|| "".equals(deviceRegistrationID)) {
				Log.d(TAG, "First time registration of this device with the" +
						" Google Cloud");
				// Registration is asynchronous; the ID arrives later in onRegistered, which stores
				// it and broadcasts TOKEN_READY.
				C2DMessaging.register(this, SENDER_ID);
			} else {
				Log.i(TAG, "Already registered to the C2DM cloud with this ID: " 
						+ deviceRegistrationID);
			}
			c2dmInitUrl(configuration);
		} else {
			// Fallback path, reached in any other mode or when no Google account exists yet. In
			// OS_2_2_AND_UP mode it also starts listening for an account.
			if (configuration.getMode() 
					== C2DMServiceConfiguration.Mode.OS_2_2_AND_UP) {
				setAccountListener();
			}
			String deviceRegistrationID = 
						prefs.getDeviceRegistrationID();
			if (deviceRegistrationID == null 
					|| "".equals(deviceRegistrationID)) {
				Log.i(TAG, "socket tls - device registration ID is null");
				// The ID is built as "POP-" followed by the Android ID, the package name and the
				// user name. It is broadcast at once because no C2DM callback will deliver it.
				deviceRegistrationID = 
					"POP-" + getDeviceSerialID(configuration.getUserName());
				prefs.setDeviceRegistrationID(deviceRegistrationID);

				startApplicationOnToken(this, 
										TOKEN_READY, 
										deviceRegistrationID);
			} else {
				Log.i(TAG, "Using existing device registration ID: " 
						+ deviceRegistrationID);
			}

			CmpnsAlarmAndLocks.cpuLock(configuration.getCpuMode(), 
					false, 
					this);

			CmpnsAlarmAndLocks.acquireWifiLock(configuration.getWifiMode(), 
												this);

			CmpnsAlarmAndLocks.setGetConfigurationAlarm(this, prefs, true);
		}
	}

	/**
	 * Requires at least one address, because only the first entry's ip and port are used to build
	 * the CmpnsApi base URL. In OS_2_1_AND_DOWN mode it makes sure a POP ID is stored but does not
	 * broadcast it.
	 */
	private void c2dmInitUrl(C2DMServiceConfiguration configuration) {
		prefs.setConfiguration(configuration);
		String httpString = getHttpString(configuration, 
										  configuration.getAddresses()
										  			   .get(0).ip, 
										  			   configuration.getAddresses()
										   			   .get(0).port);

		CmpnsApi.init(this,
				httpString,
				configuration.getUserName(),
				configuration.getLanguage(),
				configuration.getMajorVersion(),
				configuration.getMinorVersion(),
				configuration.getPatchVersion());

		if (configuration.getMode() 
				== C2DMServiceConfiguration.Mode.OS_2_1_AND_DOWN) {
			String deviceRegistrationID = 
						prefs.getDeviceRegistrationID();
			if (deviceRegistrationID == null 
					|| "".equals(deviceRegistrationID)) {
				Log.i(TAG, "socket tls - device registration ID is null");
				deviceRegistrationID = 
					"POP-" + getDeviceSerialID(configuration.getUserName());
				prefs.setDeviceRegistrationID(deviceRegistrationID);
			}
		}
	}

	private void c2DMLogoff() {
		// EXIT is broadcast before Prefs is cleared, while the listener and connection are still
		// in place.
		startApplicationOnPushStateChanged(this, PushState.EXIT);
		removeAccountListener();
		C2DMessaging.clear(this);
		// The configuration is read before prefs.clear() so that the CPU and Wi-Fi locks can be
		// released with the modes they were taken with.
		C2DMServiceConfiguration configuration = prefs.getConfiguration();
		prefs.clear();
		CmpnsAlarmAndLocks.flag = false;
		CmpnsAlarmAndLocks.cancleAlarm(this);
		if (configuration != null) {
			CmpnsAlarmAndLocks.cpuRelease(configuration.getCpuMode());
			CmpnsAlarmAndLocks.releaseWifiLock(configuration.getWifiMode());
		}
		if (PushMessageHandler.instance != null) {
			PushMessageHandler.instance.closeConnection();
		}
	}

	private  C2DMServiceStatus c2DMGetStatus(){
		C2DMServiceStatus status = new 
			C2DMServiceStatus(prefs.getStatusMode(), prefs.getStatusUrl());
		return status;
	}

	/**
	 * Takes a message string and reads edgeIp, edgePortKey, callId, user and password from it. The
	 * IP is passed through makeIp, and CmpnsApi.ready is then called with an http or https base
	 * URL. Any failure, such as a missing or non-numeric port in Integer.valueOf, is logged and
	 * ready is not sent.
	 */
	private void c2DMReady(String cmpnsMessageStr) {
		try {
			CmpnsMessage cmpnsMessage = new CmpnsMessage(cmpnsMessageStr);
			String ip = cmpnsMessage.getAttribute("edgeIp");
			ip = makeIp(ip);
			String port = cmpnsMessage.getAttribute("edgePortKey");
			SipCmpnsMessage sipCmpnsMessage = new 
					SipCmpnsMessage(cmpnsMessage.getType(),
								  	cmpnsMessage.getAttribute("callId"));

			String customUser = 
								cmpnsMessage.getAttribute("user");
			String customPassword = 
								cmpnsMessage.getAttribute("password");
			String httpString = 
				getHttpString(prefs.getConfiguration(), ip, 
						Integer.valueOf(port));
			CmpnsApi.ready(sipCmpnsMessage, ip, port, 
					customUser, customPassword, httpString);
		
		} catch (Exception e) {
			Log.e(TAG, "Oops", e);
		}
	}

	/**
	 * Exceptions from CmpnsApi.login are caught, so the binder caller gets null instead of an
	 * error.
	 */
	private LoginResponse c2DMLogin(String appName, 
						String osVersion, 
						String deviceRegistrationId, 
						String sipUsername,
						String sipAuthname,
						String sipPassword, 
						String sipDomainName,
						String sipSoftswitchAddress,
						int sipSoftswitchPort,
						String sipTransportType) {
		LoginResponse res = null;
		try {
			res = CmpnsApi.login(appName, 
					osVersion,	
					deviceRegistrationId, 
					sipUsername, 
					sipAuthname,
					sipPassword,
					sipDomainName, 
					sipSoftswitchAddress, 
					sipSoftswitchPort,
					sipTransportType);
		
		} catch (Throwable t) {
			Log.e(TAG, "Cannot perform login Cmpns API", t);
		}
		return res;
	}

	/**
	 * Errors from the API call are logged and swallowed, so the binder caller never sees them.
	 */
	private void c2DMAppClosed(String token, 
			String sipUserName, 
			String domainName) {
		try {
			CmpnsApi.appClosed(token, sipUserName, domainName);
		} catch (Throwable t) {
			Log.e(TAG, "Cannot perform appClosed Cmpns API", t);
		}
	}

	private void c2DMKeepAlive(String token, 
			String sipUserName, 
			String domainName) {
		try {
			CmpnsApi.keepAlive(token, sipUserName, domainName);
		} catch (Throwable t) {
			Log.e(TAG, "Cannot perform keepAlive Cmpns API", t);
		}
	}

	/**
	 * Returns null when the API call throws.
	 */
	public CallDetails[] c2DMgetCallInfo(String token, String encUserName) {
		CallDetails[] res = null;
		try {
			res = CmpnsApi.getCallInfo(token, encUserName);
		
		} catch (Throwable t) {
			Log.e(TAG, "Cannot perform getConfiguration Cmpns API", t);
		}
		return res;
	}

	/**
	 * Returns whichever ID was last stored, either from C2DM or a POP ID, or null-or-empty before
	 * either exists.
	 */
	private String c2DMGetToken() {
		return prefs.getDeviceRegistrationID();
	}

	/**
	 * Forwards only the "message" extra to the app as a START_ACTION broadcast. Intents with no
	 * extras or no message are logged and dropped.
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		Log.d(TAG, "--->>> In onMessage");
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e(TAG, "Nothing in the message?!");
		} else {
			String message = extras.getString("message");
			if (message == null) {
				Log.e(TAG, "No message in the body");
			} else {
				startApplicationOnMessage(context, message);
			}
		}
	}

	


	/**
	 * Broadcast an intent to the application on C2DM message
	 * 
	 * @param context
	 *          - context of the application
	 * @param body
	 *          - message body received from C2DM
	 */
	protected static void startApplicationOnMessage(Context context, 
			String body) {
		Log.d(TAG, "startApplicationOnMessage: " + body);
		Intent msgIntent = new Intent();
		msgIntent.setAction(START_ACTION);
		// setPackage restricts delivery to receivers in this app's own package.
		msgIntent.setPackage(context.getPackageName());
		msgIntent.putExtra("message", body);
		try {
			context.sendBroadcast(msgIntent);
		} catch (Exception e) {
			Log.e(TAG, "Oops", e);
		}
	}

	/**
	 * Always sets the "type" extra. The "token" extra is added only when regId is non-null, so
	 * TOKEN_LOSS and TOKEN_ERROR broadcasts carry no token.
	 */
	protected static void startApplicationOnToken(Context context, 
											String type,
											String regId) {
		Log.d(TAG, "#@ ---> token : " + regId);
		Intent msgIntent = new Intent();
		msgIntent.setAction(TOKEN_ACTION);
		msgIntent.setPackage(context.getPackageName());
		msgIntent.putExtra("type", type);
		if (regId != null) {
			msgIntent.putExtra("token", regId);
		}
		try {
			context.sendBroadcast(msgIntent);
		} catch (Exception e) {
			Log.e(TAG, "Oops", e);
		}
	}

	

	protected static void startReceiverOnMissedCall(
			Context context, 
			ArrayList<MissedCall> missedCalls) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(MISSED_CALL_ACTION);
		msgIntent.setPackage(context.getPackageName());
		// The list is put into the intent as a Serializable extra under "data".
		msgIntent.putExtra("data", missedCalls);
		try {
			context.sendBroadcast(msgIntent);
		} catch (Exception e) {
			Log.e(TAG, "Oops", e);
		}
	}

	protected static void startApplicationOnPushStateChanged(Context context, 
			PushState state) {
		// Only a change is broadcast. For example, SUCCESS, SUCCESS, SOCKET_ERROR sends two
		// broadcasts, and because the field is static, a repeated EXIT after logoff is not
		// re-sent.
		if (currentPushState == null || currentPushState != state) {
			currentPushState = state;
			Intent msgIntent = new Intent();
			msgIntent.setAction(PUSH_STATE_ACTION);
			msgIntent.setPackage(context.getPackageName());
			msgIntent.putExtra("state", state);
			try {
				context.sendBroadcast(msgIntent);
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}

	}

	protected static String getHttpString(C2DMServiceConfiguration configuration, 
			String ip, int port) {
		String proxy = ip + ":" + port;
		return (port == 443) ? "https://" + proxy : "http://" + proxy;
	}

	/**
	 * Replaces the address with the host name InetAddress reports and strips a leading "/". On
	 * UnknownHostException the input is returned unchanged.
	 */
	private String makeIp(String eIP) {
		try {
			InetAddress eIPObj = InetAddress.getByName(eIP);
			String newIP = eIPObj.getHostName();
			if (newIP.startsWith("/")) {
				newIP = newIP.substring(1, newIP.length());
			}
			Log.i(TAG, "ip before: " + eIP + ", ip after: " + newIP);
			eIP = newIP;
		} catch (UnknownHostException e) {
			Log.e(TAG, "Oops", e);
		}
		return eIP;
	}

	// Builds a device id from the Android id, the package name and the user name
	private String getDeviceSerialID(String userName) {
		// "?" is what remains if reading the Android ID throws before id is reassigned.
		String id = "?";
		try {
			id = Settings.Secure.getString(this.getContentResolver(), 
					Settings.Secure.ANDROID_ID);
			String packageName = this.getPackageName();
			id += packageName;
			id += userName;
			if (id == null) {
				id = "??";
			}
		} catch (Exception e) {
			Log.e(TAG, "cant get android id from the native api, using " + id);
		}
		return id;
	}

	protected static void setLogLevel(int logLevel) {
		Log.setLogLevel(logLevel);
	}

	/**
	 * The binder handed out by onBind. Its methods run on binder threads and each one only
	 * forwards to the private method of the same purpose.
	 */
	private final IBinder mBinder = new ICmpnsApiService.Stub() {

				public void init(C2DMServiceConfiguration configuration)
						throws RemoteException {
					c2DMInit(configuration, false);
				}

				public String getToken() throws RemoteException {
					Log.d(TAG, "getToken");
					return c2DMGetToken();
				}

				public void ready(String cmpnsMessageInJson) 
													throws RemoteException {
					Log.d(TAG, "ready: " + cmpnsMessageInJson);
					c2DMReady(cmpnsMessageInJson);
				}

				public C2DMServiceStatus getStatus() throws RemoteException {
					Log.d(TAG, "getStatus");
					return c2DMGetStatus();
				}

				public void logoff() throws RemoteException {
					Log.d(TAG, "logoff");
					c2DMLogoff();
				}

				public void appClosed(String token, 
									  String sipUserName,
									  String domainName) 
													   throws RemoteException {
					c2DMAppClosed(token, sipUserName, domainName);
				}

				public void keepAlive(String token, 
									  String sipUserName,
									  String domainName) 	
												 	   throws RemoteException {
					c2DMKeepAlive(token, sipUserName, domainName);
				}

				public LoginResponse login(String appName,
									String osVersion,
									String deviceRegistrationId,
									String sipUsername,
									String sipAuthname,
									String sipPassword,
									String sipDomainName,
									String sipSoftswitchAddress,
									int sipSoftswitchPort,
									String sipTransportType)
													   throws RemoteException {
					// The password is masked; every other login field is written to the log.
					Log.d(TAG, "login: appName: " + appName 
							+ " osVersion: " + osVersion 
							+ " deviceRegistrationId: " + deviceRegistrationId
							+ " sipUsername: " + sipUsername
							+ " sipAuthname: " + sipAuthname 
							+ " sipPassword: ***"
							+ " sipDomainName: " + sipDomainName 
							+ " sipSoftswitchAddress: " + sipSoftswitchAddress
							+ " sipSoftswitchPort: " + sipSoftswitchPort
							+ " sipTransportType: " + sipTransportType);
					return c2DMLogin(appName, 
							osVersion, 
							deviceRegistrationId, 
							sipUsername,
							sipAuthname,
							sipPassword,
							sipDomainName,
							sipSoftswitchAddress, 
							sipSoftswitchPort,
							sipTransportType);
				}

				public CallDetails[] getCallInfo(String token ,
										String encUserName) 
										   throws RemoteException {
					return c2DMgetCallInfo(token, encUserName);
				}

				public void initUrl(C2DMServiceConfiguration configuration) 
													throws RemoteException {
					c2dmInitUrl(configuration);

				}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "cmpnsService onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "cmpnsService onUnbind");
		// Returning true asks the system to call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onRegistered(Context context, 
					String deviceRegistrationID) {
		Log.d(TAG, "--->>> In onRegistered" +
				", registration ID is " + deviceRegistrationID);
		// Saved before broadcasting so that getToken already returns the new ID when the app
		// reacts.
		prefs.setDeviceRegistrationID(deviceRegistrationID);
		startApplicationOnToken(context, TOKEN_READY, deviceRegistrationID);
	}

	@Override
	public void onUnregistered(Context context) {
		Log.d(TAG, "--->>> In onUnregistered");
		// Removes the stored ID by key so that the next init starts registration again, then tells
		// the app that the token is gone.
		prefs.remove("DEVICE_REGISTRATION_ID");
		startApplicationOnToken(context, TOKEN_LOSS, null);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "--->>> In onError");
		// Only the TOKEN_ERROR type reaches the app; errorId is not included in the broadcast.
		startApplicationOnToken(context, TOKEN_ERROR, null);
	}
}
