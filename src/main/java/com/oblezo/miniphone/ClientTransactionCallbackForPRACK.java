/*
 * Callbacks for the client transactions of the PRACKs a Session sends. Every callback takes the
 * Session from the transaction's user data, only to log it. A 401 or 407 reply rebuilds the PRACK
 * with credentials through the session's dialog. It then starts a new transaction with these same
 * callbacks and session, so the retried PRACK reports here again. Other final responses of 300 or
 * above are logged as rejections.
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

/**
 * Handles replies to the PRACKs a Session sends for reliable provisional responses. It only logs
 * failures, apart from retrying once when authentication is requested.
 */
class ClientTransactionCallbackForPRACK implements ClientTransactionCallbacks {

	static final String TAG = "CTcbckPrack";

	@Override
	public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
		// Lets every PRACK go out unchanged.
		return true;
	}

	@Override
	public void proceedingTimeout(ClientTransaction transaction) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "PRACK proceeding timeout " + session);
	}

	@Override
	public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti) {
		Session session = (Session)transaction.getUserData();
		Log.d(TAG, "PRACK response " + response.toShortString(true) + session);

		int code = response.getStatusCode();
		// 401 comes from the server and 407 from a proxy; both ask for credentials.
		if (code == 401 || code == 407) {
			try {
				Dialog dialog = session.getDialog();
				// The rebuild starts from the request that opened this transaction and the
				// challenge in the response. A null result means no request could be built.
				SipRequest newPRACK = dialog.rebuildRequestWithAuthentication(transaction.getInitialRequest(), 0, response);
				if (newPRACK == null) {
					Log.w(TAG, "Can't rebuild PRACK with authentication");
				} else {
					// Passing the session again as user data keeps it available to the callbacks
					// of the new transaction.
					dialog.createClientTransaction(newPRACK, transaction.getCallbacks(), session);
				}
			} catch (SipException e) {
				Log.e(TAG, "Error during rebuilding PRACK with authentication", e);
			}
		} else if (code >= 300) {
			Log.e(TAG, "PRACK rejected " + code + " " + session);
		}
	}

	@Override
	public void responseTimeout(ClientTransaction transaction) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "PRACK response timeout " + session);
	}

	@Override
	public void transportError(ClientTransaction transaction, Throwable error) {
		Session session = (Session)transaction.getUserData();
		Log.e(TAG, "PRACK transport error " + session);
	}
}
