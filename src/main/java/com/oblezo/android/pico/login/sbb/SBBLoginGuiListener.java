/*
 * Callbacks through which the SBB login flow reports the outcome of each request to its screen.
 * Every method carries a LoginGuiListener.ResultState, and most add an int error code or the
 * fetched data.
 */
package com.oblezo.android.pico.login.sbb;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;

import java.util.List;

public interface SBBLoginGuiListener {
	
	public void onGetDomainList(LoginGuiListener.ResultState result, List<DomainListObject> list);

	public void onLoginResult(LoginGuiListener.ResultState result, int error);

	public void onSignupResult(String email, LoginGuiListener.ResultState result, int error);

	/**
	 * Besides the state and error code, reports whether validation was cancelled and passes an
	 * earlier email address.
	 */
	public void onValidateResult(LoginGuiListener.ResultState result, int error, boolean cancelled, String oldEmail);

	public void onUpdatePushTokenResult(LoginGuiListener.ResultState result, int error);

	public void onReSendResult(LoginGuiListener.ResultState result, int error);
	
	public void onAddressBookRecordsResult(LoginGuiListener.ResultState result, int destinationId);

	public void onGetClientLanguageResourcesResult(LoginGuiListener.ResultState result);
}
