/*
 * Gives typed access to the key-value store inherited from BasePrefs. Each PF constant pairs a
 * storage type with a default, and each PEF constant also names the Java class used to rebuild an
 * enum or a JSON object. Every accessor first checks that the constant's declared type matches the
 * method called. On a mismatch it logs an error and writes nothing, and getters return a fixed
 * fallback. On a match the storage key is the constant's name() with an optional id appended, and
 * the call goes to the inherited untyped getter or putter with that key and, for reads, the
 * constant's default.
 */
package com.oblezo.android.pico.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.ContactListActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;

import java.lang.reflect.Field;
import java.util.List;

/**
 * All members are static and the only field is TAG; every read and write is forwarded to inherited
 * static methods.
 */
public class Prefs2  extends BasePrefs{

	private static final String TAG = "Prefs";
	
	// SharedPreferences key
	public enum PF {
		/**
		 * Each constant's name() is its stored key, so renaming one, including the lower-case
		 * uniqueUserId, leaves values saved under the old name unreachable. The default must be a
		 * boxed type the matching getter can cast: String or null for STRING, Integer for INT and
		 * LONG, Boolean for BOOLEAN.
		 */
		BUILD_NUMBER             				(PrefsFunctionType.STRING,  ""),
		
		LOG_LEVEL 								(PrefsFunctionType.INT, 	-1),
		
		SYNC_FLAG								(PrefsFunctionType.BOOLEAN, false),
		FIRST_SYNC_FLAG          				(PrefsFunctionType.BOOLEAN, true),
		
		CODECS									(PrefsFunctionType.STRING,  null),
		ADDED_RINGTONES_CALL					(PrefsFunctionType.STRING, ""),
		ADDED_RINGTONES_XMPP					(PrefsFunctionType.STRING, ""),
		SP_APP_VER								(PrefsFunctionType.STRING,  ""),
		SP_LAST_UPDATE_MSG						(PrefsFunctionType.STRING,  ""),
		
		CONNPOL									(PrefsFunctionType.STRING,  ""),
		SPONAFSP								(PrefsFunctionType.STRING,  ""),
		DISPLAY_UPDATE_MSG				     	(PrefsFunctionType.BOOLEAN, true),
		UPDATE_VERSION_LINK						(PrefsFunctionType.STRING,  ""),
		SPUUIDKEY								(PrefsFunctionType.STRING,  ""),
		
		uniqueUserId        					(PrefsFunctionType.STRING,  ""), 
		SP_UUID_KEY        						(PrefsFunctionType.STRING,  ""), 
		DIST_SERVER_USER_ID        				(PrefsFunctionType.STRING,  ""), 
		RTP_COMPRESSION        					(PrefsFunctionType.BOOLEAN,  false), 
		COMPRESSION_SERVER_ROUTE        		(PrefsFunctionType.STRING,  ""),
		BILLING_LAST_SIP_MESSAGE				(PrefsFunctionType.STRING,  ""),
		LAST_SIP_MESSAGE_CALLID					(PrefsFunctionType.STRING,  null),
		
		NUMBER_MANIPULATION_INIT				(PrefsFunctionType.BOOLEAN,  false),
		NUMBER_MANIPULATION_VISIBLE				(PrefsFunctionType.BOOLEAN,  false),
		NUMBER_MANIPULATION_SELECTED			(PrefsFunctionType.BOOLEAN,  false),
		
		INIT_FACEBOOK_PUBLISH					(PrefsFunctionType.BOOLEAN,  false),
		APPSFLYER_STATE							(PrefsFunctionType.INT, -1),
		
		SIP_USERNAME        					(PrefsFunctionType.STRING,  ""),		
		SIP_DISPLAYNAME        					(PrefsFunctionType.STRING,  ""), 
		SIP_USER_ID        						(PrefsFunctionType.STRING,  ""),
		SIP_USER_PASS        					(PrefsFunctionType.STRING,  ""),
		SIP_PROXY_DOMAIN        				(PrefsFunctionType.STRING,  ""),
		SIP_PROXY_IP        					(PrefsFunctionType.STRING,  ""),
		SIP_PROXY_PORT        					(PrefsFunctionType.STRING,  ""),
		SIP_PROXY_TRANSPORT        				(PrefsFunctionType.STRING,  ""),
		
		CLIENT_DISPLAY_NAME        				(PrefsFunctionType.STRING,  ""),
		
		MISSED_CALL_USERNAME        			(PrefsFunctionType.STRING,  ""), 
		MISSED_CALL_LAST_TIME_SYNC        		(PrefsFunctionType.LONG,  0),
		MISSED_CALL_MIN_DURATION_GAP        	(PrefsFunctionType.INT,  0),
		
		LAST_LANGUAGE_FILE						(PrefsFunctionType.STRING,  null),
		LAST_LANGUAGE_LOCAL						(PrefsFunctionType.STRING,  null),
		
		SP_NEXT_CALL_TO_GSM						(PrefsFunctionType.BOOLEAN,  false),
		
		APP_OPEN        						(PrefsFunctionType.BOOLEAN,  false),
		GVT_ACCESS_TOKEN						(PrefsFunctionType.STRING,  null),
		GVT_LOGIN_PHONE_NUMBER					(PrefsFunctionType.STRING,  null),
		IN_CALL_AUDIO_ENGINE_VOLUME				(PrefsFunctionType.INT,  70), 
		IN_CALL_STREAM_VOLUME					(PrefsFunctionType.INT,  70), 
		LAST_CUSTOMER_ID						(PrefsFunctionType.STRING,  null), 
		LAST_QOS_ERROR_MESSAGE_TIME				(PrefsFunctionType.LONG,  0),
		ENABLE_AUTO_STARTUP_MODE_CHANGE			(PrefsFunctionType.BOOLEAN,  false), 
		ENABLE_APPLICATION_ON_MODE_CHANGE		(PrefsFunctionType.BOOLEAN,  true),
		ENABLE_CALL_INTERECPTION_CHANGE			(PrefsFunctionType.BOOLEAN,  true),
		TOS_SCREEN_ACCEPTED						(PrefsFunctionType.BOOLEAN,  false),
		RESTART_MODE							(PrefsFunctionType.BOOLEAN, false),
		PUSH_SERVICE_ENABLED					(PrefsFunctionType.BOOLEAN, false), 
		AFTER_PUSH_CALL_MODE					(PrefsFunctionType.BOOLEAN, false),
		/**
		 * Unlike the literal defaults, this default and CALL_INTERCEPTION's are computed through
		 * PicoUtils from string resources once, when the PF enum is initialized, not on each read.
		 */
		AUTO_STARTUP_MODE 						(PrefsFunctionType.BOOLEAN, PicoUtils.getStringBoolean(R.string.auto_startup_mode_checked)), 
		
		HOME_AND_GO_ENABLED						(PrefsFunctionType.BOOLEAN, false),
		STUN_ENABLED							(PrefsFunctionType.BOOLEAN, false),
		VIDEO_ENABLED							(PrefsFunctionType.BOOLEAN, false),
		
		CALL_INTERCEPTION						(PrefsFunctionType.INT, PicoUtils.getStringInteger(R.string.settings_option_call_interception_default_value)),
		APP_PREFS_ENABLE_ENCRYPTION				(PrefsFunctionType.BOOLEAN, false), 
		LOCAL_CONNECTION_POLICY					(PrefsFunctionType.INT, -1), 
		FIRST_ACTIVITY_TO_DISPLAY				(PrefsFunctionType.STRING, null),
		FIRST_CSM_CONNECTION                    (PrefsFunctionType.BOOLEAN, true),
		
		CONNECTION_TYPE							(PrefsFunctionType.INT, -1),
		
		CURRENT_OFFLINE_TIMEOUT_COUNT			(PrefsFunctionType.LONG, 0),
		
		DEVICE_REGISTRATION_ID					(PrefsFunctionType.STRING, null),
		
		CALLBACK_QUESTION_STATE					(PrefsFunctionType.BOOLEAN, false),
		CALLBACK_ENABLED						(PrefsFunctionType.BOOLEAN, true),
		FORCE_NEXT_CALL_TO_GSM					(PrefsFunctionType.BOOLEAN, false),
		
		UPC_OFFLINE_MODE_MAX_COUNTER			(PrefsFunctionType.INT, -1),
		UPC_OFFLINE_MODE_COUNTER				(PrefsFunctionType.INT, -1),
		LAST_VIBRATE_TYPE_RINGER_SETTINGS		(PrefsFunctionType.INT, -1),
		LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS	(PrefsFunctionType.INT, -1),
		
		MAIN_PROCESS_ID							(PrefsFunctionType.INT, -1),
		
		UPC_USERNAME							(PrefsFunctionType.STRING, null),
		UPC_REMEMBER_ME							(PrefsFunctionType.BOOLEAN, true),
		UPC_DOMAIN								(PrefsFunctionType.STRING, null),
		UPC_CUSTOMER_ID							(PrefsFunctionType.STRING, null),
		UPC_ACTIVATE							(PrefsFunctionType.BOOLEAN, false),
		UPC_UUID								(PrefsFunctionType.STRING, null),
		UPC_T_AND_C								(PrefsFunctionType.BOOLEAN, false),
		UPC_WIFI_DISCLAIMER_MESSAGE				(PrefsFunctionType.BOOLEAN, false),
		UPC_APP_RATING_MESSAGE					(PrefsFunctionType.LONG, 0),
		UPC_APP_INITIAL_MESSAGE_INTERVAL		(PrefsFunctionType.INT, -1),
		UPC_APP_SECONDERY_MESSAGE_INTERVAL		(PrefsFunctionType.INT, -1),
		
		PUSH_MODE_ACTIVE						(PrefsFunctionType.BOOLEAN, false),
		/**
		 * Ids are appended with no separator, so this constant with id "_ID" maps to the key
		 * PUSH_MODE_CALL_ID, the same key as the constant two lines below.
		 */
		PUSH_MODE_CALL							(PrefsFunctionType.BOOLEAN, false),
		PUSH_MODE_CALL_ID						(PrefsFunctionType.STRING, null),
		PUSH_MODE_CALLER_ID						(PrefsFunctionType.STRING, null),
		PUSH_MODE_FROM							(PrefsFunctionType.STRING, null),
		PUSH_MODE_TO							(PrefsFunctionType.STRING, null),
		PUSH_MODE_SIP_HOST						(PrefsFunctionType.STRING, null),
		PUSH_MODE_SIP_PORT						(PrefsFunctionType.STRING, null),
		PUSH_MODE_TRNASPORT_TYPE				(PrefsFunctionType.STRING, null),
		PUSH_TIMESTAMP							(PrefsFunctionType.LONG, 0),
		PALTEL_VALIDATE_LANDLINE				(PrefsFunctionType.STRING, ""),
		PALTEL_VALIDATE_MOBILE					(PrefsFunctionType.STRING, ""),
		PALTEL_VALIDATE_EMAIL					(PrefsFunctionType.STRING, ""),
		PALTEL_VALIDATE_DOMAIN					(PrefsFunctionType.STRING, ""),
		PALTEL_VALIDATE_PASSKEY					(PrefsFunctionType.STRING, ""),
		PALTEL_SIGNUP_SCREEN					(PrefsFunctionType.BOOLEAN, false),
		CMMS_LOGGED_IN							(PrefsFunctionType.BOOLEAN, false),
		PALTEL_ALLOW_ADDRESSBOOK				(PrefsFunctionType.BOOLEAN, false),
		PALTEL_CLEAR_ADDRESSBOOK				(PrefsFunctionType.BOOLEAN, true),
		PALTEL_PUSH_TOKEN						(PrefsFunctionType.STRING, null),
		XMPP_LOCAL_USERNAME						(PrefsFunctionType.STRING, null),
		XMPP_DOMAIN								(PrefsFunctionType.STRING, null),
		XMPP_INCOMING_MESSAGE_SOUND				(PrefsFunctionType.STRING, null),
		SIP_CALL_SOUND							(PrefsFunctionType.STRING, null),
		
		/**
		 * getStringList never consults the null default of STRING_ARRAY constants; reads pass only
		 * the key to the inherited getStringList.
		 */
		VIDEO_SETTINGS_CODAC_NAMES				(PrefsFunctionType.STRING_ARRAY, null),
		VIDEO_SETTINGS_CODAC_VALUES				(PrefsFunctionType.STRING_ARRAY, null),
		
		/**
		 * The default is the enum constant's name() as a String, so this key is read through
		 * getString and yields text, not a RingManager enum.
		 */
		DEVICE_RING_STATE						(PrefsFunctionType.STRING, RingManager.DeviceRingState.RING_ENABLED.name()),
		DEVICE_VIBRATE_STATE					(PrefsFunctionType.STRING, RingManager.DeviceVibrateState.VIBRATE_ENABLED.name()),
		PELEPHONE_IN_ENABLED					(PrefsFunctionType.BOOLEAN, false),
		PELEPHONE_IN_DIALPAD_BUTTON_ENABLED	(PrefsFunctionType.BOOLEAN, true),
		PELEPHONE_USERNAME						(PrefsFunctionType.STRING, null),
		PUSH_CALL_IN_FOREGROUND        			(PrefsFunctionType.BOOLEAN,  false),
		
		FACEBOOK_TOKEN							(PrefsFunctionType.STRING,  null),
		FACEBOOK_FIST_LOGIN						(PrefsFunctionType.BOOLEAN,  true),
		
		HOME_COUNTRY_MCC						(PrefsFunctionType.STRING, null),		
		LAST_MCC_CHECK							(PrefsFunctionType.LONG, 0),
		MCC_CHECK_SAVED_MCC						(PrefsFunctionType.STRING, null),
		
		// logging
		LOG_FILE_KEY		 					(PrefsFunctionType.STRING, null), 
		
		// Peerless
		PEERLESS_SIGNED_IN						(PrefsFunctionType.BOOLEAN, false),
		PEERLESS_LAST_TIME_LOGIN				(PrefsFunctionType.LONG, 0), 
		PEERLESS_LAST_ERROR_CODE				(PrefsFunctionType.INT, -1), 
		
		// Video 3G Share
		CONTENT_SHARING_3G_ENABLE				(PrefsFunctionType.BOOLEAN, false),
		/**
		 * This semicolon ends the constant list; new constants go above it, each followed by a
		 * comma.
		 */
		;
		/**
		 * Decides which typed accessor pair accepts this constant; accessors of every other type
		 * reject it with a log entry.
		 */
		private final PrefsFunctionType prefsFunctionType;
		public PrefsFunctionType getType(){
			return prefsFunctionType;
		}
		
		/**
		 * Returned by getters when the key has no stored value; it passes through an unchecked
		 * cast, so a default of the wrong boxed type fails with ClassCastException at read time,
		 * not at declaration.
		 */
		private final Object defaultValue;
		public Object getDefaultValue(){
			return defaultValue;
		}
		
		private PF(PrefsFunctionType prefsFunctionType, Object defaultValue) {
			this.prefsFunctionType = prefsFunctionType;
			this.defaultValue = defaultValue; 
		}
	}
	
	/**
	 * Keys whose values need a target class to be rebuilt. ENUM entries pass their enum class with
	 * the key to the inherited getEnum, and CLASS_JSON entries name the class Gson deserializes
	 * into. Defaults are an enum constant for ENUM, and JSON text or null for CLASS_JSON.
	 */
	public enum PEF {
		/**
		 * With a null default, getClassJson skips Gson and returns null whenever the inherited
		 * getString yields null for this key.
		 */
		COMMERCIAL_MESSAGE      			(PrefsFunctionType.CLASS_JSON, CommercialMessageObject.class, null),
		CONTACT_LIST_STATE					(PrefsFunctionType.ENUM, ContactListActivity.ContactScreenType.class, ContactListActivity.ContactScreenType.NATIVE),
		STUN_SETTING        				(PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
		USE_SPECIFIC_RINGTONE				(PrefsFunctionType.ENUM, Enums.BooleanExtended.class, Enums.BooleanExtended.NOT_INITIALIZE),
		VIDEO_SETTING        				(PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
		
		;
		private final PrefsFunctionType prefsFunctionType;
		public PrefsFunctionType getFunctionType(){
			return prefsFunctionType;
		}
		
		private final Class<?> prefsFunctionClass;
		public Class<?> getFunctionClass(){
			return prefsFunctionClass;
		}
		
		private final Object defaultValue;
		public Object getDefaultValue(){
			return defaultValue;
		}

		private PEF(PrefsFunctionType prefsFunctionType, Class<?> prefsFunctionClass, Object defaultValue) {
			this.prefsFunctionType = prefsFunctionType;
			this.prefsFunctionClass = prefsFunctionClass;
			this.defaultValue = defaultValue; 
		}
	}
	
	public static String getString(PF pf){
	    return getString(pf, null);
	}
	/**
	 * Example: getString(PF.SIP_USERNAME, "2") reads key SIP_USERNAME2 with default "", and a null
	 * id reads plain SIP_USERNAME. For a non-STRING constant it returns null after logging, so
	 * null can mean either a mismatch or a null default such as the one CODECS has.
	 */
	public static String getString(PF pf, String id){
		String toReturn = null;
		if(pf.getType() != PrefsFunctionType.STRING){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			String defaultValue = (String)pf.getDefaultValue();
			toReturn = getString(pf.name() + id, defaultValue);
		}
		return toReturn;
	}
	public static void setString(PF pf, String value){
	    setString(pf, null, value);
	}
	/**
	 * A type mismatch only logs; the write is dropped and the caller gets no other signal that
	 * nothing was stored.
	 */
	public static void setString(PF pf, String id, String value){
		if(pf.getType() != PrefsFunctionType.STRING){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			putString(pf.name() + id, value);
		}
	}
	
	public static int getInt(PF pf){
	    return getInt(pf, null);
	}
	/**
	 * The mismatch fallback -1 equals the declared default of several INT constants such as
	 * LOG_LEVEL and CONNECTION_TYPE, so a -1 result cannot tell a wrong constant from an unset
	 * one.
	 */
	public static int getInt(PF pf, String id){
		int toReturn = -1;
		if(pf.getType() != PrefsFunctionType.INT){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			// Casting the Object to int casts to Integer and unboxes, so an INT constant declared
			// with any other default type throws ClassCastException here.
			int defaultValue = (int)pf.getDefaultValue();
			toReturn = getInt(pf.name() + id, defaultValue);
		}
		return toReturn;
	}
	public static void setInt(PF pf, int value){
	    setInt(pf, null, value);
	}
	public static void setInt(PF pf, String id, int value){
		if(pf.getType() != PrefsFunctionType.INT){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			putInt(pf.name() + id, value);
		}
	}
	
	public static long getLong(PF pf){
	    return getLong(pf, null);
	}
	public static long getLong(PF pf, String id){
		// Example: getLong(PF.LAST_MCC_CHECK) with nothing stored returns 0, the widened default,
		// while getLong(PF.LOG_LEVEL) returns -1 because LOG_LEVEL is INT.
		long toReturn = -1;
		if(pf.getType() != PrefsFunctionType.LONG){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			// LONG defaults are declared as int literals
			int defaultValue = (int)pf.getDefaultValue();
			// The int default widens to long for the inherited call. A default written as 0L would
			// be boxed as Long and make the cast on the line above throw ClassCastException.
			toReturn = getLong(pf.name() + id, defaultValue);
		}
		return toReturn;
	}
	public static void setLong(PF pf, long value){
	    setLong(pf, null, value);
	}
	public static void setLong(PF pf, String id, long value){
		if(pf.getType() != PrefsFunctionType.LONG){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			putLong(pf.name() + id, value);
		}
	}
	
	public static boolean getBoolean(PF pf){
	    return getBoolean(pf, null);
	}
	public static boolean getBoolean(PF pf, String id){
		boolean toReturn = false;
		if(pf.getType() != PrefsFunctionType.BOOLEAN){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			// Unboxes the Boolean default, so a BOOLEAN constant with a null default would throw
			// NullPointerException here.
			boolean defaultValue = (boolean)pf.getDefaultValue();
			toReturn = getBoolean(pf.name() + id, defaultValue);
		}
		return toReturn;
	}
	public static void setBoolean(PF pf, boolean value){
	    setBoolean(pf, null, value);
	}
	public static void setBoolean(PF pf, String id, boolean value){
		if(pf.getType() != PrefsFunctionType.BOOLEAN){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			putBoolean(pf.name() + id, value);
		}
	}
	
	public static List<String> getStringList(PF pf){
	    return getStringList(pf, null);
	}
	/**
	 * For a non-STRING_ARRAY constant this returns null after logging; otherwise it returns
	 * whatever the inherited getStringList yields for the composed key, with no default applied.
	 */
	public static List<String> getStringList(PF pf, String id){
	    List<String> list = null;
		if(pf.getType() != PrefsFunctionType.STRING_ARRAY){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			list = getStringList(pf.name() + id);
		}
		return list;
	}
	public static void setStringList(PF pf, List<String> valueList){
	    setStringList(pf, null, valueList);
	}
	public static void setStringList(PF pf, String id, List<String> valueList){
		if(pf.getType() != PrefsFunctionType.STRING_ARRAY){
			Log.e(TAG, "incorrect Prefs function " + pf + " the type " + pf.getType() + " is wrong");
		}else{
			id = (id == null) ? "" : id;
			putStringList(pf.name() + id, valueList);
		}
	}

	public static Enum<?> getEnum(PEF pef){
        return getEnum(pef, null);
    }
    /**
     * Passes the PEF's class with the key so the inherited getEnum can rebuild a constant of that
     * enum type. The caller casts the Enum<?> result, for example to
     * ContactListActivity.ContactScreenType for CONTACT_LIST_STATE, whose default is NATIVE.
     */
    public static Enum<?> getEnum(PEF pef, String id){
        Enum<?> toReturn = null;
        if(pef.getFunctionType() != PrefsFunctionType.ENUM){
            Log.e(TAG, "incorrect Prefs function " + pef + " the type " + pef.getFunctionType() + " is wrong");
        }else{
            id = (id == null) ? "" : id;
            Enum<?> defaultValue = (Enum<?>)pef.getDefaultValue();
            toReturn = getEnum(pef.name() + id, pef.getFunctionClass(), defaultValue);
        }
        return toReturn;
    }
    public static void setEnum(PEF pef, Enum<?> value){
        setEnum(pef, null, value);
    }
    /**
     * The value's enum type is not compared with getFunctionClass(), so callers must pass a
     * constant of the class the key declares.
     */
    public static void setEnum(PEF pef, String id, Enum<?> value){
        if(pef.getFunctionType() != PrefsFunctionType.ENUM){
            Log.e(TAG, "incorrect Prefs function " + pef + " the type " + pef.getFunctionType() + " is wrong");
        }else{
            id = (id == null) ? "" : id;
            putEnum(pef.name() + id, value);
        }
    }
    
    public static Object getClassJson(PEF pef){
        return getClassJson(pef, null);
    }
    public static Object getClassJson(PEF pef, String id){
        Object toReturn = null;
        if(pef.getFunctionType() != PrefsFunctionType.CLASS_JSON){
            Log.e(TAG, "incorrect Prefs function " + pef + " the type " + pef.getFunctionType() + " is wrong");
        }else{
            id = (id == null) ? "" : id;
            // The default is cast to String, so a CLASS_JSON entry's default must be JSON text or
            // null, never an instance of the target class.
            String defaultValue = (String)pef.getDefaultValue();
            String valueString = getString(pef.name() + id, defaultValue);
            if(valueString != null){
                Gson gson = new Gson(); 
                // Deserializes into the declared function class; malformed JSON makes Gson throw
                // JsonSyntaxException, which nothing here catches.
                toReturn = gson.fromJson(valueString, pef.getFunctionClass()); 
            }
        }
        return toReturn;
    }
    public static void setClassJson(PEF pef, Object value){
        setClassJson(pef, null, value);
    }
    public static void setClassJson(PEF pef, String id, Object value){
        if(pef.getFunctionType() != PrefsFunctionType.CLASS_JSON){
            Log.e(TAG, "incorrect Prefs function " + pef + " the type " + pef.getFunctionType() + " is wrong");
        }else{
            id = (id == null) ? "" : id;
            // A null value reaches putString as a null string rather than as the JSON text "null".
            String toString = null;
            if(value != null){
                Gson gson = new Gson(); 
                // Serializes with the runtime class, so a subclass's extra fields are written even
                // though getClassJson reads back into the declared class.
                toString = gson.toJson(value, value.getClass());
            }
            putString(pef.name() + id, toString);
        }
    }
	
	/**
	 * Takes no key or type and only forwards to the inherited updateToEncrypt.
	 */
	public static void setEncrypt() {
		updateToEncrypt();
	}

	public static boolean contains(String pref) {
		return false;
	}

	/**
	 * Reflection lists only the bare constant names, so values stored under a name plus id are
	 * never printed.
	 */
	public static void printAllPrefsStrings() { 
		// getDeclaredFields on the enum returns the constants plus its private fields and the
		// synthetic values array. valueOf throws IllegalArgumentException for those extra names,
		// the empty catch leaves pfObject null, and they are skipped.
		for(Field f: PF.class.getDeclaredFields()){
			PF pfObject = null;
			try {
				pfObject = PF.valueOf(f.getName());
			} catch (Exception e) {}
			if(pfObject != null){
				try {
					// getString logs a type error and yields null for every non-STRING constant,
					// so only STRING keys show stored values in this debug output.
					Log.d(TAG, "pfObject name:" + pfObject.name() + " value: " + getString(pfObject));
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		}
	}

}
