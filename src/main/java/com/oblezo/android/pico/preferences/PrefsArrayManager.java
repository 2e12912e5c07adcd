/*
 * Stores a list of strings in its own SharedPreferences file, named by the constructor argument.
 * Items go under keys "0", "1", ... and their number under "count". getStringList reads back
 * exactly that many items, and addStringToList appends one item at the current count.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class PrefsArrayManager {

	private static final String TAG = "PrefsArray";
	
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	private final String COUNT_TAG = "count";
	private String spFileName;
	
	public PrefsArrayManager(String spFileName) 
	{
		this.spFileName = spFileName;
		sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	public void clear() {
		editor.clear();
		editor.commit();
	}
	
	public void setStringList(List<String> setList) {
		int count = 0;
		for (String set : setList) {
			// Items left over from a longer earlier list are not removed, but the new count stops
			// getStringList from reading them.
			editor.putString(String.valueOf(count ),  set);
			count++;
		}
		editor.putInt(COUNT_TAG, count);
		editor.commit();
	}
	
	public List<String> getStringList() {
		List<String> setList = new ArrayList<String>(); 
		// A missing count reads as -1, which gives an empty list.
		int count = sharedPreferences.getInt(COUNT_TAG, -1);
		for (int i = 0; i < count; i++) {
			String data = sharedPreferences.getString(String.valueOf(i), null);
			setList.add(data);
		}
		return setList;
	}
	
	public void addStringToList(String value) {
		// A missing count means 0 here, so the first appended item goes under key "0".
		int count = sharedPreferences.getInt(COUNT_TAG, 0);
		editor.putString(String.valueOf(count), value);
		count++;
		editor.putInt(COUNT_TAG, count);
		editor.commit();
	}
	
}
