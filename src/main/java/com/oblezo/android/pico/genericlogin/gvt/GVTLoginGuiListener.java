/*
 * Callbacks by which the GVT login handler reports each login step to the screen, one method per
 * step, each with a SUCCESS or FAILURE state and a numeric result code.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

public interface GVTLoginGuiListener {

	public enum ResultState{SUCCESS,FAILURE}
	
	public void onGetTokenResult(ResultState state,int gvtResult);
	
	public void onGetNumberManipulationResourcesResult(ResultState state, int gvtResult);
	
	public void onGetClientLanguageResourcesResult(ResultState state, int gvtResult);
	
	public void onGetPortalWebpageResult(ResultState state, int gvtResult);
	
	/**
	 * On success mobileNumbers holds the numbers to offer; reason and detailedErrorCode refine a
	 * failure.
	 */
	public void onValidateResult(ResultState state, int gvtResult, List<String> mobileNumbers, OperationFailureReasons reason,int detailedErrorCode);
	
	public void onActivateResult(ResultState state, int gvtResult);

	public void onUpdatePushTokenResult(ResultState state, int gvtResult, boolean isRegistered);
	
	public void onGetClrwResult(ResultState state, int gvtResult, UPCLoginActivity.LoginResult loginResult);
	
	public void onCloseActivity();
}
