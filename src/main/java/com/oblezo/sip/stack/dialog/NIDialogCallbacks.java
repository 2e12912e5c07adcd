/*
 * Declares what a non-INVITE dialog's user implements to get requests on server transactions,
 * responses on client transactions, and timeout or transport-failure notices.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Callbacks of a non-INVITE dialog.
 */
public interface NIDialogCallbacks
{
	void incomingRequest( NIDialog dialog, ServerTransaction st, SipRequest msg, TransportInfo ti );

	void incomingResponse( NIDialog dialog, ClientTransaction ct, SipResponse msg, TransportInfo ti );

	boolean responseTimeout( NIDialog dialog, ClientTransaction ct );

	/**
	 * Takes the general Transaction type, so the failed transaction may be a client or a server
	 * one.
	 */
	boolean transportError( NIDialog dialog, Transaction ct );

	boolean resubscribeTimeout( NIDialog dialog );
}
