/*
 * Pairs a TabObject with an active flag and logs the tab's tag and state both on construction and
 * on each setActive call.
 */
package com.oblezo.android.pico.tab;

import com.oblezo.mvutil.Log;

public class TabObjectState {
	
	private static final String TAG = "TabObjectState";
	
	private TabObject tabObject;
	private boolean active;
	public TabObjectState() {
		super();
	}
	
	public TabObjectState(TabObject tabObject, boolean active) {
		super();
		this.tabObject = tabObject;
		this.active = active;
		// Swallows any exception from logging, including the NullPointerException from a null
		// tabObject, so constructing the object never fails because of the log call.
		try {
			Log.d(TAG, "tab name: " + tabObject.getTag() + " is active: " + active);
		} catch (Exception e) {
		}
	}


	public TabObject getTabObject() {
		return tabObject;
	}

	public void setTabObject(TabObject tabObject) {
		this.tabObject = tabObject;
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
		try {
			Log.d(TAG, "tab name: " + tabObject.getTag() + " is active: " + active);
		} catch (Exception e) {
		}
		
	}
	
	
	
}
