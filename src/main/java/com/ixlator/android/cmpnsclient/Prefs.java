/*
 * Wraps two private SharedPreferences files. The main file holds push-service settings such as the
 * status URL and mode, auth token, IP, port, pid, device registration id and a whole service
 * configuration. The second file holds missed-call data: last sync time, minimum duration gap and
 * SIP user name. Each setter writes through an Editor created once in the constructor and commits
 * before returning. The configuration is stored flattened into scalar keys, with its addresses
 * under indexed keys, and is rebuilt only when a validity flag is set.
 */
package com.ixlator.android.cmpnsclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlator.android.cmpnsclient.service.C2DMServiceConfiguration;
import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.ixlator.android.cmpnsclient.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Prefs {

	/**
	 * These constants are the key names inside the preference files, so renaming one leaves values
	 * already stored under the old name unread.
	 */
	public final static String STATUS_URL = "STATUS_URL";
	public final static String STATUS_MODE = "STATUS_MODE";
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	public static final String IP = "IP";
	public static final String PORT = "PORT";
	public static final String PID = "PID";
	public static final String CONFIGURATION_VALID = "CONFIGURATION_VALID";
	public static final String USER_NAME = "USER_NAME";
	public static final String LANGUAGE = "LANGUAGE";
	public static final String SENDER_ID = "SENDER_ID";
	public static final String INTERVAL = "INTERVAL";
	public static final String MAJOR_VERSION = "MAJOR_VERSION";
	public static final String MINUR_VERSION = "MINUR_VERSION";
	public static final String MODE = "MODE";
	public static final String TLS_PASSWORD = "TLS_PASSWORD";
	public static final String P12_HANDLE = "P12_HANDLE";
	public static final String WIFI_MODE = "WIFI_MODE";
	public static final String CPU_MODE = "CPU_MODE";
	/**
	 * IPS and PORTS are prefixes joined with an index, giving keys such as "IPS0" and "PORTS0".
	 * ADDRESS_COUNT records how many indexes are valid.
	 */
	public static final String ADDRESS_COUNT = "ADDRESS_COUNT";
	public static final String IPS = "IPS";
	public static final String PORTS = "PORTS";
	public static final String PATCH_VERSION = "PATCH_VERSION";
	public static final String KEEP_ALIVE_TIMEOUT = "KEEP_ALIVE_TIMEOUT";
	public static final String DEVICE_REGISTRATION_ID = "DEVICE_REGISTRATION_ID";
	public static final String LOG_LEVEL = "LOG_LEVEL";
	public static final String CLOSE_CONNECTION = "CLOSE_CONNECTION";
	public static final String STATIC_PUSH = "STATIC_PUSH";
	private static final String TAG = "Prefs";
	// Main tag
	public static final String MAIN_TAG = " com.ixlator.android.cmpnsclient";
	/**
	 * Derived from MAIN_TAG, so missed-call values live in a separate preferences file from the
	 * main settings.
	 */
	public static final String MISSED_CALL_MAIN_TAG = MAIN_TAG + ".missed.call";
	public static final String LAST_TIME_MISSED_CALLE_SYNC = "last_time_missed_call_sync";
	public static final String MIN_MISSED_CALL_DURATION_GAP = "min_missed_call_duration_gap";
	public static final String SIP_USER_NAME = "sip_user_name";

	/**
	 * Each editor is created once and reused by every setter for its file; every write path ends
	 * with commit().
	 */
	private final SharedPreferences settings;
	private final SharedPreferences.Editor editor;

	// Settings for missed call
	private final SharedPreferences missedCallSettings;
	private final SharedPreferences.Editor missedCallEditor;

	public Prefs(Context context) {
		settings = context.getSharedPreferences(MAIN_TAG, Context.MODE_PRIVATE);
		editor = settings.edit();

		// Both files are opened with MODE_PRIVATE.
		missedCallSettings = context.getSharedPreferences(MISSED_CALL_MAIN_TAG, Context.MODE_PRIVATE);
		missedCallEditor = missedCallSettings.edit();
	}

	public String getStatusUrl() {
		return settings.getString(STATUS_URL, null);
	}

	public void setStatusUrl(String url) {
		editor.putString(STATUS_URL, url);
		editor.commit();
	}

	/**
	 * valueOf throws when nothing was stored, because the name is null, or when the stored text
	 * matches no constant. The catch turns both cases into a null result.
	 */
	public C2DMServiceConfiguration.Mode getStatusMode() {
		C2DMServiceConfiguration.Mode ret = null;
		try {
			ret = C2DMServiceConfiguration.Mode.valueOf(settings.getString(STATUS_MODE, null));
		} catch (Throwable e) {
		}

		return ret;
	}

	/**
	 * mode must be non-null. getStatusMode reads the value back with valueOf, so the round trip
	 * needs toString to give the constant's name.
	 */
	public void setStatusMode(C2DMServiceConfiguration.Mode mode) {
		editor.putString(STATUS_MODE, mode.toString());
		editor.commit();
	}

	public void setLastTimeMissedCalleSync(long value) {
		missedCallEditor.putLong(LAST_TIME_MISSED_CALLE_SYNC, value);
		missedCallEditor.commit();
	}

	public long getLastTimeMissedCalleSync() {
		// Returns 0 when no sync time has been stored.
		return missedCallSettings.getLong(LAST_TIME_MISSED_CALLE_SYNC, 0);
	}

	public void setMinMissedCallDurationGap(int value) {
		missedCallEditor.putInt(MIN_MISSED_CALL_DURATION_GAP, value);
		missedCallEditor.commit();
	}
	public int getMinMissedCallDurationGap() {
		// Returns -1 when no gap has been stored.
		return missedCallSettings.getInt(MIN_MISSED_CALL_DURATION_GAP, -1);
	}

	public void setSipUserName(String value) {
		missedCallEditor.putString(SIP_USER_NAME, value);
		missedCallEditor.commit();
	}

	public String getSipUserName() {
		return missedCallSettings.getString(SIP_USER_NAME, null);
	}

	public String getToken() {
		return settings.getString(AUTH_TOKEN, null);
	}

	public void setAuthToken(String token) {
		editor.putString(AUTH_TOKEN, token);
		editor.commit();
	}

	public String getIP() {
		return settings.getString(IP, null);
	}

	public void setIP(String ip) {
		editor.putString(IP, ip);
		editor.commit();
	}

	public int getPort() {
		// Returns 0 when no port has been stored.
		return settings.getInt(PORT, 0);
	}

	public void setPort(int port) {
		editor.putInt(PORT, port);
		editor.commit();
	}

	public long getPid() {
		// Returns -1 when no pid has been stored.
		return settings.getLong(PID, -1L);
	}

	public void setPid(long pid) {
		editor.putLong(PID, pid);
		editor.commit();
	}

	public String getDeviceRegistrationID() {
		return settings.getString(DEVICE_REGISTRATION_ID, null);
	}

	public void setDeviceRegistrationID(String deviceRegistrationID) {
		editor.putString(DEVICE_REGISTRATION_ID, deviceRegistrationID);
		editor.commit();
	}

	public void setConfiguration(C2DMServiceConfiguration config) {
		// The validity flag is committed in the same batch as the fields, so getConfiguration only
		// rebuilds after the whole configuration has been written.
		editor.putBoolean(CONFIGURATION_VALID, true);
		editor.putString(USER_NAME, config.getUserName());
		editor.putString(LANGUAGE, config.getLanguage());
		editor.putString(SENDER_ID, config.getSenderId());
		editor.putLong(INTERVAL, config.getInterval());
		editor.putInt(MAJOR_VERSION, config.getMajorVersion());
		editor.putInt(MINUR_VERSION, config.getMinorVersion());
		// The mode, Wi-Fi mode and CPU mode are stored as text, so getMode, getWifiMode and
		// getCpuMode must not return null here. The text is handed back to the configuration
		// constructor as strings.
		editor.putString(MODE, config.getMode().toString());
		editor.putString(TLS_PASSWORD, config.getTlsPassword());
		editor.putInt(P12_HANDLE, config.getP12Handle());
		editor.putInt(PATCH_VERSION, config.getPatchVersion());
		editor.putString(WIFI_MODE, config.getWifiMode().toString());
		editor.putString(CPU_MODE, config.getCpuMode().toString());
		editor.putInt(KEEP_ALIVE_TIMEOUT, config.getKeepAliveTimeout());
		editor.putInt(LOG_LEVEL, config.getLogLevel());
		editor.putInt(LOG_LEVEL, config.getLogLevel());
		// Example: two addresses are written as IPS0, PORTS0, IPS1 and PORTS1, then ADDRESS_COUNT
		// is set to 2. Higher indexes left from an earlier, longer list stay in the file but are
		// ignored, because the read loop stops at the count.
		int iCount = 0;
		for (CmpnsAddress address : config.getAddresses()) {
			editor.putString(IPS + iCount, address.ip);
			editor.putInt(PORTS + iCount, address.port);
			iCount++;
		}
		editor.putInt(ADDRESS_COUNT, iCount);

		editor.putBoolean(CLOSE_CONNECTION, config.isCloseConnectionAfterPush());
		editor.putBoolean(STATIC_PUSH, config.isStaticCallInfoEnabled());

		editor.commit();
	}

	public C2DMServiceConfiguration getConfiguration() {
		C2DMServiceConfiguration ret = null;
		// Without the flag, for example before the first save or after clear(), the method returns
		// null.
		boolean vaild = settings.getBoolean(CONFIGURATION_VALID, false);
		if (!vaild) {
			Log.d(TAG, "get C2DMServiceConfiguration: null");
		} else {
			String userName = settings.getString(USER_NAME, null);
			String language = settings.getString(LANGUAGE, null);
			String senderId = settings.getString(SENDER_ID, null);
			long interval = settings.getLong(INTERVAL, 0);
			int majorVerison = settings.getInt(MAJOR_VERSION, 0);
			int minurVersion = settings.getInt(MINUR_VERSION, 0);
			String mode = settings.getString(MODE, null);
			String tlsPassword = settings.getString(TLS_PASSWORD, null);
			int p12Handler = settings.getInt(P12_HANDLE, 0);
			int patchVersion = settings.getInt(PATCH_VERSION, 0);
			String wifiMode = settings.getString(WIFI_MODE, null);
			String cpuMode = settings.getString(CPU_MODE, null);
			// A missing keep-alive timeout reads as -1, and a missing log level falls back to
			// Log.VERBOSE.
			int keepAliveTimeout = settings.getInt(KEEP_ALIVE_TIMEOUT, -1);
			int logLevel = settings.getInt(LOG_LEVEL, Log.VERBOSE);
			int size = settings.getInt(ADDRESS_COUNT, 0 );
			List<CmpnsAddress> addresses = new ArrayList<CmpnsAddress>();
			// Each missing indexed entry becomes an address with a null ip and port 0.
			for ( int iCount = 0; iCount < size; ++iCount) {
				String ip = settings.getString(IPS + iCount, null );
				int port = settings.getInt(PORTS + iCount, 0);
				addresses.add(new CmpnsAddress(ip, port));
			}

			boolean closeConnectionAfterPush = settings.getBoolean(CLOSE_CONNECTION, false);
			boolean staticPushEnabled = settings.getBoolean(STATIC_PUSH, false);
			// The arguments follow the constructor's parameter order, which differs from the order
			// in which the values are stored.
			ret = new C2DMServiceConfiguration(language, majorVerison, minurVersion, patchVersion, mode, userName,
					addresses, tlsPassword, p12Handler, senderId, wifiMode, cpuMode, interval, keepAliveTimeout, logLevel, closeConnectionAfterPush, staticPushEnabled);
		}
		return ret;
	}

	public void clear() {
		// Wipes the main file only, including CONFIGURATION_VALID, so getConfiguration then
		// returns null. Missed-call data is kept.
		editor.clear();
		editor.commit();
	}

	public void clearMissedCall() {
		missedCallEditor.clear();
		missedCallEditor.commit();
	}

	public void remove(String key) {
		// Acts only on the main file, so missed-call keys cannot be removed through this method.
		editor.remove(key);
		editor.commit();
	}
}
