/*
 * Gates startup on the login state and holds the static helpers that start and stop XMPP, react to
 * the first SIP registration, open a pending push call and tear the application down. All
 * closeApplication overloads funnel into the four-argument version. That version stops listeners
 * and services, optionally logs out of the CMS, then either unregisters from SIP with a callback
 * that runs executeCloseApplication, or runs it directly. The static flags isSipCallBackCalled and
 * isPushCallBackCalled, and the waitFlag monitor, coordinate that shutdown across threads and
 * callbacks. A static list of InitGui listeners is driven by runInitGui and runUpdateGui.
 */
package com.oblezo.android.pico.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.infra.AlarmReceiver;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.AccountActivity;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLSocket;

import com.oblezo.android.engine.xmpp.XMPPConnection;

public class BasePicoStart extends BasePicoActivity {
	final static String TAG = "BasePicoStart";
	public final static String BANNER_FILE_NAME = "pico.png";

	/**
	 * Fallback passed to setLogoutCallback when the CMS attribute reports -1; closeApplication
	 * shadows it with a local, so it reads this one through the class name.
	 */
	public static int sipUnregisterTimeout = 3000;
	public static boolean isUserConnectsFirsTime = false;
	private static boolean guiActivated = false;

	/**
	 * Both flags start true; exit() ends the process only while both are true, and
	 * closeApplication clears the SIP flag before a SIP logout.
	 */
	private static boolean isSipCallBackCalled = true;
	private static boolean isPushCallBackCalled = true;
	/**
	 * Monitor shared by logoutFromCMS and its worker thread; it guards the done flag and carries
	 * the notify.
	 */
	private static final Object waitFlag = new Object();

	public boolean firstPicoScreen = true;
	public boolean firstRegister = true;
	public boolean xmppFirstConnection = true;
	protected boolean initializedGUI = false;
	protected boolean stopCurrentAction = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any state other than ACTIVE sends the user to the splash screen; stopCurrentAction
		// records that this activity is being abandoned, for code that runs after super.onCreate.
		if (LoginManager.getAppState() != LoginManager.AppLoginState.ACTIVE) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			stopCurrentAction = true;
		} else {
			PhApp.setCurrentActivity(this);
			// The handler is created once and kept on later creations.
			if (handler == null) {
				handler = new Handler();
			}
			guiActivated = true;

			String veTypeStr = getString(R.string.ve_type);
			// valueOf needs the resource string to match a constant name exactly, otherwise it
			// throws IllegalArgumentException.
			AudioEngine.VeType veType = AudioEngine.VeType.valueOf(veTypeStr);

			PhApp.veType = veType;

			DeviceUtils.banner(this, "PicoStart");

			Log.i(TAG, "Vendor: " + getResources().getText(R.string.vendor) + " VE: " + veType + " " + (PicoUtils.isStandAlone() ? "(STANDALONE)" : "(CMS)"));
			Log.i(TAG, "Build Number: " + getString(R.string.build_number));
			LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

		}
	}

	public static boolean xmppEnabled() {
		return PicoUtils.getStringBoolean(R.string.xmpp_enable);
	}

	public static boolean xmppUIEnabled() {
		return PicoUtils.getStringBoolean(R.string.xmpp_ui_enable);
	}

	public static void startXMPP() {
		CmsAttributeWrapper caw = CmsAttributeWrapper.getInstance();

		XMPPAdapter.getInstance().setLocalJid(caw.getXMPPJid(), caw.getXMPPDomain());

		// XMPP starts only when xmpp_enable is true and at least one holds: CMMS is disabled, the
		// address book is not allowed, or the CMMS address book records are past their first time;
		// e.g. CMMS enabled, allowed and first time skips the start.
		if ((!PicoUtils.getStringBoolean(R.string.cmms_enable) || (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK) || !CMMSAdderessBookRecords.firstTime)) && xmppEnabled()) {
			Prefs2.setString(Prefs2.PF.XMPP_LOCAL_USERNAME, caw.getXMPPJid());
			Prefs2.setString(Prefs2.PF.XMPP_DOMAIN, caw.getXMPPDomain());

			/** CipherSuites callback that drops all the Diffie-Hellman suites; it is not registered anywhere
			 */
            XMPPConnection.CipherSuitesCallBack s = new XMPPConnection.CipherSuitesCallBack() {
                @Override
                public void setCipherSuites(SSLSocket socket)
                {
                    socket.setEnabledProtocols(new String[] {"SSLv3", "TLSv1"});
                    String[] suites = socket.getEnabledCipherSuites();
                    ArrayList<String> mSuites = new ArrayList<String>();
                    for (String suite : suites) {
                        if (suite.indexOf("DH") == -1) {
                            mSuites.add(suite);
                        }
                    }
                    String[] msuites = new String[mSuites.size()];
                    mSuites.toArray(msuites);
                    socket.setEnabledCipherSuites(msuites);
                }
            };

			XMPPAdapter.getInstance().setNewRoomMsg(AndroidAdapter.getContext().getString(R.string.muc_welcome_message));
			XMPPAdapter.getInstance().setLeavingRoomMsg(AndroidAdapter.getContext().getString(R.string.muc_leaving_message));
			XMPPAdapter.getInstance().setJoiningRoomMsg(AndroidAdapter.getContext().getString(R.string.muc_joining_message));
			XMPPAdapter.getInstance().setRoomNameChangeMsg(AndroidAdapter.getContext().getString(R.string.muc_room_name_changed_message));
			// parseInt throws NumberFormatException if the xmpp_failover resource is not an
			// integer.
			int failover = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.xmpp_failover));
			// The final boolean passed here is the negation of cmms_enable.
			XMPPAdapter.getInstance().start(AndroidAdapter.getContext(), caw.getXMPPHost(), caw.getXMPPDomain(), caw.getXMPPPort(), caw.getXMPPJid(), caw.getXMPPPassword(),
			        caw.isXMPPTls(), null, 30, caw.getXMPPPriority(), failover, 0, !PicoUtils.getStringBoolean(R.string.cmms_enable), new XMPPCallbackHandler());

		}

	}

	public static void stopXMPP() {
		if (xmppEnabled()) {
			XMPPAdapter.getInstance().stop(AndroidAdapter.getContext(), true);
		}
	}

	/**
	 * Push, missed-call and statistics setup run only while SIP is registered; the account prompt
	 * below is guarded by firstRegister, so it opens at most once per instance.
	 */
	public void onFirstRegister() {
		if (MVPhoneCommands.isRegistered()) {
			Log.d(TAG, "first register");
			if (C2dmUtils.isPushModeEnabled()) {
				Log.d(TAG, "c2dm mode enable");
				C2dmUtils.onCreateC2DMService(AndroidAdapter.getContext());
			}

			if (PicoUtils.getStringBoolean(R.string.enable_gcm)) {
				GCMWrapper.initMissedCallParams();
				MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
			}

			// The first-connection mark is set before the statistic is sent, so a later register
			// does not send it again.
			if (Prefs.isFirstCMSConnection()) {
				Prefs.setFirstCMSConnection();
				ExternalStatisticsManager.sendAppsflyerstatistic(0, CmsAttributeWrapper.getInstance().getSipPhoneNumber());
			}
		}

		if (firstRegister && !Prefs.readSipUserNameFromSharedPreferences() && PicoUtils.isStandAlone() && LoginManager.getClrw() != null) {
			firstRegister = false;
			openAccountActivity();
		}
	}

	/**
	 * Returns true only when a stored push call state led startPushCall to open
	 * IncomingCallActivity.
	 */
	public boolean checkPushCall() {
		boolean openedCall = false;
		if (Prefs.getPushModeCallState()) {
			Log.d(TAG, "init push call state");
			openedCall = startPushCall();
		}

		return openedCall;
	}

	private void openAccountActivity() {
		if (PicoUtils.isStandAlone() && !Prefs.readSipUserNameFromSharedPreferences()) {
			Intent callingIntent = new Intent(AndroidAdapter.getContext(), AccountActivity.class);
			// The start uses the application context rather than an activity, and Android requires
			// a new task from a non-activity context.
			callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(callingIntent);
		}
	}

	/**
	 * The overload chain defaults to: keep the push service, kill the process, skip the CMS
	 * logout, and finish the current activities.
	 */
	public static void closeApplication() {
		closeApplication(false);
	}

	public static void closeApplication(boolean closePushService) {
		closeApplication(closePushService, true);
	}

	public static void closeApplication(boolean closePushService, final boolean killProcess) {
		closeApplication(closePushService, killProcess, false, true);
	}

	public static void closeApplicationWithoutCloseCurrentActivity(boolean closePushService, final boolean killProcess) {
		closeApplication(closePushService, killProcess, false, false);
	}

	/**
	 * The steps run in order: prefs, listeners, state save, XMPP, optional CMS logout, push
	 * service, SIP unregister or direct close, audio service, then contact sync.
	 */
	public static void closeApplication(boolean closePushService, final boolean killProcess, boolean logoutFromCMS, final boolean closeCurrentActivity) {

		// Clearing the push call state keeps checkPushCall from reopening a call after shutdown.
		Prefs.setPushServiceEnabled(!closePushService);
		Prefs.setPushModeCallState(false);

		MVPhoneDataStateListener.getInstance().stopListen();

		ResourceManager.getInstance().saveSto();

		BasePicoStart.stopXMPP();
        if (logoutFromCMS) {
            logoutFromCMS();
        }

		if (closePushService) {
			LoginManager.closePushService();
		} else {
			C2dmUtils.initService();
		}

		// Captured before logout; it decides whether the process is killed by the logout callback
		// through exit() or at the end of this method.
		boolean withUnregister = MVPhoneCommands.isRegistered();
		try {
			if (withUnregister) {
				isSipCallBackCalled = false;
				// The CMS timeout wins unless it is -1; e.g. -1 gives 3000 from the static field,
				// and 5000 stays 5000.
				int sipUnregisterTimeout = (CmsAttributeWrapper.getInstance().getSipUnregisterTimeout() == -1) ? BasePicoStart.sipUnregisterTimeout : CmsAttributeWrapper.getInstance()
				        .getSipUnregisterTimeout();
				Log.d(TAG, "unregisterTimeout " + sipUnregisterTimeout);
				// The callback is registered before logout() so it is already in place when the
				// unregistration ends or times out.
				MVPhoneCommands.setLogoutCallback(sipUnregisterTimeout, new Runnable() {
					@Override
					public void run() {
						executeCloseApplication(closeCurrentActivity);
						BasePicoStart.isSipCallBackCalled = true;
						if (killProcess) {
							exit();
						}
					}
				});
				// The signout header is added before logout() so it can accompany the unregister.
				if (closePushService) {
					C2dmUtils.addPushSignoutHeader();
				}
				MVPhoneCommands.logout();
			} else {
				executeCloseApplication(closeCurrentActivity);
			}
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}

		try {
			AudioEngineConnection.stopService();
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}

		if (PicoUtils.getStringBoolean(R.string.enable_contact_observer)) {
			ContactContentObserver.getInstance().stop();
		}
		if (PicoUtils.getStringBoolean(R.string.enable_smart_dialer)) {
			SyncContactManager.getInstance().stop();
		}
		Log.d(TAG, "close application");

		// With a SIP unregister under way, killing here would cut it short, so the kill is left to
		// exit() in the callback.
		if (!withUnregister && killProcess) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private static void exit() {
		Log.d(TAG, "exit_push: " + isPushCallBackCalled + ", exit_sip: " + isSipCallBackCalled);
		if (isPushCallBackCalled && isSipCallBackCalled) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private static void logoutFromCMS() {
		// A one-element array lets the anonymous Runnable set the flag, since captured locals must
		// be effectively final.
		final boolean[] done = { false };
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The logout runs outside the lock. The done flag, set under the lock, lets the
				// caller skip the wait if the logout finished before it started waiting.
				CmsWrapper.logout();
				synchronized (waitFlag) {
					done[0] = true;
					Log.d("BBB", "Notify");
					waitFlag.notifyAll();
				}
			}
		});

		thread.start();

		synchronized (waitFlag) {
			Log.d("BBB", "Before Wait");
			try {
				if (!done[0]) {
					// Waits at most 2000 ms; on a timeout or an interrupt the caller continues
					// whether or not the CMS logout has finished.
					waitFlag.wait(2000);
				}
			} catch (InterruptedException e) {
				Log.d("BBB", "Thread interrupted");
			}
			Log.d("BBB", "After Wait");
		}
	}

	/**
	 * Setting CLOSED makes a later onCreate redirect to SplashActivity, because any state but
	 * ACTIVE does.
	 */
	private static void executeCloseApplication(boolean closeCurrentActivity) {
		PhApp.appInit = false;
		PhApp.initialized = false;
		LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);

		C2dmUtils.appClosed();

		if (CmsKeepAlive.getInstance() != null) {
			CmsKeepAlive.getInstance().stopTimer();
		}

		AndroidAdapter.getContext().deleteFile(BANNER_FILE_NAME);

		MVPhoneCommands.hangupAll();

		AlarmReceiver.cancel();
		AndroidAdapter.getContext().stopService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));

		// closeApplicationWithoutCloseCurrentActivity passes false, which leaves both tracked
		// activities open.
		if (closeCurrentActivity){
			Activity currentActivity = PhApp.getCurrentActivity();
			Activity previousActivity = PhApp.getPreviousActivity();

			if (currentActivity != null) {
				currentActivity.finish();
			}

			if (previousActivity != null) {
				previousActivity.finish();
			}
		}
		NotificationUtils.getInstance().removeRegisterState();
		NotificationUtils.getInstance().removeNotificationMissedCall();
		NotificationUtils.getInstance().removeNotificationCall();
		NotificationUtils.getInstance().removeNotificationMac();
		NotificationUtils.getInstance().removeNotificationXMPP();
		NotificationUtils.getInstance().removeNotificationNewVoicemail();

		// VideoEngine is deinitialised for every video setting except DISABLED.
		Enums.UserControlled videoSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getVideoSetting());
		if (videoSetting != Enums.UserControlled.DISABLED) {
			VideoEngine.deinit();
		}
	}

	/**
	 * Back sends the task to the background instead of finishing, and returns true to consume the
	 * key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean response = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {
			response = super.onKeyDown(keyCode, event);
		}
		return response;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The stored timestamp acts as a deadline: with a timestamp of 1000 and now at 1500, push mode
	 * is cleared and the app closes; with 2000 the incoming call screen opens.
	 */
	public static boolean startPushCall() {
		boolean openPushCall = false;

		C2dmCallParams pushCallParams = Prefs.getPushModeCallParams();
		long current = new Date().getTime();

		if (pushCallParams.getTimestamp() <= current) {
			Prefs.setPushMode(false);
			Prefs.setPushModeCallState(false);
			Log.d(TAG, "the push incoming call timed out close the app");
			closeApplication();
		} else {
			Intent intent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
			// The caller id fills both the callee and callee_number extras.
			intent.putExtra("secondcall", false);
			intent.putExtra("callee", pushCallParams.getCallerId());
			intent.putExtra("callee_number", pushCallParams.getCallerId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(intent);
			openPushCall = true;
		}

		return openPushCall;
	}

	/**
	 * Listeners are called by index in registration order, as kept by registerInitGui.
	 */
	public static void runInitGui() {
		if (initGuiList != null) {
			for (int i = 0; i < initGuiList.size(); i++) {
				initGuiList.get(i).startInitGui();
			}
		}
	}

	public static void runUpdateGui() {
		if (initGuiList != null) {
			for (int i = 0; i < initGuiList.size(); i++) {
				initGuiList.get(i).startUpdateGui();
			}
		}
	}

	public interface InitGui {
		public void startInitGui();

		public void startUpdateGui();
	}

	private static ArrayList<InitGui> initGuiList = new ArrayList<InitGui>();

	/**
	 * Removing first keeps one entry per listener (by equals), and re-registering moves it to the
	 * end; e.g. [A, B] plus A gives [B, A].
	 */
	public static void registerInitGui(InitGui tmp) {
		initGuiList.remove(tmp);
		initGuiList.add(tmp);
	}

	public static void unregisterInitGui(InitGui tmp) {
		initGuiList.remove(tmp);
	}

}
