package com.oblezo.android.pico.paltel;

/**
 * 
 * The purpose of this listener is to update the caller when some thing has happened.
 *
 */
public interface PaltelLoginGuiListener {
	
	/**
	 * Only two outcomes; details of a failure travel in the error code argument.
	 */
	public static enum ResultState{SUCCESS,FAILURE};
	
	/**
	 * @param tellerInfo Some details on the teller i am waiting for an answer
	 * @param resultState The result
	 * @param error In case of error, this is the request error code
	 */
	public void onSignupResult(String tellerInfo, ResultState resultState, int error);
	
	/**
	 * @param resultState The result
	 * @param error In case of error, this is the request error code
	 * @param invalidMessage Server response e.g. Code is invalid, User forbidden...
	 */
	public void onValidateResult(ResultState resultState, int error, boolean fetchClientLanguageResourcesFromCms, String invalidMessage);
	/**
	 * @param resultState The result
	 * @param error In case of error, this is the request error code
	 */
	public void onReSendResult(ResultState resultState, int error);
	/**
	 * @param resultState The result
	 * @param error In case of error, this is the request error code
	 */
	public void onAddressBookRecordsResult(ResultState resultState, int error);
	/**
	 * 
	 * @param resultState The result
	 * @param error In case of error, this is the request error code
	 */
	public void onLoginResult(ResultState resultState, int error);
	
	/**
	 * Called with the outcome of a push token update; the error code applies on failure.
	 */
	public void onUpdatePushTokenResult(ResultState resultState, int error);
	
	/**
	 * No error code is passed, so a failure gives only FAILURE.
	 */
	public void onGetClientLanguageResourcesResult(ResultState resultState);

}
