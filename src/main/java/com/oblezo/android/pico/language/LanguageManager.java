/*
 * Keeps the app's active string table in step with the device language and fetches a new language
 * file from the server when needed. updateLanguage reads the device language and the two languages
 * stored last time. While the app is not closed or push service is on, it starts one of two
 * background tasks when the device language matches neither stored value, then activates a table
 * at once without waiting for the task. Each task swaps in the device-language table and downloads
 * off the main thread. On the main thread it then either parses the new file and notifies
 * registered callbacks, or restores the previous table and shows a one-time popup.
 */
package com.oblezo.android.pico.language;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.StringManagerObject;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;

public class LanguageManager
{

	private static final String TAG = "LanguageManager";
	/**
	 * Allows the failure popup once: set false after the popup is shown, and set true again only
	 * after a successful download.
	 */
	private boolean showErrorMesssage;
	private Context context;
	private static LanguageManager instance;
	/**
	 * Static, so registered callbacks stay in the list until they are unregistered, whichever
	 * instance notifies them.
	 */
	private static ArrayList<LanguageChangeCallback> languageChangeCallbackListeners = new ArrayList<LanguageChangeCallback>();

	public interface LanguageChangeCallback
	{
		public void languageChanged();
	}

	private LanguageManager()
	{
		showErrorMesssage = true;
		context = AndroidAdapter.getContext();
	}

	public static LanguageManager getInstance()
	{
		if (instance == null)
		{
			instance = new LanguageManager();
		}

		return instance;
	}

	public void updateLanguage()
	{
		Log.d(TAG, "updateLanguage");
		// Refreshes the context kept since construction; the popup later launched by the tasks
		// uses this field.
		context = AndroidAdapter.getContext();
		
		String newLanguageNative = ResourceManager.getLocalLanguage();
		final String lastLanguageNative = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_LOCAL);
		final String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
		Log.d(TAG, "lastLanguageFile: " + lastLanguageFile);
		Log.d(TAG, "lastLanguageNative: " + lastLanguageNative);
		Log.d(TAG, "newLanguageNative: " + newLanguageNative);

		if (LoginManager.getAppState() != LoginManager.AppLoginState.CLOSED
				|| Prefs.isPushServiceEnabled())
		{
			if (needUpdate(newLanguageNative, lastLanguageNative, lastLanguageFile))
			{
				getLanguageFile();
			}
		}
		// Runs right after a task is started, so the table chosen here can later be replaced by
		// the task's own table swap and its result handling.
		setCurrentLanguage();
	}

	/**
	 * Chooses a language the same way setCurrentLanguage does, but only checks that its table can
	 * be read and activates nothing.
	 */
	public boolean canReadCurrentLanguage()
	{
		String newLanguageNative = ResourceManager.getLocalLanguage();
		String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
		String readLanguage = newLanguageNative;

		if (lastLanguageFile == null)
		{
			lastLanguageFile = newLanguageNative;
			Log.d(TAG, "using last Language File: " + lastLanguageFile);
		}

		if (ResourceManager.getInstance().isStoExist(newLanguageNative))
		{
			Log.d(TAG, "sto exist: " + newLanguageNative);
			readLanguage = newLanguageNative;
		}
		else
		{
			Log.d(TAG, "sto not exist: " + newLanguageNative);
			readLanguage = lastLanguageFile;
		}

		Log.d(TAG, "set STO: " + readLanguage);
		return ResourceManager.getInstance().canReadSto(readLanguage);
	}

	/**
	 * Uses the device language when its table exists; otherwise it uses the last file language, or
	 * the device language again when that preference is unset. Example: device "de" with no "de"
	 * table and last file "en" reads "en".
	 */
	public void setCurrentLanguage()
	{
		String newLanguageNative = ResourceManager.getLocalLanguage();
		String lastLanguageFile = Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE);
		String readLanguage = newLanguageNative;

		if (lastLanguageFile == null)
		{
			lastLanguageFile = newLanguageNative;
			Log.d(TAG, "using last Language File: " + lastLanguageFile);
		}

		if (ResourceManager.getInstance().isStoExist(newLanguageNative))
		{
			Log.d(TAG, "sto exist: " + newLanguageNative);
			readLanguage = newLanguageNative;
		}
		else
		{
			Log.d(TAG, "sto not exist: " + newLanguageNative);
			readLanguage = lastLanguageFile;
		}

		Log.d(TAG, "set STO: " + readLanguage);
		ResourceManager.getInstance().setCurrentSto(
				ResourceManager.getInstance().readSto(readLanguage));
		ResourceManager.getInstance().printCurrentVersionInfo();
	}

	/**
	 * True only for a non-null device language that equals neither stored language. Example:
	 * device "fr", last native "en", last file "fr" gives false, so nothing is downloaded.
	 */
	private boolean needUpdate(String newLanguage, String lastLanguageNative,
			String lastLanguageFile)
	{
		boolean update = false;

		if (newLanguage == null)
		{
			Log.d(TAG, "native language is null");
			update = false;
		}

		else if (!newLanguage.equals(lastLanguageNative) && !newLanguage.equals(lastLanguageFile))
		{

			Log.d(TAG, "language file need an update");
			update = true;
		}

		Log.d(TAG, "language file dose not need an update");

		return update;

	}

	private void getLanguageFile()
	{
		// A boolean string resource selects which server client and task performs the download.
		if ( PicoUtils.getStringBoolean( R.string.cmms_enable ) )
		{
			Log.d(TAG, "RetrieveStringsTaskFromCMMS");
			new RetrieveStringsTaskFromCMMS().execute();
		}
		else
		{
			Log.d(TAG, "RetrieveStringsTask");
			new RetrieveStringsTask().execute();
		}
	}

	public static void registerLanguageChangeCallback(LanguageChangeCallback activity)
	{
		languageChangeCallbackListeners.add(activity);
	}

	public static void unregisterLanguageChangeCallback(LanguageChangeCallback activity)
	{
		languageChangeCallbackListeners.remove(activity);
	}

	/**
	 * Runs from onPostExecute, which AsyncTask calls on the main thread, so callbacks are invoked
	 * there.
	 */
	private void languageChanged()
	{
		for (LanguageChangeCallback callbackListener : languageChangeCallbackListeners)
		{
			callbackListener.languageChanged();
		}
	}

	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
	{
		private ClientLanguageResourceResultWrapper clrrw;
		private StringManagerObject currentSto;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Keeps the active table so that a failed download can restore it, then switches to
			// the device-language table for the duration of the request.
			currentSto = ResourceManager.getInstance().getCurrentSto();
			ResourceManager.getInstance().setCurrentSto(
					ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));

		}

		@Override
		protected Void doInBackground(Void... arg0)
		{

			// With no connection the request is skipped, clrrw stays null and onPostExecute takes
			// the failure branch.
			if (ConnectionManager.getNetworkType() != ConnectionManager.ConnectionState.NO_CONNECTION)
			{
				try
				{
					clrrw = CmsWrapper.getClientLanguageResource(Prefs.getDomain(),
							ResourceManager.getInstance().getLanguageID(), "Android", String.valueOf(ResourceManager
									.getInstance().getVersion()), XmlParser.xmlfileName);
				}
				catch (Exception e)
				{
					clrrw = null;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// A result that reports success but carries a failure reason other than NONE enters
			// neither branch, so the table switched in onPreExecute stays active and no popup
			// appears.
			if (clrrw != null && clrrw.isOperationResult())
			{

				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
				{
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG,
							"New language file from server, language: " + clrrw.getLanguageCode()
									+ " version: " + clrrw.getLanguageVerion());
					xmlParser.parse(clrrw.getLanguageCode());
					showErrorMesssage = true;
					languageChanged();
				}
			}
			else
			{
				ResourceManager.getInstance().setCurrentSto(currentSto);
				Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
				if (showErrorMesssage)
				{
					Intent launchIntent = new Intent(context, PopUpActivity.class);
					// The flag is needed because the activity is started from a stored context and
					// not from an activity.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra("popup_option",
							PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
					context.startActivity(launchIntent);
					showErrorMesssage = false;
				}
			}

		}

	}
	
	private class RetrieveStringsTaskFromCMMS extends AsyncTask<Void, Void, Void>
	{
		private com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper clrrw;
		private StringManagerObject currentSto;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			currentSto = ResourceManager.getInstance().getCurrentSto();
			ResourceManager.getInstance().setCurrentSto(
					ResourceManager.getInstance().readSto(ResourceManager.getLocalLanguage()));

		}

		@Override
		protected Void doInBackground(Void... arg0)
		{

			if (ConnectionManager.getNetworkType() != ConnectionManager.ConnectionState.NO_CONNECTION)
			{
				try
				{
				    // When the domain preference is unset, the default domain name from the string
				    // resources is used.
				    String dominName = Prefs.getDomain();
				    if ( dominName == null )
				    {
				        dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
				    }
				    
					clrrw = CmmsApi.getClientLanguageResource(
					        dominName, ResourceManager.getInstance().getLanguageID(), "Android", String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, false);
				}
				catch (Exception e)
				{
					clrrw = null;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (clrrw != null && clrrw.isOperationResult())
			{

				if (clrrw.getFailureReason() == com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason.NONE)
				{
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG,
							"New language file from server, language: " + clrrw.getLanguageCode()
									+ " version: " + clrrw.getLanguageVerion());
					xmlParser.parse(clrrw.getLanguageCode());
					showErrorMesssage = true;
					languageChanged();
				}
			}
			else
			{
				ResourceManager.getInstance().setCurrentSto(currentSto);
				Log.d(TAG, "showErrorMesssage " + showErrorMesssage);
				if (showErrorMesssage)
				{
					Intent launchIntent = new Intent(context, PopUpActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra("popup_option",
							PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE);
					context.startActivity(launchIntent);
					showErrorMesssage = false;
				}
			}

		}

	}

}
