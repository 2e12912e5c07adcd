/*
 * Listener pair for an in-dialog REFER: the arriving server transaction is handed over first, and
 * a later call carries a reason and the NOTIFY message when notifying stops.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/** Events of a REFER received within a dialog (RFC 3515). */
public interface ServerReferCallbacks
{
	void referIncomingTransaction(Dialog dialog, String method, ServerTransaction st);

	void referStopToSendNotify(Dialog dialog, String method, String reason, SipMessage notify, TransportInfo ti);
}
