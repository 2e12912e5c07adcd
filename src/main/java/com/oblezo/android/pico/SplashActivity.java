/*
 * Decides where the app goes at launch. onCreate records the process id and relaxes StrictMode;
 * when the login state is CLOSED it may show the splash layout and waits about one second in
 * StartApp, then calls startApp, otherwise it calls startApp at once. startApp starts
 * SipPhoneService and syncs the database and language, then branches. Push-call mode goes to
 * runPushCallLogin, stand-alone mode loads login data from a raw resource, and the normal path
 * optionally sets up GCM and XMPP before choosing country selection, full login, silent login or
 * the main screen. Most branches start the next activity and finish this one.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;

import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqErrorHandler;
import com.oblezo.android.pico.keypad.BackupOldDB;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCCountrySelection;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Intent extra naming the screen to show first. Its value is stored through
	 * Prefs.setFirstActivityToDisplay, and a missing or empty value clears the stored one.
	 */
	public static final String FIRST_ACTIVITY_TO_DISPLAY = "first_activity_to_display";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Records the current process id in Prefs before any other startup work runs.
		Prefs.setMainProcessId(android.os.Process.myPid());

		// permitAll turns off StrictMode thread checks, so the work startApp does on the main
		// thread is not reported.
		StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(tp);

		Log.d(TAG, "onCreate begin");

		// Only a closed app goes through the splash delay; an app already in another state goes
		// straight to startApp.
		if (LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED) {
			// The splash layout is skipped only for the branding type tested here when its
			// signed-in flag is set; in that case no layout is set during the delay.
			if (LoginClassification.getLoginBrandingType() != LoginClassification.LoginBrandingType.PEERLESS
					|| !Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
				setContentView(R.layout.splash);
			}
			new StartApp().execute();
		} else {
			startApp();
		}

	}

	private void startApp() {
		Log.d(TAG, "start main service");
		startService(new Intent(this, SipPhoneService.class));
		BackupOldDB.syncDB(AndroidAdapter.getContext());
		// If the stored language cannot be read, the state is forced back to CLOSED, which the
		// login branch below then checks.
		if (!LanguageManager.getInstance().canReadCurrentLanguage()) {
			LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
		}
		LanguageManager.getInstance().setCurrentLanguage();

		String firstActivity = getIntent().getStringExtra(
				FIRST_ACTIVITY_TO_DISPLAY);
		if (firstActivity != null && !firstActivity.equals("")) {
			Prefs.setFirstActivityToDisplay(firstActivity);
		} else {
			Prefs.setFirstActivityToDisplay(null);
		}
		if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			BaseCmmsLoginActivity.initCMMS(this, true);

		}
		// Push mode takes precedence over every other branch; the push-call state and sync flag
		// are reset only when push mode is off.
		if (Prefs.getPushMode()) {
			runPushCallLogin();
		} else {

			Prefs.setPushModeCallState(false);
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);

			if (PicoUtils.isStandAlone()) {
				String notificationMessage = getIntent().getStringExtra(
						"NOTIFICATION_MESSAGE");
				// In stand-alone mode a notification message opens the main screen carrying that
				// message, without loading the bundled login data and without finishing this
				// activity.
				if (notificationMessage != null) {
					Intent intent = new Intent(this,
							PicoUtils.getMainGuiClass());
					if (notificationMessage != null) {
						intent.putExtra("NOTIFICATION_MESSAGE",
								notificationMessage);
					}
					startActivity(intent);
				} else {

					startStandAlone();
				}
			} else {
				if (PicoUtils.getStringBoolean(R.string.enable_gcm)) {
					GCMWrapper.getInstance().initGCM(
							getString(R.string.c2dm_sender_id));
				}
				if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
					XMPPAdapter.getInstance().setLocalJid(
							Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME),
							Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));
				}

				String notificationMessage = getIntent().getStringExtra(
						"NOTIFICATION_MESSAGE");

				// This login mode has three outcomes. Right after a push call the token is fetched
				// and the main screen opens. A closed app with no notification goes to country
				// selection or full login. Anything else tries a silent token login.
				if (PicoUtils.getStringBoolean(R.string.upc_login_mode)) {
					if (Prefs.isAfterPushCall()) {
						LoginManager.performGetToken();
						LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
						LoginManager
								.setAppState(LoginManager.AppLoginState.ACTIVE);
						Log.d(TAG, "start after push call login");
						Prefs.setAfterPushCall(false);

						startActivity(new Intent(this, PicoUtils
								.getMainGuiClass()));
					} else if ((LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED)
							&& notificationMessage == null) {
						// Country selection is shown only when no domain is stored yet and the
						// branding type is the one tested here.
						if (Prefs.getDomain() == null
								&& LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.UPC_CLIENT) {
							Log.d(TAG, "start Country selection activity");
							startActivity(new Intent(this,
									UPCCountrySelection.class));
						} else {
							Log.d(TAG, "start full login");
							Intent intent = new Intent(this,
									LoginClassification.getLoginActivity());
							// Together these flags start the login screen in a fresh task that
							// replaces the existing one, so Back does not return to older screens.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} else {
						// If the token fetch fails while the first-time error flag is on, the
						// splash and an error dialog are shown. Retry runs startApp again, close
						// and back exit the app, and the return skips the finish below so this
						// screen stays under the dialog.
						boolean result = LoginManager.performGetToken();
						if (result == false
								&& PicoUtils
										.getStringBoolean(R.string.show_first_time_connection_error)) {
							setContentView(R.layout.splash);
							BezeqErrorHandler.handleFirstTimeConnectionError(
									this,
									new BezeqErrorHandler.DialogCallBackHandler() {

										public void retry() {
											startApp();

										}

										public void close() {
											PicoStartTab
													.closeApplication(true);

										}

										public void backPressed() {
											PicoStartTab
													.closeApplication(true);

										}
									});
							return;
						}
						LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
						LoginManager
								.setAppState(LoginManager.AppLoginState.ACTIVE);
						Log.d(TAG, "start silent login");
						Intent intent = new Intent(this, PicoUtils
								.getMainGuiClass());
						if (notificationMessage != null) {
							intent.putExtra("NOTIFICATION_MESSAGE",
									notificationMessage);
						}
						startActivity(intent);
					}
					// Every outcome of the login-mode branch reaches this point except the error
					// return.
					finish();
				} else {
					// With the login-mode flag off, no login is attempted: the app is marked
					// ACTIVE and the main screen opens directly.
					LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
					Log.d(TAG, "start first activity");
					startActivity(new Intent(this, PicoUtils
							.getMainGuiClass()));
					finish();
				}
			}
		}

	}

	/**
	 * Builds login data from the raw resource clrw: its lines are joined without separators and
	 * parsed as one JSON object. If reading or parsing throws, the exception is only logged, and
	 * clrw, still null, is saved and set on LoginManager all the same.
	 */
	private void startStandAlone() {

		OfflineMode off = new OfflineMode(null);

		BufferedReader bufferreader = new BufferedReader(
				new InputStreamReader(getResources().openRawResource(R.raw.clrw)));
		StringBuilder tmp = new StringBuilder();

		BCombinedLoginResultWrapper clrw = null;
		try {
			while (true) {
				String bufferLine = bufferreader.readLine();
				if (bufferLine == null)
					break;
				tmp.append(bufferLine);
			}
			JSONObject json = new JSONObject(tmp.toString());
			
			clrw= new BCombinedLoginResultWrapper(json);
		} catch (Exception e) {
			Log.d(TAG, "oops: " + e.toString());
		}
	
		off.saveClrw(clrw);
		
		LoginManager.setClrw(clrw);
		LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;

		CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
		
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		startActivity(new Intent(this, PicoUtils.getMainGuiClass()));

		finish();

	}

	/**
	 * Push-call path. It skips the GCM, XMPP and token steps, marks the app ACTIVE, starts audio,
	 * loads the login settings, restarts the phone thread and hands control to the push call.
	 */
	private void runPushCallLogin() {
		Log.d(TAG, "during push call don't run full inisilaize");
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

		try {

			// Any Throwable from starting audio is logged and swallowed, so the push call still
			// proceeds.
			AudioEngineConnection.startAudioService();

		} catch (Throwable e) {
			Log.e(TAG, "Can't start the audio engine !!!", e);

		}
		LoginManager.loginMethod = LoginClassification.LoginMethod.PUSH_LOGIN;
		LoginManager.initClrwSettings();

		PhApp.reinitPhoneThread(AndroidAdapter.getContext());
		PicoStartTab.startPushCall();

		finish();
	}

	/**
	 * Waits about one second off the UI thread, then runs startApp from onPostExecute on the UI
	 * thread; the null result is ignored.
	 */
	class StartApp extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			startApp();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// An interruption only ends the wait early.
				synchronized (this) {
					Thread.sleep(1000L);
				}
			} catch (InterruptedException e) {
			}
			return null;
		}

	}

	final static String TAG = "SplashActivity";
}
