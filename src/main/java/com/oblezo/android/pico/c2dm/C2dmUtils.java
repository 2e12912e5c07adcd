package com.oblezo.android.pico.c2dm;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;

import com.ixlator.android.cmpnsclient.data.LoginResponse;
import com.ixlator.android.cmpnsclient.service.C2DMServiceConfiguration;
import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.ixlator.android.cmpnsclient.service.CmpnsMissedCalls;
import com.ixlator.android.cmpnsclient.service.CmpnsServiceConnection;
import com.ixlator.android.cmpnsclient.service.ICmpnsApiService;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.Account;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides static methods to control c2dm push registration service.
 *
 */
public class C2dmUtils {

	/**
	 * Used for logging
	 */
	private static final String TAG = "C2dmUtils";
	/**
	 * Set once the C2DM service creation has been started
	 */
	private static boolean initLock = false;
	/**
	 * Set once the push token has been sent to the CMS
	 */
	private static boolean initUpdatePushToken = false;

	/**
	 * Context passed on service creation
	 */
	private static Context context;

	/**
	 * Timer sending the keep alive messages to the push server.
	 */
	private static Timer keepAliveTimer = null;
	private static C2DMServiceConfiguration configuration;

	/**
	 * Starts the C2DM service registration for PUSH notifications.
	 */
	public static void onCreateC2DMService(Context con) {
		// The guard is a plain static flag without synchronization, so it only holds when calls
		// come from a single thread.
		if (initLock == true) {
			return;
		}
		// The flag is set before the push mode check, so when push mode is on the service is never
		// started and later calls still return early.
		initLock = true;
		Log.d(TAG, "---> onCreate");
		C2dmUtils.context = con;
		//start the push service only when no push mode is set in the preferences
		if (Prefs.getPushMode() == false && Prefs.getPushModeCallState() == false) {
			// start the c2dm service
			CmpnsServiceConnection.startCmpnService(context);
			runInitService();
		}
	}

	public static void initMissedCallParams() {
		SipParams sipParams = LoginManager.getSipParams();
		String userId = sipParams.getSipUserName();
		int minDuration = CmsAttributeWrapper.getInstance().getMinMissedCallDurationGap();
		CmpnsMissedCalls.initMissedCallParams(AndroidAdapter.getContext(), userId, minDuration);
	}

	public static void runInitService() {
		// The initiation of the connection have to be invoked after the
		// connectivity manager would be available in the callback of
		// "onCreate"
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This gives the service time to become available after onCreate; the
					// interrupt is ignored, so the wait may end early.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				// Logoff to change parameter do take effect
				C2dmUtils.logoff();

				//get params
				String OS_Mode = context.getString(R.string.c2dm_os_mode);
				String userName = Prefs.getUsername();
				String tlsPassword = context.getString(R.string.c2dm_tls_password);

				// This must run before initUrl because it builds the configuration field that
				// initUrl reads.
				startService(OS_Mode, userName, tlsPassword);
				try {
					ICmpnsApiService service = CmpnsServiceConnection
							.getService();
					// If the service is not bound yet, initUrl is skipped without retrying, but
					// the missed call sync below still runs.
					if (service != null) {
						service.initUrl(configuration);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Unable to init the service!", e);
				}

				// init missed call params
				C2dmUtils.initMissedCallParams();

				// sync missed calls
				CmpnsMissedCalls.syncMissedCalls(AndroidAdapter.getContext());
			}
		});
		thread.start();
	}

	/**
	 * starts the registration of the device to the CMPNS server.
	 */
	public static void initService() {
		// Nothing happens unless the service connection already exists; the second lookup below is
		// repeated because the binding can drop in between.
		final ICmpnsApiService iCmpnsApiService = CmpnsServiceConnection.getService();
		if (iCmpnsApiService != null) {
			//get params
			String OS_Mode = context.getString(R.string.c2dm_os_mode);
			String userName = Prefs.getUsername();
			String tlsPassword = context.getString(R.string.c2dm_tls_password);

			//init the c2dm service
			startService(OS_Mode, userName, tlsPassword);
			try {
				ICmpnsApiService service = CmpnsServiceConnection.getService();
				if (service != null) {
					service.init(configuration);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to init the service!", e);
			}

			//send Token if needed
			String token = Prefs.getDeviceRegistrationID();
			// A token exists only after registration, so a first run logs in only once a token is
			// later delivered to sendToken.
			if (token != null) {
				C2dmUtils.sendToken(token);
			}
		}
	}

	/**
	 * Send the push token to the sever and start login.
	 *
	 * @param token - Push token
	 */
	public static void sendToken(String token) {

		// Because of the string-to-boolean conversion, the name scenario2 may not match the
		// scenario number used in addPushScenarioHeaders.
		Boolean scenario2 = PicoUtils.getStringBoolean(R.string.push_scenario_type);
		if (scenario2) {
			Log.d(TAG, "Setting token \"" + token + "\" on the Push server (this is only temporary for development)");
			try {
				final ICmpnsApiService service = CmpnsServiceConnection.getService();
				if (service != null) {
					SipParams sipParams = LoginManager.getSipParams();
					String appName = AndroidAdapter.getContext().getString(R.string.c2dm_app_name);
					String osVersion = Build.VERSION.RELEASE;
					Log.d(TAG, "login params " + appName + osVersion + token + sipParams.getSipUserName() +
							sipParams.getSipProxyDomain() + sipParams.getSipProxyIp() +
							sipParams.getSipProxyPort() + sipParams.getSipProxyTransport());

					LoginResponse response = service.login(appName, osVersion,
														   token, sipParams.getSipUserName(),
														   sipParams.getSipUserId(), sipParams.getSipUserPassword(),
														   sipParams.getSipProxyDomain(), sipParams.getSipProxyIp(),
														   sipParams.getSipProxyPort(), sipParams.getSipProxyTransport());
					if (response != null) {
						if (response.isOperationSuccess()) {

							// The keep-alive timer is started only on a successful login; a failed
							// or null response leaves no keep-alive running.
							int timeoutSeconds = response.getKeepAliveIntervalSeconds();

							Log.d(TAG, "keep alive timer set every " + timeoutSeconds + "sec");
							startKeepAliveTimer(timeoutSeconds);
						}
					}
				}
			} catch (Throwable t) {
				// Just insure that exception within a thread will not crash the
				// application
				Log.e(TAG, "Oops", t);
			}
		} else {
			Log.d(TAG, "sendToken not the correct scenario type ");
		}
	}

	public static void addPushSignoutHeader() {
		if (isPushModeEnabled() && MVPhoneCommands.isAccountSet()) {
			Account account = MVPhoneCommands.getAccount();
			List<SipHeader> addHeadersRegister = new ArrayList<SipHeader>();

			String packageName = AndroidAdapter.getContext().getPackageName();
			String pushToken = Prefs.getDeviceRegistrationID();
			// When no registration ID is stored, one is made from the device ID and the user name
			// and then saved, so later calls reuse the same token.
			if (pushToken == null) {
				//os 2.1 and under
				Log.d(TAG, "checking scenario 2 token on os 2.1 and under");
				String userName = Prefs.getUsername();
				if (userName != null) {
					pushToken = "POP-" + getDeviceSerialID(userName);
				}
				if (pushToken != null) {
					Prefs.setDeviceRegistrationID(pushToken);
				}
			}

			// The token header is always sent, empty when no user name was available to build one.
			if (pushToken == null) {
				pushToken = "";
			}
			Log.d(TAG, "send push token to CMS: " + pushToken);
			SipHeader header;
			header = new SipHeader("X-Apns-Token", pushToken);
			addHeadersRegister.add(header);
			header = new SipHeader("X-App-Name", packageName);
			addHeadersRegister.add(header);
			header = new SipHeader("X-Unique-Id-Token", Prefs.getSPUuid());
			addHeadersRegister.add(header);
			// The REGISTER header list is replaced, not appended to, so any headers set earlier
			// for REGISTER are dropped.
			header = new SipHeader("X-Device-MVPNS-Signout", "*");
			addHeadersRegister.add(header);

			account.setAdditionalHeaders("REGISTER", addHeadersRegister);
		}
	}

	public static void removePushSignoutHeader() {
		if (MVPhoneCommands.isAccountSet()) {
			Account account = MVPhoneCommands.getAccount();

			try {
				List<SipHeader> headers = account.getAdditionalHeaders().get("REGISTER");
				List<SipHeader> addHeadersRegister = new ArrayList<SipHeader>();
				if (headers != null) {
					for (SipHeader h : headers) {
						// Every REGISTER header except the signout marker is kept, so this undoes
						// only the marker from addPushSignoutHeader.
						if (h.getName() != null && h.getName().equals("X-Device-MVPNS-Signout")) {
							//if we have this header we need to not add it
						} else {
							//add the header
							addHeadersRegister.add(h);
						}
					}
					// When no REGISTER headers exist, nothing is written back.
					account.setAdditionalHeaders("REGISTER", addHeadersRegister);
				}
			} catch (Exception e) {
				//if this dose not happen something is very wrong already
				e.printStackTrace();
			}
		}
	}

	public static void addPushScenarioHeaders() {
		if (isPushModeEnabled() && MVPhoneCommands.isAccountSet()) {
			Account account = MVPhoneCommands.getAccount();
			List<SipHeader> addHeadersRegister = new ArrayList<SipHeader>();

			String pushScenarioType = AndroidAdapter.getContext().getString(R.string.push_scenario_type);
			// Throws NumberFormatException if the scenario resource is not a plain integer.
			int scenario = Integer.valueOf(pushScenarioType);
			String packageName = AndroidAdapter.getContext().getPackageName();
			boolean actAsScenario3 = CmsAttributeWrapper.getInstance().isStaticRegistrationEnabled();

			//override the scenario to scenario 3 ignoring all the other scenario settings
			if (actAsScenario3) {
				// Static registration takes priority over the configured scenario.
				scenario = 3;
			}

			// Scenario 3 only reports the token to the CMS and leaves the REGISTER headers
			// unchanged; unknown scenarios do nothing.
			switch (scenario) {
				case 1:
					Log.d(TAG, "adding the headers for scenario 1");
					SipHeader header = new SipHeader("X-Device-OS-Version", Build.VERSION.RELEASE);
					addHeadersRegister.add(header);
					account.setAdditionalHeaders("REGISTER", addHeadersRegister);
					break;
				case 2:
					Log.d(TAG, "adding the headers for scenario 2");
					String registerId = getRegisterId();

					sendUpdatePushToken(registerId, packageName);

					header = new SipHeader("X-Apns-Token", registerId);
					addHeadersRegister.add(header);
					header = new SipHeader("X-App-Name", packageName);
					addHeadersRegister.add(header);

					header = new SipHeader("X-Unique-Id-Token", Prefs.getSPUuid());
					addHeadersRegister.add(header);

					//depending on os version add a different header
					String os_mode = AndroidAdapter.getContext().getString(R.string.c2dm_os_mode);
					if (os_mode.equals("OS_2_1_AND_DOWN")) {
						Log.d(TAG, "adding the headers for scenario 2 os 2.1 and under");
						//"2.1" if os mode = down
						header = new SipHeader("X-Device-OS-Version", "2.1");
						addHeadersRegister.add(header);
					} else {
						Log.d(TAG, "adding the headers for scenario 2 os 2.2 and above");
						//ABOVE 2.2
						header = new SipHeader("X-Device-OS-Version", Build.VERSION.RELEASE);
						addHeadersRegister.add(header);
					}
					account.setAdditionalHeaders("REGISTER", addHeadersRegister);
					break;
				case 3:

					sendUpdatePushToken(getRegisterId(), packageName);
					break;
				default:
					break;
			}
		}
	}

	private static void sendUpdatePushToken(String registerId, String packageName) {
		// The token goes to the CMS at most once per process, even if the registration ID changes
		// later.
		if (initUpdatePushToken == false) {
			Log.d(TAG, "send push token to CMS 2: " + registerId);
			CmsWrapper.updatePushToken(registerId, packageName);
			initUpdatePushToken = true;
		}
	}

	/**
	 * Never returns null; it falls back to an empty string when neither a stored ID nor a user
	 * name exists.
	 */
	private static String getRegisterId() {
		String registerId = Prefs.getDeviceRegistrationID();
		if (registerId == null) {
			//os 2.1 and under
			String userName = Prefs.getUsername();
			if (userName != null) {
				registerId = "POP-" + getDeviceSerialID(userName);
			}
			if (registerId != null) {
				Prefs.setDeviceRegistrationID(registerId);
			}
		}
		if (registerId == null) {
			registerId = "";
		}
		return registerId;
	}

	/**
	 * This only builds the configuration passed to init or initUrl; it does not contact the
	 * server.
	 */
	private static void startService(String OS_Mode, String userId, String password) {
		Log.i(TAG, "Start C2DM service");
		String senderId = context.getString(R.string.c2dm_sender_id);
		String wifiMode = C2DMServiceConfiguration.WifiMode.UNLOCK.toString();
		String cpuMode = C2DMServiceConfiguration.CpuMode.UNLOCK.toString();
		long reAuthPeriod = 60;
		int connTimeout = 15;
		int socketTimeout = 3;
		boolean enableLogging = false;
		boolean isRegisterToHomeServerEnabled = CmsAttributeWrapper.getInstance()
				.isStaticCallInfoEnabled();
		int version = DeviceUtils.getVersion(context, 0);
		int revision = DeviceUtils.getVersion(context, 1);
		int releaseDate = DeviceUtils.getVersion(context, 2);
		String locale = "en";

		//primary address
		CmpnsAddress cmpnsPrimary = CmsAttributeWrapper.getInstance().getCmpnsPrimaryAddress();
		CmpnsAddress cmpnsSecondary = CmsAttributeWrapper.getInstance().getCmpnsSecondaryAddress();
		List<CmpnsAddress> addresses = new ArrayList<CmpnsAddress>();
		// Missing addresses are skipped, so the list may be empty, or hold only the secondary
		// address.
		if (cmpnsPrimary != null) {
			addresses.add(cmpnsPrimary);
		}
		if (cmpnsSecondary != null) {
			addresses.add(cmpnsSecondary);
		}

		configuration = new C2DMServiceConfiguration(locale, version, revision,
				releaseDate, OS_Mode, userId, addresses,
				password, R.raw.push_key, senderId, wifiMode, cpuMode,
				reAuthPeriod, connTimeout, socketTimeout, enableLogging,
				isRegisterToHomeServerEnabled);
	}

	/**
	 * Should be invoked when the application is closing.
	 */
	public static void appClosed() {
		// Runs only when push mode is off, the same condition onCreateC2DMService uses to start
		// the service.
		if (Prefs.getPushMode() == false && Prefs.getPushModeCallState() == false) {
			Boolean scenario2 = PicoUtils.getStringBoolean(R.string.push_scenario_type);
			if (scenario2) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							//stop the keep alive timer
							Log.d(TAG, "stoping keep alive timer");
							// The timer is stopped first so that no keep alive is sent after the
							// close message.
							C2dmUtils.stopKeepAliveTimer();
							Log.d(TAG, "appClosed sent to server");
							final ICmpnsApiService service = CmpnsServiceConnection.getService();
							if (service != null) {
								SipParams sipParams = LoginManager.getSipParams();
								String pushToken = Prefs.getDeviceRegistrationID();
								try {
									service.appClosed(pushToken, sipParams.getSipUserName(),
													  sipParams.getSipProxyDomain());
								} catch (RemoteException e) {
									Log.e(TAG, "oops " + e);
								}

								//wait for the message to get to the server
								try {
									// This keeps the thread running briefly after the close call,
									// as the comment above says, before the process may exit.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
								}
							}
						} catch (Throwable t) {
							// Just insure that exception within a thread will not crash the
							// application
							Log.e(TAG, "Oops", t);
						}
					}
				});
				thread.start();
			} else {
				Log.d(TAG, "appClosed - not the correct scenario type");
			}
		}
	}

	/**
	 * Send a keep alive message to the sever.
	 */
	public static void sendKeepAlive() {
		Boolean scenario2 = PicoUtils.getStringBoolean(R.string.push_scenario_type);
		if (scenario2) {
			// Each keep alive uses a new thread so the Timer thread is never blocked by the remote
			// call.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Log.d(TAG, "send keep alive");

						final ICmpnsApiService service = CmpnsServiceConnection.getService();
						if (service != null) {
							SipParams sipParams = LoginManager.getSipParams();
							String pushToken = Prefs.getDeviceRegistrationID();
							try {
								service.keepAlive(pushToken, sipParams.getSipUserName(),
												  sipParams.getSipProxyDomain());
								Log.d(TAG, "keep alive sent");
							} catch (RemoteException e) {
								Log.e(TAG, "oops " + e);
							}
						}
					} catch (Throwable t) {
						// Just insure that exception within a thread will not crash the
						// application
						Log.e(TAG, "Oops", t);
					}
				}
			});
			thread.start();
		} else {
			Log.d(TAG, "sendKeepAlive - not the correct scenario type");
		}
	}

	/**
	 * Do a logoff for the C2DM service.
	 */
	public static void logoff() {
		try {
			final ICmpnsApiService service = CmpnsServiceConnection.getService();
			if (service != null) {
				service.logoff();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to properly logoff the service", e);
		}
	}

	/**
	 * Stop the c2dm service.
	 */
	public static void stopService() {
		Log.d(TAG, "Stopping the C2DM service");
		// Logoff must come before stopping the service, because it needs the live service
		// connection.
		C2dmUtils.logoff();
		CmpnsServiceConnection.stopC2DMService(AndroidAdapter.getContext());

		//make sure to remove the service notification
		NotificationUtils.getInstance().removeNotificationPush();
	}

	/**
	 * Start the timer that will send a keep alive message in a given period.
	 *
	 * @param keepAliveTimerPeriod The period of the keep alive timer
	 */
	public static void startKeepAliveTimer(int keepAliveTimerPeriod) {
		// The parameter is in seconds and this value is in milliseconds, despite the name; for
		// example, 30 seconds becomes a period of 30000 ms for both the first delay and the
		// repeat.
		final int keepAliveTimerPeriodSec = keepAliveTimerPeriod * 1000;
		// Only one timer ever runs; a second call while one exists keeps the old period and
		// ignores the new one until stopKeepAliveTimer clears the field.
		if (keepAliveTimer == null) {
			keepAliveTimer = new Timer();
			keepAliveTimer.schedule(new TimerTask() {
				public void run() {
					// Every X seconds send
					C2dmUtils.sendKeepAlive();
					Log.d(TAG, "next keep alive timer in " + keepAliveTimerPeriodSec + "sec");
				}
			}, keepAliveTimerPeriodSec, keepAliveTimerPeriodSec);
		}
	}

	/**
	 * Request to add the prefix to the push notification phone number if needed.
	 *
	 * @param pushPhoneNumber The phone number that arrived with the push notification which needed to be treated
	 * @return the updated  push notification phone number
	 */
	public static String getPushCallPhoneNumber(String pushPhoneNumber) {
		String push_scenario_type = AndroidAdapter.getContext().getString(R.string.push_scenario_type);
		String phoneNumber = pushPhoneNumber;
		//only add the prefix for scenario 2 - server specific
		if ("2".equals(push_scenario_type)) {
			String prefix = AndroidAdapter.getContext().getString(R.string.c2dm_call_prefix);
			phoneNumber = prefix + pushPhoneNumber;
		} else {
			Log.d(TAG, "addPrefixToPushCall - not the correct scenario type");
		}
		return phoneNumber;
	}

	/**
	 * Is the keep alive timer alive
	 * @return if exist - {@link Boolean}
	 */
	public static boolean iskeepAliveTimerAlive() {
		return keepAliveTimer != null;
	}

	/**
	 *  Cancel the timer for sending a keep alive message.
	 */
	public static void stopKeepAliveTimer() {
		// Clearing the field lets startKeepAliveTimer create a new timer later.
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	/**
	 * Use the devices android id as part of the push ID
	 *
	 * @param userName - {@link String}
	 * @return android id as a String
	 */
	private static String getDeviceSerialID(String userName) {
		// "?" is returned only when the lookup or the concatenation throws; otherwise the result
		// is ANDROID_ID + package name + user name.
		String serialID = "?";
		try {
			//this will return unique string that will not change withing an app
			serialID = Settings.Secure.getString(AndroidAdapter.getContext().getContentResolver(),
												 Settings.Secure.ANDROID_ID);
			serialID += AndroidAdapter.getContext().getPackageName();
			serialID += userName;

			//if for some reason it returns null
			if (serialID == null) {
				serialID = "??";
			}
		} catch (Exception e) {
			Log.e(TAG, "cant get android id from the native api, using " + serialID);
		}
		return serialID;
	}


	/**
	 * Check if the C2DM is enable in app preferences and a primary CMPNS address is set
	 *
	 * @return if the push is enable
	 */
	public static boolean isPushModeEnabled() {
		boolean init = false;
		boolean pushEnabled = PicoUtils.getStringBoolean(R.string.c2dm_mode_enable);
		CmpnsAddress primary = CmsAttributeWrapper.getInstance().getCmpnsPrimaryAddress();
		// Push counts as enabled only with both the resource flag and a primary CMPNS address; a
		// secondary address alone is not enough.
		if (pushEnabled && primary != null) {
			init = true;
		}
		return init;
	}
}
