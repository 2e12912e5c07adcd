package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Callbacks for GCM registration and delivery events. Each one gets the Context in which it was
 * delivered.
 */
public interface GCMListener {

	/**
	 * Method called on device registered
	 * */
	void onRegistered(Context context, String regId);

	/**
	 * Method called on device unregistred
	 * */
	void onUnregistered(Context context, String regId);

	/**
	 * Method called on Receiving a new message
	 * */
	void onMessage(Context context, Intent intent);

	/**
	 * Method called on receiving a deleted messages notification
	 * */
	void onDeletedMessages(Context context, int total);

	/**
	 * Method called on Error
	 * */
	void onError(Context context, String errorId);

	/**
	 * Method called on Recoverable Error
	 * */
	boolean onRecoverableError(Context context, String errorId);

}
