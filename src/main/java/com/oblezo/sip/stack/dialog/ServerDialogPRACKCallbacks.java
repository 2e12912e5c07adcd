package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;

/** Reliable provisional responses (RFC 3262) of a server dialog. */
public interface ServerDialogPRACKCallbacks
{
	/** No PRACK came for a reliable provisional response. */
	void PRACKTimeout(Dialog dialog);

	/** A PRACK came; ok is the 200 that answers it. */
	void incomingPRACK(Dialog dialog, ServerTransaction prackTransaction, SipResponse ok);
}
