/*
 * Gives the app one static facade over its stored settings, with every read and write going
 * through Prefs2 using keys from its PF constants. Most members are matching getter/setter pairs
 * for strings, booleans, ints and longs, and some take a customer id so each customer gets its own
 * value. Enum settings are stored either as their name() string or as their getValue() int, and
 * are rebuilt on read. checkForUnencryptedPrefs performs a one-time switch to encrypted storage
 * and copies values from older literal key names into the current keys. The push-call methods save
 * and restore a whole set of incoming-call parameters in one call.
 */
package com.oblezo.android.pico.preferences;

import static com.oblezo.android.pico.preferences.Prefs2.PF.*;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager.DeviceRingState;
import com.oblezo.android.infra.RingManager.DeviceVibrateState;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.preferences.PrefsEnum.CallInterceptionState;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.AESUtil;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ConnectionPolicy;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Prefs {

    private static final String TAG = "Prefs";

    /**
     * Reads the key twice, once for the debug log and once for the return value.
     */
    public static String getSpAppVer() {
        Log.d(TAG, "IR getSpAppVer(): spAppVer = " + Prefs2.getString(SP_APP_VER));
        return Prefs2.getString(SP_APP_VER);
    }

    public static void setSpAppVer(String spAppVerStr) {
        Prefs2.setString(SP_APP_VER, spAppVerStr);
    }

    /**
     * Stores the enum's name() rather than the enum itself, so getSPCpl returns that raw string
     * and callers must convert it back. A null policy throws NullPointerException at cpl.name()
     * before anything is written.
     */
    public static void setSPCpl(ConnectionPolicy cpl) {
        Prefs2.setString(CONNPOL, cpl.name());
        Log.d(TAG, "IR setSPCpl(): CONNPOL = " + cpl.name());
    }

    /**
     * Returns the stored name string, not a ConnectionPolicy, so whatever setSPCpl last wrote
     * comes back as text.
     */
    public static String getSPCpl() {
        Log.d(TAG, "IR getSPCpl(): CONNPOL = " + Prefs2.getString(CONNPOL));
        return Prefs2.getString(CONNPOL);
    }

    public static String getOperatorNotAllowedFromSP() {
        return Prefs2.getString(SPONAFSP);
    }

    public static void putOperatorNotAllowedInSP(String onaStr) {
        Prefs2.setString(SPONAFSP, onaStr);
    }

    public static boolean isTosEnabledByUser() {
        return Prefs2.getBoolean(TOS_SCREEN_ACCEPTED);
    }

    public static void setTosEnabledByUser(boolean enabled) {
        Prefs2.setBoolean(TOS_SCREEN_ACCEPTED, enabled);
    }

    /**
     * @return true if a non-empty SIP user name is stored, else false
     */
    public static boolean readSipUserNameFromSharedPreferences() {
        // An empty string counts the same as a missing value, so a blank user name gives false.
        String sipUserName = Prefs2.getString(SIP_USERNAME);
        return (sipUserName != null && !sipUserName.equals(""));
    }

    public static boolean getSPNextCallToGsm() {
        return Prefs2.getBoolean(FORCE_NEXT_CALL_TO_GSM);
    }

    public static void setSPNextCallToGsm(boolean value) {
        Prefs2.setBoolean(FORCE_NEXT_CALL_TO_GSM, value);
    }

    public static long getCurrentTimeOutCount() {
        return Prefs2.getLong(CURRENT_OFFLINE_TIMEOUT_COUNT);
    }

    /**
     * Delegates to the setter so the reset and an explicit write of 0 take the same path.
     */
    public static void resetCurrentTimeOutCount() {
        setCurrentTimeOutCount(0);
    }

    public static void setCurrentTimeOutCount(long currentTimeOutCount) {
        Prefs2.setLong(CURRENT_OFFLINE_TIMEOUT_COUNT, currentTimeOutCount);
    }

    public static String getSPUuid() {
        return Prefs2.getString(SP_UUID_KEY);
    }

    public static void setSPUuid(String uuid) {
        Prefs2.setString(SP_UUID_KEY, uuid);
    }

    public static String getLastUpdateVersionMsg() {
        return Prefs2.getString(SP_LAST_UPDATE_MSG);
    }

    public static void setLastUpdateVersionMsg(String currentUpdateVersion) {
        Prefs2.setString(SP_LAST_UPDATE_MSG, currentUpdateVersion);
    }

    public static boolean getDisplayUpdateVersionMsg() {
        return Prefs2.getBoolean(DISPLAY_UPDATE_MSG);
    }

    public static void setDisplayUpdateVersionMsg(boolean value) {
        Prefs2.setBoolean(DISPLAY_UPDATE_MSG, value);
    }

    public static void setUpdateVeriosnLink(String updateLink) {
        Prefs2.setString(UPDATE_VERSION_LINK, updateLink);
    }

    public static String getUpdateVeriosnLink() {
        return Prefs2.getString(UPDATE_VERSION_LINK);
    }

    public static boolean getRestartMode() {
        return Prefs2.getBoolean(RESTART_MODE);
    }

    public static void setRestartMode(boolean value) {
        Prefs2.setBoolean(RESTART_MODE, value);
    }

    public static boolean isAppOpen() {
        return Prefs2.getBoolean(APP_OPEN);
    }

    public static void setAppOpen(boolean state) {
        Prefs2.setBoolean(APP_OPEN, state);
    }

    /**
     * Reads the flag twice, once for the log and once for the return value.
     */
    public static boolean isAfterPushCall() {
        Log.d(TAG, "isAfterPushCall: " + Prefs2.getBoolean(AFTER_PUSH_CALL_MODE));
        return Prefs2.getBoolean(AFTER_PUSH_CALL_MODE);
    }

    public static void setAfterPushCall(boolean value) {
        Log.d(TAG, "setAfterPushCall: " + value);
        Prefs2.setBoolean(AFTER_PUSH_CALL_MODE, value);
    }

    public static boolean isPushServiceEnabled() {
        return Prefs2.getBoolean(PUSH_SERVICE_ENABLED);
    }

    public static void setPushServiceEnabled(boolean state) {
        Prefs2.setBoolean(PUSH_SERVICE_ENABLED, state);
    }

    public static boolean getCallInterceptionEnabledChange() {
        return Prefs2.getBoolean(ENABLE_CALL_INTERECPTION_CHANGE);
    }

    public static void setCallInterceptionEnabledChange(boolean state) {
        Prefs2.setBoolean(ENABLE_CALL_INTERECPTION_CHANGE, state);
    }

    /**
     * Despite the "is" prefix, this returns the full tri-state enum rather than a boolean. The int
     * written by setCallInterceptionEnabled is mapped back through
     * CallInterceptionState.findValue.
     */
    public static CallInterceptionState isCallInterceptionEnabled() {
        int value = Prefs2.getInt(CALL_INTERCEPTION);
        return CallInterceptionState.findValue(value);
    }

    /**
     * Stores the enum's numeric getValue() so that isCallInterceptionEnabled can rebuild it with
     * findValue; the two methods must keep using the same mapping.
     */
    public static void setCallInterceptionEnabled(CallInterceptionState state) {
        Prefs2.setInt(CALL_INTERCEPTION, state.getValue());
    }

    public static boolean isAutoStartupMode() {
        return Prefs2.getBoolean(AUTO_STARTUP_MODE);
    }

    public static void setAutoStartupMode(boolean state) {
        Prefs2.setBoolean(AUTO_STARTUP_MODE, state);
    }

    public static void setEnableApllicationOnModeChange(boolean state) {
        Prefs2.setBoolean(ENABLE_APPLICATION_ON_MODE_CHANGE, state);
    }

    public static boolean getEnableApllicationOnModeChange() {
        return Prefs2.getBoolean(ENABLE_APPLICATION_ON_MODE_CHANGE);
    }

    public static boolean getEnableAutoStartupModeChange() {
        return Prefs2.getBoolean(ENABLE_AUTO_STARTUP_MODE_CHANGE);
    }

    public static void setEnableAutoStartupModeChange(boolean state) {
        Prefs2.setBoolean(ENABLE_AUTO_STARTUP_MODE_CHANGE, state);
    }

    public static boolean isFirstCMSConnection() {
        return Prefs2.getBoolean(FIRST_CSM_CONNECTION);
    }

    /**
     * Takes no argument and only ever writes false, so within this class the flag can only be
     * cleared, never set back to true.
     */
    public static void setFirstCMSConnection() {
        Prefs2.setBoolean(FIRST_CSM_CONNECTION, false);
    }

    public static void setConnectionType(int connectionType) {
        Prefs2.setInt(CONNECTION_TYPE, connectionType);

    }

    public static int getConnectionType() {
        return Prefs2.getInt(CONNECTION_TYPE);
    }

    public static String getDeviceRegistrationID() {
        return Prefs2.getString(DEVICE_REGISTRATION_ID);
    }

    public static void setDeviceRegistrationID(String id) {
        Prefs2.setString(DEVICE_REGISTRATION_ID, id);
    }

    public static boolean getPushMode() {
        return Prefs2.getBoolean(PUSH_MODE_ACTIVE);
    }

    public static void setPushMode(boolean value) {
        Prefs2.setBoolean(PUSH_MODE_ACTIVE, value);

    }

    public static int getInCallStreamVolume() {
        return Prefs2.getInt(IN_CALL_STREAM_VOLUME);
    }

    public static void setInCallStreamVolume(int value) {
        Prefs2.setInt(IN_CALL_STREAM_VOLUME, value);
    }

    public static int getInCallAudioEngineVolume() {
        return Prefs2.getInt(IN_CALL_AUDIO_ENGINE_VOLUME);
    }

    public static void setInCallAudioEngineVolume(int value) {
        Prefs2.setInt(IN_CALL_AUDIO_ENGINE_VOLUME, value);
    }

    public static boolean getPushModeCallState() {
        return Prefs2.getBoolean(PUSH_MODE_CALL);
    }

    public static void setPushModeCallState(boolean value) {
        Prefs2.setBoolean(PUSH_MODE_CALL, value);
    }

    /**
     * Rebuilds the call parameters field by field from the eight values written by
     * setPushModeCallParams, using the same keys. Reading is not side-effect free: it also sets
     * PUSH_MODE_CALL to true, so getPushModeCallState reports true after any call to this method.
     */
    public static C2dmCallParams getPushModeCallParams() {
        C2dmCallParams c2dmCallParams = new C2dmCallParams();

        c2dmCallParams.setCallId(Prefs2.getString(PUSH_MODE_CALL_ID));
        c2dmCallParams.setCallerId(Prefs2.getString(PUSH_MODE_CALLER_ID));
        c2dmCallParams.setFromTag(Prefs2.getString(PUSH_MODE_FROM));
        c2dmCallParams.setToTag(Prefs2.getString(PUSH_MODE_TO));
        c2dmCallParams.setMvpnsSipHost(Prefs2.getString(PUSH_MODE_SIP_HOST));
        c2dmCallParams.setMvpnsSipPort(Prefs2.getString(PUSH_MODE_SIP_PORT));
        c2dmCallParams.setSswTransportType(Prefs2.getString(PUSH_MODE_TRNASPORT_TYPE));
        c2dmCallParams.setTimestamp(Prefs2.getLong(PUSH_TIMESTAMP));
        // This write happens on every read, whether or not setPushModeCallParams was ever called.
        setPushModeCallState(true);
        return c2dmCallParams;

    }

    /**
     * Writes all eight values as separate preference entries, which getPushModeCallParams reads
     * back. The SIP port is kept as a string and only the timestamp is stored as a long.
     */
    public static void setPushModeCallParams(String callId, String callerId, String from, String to, String MvpnsSipHost,
            String MvpnsSipPort, String transportType, long timestamp) {
        Prefs2.setString(PUSH_MODE_CALL_ID, callId);
        Prefs2.setString(PUSH_MODE_CALLER_ID, callerId);
        Prefs2.setString(PUSH_MODE_FROM, from);
        Prefs2.setString(PUSH_MODE_TO, to);
        Prefs2.setString(PUSH_MODE_SIP_HOST, MvpnsSipHost);
        Prefs2.setString(PUSH_MODE_SIP_PORT, MvpnsSipPort);
        Prefs2.setString(PUSH_MODE_TRNASPORT_TYPE, transportType);
        Prefs2.setLong(PUSH_TIMESTAMP, timestamp);
    }

    public static void setUserName(String username) {
        Prefs2.setString(UPC_USERNAME, username);
    }

    public static String getUsername() {
        return Prefs2.getString(UPC_USERNAME);
    }

    public static void setRememberMe(boolean checked) {
        Prefs2.setBoolean(UPC_REMEMBER_ME, checked);
    }

    public static boolean getRememberMe() {
        return Prefs2.getBoolean(UPC_REMEMBER_ME);
    }

    public static void setAccessToken(String accessToken) {
        Prefs2.setString(GVT_ACCESS_TOKEN, accessToken);
    }

    public static String getAccessToken() {
        return Prefs2.getString(GVT_ACCESS_TOKEN);
    }

    public static void setLoginPhoneNumber(String phonNumber) {
        Prefs2.setString(GVT_LOGIN_PHONE_NUMBER, phonNumber);
    }

    public static String getLoginPhoneNumber() {
        return Prefs2.getString(GVT_LOGIN_PHONE_NUMBER);
    }

    public static void setDomain(String domain) {
        Prefs2.setString(UPC_DOMAIN, domain);
    }

    public static String getDomain() {
        return Prefs2.getString(UPC_DOMAIN);
    }

    public static void setCustomerId(String customerId) {
        Prefs2.setString(UPC_CUSTOMER_ID, customerId);
    }

    public static String getCustomerId() {
        return Prefs2.getString(UPC_CUSTOMER_ID);
    }

    public static void setLastCustomerId(String customerId) {
        Prefs2.setString(LAST_CUSTOMER_ID, customerId);
    }

    public static String getLastCustomerId() {
        return Prefs2.getString(LAST_CUSTOMER_ID);
    }

    /**
     * The customer id is passed to Prefs2 alongside the key, so each customer keeps its own
     * activation flag.
     */
    public static boolean isActivated(String customerId) {
        return Prefs2.getBoolean(UPC_ACTIVATE, customerId);
    }

    public static void setActivated(String customerId, boolean activate) {
        Prefs2.setBoolean(UPC_ACTIVATE, customerId, activate);
    }

    public static String getUUID(String customerId) {
        return Prefs2.getString(UPC_UUID, customerId);
    }

    public static void setUUID(String customerId, String uuid) {
        Prefs2.setString(UPC_UUID, customerId, uuid);
    }

    public static boolean isTAndCApproved(String customerId) {
        return Prefs2.getBoolean(UPC_T_AND_C, customerId);
    }

    public static void setTAndCApproved(String customerId, boolean activate) {
        Prefs2.setBoolean(UPC_T_AND_C, customerId, activate);
    }

    /**
     * Holds a long time value per customer, read and written under UPC_APP_RATING_MESSAGE.
     */
    public static long getShowAppRatingMessage(String customerId) {
        return Prefs2.getLong(UPC_APP_RATING_MESSAGE, customerId);
    }

    public static void setShowAppRatingMessage(String customerId, long time) {
        Prefs2.setLong(UPC_APP_RATING_MESSAGE, customerId, time);
    }

    /**
     * Per-customer int interval. The legacy migration may write -1 here when no old value could be
     * read.
     */
    public static int getAppRatingInitialMessageInterval(String customerId) {
        return Prefs2.getInt(UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId);
    }

    public static void setAppRatingInitialMessageInterval(String customerId, int time) {
        Prefs2.setInt(UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId, time);
    }

    public static int getAppRatingSecondaryMessageInterval(String customerId) {
        return Prefs2.getInt(UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId);
    }

    public static void setAppRatingSecondaryMessageInterval(String customerId, int time) {
        Prefs2.setInt(UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId, time);
    }

    public static boolean isWifiDisclaimerMessageApproved(String customerId) {
        return Prefs2.getBoolean(UPC_WIFI_DISCLAIMER_MESSAGE, customerId);
    }

    public static void setWifiDisclaimerMessageApproved(String customerId, boolean value) {
        Prefs2.setBoolean(UPC_WIFI_DISCLAIMER_MESSAGE, customerId, value);
    }

    public static void setOfflineModeCounter(int counter) {
        Prefs2.setInt(UPC_OFFLINE_MODE_COUNTER, counter);
    }

    public static int getOfflineModeCounter() {
        return Prefs2.getInt(UPC_OFFLINE_MODE_COUNTER);
    }

    public static void setOfflineModeMaxCounter(int value) {
        Prefs2.setInt(UPC_OFFLINE_MODE_MAX_COUNTER, value);
    }

    /**
     * Resolves the limit in two stages. The default comes from the string resource
     * upc_offline_mode_max_counter, and any stored value other than -1 replaces it. For example, a
     * resource of "5" with a stored -1 returns 5, while a stored 3 returns 3 whatever the resource
     * says.
     */
    public static int getOfflineModeMaxCounter() {
        int value = 0;
        try {
            // If the resource text is not a valid integer, the NumberFormatException is caught and
            // the default stays 0.
            value = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.upc_offline_mode_max_counter));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        int res = Prefs2.getInt(UPC_OFFLINE_MODE_MAX_COUNTER);
        // -1 is the sentinel for "not set", so a stored 0 still overrides the resource default.
        if (res != -1) {
            value = res;
        }
        return value;
    }

    public static void setMainProcessId(int myPid) {
        Prefs2.setInt(MAIN_PROCESS_ID, myPid);
    }

    public static int getMainProcessId() {
        return Prefs2.getInt(MAIN_PROCESS_ID);
    }

    public static int getLastVibrateTypeRingerSettings() {
        return Prefs2.getInt(LAST_VIBRATE_TYPE_RINGER_SETTINGS);
    }

    public static void setLastVibrateTypeRingerSettings(int value) {
        Prefs2.setInt(LAST_VIBRATE_TYPE_RINGER_SETTINGS, value);
    }

    public static int getLastVibrateTypeNotificationSettings() {
        return Prefs2.getInt(LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS);
    }

    public static void setLastVibrateTypeNotificationSettings(int value) {
        Prefs2.setInt(LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS, value);
    }

    public static String getFirstActivityToDisplay() {
        return Prefs2.getString(FIRST_ACTIVITY_TO_DISPLAY);
    }

    public static void setFirstActivityToDisplay(String value) {
        Prefs2.setString(FIRST_ACTIVITY_TO_DISPLAY, value);
    }

    /**
     * The stored int is turned back into the enum through findValue, matching the getValue() int
     * written by setLocalConnectionPolicy.
     */
    public static LocalConnectionPolicy getLocalConnectionPolicy() {
        int value = Prefs2.getInt(LOCAL_CONNECTION_POLICY);
        return LocalConnectionPolicy.findValue(value);
    }

    public static void setLocalConnectionPolicy(LocalConnectionPolicy localConnectionPolicy) {
        Prefs2.setInt(LOCAL_CONNECTION_POLICY, localConnectionPolicy.getValue());
    }

    public static long getLastQosErrorMessageTime() {
        return Prefs2.getLong(LAST_QOS_ERROR_MESSAGE_TIME);
    }

    public static void setLastQosErrorMessageTime(long currentTimeOutCount) {
        Prefs2.setLong(LAST_QOS_ERROR_MESSAGE_TIME, currentTimeOutCount);
    }

    /**
     * Runs two independent one-time steps. First it turns on encrypted storage if the flag is not
     * yet set. Then it copies values from older literal key names into the current keys, but only
     * when the current domain is missing and an old domain exists.
     */
    public static void checkForUnencryptedPrefs() {
        if (!Prefs2.getBoolean(APP_PREFS_ENABLE_ENCRYPTION)) {
            // Sets the flag before calling setEncrypt, so the encryption branch is skipped on
            // every later call once the flag reads true.
            Prefs2.setBoolean(APP_PREFS_ENABLE_ENCRYPTION, true);
            // switch the stored prefs to encrypted storage once
            Prefs2.setEncrypt();
        }

        // The migration runs only if the current UPC_DOMAIN entry is null and the literal
        // "upc_domain" entry is not. Once setDomain writes the domain further down, this condition
        // fails and the copy does not repeat.
        if (Prefs2.getString(UPC_DOMAIN) == null && Prefs2.getString("upc_domain") != null) {
            Log.d(TAG, "copying old prefs to new prefs");
            String domain = Prefs2.getString("upc_domain");
            String username = Prefs2.getString("upc_username");

            String upc_customer_id = Prefs2.getString("upc_customer_id");
            // Per-customer legacy keys are the plain name with the customer id appended, e.g.
            // customer id "42" gives "upc_uuid42". If no old customer id exists, string
            // concatenation of null gives "upc_uuidnull".
            String upc_uuid = Prefs2.getString("upc_uuid" + upc_customer_id);
            boolean upc_activate = Prefs2.getBoolean("upc_activate" + upc_customer_id);
            boolean upc_wifi_disclaimer_message = Prefs2.getBoolean("upc_wifi_disclaimer_message" + upc_customer_id);

            boolean upc_t_and_c = Prefs2.getBoolean("upc_t_and_c" + upc_customer_id);
            // The two-argument reads pass true as the fallback for these flags, unlike the
            // per-customer booleans read above.
            boolean upc_remember_me = Prefs2.getBoolean("upc_remember_me", true);
            boolean auto_startup_mode = Prefs2.getBoolean("auto_startup_mode", true);
            boolean enable_application_on_mode_change = Prefs2.getBoolean("enable_application_on_mode_change", true);

            // -1 is the value kept if neither read below succeeds.
            long upc_app_rating_message = -1;
            try {
                // The old value may have been stored as a string rather than a long. If the typed
                // read throws, the catch below reads it as a string and parses it, e.g. "1700"
                // becomes 1700L.
                upc_app_rating_message = Prefs2.getLong("upc_app_rating_message" + upc_customer_id);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_message" + upc_customer_id);
                    Log.d(TAG, "tmp = " + tmp);
                    // A null or non-numeric string makes parseLong throw. That exception is only
                    // logged, so the value stays -1.
                    upc_app_rating_message = Long.parseLong(tmp);
                } catch (Exception e2) {
                    Log.d(TAG, "" + e2.getMessage());
                }
            }

            int upc_app_rating_initial_message_interval = -1;
            try {
                // Uses the same typed-read-then-string-parse fallback as the rating time above,
                // keeping -1 if both attempts fail.
                upc_app_rating_initial_message_interval = Prefs2.getInt("upc_app_rating_initial_message_interval"
                        + upc_customer_id);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_initial_message_interval" + upc_customer_id);
                    Log.d(TAG, "tmp = " + tmp);
                    upc_app_rating_initial_message_interval = Integer.parseInt(tmp);
                } catch (Exception e2) {
                    Log.d(TAG, "" + e2.getMessage());
                }
            }

            int upc_app_rating_secondary_message_interval = -1;
            try {
                // Uses the same two-step fallback for the secondary interval, with -1 as the
                // failure value.
                upc_app_rating_secondary_message_interval = Prefs2.getInt("upc_app_rating_secondary_message_interval"
                        + upc_customer_id);
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
                try {
                    String tmp = Prefs2.getString("upc_app_rating_secondary_message_interval" + upc_customer_id);
                    Log.d(TAG, "tmp = " + tmp);
                    upc_app_rating_secondary_message_interval = Integer.parseInt(tmp);
                } catch (Exception e2) {
                    Log.d(TAG, "" + e2.getMessage());
                }
            }

            Log.d(TAG, "domain " + domain);
            Log.d(TAG, "username " + username);

            Log.d(TAG, "upc_customer_id " + upc_customer_id);
            Log.d(TAG, "upc_uuid " + upc_uuid);
            Log.d(TAG, "upc_wifi_disclaimer_message " + upc_wifi_disclaimer_message);
            Log.d(TAG, "upc_activate " + upc_activate);
            Log.d(TAG, "upc_t_and_c " + upc_t_and_c);

            Log.d(TAG, "upc_remember_me " + upc_remember_me);
            Log.d(TAG, "upc_app_rating_message " + upc_app_rating_message);
            Log.d(TAG, "upc_app_rating_initial_message_interval " + upc_app_rating_initial_message_interval);
            Log.d(TAG, "upc_app_rating_secondary_message_interval " + upc_app_rating_secondary_message_interval);
            Log.d(TAG, "auto_startup_mode " + auto_startup_mode);
            Log.d(TAG, "enable_application_on_mode_change " + enable_application_on_mode_change);

            // Writes everything through the public setters, so the values land under the current
            // PF keys. Values that could not be read are written as-is: null strings, false or the
            // fallback true for booleans, and -1 for the rating numbers.
            setDomain(domain);
            setUserName(username);

            // Each per-customer value is written under the same old customer id that was used to
            // build the legacy keys it came from.
            setCustomerId(upc_customer_id);
            setTAndCApproved(upc_customer_id, upc_t_and_c);
            setUUID(upc_customer_id, upc_uuid);
            setActivated(upc_customer_id, upc_activate);

            setRememberMe(upc_remember_me);
            setAutoStartupMode(auto_startup_mode);
            setEnableApllicationOnModeChange(enable_application_on_mode_change);

            setWifiDisclaimerMessageApproved(upc_customer_id, upc_wifi_disclaimer_message);
            setAppRatingInitialMessageInterval(upc_customer_id, upc_app_rating_initial_message_interval);
            setAppRatingSecondaryMessageInterval(upc_customer_id, upc_app_rating_secondary_message_interval);

            // The rating time is written last, and -1 is written when the old value could not be
            // read.
            setShowAppRatingMessage(upc_customer_id, upc_app_rating_message);
        }
    }

    /**
     * Leaves null unchanged. If AESUtil throws a GeneralSecurityException or IOException, the
     * stack trace is printed and the plaintext is returned unchanged instead of ciphertext.
     */
    private static String encryptString(String message) {
        if (message != null) {
            try {
                message = AESUtil.encrypt(message);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Mirrors encryptString: null passes through, and on any caught failure the input string is
     * returned as it was, still encrypted.
     */
    private static String decryptString(String message) {
        if (message != null) {
            try {
                message = AESUtil.decrypt(message);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Stores the enum's name(), which getDeviceRingState turns back into the enum with valueOf.
     */
    public static void setDeviceRingState(DeviceRingState deviceRingState) {
        Prefs2.setString(DEVICE_RING_STATE, deviceRingState.name());
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name, and
     * NullPointerException if it is null. Callers therefore need a state to have been saved first.
     */
    public static DeviceRingState getDeviceRingState() {
        String value = Prefs2.getString(DEVICE_RING_STATE);
        return DeviceRingState.valueOf(value);
    }

    /**
     * Stored as name() so getDeviceVibrateState can rebuild it with valueOf, in the same way as
     * the ring state.
     */
    public static void setDeviceVibrateState(DeviceVibrateState deviceVibrateState) {
        Prefs2.setString(DEVICE_VIBRATE_STATE, deviceVibrateState.name());
    }

    /**
     * Like getDeviceRingState, this throws if nothing valid was stored, because valueOf accepts
     * only an exact constant name.
     */
    public static DeviceVibrateState getDeviceVibrateState() {
        String value = Prefs2.getString(DEVICE_VIBRATE_STATE);
        return DeviceVibrateState.valueOf(value);
    }
}
