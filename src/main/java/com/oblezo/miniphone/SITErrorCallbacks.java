package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Callbacks of the server transactions that the Phone answers at once, mostly with an error
 * response, outside of any session. Nothing is left to cancel, so both events are only logged.
 */
class SITErrorCallbacks implements ServerInviteTransactionCallbacks {

	static final String TAG = "SITErrCbck";

	@Override
	public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
		Log.d(TAG, "CANCEL for an answered request " + transaction);
	}

	@Override
	public void transportError(ServerTransaction transaction, Throwable error) {
		Log.e(TAG, "cannot send response " + transaction, error);
	}
}
