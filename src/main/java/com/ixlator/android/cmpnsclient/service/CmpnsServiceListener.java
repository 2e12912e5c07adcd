/*
 * Callback interface with a single notification, onServiceStart.
 */
package com.ixlator.android.cmpnsclient.service;

public interface CmpnsServiceListener {

	public void onServiceStart();
	
}
