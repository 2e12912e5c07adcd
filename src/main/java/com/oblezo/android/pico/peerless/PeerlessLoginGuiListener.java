/*
 * Callbacks through which PeerlessLoginHandler reports each login step's outcome, with a SUCCESS
 * or FAILURE state and, for most steps, a server error code (-1 when none).
 */
package com.oblezo.android.pico.peerless;

public interface PeerlessLoginGuiListener {


	public enum ResultState {
		SUCCESS,
		FAILURE
	}
	public void onGetClientLanguageResourcesResult(ResultState resultState);

	public void onGetUserCredantials(ResultState resultState, int errorCode);

	public void onLoginResult(ResultState resultState, int errorCode);

	public void onUpdatePushTokenResult(ResultState resultState , int errorCode);

	public void onAddressBookRecordsResult(ResultState resultState , int errorCode);

	public void onSilentLoginResult(ResultState resultState , int errorCode);
}
