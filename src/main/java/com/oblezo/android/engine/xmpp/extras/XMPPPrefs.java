/*
 * Stores XMPP settings for one local user in Android SharedPreferences. setLocalUser must run
 * before any getter or setter, because it opens the store and creates the editor those methods
 * use. Each setter commits right after its put, so values persist one at a time.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.app.Activity;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class XMPPPrefs {

	public static final String MUC_HOST = "MUC_HOST";
	public static final String RESOURCE = "RESOURCE";
	public static final String RESOURCE2 = "RESOURCE_2";
	public static final String MUC_QUEARY = "MUC_QUEARY";
	private static final String TAG = "XMPPPrefs";

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public XMPPPrefs() {}
	/**
	 * Set the local user preference.
	 * 
	 * @param userName the local user name
	 */
	public void setLocalUser(String userName)
	{
		// The file name includes the user name, so each user gets a separate private store, and
		// calling this again switches every getter and setter to that user's values.
		sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(TAG + "-" + userName, Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		Log.i(TAG, "Prefs initialized, using '" + userName + "'");
	}
	public String getMucHost() {
		// Getters fall back to null, or to false for the boolean, when the key was never written.
		return sharedPreferences.getString(MUC_HOST, null);
	}
	public void setMucHost(String mucHost) {
		editor.putString(MUC_HOST, mucHost);
		// commit writes synchronously and returns whether it succeeded, which these setters
		// ignore.
		editor.commit();
	}

	public String getXmppResource() {
		return sharedPreferences.getString(RESOURCE, null);
	}
	public void setXmppResource(String Resource) {
		editor.putString(RESOURCE, Resource);
		editor.commit();
	}
	public String getXmpp2Resource() {
		return sharedPreferences.getString(RESOURCE2, null);
	}
	public void setXmpp2Resource(String Resource) {
		editor.putString(RESOURCE2, Resource);
		editor.commit();
	}
	public boolean isMucQuearyAlredy() {
		return sharedPreferences.getBoolean(MUC_QUEARY, false);
	}
	public void setMucQuearyAlredy(boolean quearyAlredy) {
		editor.putBoolean(MUC_QUEARY, quearyAlredy);
		editor.commit();
	}
}
