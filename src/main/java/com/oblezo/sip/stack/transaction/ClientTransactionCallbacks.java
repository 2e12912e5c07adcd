/*
 * Callbacks through which a client transaction reports to its user: a veto before each send, the
 * proceeding and response timeouts, transport failures, and each response received with its
 * transport info.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/** Events of a client transaction. */
public interface ClientTransactionCallbacks
{
	/** Called before the request is sent; false stops the sending. */
	boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti);

	void proceedingTimeout(ClientTransaction transaction);

	void responseTimeout(ClientTransaction transaction);

	void transportError(ClientTransaction transaction, Throwable error);

	void response(ClientTransaction transaction, SipResponse response, TransportInfo ti);
}
