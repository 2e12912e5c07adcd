/*
 * On boot completion, decides whether the app should come up. For PEERLESS branding with a stored
 * sign-in, it runs a silent login when more minutes have passed since the last login than the CMS
 * boot interval, and otherwise only initializes PhApp. For other brandings, an empty stored UUID
 * closes the application. Otherwise the auto-startup preference chooses between launching
 * SplashActivity and closing the application.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class BootEventsReceiver extends BroadcastReceiver {

	private static final String TAG = "Receiver";

	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		String action = intent.getAction();
		Log.d(TAG, action);

		if(action.equals(BOOT_COMPLETED)) 
		{
			// Only a signed-in PEERLESS user gets any boot work here; a signed-out one falls
			// through with nothing done, because the later block is skipped for this branding.
			if(LoginClassification.getLoginBrandingType()== LoginClassification.LoginBrandingType.PEERLESS)
			{
				if(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN))
				{
					LoginManager.setCLRW();
					int interval = CmsAttributeWrapper.getInstance().getLoginBootInterval();
					long lastTimeLogin= Prefs2.getLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN);
					long currentTime =System.currentTimeMillis();
					// Elapsed milliseconds are converted to whole minutes with truncating
					// division, so 7,250,000 ms becomes 120 minutes.
					long currentInterval = (currentTime-lastTimeLogin)/1000/60;
					Log.d(TAG, "PEERLESS boot login. interval: " + interval + ", currentInterval: " + currentInterval);
					// The comparison is strict: with an interval of 120, an elapsed 120 minutes
					// takes the else branch and no login is attempted.
					if(currentInterval>interval)
					{	
						Log.d(TAG, "PEERLESS boot start");
						// CMMS is initialized before the silent login is started, and the device
						// IMEI is passed as the login identity.
						BaseCmmsLoginActivity.initCMMS(context, true);
						PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
					}
					else
					{
						if (!PhApp.appInit)
							PhApp.init();
					}
				}
			}
			else 
			{
				if (Prefs.getSPUuid().equals(""))
				{
					Log.d(TAG, "no uuid in the system");
					Log.d(TAG, "stop pico app after boot");
					BasePicoStart.closeApplication();
					// Returning here skips the startup block below, so the app is never launched
					// without a UUID.
					return;
				}
			}

			if(LoginClassification.getLoginBrandingType()!= LoginClassification.LoginBrandingType.PEERLESS)
			{
				// The app-open flag is cleared on every non-PEERLESS boot, before either launching
				// or closing.
				Prefs.setAppOpen(false);
				if (Prefs.isAutoStartupMode())
				{
					Log.d(TAG, "starting pico app after boot");
					Intent initIntent = new Intent(context, SplashActivity.class);
					// NEW_TASK is required because a receiver context has no activity task to
					// start into.
					initIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(initIntent);
				}
				else
				{
					Log.d(TAG, "stop pico app after boot");
					BasePicoStart.closeApplication();
				}
			}
		}

	}

}
