/*
 * Lazily built singleton that indexes the app's generated R$string, R$drawable, R$layout and
 * R$array classes by reflection. Each kind gets a pair of maps: id to field name and field name to
 * id. It also holds one StringManagerObject with per-language string overrides. String lookups try
 * that object's maps first and fall back to AndroidAdapter.originalResources through the
 * name-to-id map. Language objects are stored with Java serialization in a file "sto_" plus the
 * lowercased language id under the app's database path. readSto loads that file, saveSto writes
 * the current object unless the stored one is newer, and getCurrentStoByLanguage swaps objects
 * when the language changes.
 */
package com.oblezo.android.pico.resource;

import android.content.res.Resources;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class ResourceManager {

	/**
	 * Prefix for the per-language files, for example "sto_en" for language id "EN".
	 */
	private final String BASE_FILE_NAME = "sto";

	private static final String TAG = "MVStringManager";

	private static final String R_STRING_ENTITY = "string";
	private static final String R_DRAWABLE_ENTITY = "drawable";
	/**
	 * Starts with language id "" and version -1, so the first getCurrentStoByLanguage call with
	 * any non-empty id loads from disk.
	 */
	private StringManagerObject currentSto = new StringManagerObject();
	
	private static ResourceManager instance;

	// fields of R class
	private HashMap<Integer, String> rStringByInt = new HashMap<Integer, String>();

	/**
	 * Each ByString map holds the same entries as its ByInt partner, reversed, and both are filled
	 * together by the matching create method.
	 */
	private HashMap<String, Integer> rStringByString = new HashMap<String, Integer>();

	private HashMap<Integer, String> rDrawableByInt = new HashMap<Integer, String>();

	private HashMap<String, Integer> rDrawableByString = new HashMap<String, Integer>();
	private static final String R_STRING_ARREY_ENTITY = "array";
	private HashMap<Integer, String> rStringArrayByInt = new HashMap<Integer, String>();
	private HashMap<String, Integer> rStringArrayByString = new HashMap<String, Integer>();
	private static final String R_LAYOUT_ENTITY = "layout";
	private HashMap<Integer, String> rLaoyoutByInt = new HashMap<Integer, String>();

	private HashMap<String, Integer> rLaoyoutByString = new HashMap<String, Integer>();

	public ResourceManager() {
		currentSto = new StringManagerObject();
	}

	/**
	 * Synchronized so the four reflective index builds run once. AndroidAdapter's context must
	 * already be available on the first call, because every build reads the package name from it.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
			instance.createStringRLists();
			instance.createDrawableRLists();
			instance.createLayoutRLists();
			instance.createStringArrayRLists();
		}
		return instance;
	}

	/**
	 * The comparison ignores case, so current "EN" and request "en" keeps the existing object.
	 * Otherwise the object is replaced by readSto, which always returns an object. Unsaved changes
	 * to the old one are dropped.
	 */
	public StringManagerObject getCurrentStoByLanguage(String languageID) {
		if (!currentSto.getLanguageID().toLowerCase().equals(languageID.toLowerCase())) {
			currentSto = readSto(languageID);
		}
		return currentSto;
	}

	public StringManagerObject getCurrentSto() {
		return currentSto;
	}

	public void setCurrentSto(StringManagerObject currentSto) {
		this.currentSto = currentSto;
	}

	/**
	 * Loads packageName + ".R$string" by name and records every public field. When two fields
	 * share a value, the later one wins in rStringByInt.
	 */
	private void createStringRLists() {

		rStringByInt = new HashMap<Integer, String>();
		rStringByString = new HashMap<String, Integer>();

		Class tmpClass = null;
		try {
			String packageName = AndroidAdapter.getContext().getPackageName();
			tmpClass = Class.forName(packageName + ".R$" + R_STRING_ENTITY);

		} catch (ClassNotFoundException e) {
		}
		Class[] clazz = { tmpClass };
		for (Class<?> c : clazz) {
			if (c.getName().endsWith(R_STRING_ENTITY)) {
				for (Field field : c.getFields()) {
					try {
						String fieldName = field.getName();
						// These R fields are static, so Field.getInt ignores its receiver argument
						// and reads the class's value.
						int fieldValue = field.getInt(field);
						rStringByInt.put(fieldValue, fieldName);
						rStringByString.put(fieldName, fieldValue);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same indexing as createStringRLists, applied to R$drawable.
	 */
	private void createDrawableRLists() {

		rDrawableByInt = new HashMap<Integer, String>();
		rDrawableByString = new HashMap<String, Integer>();

		Class tmpClass = null;
		try {
			String packageName = AndroidAdapter.getContext().getPackageName();
			tmpClass = Class.forName(packageName + ".R$" + R_DRAWABLE_ENTITY);

		} catch (ClassNotFoundException e) {
		}
		Class[] clazz = { tmpClass };
		for (Class<?> c : clazz) {
			if (c.getName().endsWith(R_DRAWABLE_ENTITY)) {
				for (Field field : c.getFields()) {
					try {
						String fieldName = field.getName();
						int fieldValue = field.getInt(field);
						rDrawableByInt.put(fieldValue, fieldName);
						rDrawableByString.put(fieldName, fieldValue);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same indexing as createStringRLists, applied to R$layout.
	 */
	private void createLayoutRLists() {

		rLaoyoutByInt = new HashMap<Integer, String>();
		rLaoyoutByString = new HashMap<String, Integer>();

		Class tmpClass = null;
		try {
			String packageName = AndroidAdapter.getContext().getPackageName();
			tmpClass = Class.forName(packageName + ".R$" + R_LAYOUT_ENTITY);

		} catch (ClassNotFoundException e) {
		}
		Class[] clazz = { tmpClass };
		for (Class<?> c : clazz) {
			if (c.getName().endsWith(R_LAYOUT_ENTITY)) {
				for (Field field : c.getFields()) {
					try {
						String fieldName = field.getName();
						int fieldValue = field.getInt(field);
						rLaoyoutByInt.put(fieldValue, fieldName);
						rLaoyoutByString.put(fieldName, fieldValue);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same indexing as createStringRLists, applied to R$array.
	 */
	private void createStringArrayRLists() {

		rStringArrayByInt = new HashMap<Integer, String>();
		rStringArrayByString = new HashMap<String, Integer>();

		Class tmpClass = null;
		try {
			String packageName = AndroidAdapter.getContext().getPackageName();
			tmpClass = Class.forName(packageName + ".R$" + R_STRING_ARREY_ENTITY);

		} catch (ClassNotFoundException e) {
		}
		Class[] clazz = { tmpClass };
		for (Class<?> c : clazz) {
			if (c.getName().endsWith(R_STRING_ARREY_ENTITY)) {
				for (Field field : c.getFields()) {
					try {
						String fieldName = field.getName();
						int fieldValue = field.getInt(field);
						rStringArrayByInt.put(fieldValue, fieldName);
						rStringArrayByString.put(fieldName, fieldValue);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Changes only the in-memory object; the file changes only when saveSto runs.
	 */
	public void setStringValue(String key, String value) {
		HashMap<String, String> hashMap = currentSto.getStringList();
		hashMap.put(key, value);
		currentSto.setStringList(hashMap);
	}

	/**
	 * Never returns null. An override wins; otherwise the original resource value is used, and if
	 * that is null the result is "".
	 */
	public String getStringValue(String key) {
		String value = currentSto.getStringList().get(key);
		if (value == null) {
			// if we find a null value, fall back to the original resources
			value = getRStringValue(key);
			if (value == null) {
				value = "";
			}
		}

		return value;
	}

	public String[] getStringArrayValue(String key) {

		List<String> value = currentSto.getStringArrayList().get(key);
		String[] ret = null;
		if (value == null) {
			getRStringArrayValue(key);
		} else {

			// Copies the override list into a new array of exactly its size.
			String[] arr = new String[value.size()];
			ret = value.toArray(arr);
		}

		return ret;
	}

	/**
	 * A null key gives null. Otherwise the name is resolved to its generated id and read from
	 * AndroidAdapter.originalResources.
	 */
	public String[] getRStringArrayValue(String key) {

		if (key == null)
			return null;

		int intValue = rStringArrayByString.get(key);
		return AndroidAdapter.originalResources.getStringArray(intValue);
	}

	/**
	 * Same resolution as getRStringArrayValue, for single strings.
	 */
	public String getRStringValue(String key) {
		if (key == null)
			return null;

		String value = null;
		int intValue = rStringByString.get(key);
		value = AndroidAdapter.originalResources.getString(intValue);
		return value;
	}

	/**
	 * Reverse lookup from generated id to field name. An id not found in R$array gives null.
	 */
	public String getRStringArrayKey(int value) {
		String key = null;
		key = rStringArrayByInt.get(value);
		return key;
	}

	public String getRStringKey(int value) {
		String key = null;
		key = rStringByInt.get(value);
		return key;
	}

	/**
	 * An unknown key makes get return null, and unboxing that throws. The exception is swallowed,
	 * so the result is 0.
	 */
	public int getRDrawableValue(String key) {

		int value = 0;
		try {
			value = rDrawableByString.get(key);
		} catch (Exception e) {

		}
		return value;
	}

	public String getRDrawableKey(int value) {
		String key = null;
		key = rDrawableByInt.get(value);
		return key;
	}

	/**
	 * Same lookup as getRDrawableValue: unknown layout names yield 0.
	 */
	public int getRLayoutValue(String key) {
		int value = 0;
		try {
			value = rLaoyoutByString.get(key);
		} catch (Exception e) {

		}
		return value;
	}

	public String getRLayoutKey(int value) {
		String key = null;
		key = rLaoyoutByInt.get(value);
		return key;
	}

	/**
	 * These accessors act on whichever object is current, so a language switch through
	 * getCurrentStoByLanguage changes what they report.
	 */
	public void setLanguageID(String languageID) {
		this.currentSto.setLanguageID(languageID);
	}

	public String getLanguageID() {
		return currentSto.getLanguageID();
	}

	public void setLanguageName(String languageName) {
		this.currentSto.setLanguageName(languageName);
	}

	public String getLanguageName() {
		return currentSto.getLanguageName();
	}

	public void setVersion(int version) {
		this.currentSto.setVersion(version);
	}

	public int getVersion() {
		return currentSto.getVersion();
	}

	/**
	 * Reads the stored copy first to compare versions. A missing file reads as version -1, so any
	 * version of -1 or more is saved. With a stored version of 3, current version 2 is not written
	 * and 3 overwrites.
	 */
	public void saveSto() {
		StringManagerObject tmpSto = readSto(currentSto.getLanguageID());
		if (tmpSto == null || currentSto.getVersion() >= (tmpSto.getVersion())) {

			Log.d(TAG, "save " + currentSto.getLanguageID() + " sto file");
			final String filePath = AndroidAdapter.getContext()
					.getDatabasePath(BASE_FILE_NAME + "_" + currentSto.getLanguageID().toLowerCase())
					.getPath();
			final FileOutputStream f_out;
			try {

				// mkdirs creates the whole path as directories, then delete removes only the last
				// one. This leaves the parent directories in place so the stream can create the
				// file.
				File dbFile = new File(filePath);
				if (!dbFile.exists()) {
					dbFile.mkdirs();
					dbFile.delete();
				}
				f_out = new FileOutputStream(filePath);
			} catch (FileNotFoundException e1) {
				Log.w(TAG, "file not found :" + e1);
				return;
			}
			try {
				final ObjectOutputStream objectOutputStream = new ObjectOutputStream(f_out);
				objectOutputStream.writeObject(currentSto);
				objectOutputStream.close();
			} catch (IOException e) {
				Log.w(TAG, "file not saved :" + e);
			}
		}

	}

	/**
	 * Checks presence only, not whether the file can be deserialized.
	 */
	public boolean isStoExist(String languageID) {
		String filePath = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase()).getPath();

		File dbFile = new File(filePath);
		return dbFile.exists();
	}

	/**
	 * Returns false when the file is missing or when deserializing raises InvalidClassException,
	 * as happens when the stored class no longer matches StringManagerObject. Any other exception
	 * still yields true.
	 */
	public boolean canReadSto(String languageID) {
		Log.d(TAG, "canReadSto " + languageID + " sto file");

		boolean canRead = true;
		String filePath = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase()).getPath();

		File dbFile = new File(filePath);
		if (!dbFile.exists()) {
			canRead = false;
		} else {
			try {
				FileInputStream fin = new FileInputStream(filePath);
				ObjectInputStream objectInputStream = new ObjectInputStream(fin);
				StringManagerObject sto = (StringManagerObject) objectInputStream.readObject();
				objectInputStream.close();
			} catch (InvalidClassException ex) {
				Log.d(TAG, "Invalid language class");
				return false;
			} catch (Exception e) {
				canRead = true;
			}
		}

		return canRead;
	}

	/**
	 * Never returns null. A missing or unreadable file gives a new object using languageID as both
	 * id and name, with version -1.
	 */
	public StringManagerObject readSto(String languageID) {
		Log.d(TAG, "read " + languageID + " sto file");

		StringManagerObject tmpSto = null;
		String filePath = AndroidAdapter.getContext().getDatabasePath(BASE_FILE_NAME + "_" + languageID.toLowerCase()).getPath();
		File dbFile = new File(filePath);
		if (!dbFile.exists()) {
			tmpSto = new StringManagerObject(languageID, languageID, -1);
		} else {
			try {
				FileInputStream fin = new FileInputStream(filePath);
				ObjectInputStream objectInputStream = new ObjectInputStream(fin);
				tmpSto = (StringManagerObject) objectInputStream.readObject();
				objectInputStream.close();

			} catch (Exception e) {
				tmpSto = new StringManagerObject(languageID, languageID, -1);
				Log.w(TAG, "file not loaded correctly :" + e);
			}
		}

		return tmpSto;

	}

	public void printCurrentVersionInfo() {
		Log.d(TAG,
		"language file info language: " + ResourceManager.getInstance().getLanguageID() + " version: "
						+ ResourceManager.getInstance().getVersion());
	}

	/**
	 * Reads the device's system locale rather than any app configuration and returns its language
	 * code, for example "de".
	 */
	public static String getLocalLanguage() {
		String lang = Resources.getSystem().getConfiguration().locale.getLanguage();

		// the system reports Hebrew with the legacy code "iw"
		if ((lang != null) && (lang.equalsIgnoreCase("iw"))) {
			lang = "he";
		}

		return lang;
	}
}
