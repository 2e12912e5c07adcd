/*
 * Callback interface with one hook, onServiceStart, for service start notification.
 */
package com.oblezo.android.media.service;

public interface AudioEngineListener {
	public void onServiceStart();
}
