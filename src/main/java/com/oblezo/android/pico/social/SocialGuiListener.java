/*
 * Callbacks that report whether connecting to or disconnecting from social succeeded.
 */
package com.oblezo.android.pico.social;

public interface SocialGuiListener {
	void onConnectToSocial(boolean success, int errorCode);
	void onDisconnectToSocial(boolean success, int errorCode);
}
