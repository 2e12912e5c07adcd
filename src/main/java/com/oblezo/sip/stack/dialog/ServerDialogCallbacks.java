package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/** Events of a server dialog. */
public interface ServerDialogCallbacks
{
	/** The ACK of the final response to the initial INVITE. */
	void ack(Dialog dialog, SipRequest ack, TransportInfo ti);
}
