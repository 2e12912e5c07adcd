package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Shared callbacks of the in-dialog server transactions a Session answers itself (OPTIONS, REFER,
 * bad requests). They are answered at once, so a CANCEL or a transport error is only logged.
 */
class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks {

	static final String TAG = "STcbck";

	@Override
	public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
		Log.d(TAG, "CANCEL for an answered in-dialog request " + transaction);
	}

	@Override
	public void transportError(ServerTransaction transaction, Throwable error) {
		Log.e(TAG, "cannot send in-dialog response " + transaction, error);
	}
}
