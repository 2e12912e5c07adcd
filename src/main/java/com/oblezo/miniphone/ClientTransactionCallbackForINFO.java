/*
 * Handles the outcome of client transactions for INFO requests sent in a Session's dialog, where
 * each transaction's user data must be that Session. Timeouts and transport errors are only
 * logged. A 401 or 407 response makes the dialog rebuild the original INFO with credentials and
 * start a new client transaction with the same callbacks and Session, so a repeated challenge runs
 * through this same path again; other responses are only logged.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

class ClientTransactionCallbackForINFO implements ClientTransactionCallbacks {

	static final String TAG = "CTcbckInfo";

	@Override
	public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
		return true;
	}

	@Override
	public void proceedingTimeout(ClientTransaction transaction) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "INFO proceeding timeout " + session);
	}

	@Override
	public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti) {

		Session session = (Session)transaction.getUserData();
		Log.d(TAG, "INFO response " + response.toShortString(true) + session);

		int code = response.getStatusCode();

			if(code == 401 || code == 407) {
				try {
					Dialog dialog = session.getDialog();
					SipRequest originalINFO = transaction.getInitialRequest();
					// A null result means no authenticated request could be built; this is logged
					// and no new transaction starts.
					SipRequest newINFO = dialog.rebuildRequestWithAuthentication(originalINFO, 0, response);
					if(newINFO == null) {
						Log.w(TAG, "Can't rebuild INFO with authentication");
					}
					else {
						dialog.createClientTransaction(newINFO, transaction.getCallbacks(), session);
					}
				}
				catch (SipException e) {
					Log.e(TAG, "Error during rebuilding INFO with authentication", e);
				}
			}
	}

	@Override
	public void responseTimeout(ClientTransaction transaction) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "INFO response timeout " + session);
	}

	@Override
	public void transportError(ClientTransaction transaction, Throwable error) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "INFO transport error " + session);
	}

}
