package com.oblezo.android.pico.genericlogin.bezeq;

import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity.LoginCMSResult;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import org.json.JSONObject;

public class BezeqLoginHandler
{
	private static final String TAG = "LoginHandler";


	private static BezeqLoginHandler instance;
	private String userName;
	private String password;

	private boolean bypassAuthenticate = false;
	private BezeqLoginGuiListener loginGuiListener; // The GUI listener
	private LoginPhase lastLoginPhase;

	// This enum tracks the phases of the login process.
	public enum LoginPhase
	{
		GET_TOKEN,				// Phase 1 is getting the token
		RETRIEVE_STRINGS,		// Phase 2 is getting the relevant strings in the selected language
		UPDATE_PUSH_TOKEN,		// Phase 3 is updating the push token
		GET_CLRW;				// Phase 4 is the combined login that gets the configuration

	}

	// Use singleton pattern instead
	public static synchronized BezeqLoginHandler getInstance()
	{
		if (instance == null)
			instance = new BezeqLoginHandler();
		return instance;
	}

	// Set the listener from the GUI
	public void setPhoneListener(BezeqLoginGuiListener phoneListener)
	{
		loginGuiListener = phoneListener;
	}

	public BezeqLoginGuiListener getPhoneListener()
	{
		return loginGuiListener;
	}

	// Restart the login process
	public void runLastLoginPhase()
	{
		// Check the last login phase to decide which process to start
		switch(lastLoginPhase)
		{
		case GET_TOKEN:
			runGetToken();
			break;
		case RETRIEVE_STRINGS:
			runGetClientLanguageResources();
			break;
		case UPDATE_PUSH_TOKEN:
			runUpdatePushToken();
			break;
		case GET_CLRW:
			runGetClrw();
			break;
		default:
			// Fall back to Phase 1 - Get Token.
			runGetToken();
			break;
		}
	}


	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public BezeqLoginHandler.LoginPhase getLastLoginPhase()
	{
		return lastLoginPhase;
	}

	public void setLastLoginPhase(BezeqLoginHandler.LoginPhase lastLoginPhase)
	{
		this.lastLoginPhase = lastLoginPhase;
	}

	// Start the process by running GetTokenTask, the first phase.
	public void runGetToken()
	{
		// Set the phase and log it.
		lastLoginPhase = LoginPhase.GET_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);

		// Perform GetTokenTask
		new GetTokenTask().execute();
	}

	// Function that will perform RetrieveStringTask, the second phase.
	public void runGetClientLanguageResources()
	{
		// Set the phase and log it.
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);

		// Perform RetrieveStringsTask
		new RetrieveStringsTask().execute();
	}

	// Function that will perform UpdatePushTokenTask, the third phase.
	public void runUpdatePushToken()
	{
		// Set the phase and log it.
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);

		// Perform UpdatePushTokenTask
		new UpdatePushTokenTask().execute();
	}

	// Function that will perform GetClrwTask, the fourth phase.
	public void runGetClrw()
	{
		// Set the phase and log it.
		lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);

		// Perform GetClrwTask
		new GetClrwTask().execute();
	}

	private class GetTokenTask extends AsyncTask<Void, Void, Void>
	{
		private boolean	success	= false;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Set the result state for future use in the function below
			ResultState resultState = success ? ResultState.SUCCESS : ResultState.FAILURE;
			// Notify the GUI of the result of this phase.
			loginGuiListener.onGetTokenResult(resultState, 0);

			// If the result of this phase was SUCCESS, then we can continue to run the next phase, else, we stop here.
			if (success)
				runGetClientLanguageResources();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			success = LoginManager.performGetToken();
			return null;
		}
	}

	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
	{
		private ClientLanguageResourceResultWrapper	clrrw;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// check that everything is ok
			if (clrrw != null && clrrw.isOperationResult())
			{
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
				{
					// A new language file was received, parse it
					XmlParser xmlParser = new XmlParser();

					com.oblezo.mvutil.Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
					xmlParser.parse(clrrw.getLanguageCode());
				}
				ResultState resultState = ResultState.SUCCESS;
				loginGuiListener.onGetClientLanguageResourcesResult(resultState, 0);
			}
			else
			{
				ResultState resultState = ResultState.FAILURE;
				loginGuiListener.onGetClientLanguageResourcesResult(resultState, 0);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			String dominName = Prefs.getDomain();
			// Falls back to the default domain resource when no domain is stored.
			if (dominName == null)
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);

			// Use the backend to retrieve the wanted language file
			clrrw = CmsWrapper.getClientLanguageResource(dominName, ResourceManager.getInstance().getLanguageID(), "Android",
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);

			return null;
		}
	}

	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void>
	{
			private JSONObject	uptrw;
			private boolean		fullUpdatePushToken = true;

			public UpdatePushTokenTask()
			{
				uptrw = null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// Registration is checked again here because the GUI callback separates "GCM not
				// registered" (third argument false) from "server call failed" (null uptrw).
				if (!GCMWrapper.getInstance().isRegistered())
				{
					loginGuiListener.onUpdatePushTokenResult(ResultState.FAILURE,0, false, fullUpdatePushToken);
				}
				else
				// GCM is registered
				{
					if (uptrw == null)
						loginGuiListener.onUpdatePushTokenResult(ResultState.FAILURE,0, true, fullUpdatePushToken);
					else
						loginGuiListener.onUpdatePushTokenResult(ResultState.SUCCESS,0, true, fullUpdatePushToken);
				}

			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// Not registered yet: start GCM registration if it is enabled, then poll once per
				// second, up to 10 times (about 10 seconds on this background thread). If it never
				// registers, no token is sent and fullUpdatePushToken becomes false.
				if (!GCMWrapper.getInstance().isRegistered())
				{
					Log.d(TAG, "GCM is NOT registered in UpdatePushTokenTask");
					if (!GCMWrapper.getInstance().isRegistered() && PicoUtils.getStringBoolean(R.string.enable_gcm))
						GCMWrapper.getInstance().initGCM(AndroidAdapter.getContext().getString(R.string.c2dm_sender_id));


					final int RETRIES = 10;

					boolean isRegistered = false;
					for (int i = 0; i < RETRIES; i++)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							// noop
						}
						boolean tmpRegister = GCMWrapper.getInstance().isRegistered();
						if (tmpRegister)
						{
							Log.d(TAG, "GCM is registered after wait: " + i + "in UpdatePushTokenTask");
							updatePushToken();
							isRegistered = true;
							break;
						}
						Log.d(TAG, "GCM is NOT registered after wait: " + i + "in UpdatePushTokenTask");
					}
					if (!isRegistered)
						fullUpdatePushToken = false;

				}
				else
				{
					Log.d(TAG, "GCM is registered in UpdatePushTokenTask");
					updatePushToken();
				}

				return null;
			}

			private void updatePushToken()
			{
				final String gcmRegisterToken = GCMWrapper.getInstance().getRegistrationId();
				final String phoneLabel = Prefs2.getString(PF.CLIENT_DISPLAY_NAME);

				// An empty or missing display name still sends the token, but the update is
				// reported as not full.
				if ( phoneLabel == null || phoneLabel.equals("") )
					fullUpdatePushToken = false;

				// The registration id is saved in Prefs before the server call, so it is kept even
				// if updatePushToken returns null.
				Prefs.setDeviceRegistrationID(gcmRegisterToken);
				uptrw = BezeqServerManager.getInstance().updatePushToken(phoneLabel, gcmRegisterToken);
			}
	}



	private class GetClrwTask extends AsyncTask<Void, Void, Void>
	{
		BCombinedLoginResultWrapper	clrw = null;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (clrw == null)
			{
				int err = 0;

				// The CMS error lookup may itself fail or return nothing; any exception leaves err
				// as 0, so the GUI always gets a FAILURE callback.
				try
				{
					err = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				}
				catch (Exception e)
				{
					// noop
				}
				loginGuiListener.onGetClrwResult(ResultState.FAILURE, err, null);

			}
			else
			{
				// A non-null result means an update blocks login: the register state is removed
				// and the app state is set to CLOSED before the GUI gets a FAILURE carrying that
				// result.
				LoginCMSResult loginCMSResult = checkVersionUpdate(clrw);
				if (loginCMSResult != null)
				{
					NotificationUtils.getInstance().removeRegisterState();
					LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
					loginGuiListener.onGetClrwResult(ResultState.FAILURE, 0, loginCMSResult);
				}
				else
				{
					BannerManager.downloadBanner();
					// The SIP number from the combined login becomes the display name that
					// UpdatePushTokenTask later sends with the push token; a null number keeps the
					// previous name.
					String phoneRegistered = CmsAttributeWrapper.getInstance().getSipPhoneNumber();
					if (phoneRegistered != null)
						Prefs2.setString(PF.CLIENT_DISPLAY_NAME, phoneRegistered);
					loginGuiListener.onGetClrwResult(ResultState.SUCCESS, 0, null);
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params)
		{

			// Get the unique user identifier from the shared preferences
			String deviceToken = Prefs.getSPUuid();
			CmsWrapper.setUniqueUserIdentifier(deviceToken);

			clrw = CmsWrapper.combinedLogin();

			// Only a successful combined login is saved for offline use and switches the login
			// method; setClrw below runs even on null, clearing the stored result.
			if (clrw != null)
			{
				OfflineMode offlineMode = new OfflineMode(null);
				offlineMode.saveClrw(clrw);
				LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
			}

			LoginManager.setClrw(clrw);

			return null;
		}

	}



	/**
	 * Returns null when login may proceed, otherwise CRITICAL_UPDATE_VERSION or UPDATE_VERSION. It
	 * also stores the version id, the link and the display flag in Prefs, so a repeated
	 * non-critical prompt for the same id depends on getDisplayUpdateVersionMsg.
	 */
	private LoginCMSResult checkVersionUpdate(BCombinedLoginResultWrapper clrw)
	{
		LoginCMSResult failureReason = null;
		boolean isCriticalUpdate = clrw.isCu();
		boolean isUpdateNeeded = clrw.isUa();
		String updateVersionUrl = clrw.getUl();
		String lastUpdateVersionObject = clrw.getUvfi();
		// Only acts when the server says an update applies and it is new (a different version id
		// than the one stored), a previous prompt is still flagged for display, or the update is
		// critical. Only a non-empty url turns this into a result; otherwise null lets login
		// continue.
		if (isUpdateNeeded && (!Prefs.getLastUpdateVersionMsg().equals(lastUpdateVersionObject) || Prefs.getDisplayUpdateVersionMsg() || isCriticalUpdate))
		{

			if (updateVersionUrl != null && !updateVersionUrl.equals(""))
			{

				Prefs.setDisplayUpdateVersionMsg(true);
				Prefs.setLastUpdateVersionMsg(lastUpdateVersionObject);
				Prefs.setUpdateVeriosnLink(updateVersionUrl);

				if (isCriticalUpdate)
					failureReason = LoginCMSResult.CRITICAL_UPDATE_VERSION;
				else
					failureReason = LoginCMSResult.UPDATE_VERSION;

			}
		}
		return failureReason;
	}
}
