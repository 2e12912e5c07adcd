/*
 * Keeps application settings in two SharedPreferences files: an old plain one and a new one whose
 * keys always go through AESUtil. String values are also encrypted, while numbers and booleans are
 * stored as they are. updateToEncrypt copies the old file into the new one and then empties it.
 * putClass and getClass save and rebuild an object's declared fields under keys derived from a
 * caller's key, using getTypeEnum to pick the typed put or get for each field. All writes go
 * through shared static editors and commit immediately.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.base64.AESUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasePrefs {
	
	private static final String TAG = "BasePrefs";

	/**
	 * These values are read from resources when the class loads, so AndroidAdapter must already
	 * hold a context before any member of BasePrefs is touched.
	 */
	public static final String SPMVPHONE_OLD = AndroidAdapter.getContext().getString(R.string.shared_prefs_old);
	public static final String SPMVPHONE_NEW = AndroidAdapter.getContext().getString(R.string.shared_prefs_new);
	
	private static SharedPreferences sharedPreferencesOld = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_OLD, Context.MODE_PRIVATE);
	private static SharedPreferences sharedPreferencesNew = AndroidAdapter.getContext().getSharedPreferences(SPMVPHONE_NEW, Context.MODE_PRIVATE);
	private static SharedPreferences.Editor editorOld = sharedPreferencesOld.edit();
	private static SharedPreferences.Editor editorNew = sharedPreferencesNew.edit();
	
	/**
	 * Suffixes that putClass and getClass append to the caller's key.
	 */
	private static String CLASS_NAME = "class_name";
	private static String CLASS_TYPE = "class_type";
	private static String FIELD_NAME = "field_name";
	private static String FIELD_TYPE = "field_type";
	private static String FIELD_VALUE = "field_value";
	
	public static enum PrefsFunctionType {
		NONE, 
		STRING, 
		INT, 
		LONG, 
		BOOLEAN, 
		STRING_ARRAY,
		ENUM,
		CLASS_JSON,
	};

	// Moves every entry of the old plain preferences into the encrypted store, then clears the old one.
	public static void updateToEncrypt() {
		
		Log.d(TAG, "updateToEncrypt");
		
		@SuppressWarnings("rawtypes")
		Map prefsList = sharedPreferencesOld.getAll();
		Iterator<?> it = prefsList.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry pairs = (Map.Entry) it.next();
			String key = pairs.getKey().toString();
			Object objectValue = pairs.getValue();
			Class<?> type;
			// A null value is migrated as an empty string.
			if (objectValue == null) {
				type = String.class;
				objectValue = "";
			} else {
				type = objectValue.getClass();
			}
			switch (getTypeEnum(type)) {
			case STRING:
				putString(key, (String) objectValue);
				break;
			case INT:
				putInt(key, (Integer) objectValue);
				break;
			case LONG:
				putLong(key, (Long) objectValue);
				break;
			case BOOLEAN:
				putBoolean(key, (Boolean) objectValue);
				break;
			case STRING_ARRAY:
				putStringList(key, (List<String>) objectValue);
				break;
			case ENUM:
				putEnum(key, (Enum<?>) objectValue);
				break;
			default:
				// Float and Set values map to NONE in getTypeEnum, so they are written here
				// directly: the key is encrypted but the value is stored as it is.
				if (objectValue instanceof Float) {
					editorNew.putFloat(encryptKey(key), (Float) objectValue);
					editorNew.commit();
				} else if (objectValue instanceof Set) {
					editorNew.putStringSet(encryptKey(key), (Set<String>) objectValue);
					editorNew.commit();
				} else
					putClass(key, objectValue);
				break;
			}
		}
		// The old store is cleared only after the loop; each entry has already been committed to
		// the new store by then.
		editorOld.clear();
		editorOld.commit();
	}
	
	public static void clear() {
		editorNew.clear();
		editorNew.commit();
	}
	
	public static void removeOldKey(String key) {
		editorOld.remove(key);
		editorOld.commit();
	}
	
	public static boolean containsKey(String key) {
		// Unlike the getters, this looks in the old plain store with the key unencrypted, as
		// removeOldKey does.
		return sharedPreferencesOld.contains(key);
	}
		
	public static void putInt(String key, int value) {
		// For ints, longs and booleans only the key is encrypted. Lookups work only if encryptKey
		// gives the same output for the same key every time.
		key = encryptKey(key);
		editorNew.putInt(key, value);
		editorNew.commit();
	}
	public static int getInt(String key) {
		// Returns -1 when the key is absent; getLong also defaults to -1 and getBoolean to false.
		return getInt(key, -1);
	}
	public static int getInt(String key, int defValue) {
		key = encryptKey(key);
		return sharedPreferencesNew.getInt(key, defValue);
	}
	
	public static void putLong(String key, long value) {
		key = encryptKey(key);
		editorNew.putLong(key, value);
		editorNew.commit();
	}
	public static long getLong(String key) {
		return getLong(key, -1);
	}
	public static long getLong(String key, long defValue) {
		key = encryptKey(key);
		return sharedPreferencesNew.getLong(key, defValue);
	}
	
	public static void putString(String key, String value) {
		key = encryptKey(key);
		String crypted = encryptData(value);
		editorNew.putString(key, crypted);
		editorNew.commit();
	}
	public static String getString(String key) {
		return getString(key, null);
	}
	public static String getString(String key, String defValue) {
		key = encryptKey(key);
		// When the key is absent, a non-null defValue also passes through decryptData. If
		// decryption throws, the text comes back unchanged.
		String value = sharedPreferencesNew.getString(key, defValue);
		if (value != null)
			value = decryptData(value);
		return value;
	}
	
	public static void putBoolean(String key, boolean value) {
		key = encryptKey(key);
		editorNew.putBoolean(key, value);
		editorNew.commit();
	}
	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}
	public static boolean getBoolean(String key, boolean defValue) {
		key = encryptKey(key);
		return sharedPreferencesNew.getBoolean(key, defValue);
	}

	public static void addStringToList(String key, String value) {
		// Items are stored unencrypted under the encrypted key with the index appended (encrypted
		// key K gives K0, K1, ...). The count is kept under K itself.
		key = encryptKey(key);
		int count = sharedPreferencesNew.getInt(key, 0);
		editorNew.putString(key + String.valueOf(count), value);
		count++;
		editorNew.putInt(key, count);
		editorNew.commit();
	}
	public static void setRemoveList(String key) {
		// Expects a key that is already encrypted, as putStringList passes it; this method does
		// not call encryptKey. With no count stored the loop does nothing, and the count ends as
		// -1.
		int count = sharedPreferencesNew.getInt(key, -1);
		for (int i = 0; i < count; i++) {
			editorNew.remove(key + String.valueOf(i));
		}
		editorNew.putInt(key, -1);
		editorNew.commit();
	}
	public static void putStringList(String key, List<String> setList) {
		key = encryptKey(key);
		setRemoveList(key);
		int count = 0;
		for (String set : setList) {
			editorNew.putString(key + String.valueOf(count),  set);
			count++;
		}
		editorNew.putInt(key, count);
		editorNew.commit();
	}
	public static List<String> getStringList(String key) {
		List<String> setList = new ArrayList<String>(); 
		key = encryptKey(key);
		// A missing count (-1) or a count of zero gives an empty list. Items are read without
		// decryptData, matching how they were written.
		int count = sharedPreferencesNew.getInt(key, -1);
		for (int i = 0; i < count; i++) {
			String data = sharedPreferencesNew.getString(key + String.valueOf(i), null);
			setList.add(data);
		}
		return setList;
	}
	
	public static void putEnum(String key, Enum<?> enumObject) {
		// Only the ordinal is kept, so reordering an enum's constants changes what getEnum returns
		// for values already stored.
		putInt(key, enumObject.ordinal());
	}
	
	public static Enum<?> getEnum(String key, Class<?> cls) {
		return getEnum(key, cls, null);
	}
	public static Enum<?> getEnum(String key, Class<?> cls, Enum<?> defEnumObject) {
		Enum<?> value = null;
		try {
			Enum<?>[] enums = (Enum<?>[]) cls.getEnumConstants();
			// With nothing stored and no default, the first constant comes back. A class that is
			// not an enum (null constants) or a stored ordinal out of range throws, and the result
			// is null.
			int ordinal = getInt(key, ((defEnumObject == null) ? enums[0] : defEnumObject).ordinal());
			value = enums[ordinal];
		} catch (Exception e) {
			value = null;
		}
		return value;
	}
	
	// Stores the class name and every declared field (type and value) under keys derived from the given key.
	public static void putClass(String key, Object object) {
		
		Class<?> classObject = object.getClass();
		String className = classObject.getName();
		Field[] fields = classObject.getDeclaredFields();
		// Keys are the caller's key followed by the field name and a suffix. For key acct and
		// field name, the value goes under acctnamefield_value and its type under
		// acctnamefield_type.
		putString(key + CLASS_NAME, className);
		for (Field field : fields) {
			field.setAccessible(true);
			String fieldName = field.getName();
			Class<?> fieldType = field.getType();
			try {
				Object clsValue = field.get(object);
				Log.d(TAG, "field name: " + fieldName + " type: " + fieldType + " value: " + field.get(object));
				// The type is written before the value. If the cast or unboxing below throws (a
				// null Integer, say), the type entry stays without a value, and the catch prints
				// the error and moves on to the next field. NONE fields store only their type.
				putEnum(key + fieldName + FIELD_TYPE, getTypeEnum(fieldType));
				switch (getTypeEnum(fieldType)) {
					case STRING:
						putString(key + fieldName + FIELD_VALUE, (String) clsValue);
						break;
					case INT:
						putInt(key + fieldName + FIELD_VALUE, (Integer) clsValue);
						break;
					case LONG:
						putLong(key + fieldName + FIELD_VALUE, (Long) clsValue);
						break;
					case BOOLEAN:
						putBoolean(key + fieldName + FIELD_VALUE, (Boolean) clsValue);
						break;
					case STRING_ARRAY:
						putStringList(key + fieldName + FIELD_VALUE, (List<String>) clsValue);
						break;
					case ENUM:
						putEnum(key + fieldName + FIELD_VALUE, (Enum<?>) clsValue);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static Object getClass(String key) {
		return getClass(key, null);
	}
	public static Object getClass(String key, Class<?> defClassObject) {
		// A missing class name makes Class.forName throw, so the catch returns null. newInstance
		// needs an accessible no-argument constructor.
		String className = getString(key + CLASS_NAME);
		Object object = null;
		try {
			Class<?> classObject = Class.forName(className);
			object = classObject.newInstance();
			Field[] fields = classObject.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				// A field that was never stored reads back as NONE, the first constant.
				PrefsFunctionType prefsFunctionType = (PrefsFunctionType) getEnum(key + fieldName + FIELD_TYPE, PrefsFunctionType.class);
				// A field whose stored type differs from its current declared type is skipped and
				// keeps the value its constructor gave it.
				if (getTypeEnum(fieldType) != prefsFunctionType) 
					continue;

				switch (prefsFunctionType) {
					case STRING:
						field.set(object, getString(key + fieldName + FIELD_VALUE));
						break;
					case INT:
						field.set(object, getInt(key + fieldName + FIELD_VALUE));
						break;
					case LONG:
						field.set(object, getLong(key + fieldName + FIELD_VALUE));
						break;
					case BOOLEAN:
						field.set(object, getBoolean(key + fieldName + FIELD_VALUE));
						break;
					case STRING_ARRAY:
						field.set(object, getStringList(key + fieldName + FIELD_VALUE));
						break;
					case ENUM:
						field.set(object, getEnum(key + fieldName + FIELD_VALUE, fieldType));
						break;
					default:
						break;
				}
			}
			return object;
		} catch (Exception e) {
			// If setting a field fails partway, the object is still returned with only the fields
			// set before the failure.
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The order of checks matters. isAssignableFrom is tested from the field's type, so a field
	 * declared as Object matches String first. Boxed Integer and Long (the values updateToEncrypt
	 * reads from the old store) map to INT and LONG like Boolean does to BOOLEAN. A list field
	 * matches when the ArrayList that getStringList returns fits it, and an enum field by its enum.
	 */
	private static PrefsFunctionType getTypeEnum(Class<?> type) {
		return ((type.isAssignableFrom(String.class)) ? PrefsFunctionType.STRING 
			:(type.isAssignableFrom(int.class)) ? PrefsFunctionType.INT
			:(type.isAssignableFrom(Integer.class)) ? PrefsFunctionType.INT
			:(type.isAssignableFrom(long.class)) ? PrefsFunctionType.LONG 
			:(type.isAssignableFrom(Long.class)) ? PrefsFunctionType.LONG
			:(type.isAssignableFrom(boolean.class)) ? PrefsFunctionType.BOOLEAN		
			:(type.isAssignableFrom(Boolean.class)) ? PrefsFunctionType.BOOLEAN
			:(type.isAssignableFrom(ArrayList.class)) ? PrefsFunctionType.STRING_ARRAY
			:(Enum.class.isAssignableFrom(type)) ? PrefsFunctionType.ENUM			
			: PrefsFunctionType.NONE);
	} 

	private static String encryptData(String message) {
		return encryptString(message, 0);
	}
	
	private static String encryptKey(String message) {
		return encryptString(message, 1);
	}
	
	/**
	 * Returns the message unchanged on null input or on any exception from AESUtil. The second
	 * argument is 0 for values and 1 for keys.
	 */
	private static String encryptString(String message, int type) {
		if (message != null) {
			try {
				message = AESUtil.encrypt(message, type);
			} catch (Exception e) {}				
		}
		return message;
	}

	private static String decryptData(String message) {
		return decryptString(message, 0);
	}

	private static String decryptKey(String message) {
		return decryptString(message, 1);
	}
	
	private static String decryptString(String message, int type) {
		if (message != null) {
			try {
				message = AESUtil.decrypt(message, type);
			} catch (Exception e) {}				
		}
		return message;
	}
	
}
