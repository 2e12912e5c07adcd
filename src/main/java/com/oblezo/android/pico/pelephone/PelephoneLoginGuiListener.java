package com.oblezo.android.pico.pelephone;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;

/**
 * Interface for pelephone in connection to login
 * 
 */
public interface PelephoneLoginGuiListener {

	// possible responses for the Login login process
	public static enum PelephoneResultState {
		SUCCESS, FAILURE
	}

	/**
	 * Result of signing the popup; errorCode stays -1 unless the server call threw a
	 * JsonManagerException.
	 */
	void onSignPopupResult(PelephoneResultState resultState, int errorCode);

	void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode);

	void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode);

	/**
	 * A status of -1 means the status could not be read.
	 */
	void onGetClientStatusResult(int status, int errorCode);

}
