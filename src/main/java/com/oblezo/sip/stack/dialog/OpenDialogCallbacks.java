/*
 * Declares what the user of an opened INVITE dialog implements to follow in-dialog messages, each
 * re-INVITE step (request, provisional and OK responses, ACK or failure) and dialog termination.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Callbacks of an INVITE dialog in the opened state.
 */
public interface OpenDialogCallbacks
{
	void incomingMessage( Dialog dialog, SipMessage msg, TransportInfo ti );

	void reinviteRequest( Dialog dialog, boolean incoming, SipRequest msg, TransportInfo ti );

	void reinviteProvisionalResponse( Dialog dialog, boolean incoming, SipResponse msg, TransportInfo ti );

	void reinviteOkResponse( Dialog dialog, boolean incoming, SipResponse msg, TransportInfo ti );

	/**
	 * Unlike the other re-INVITE callbacks, this one takes no incoming flag.
	 */
	void reinviteAck( Dialog dialog, SipRequest msg, TransportInfo ti );

	void reinviteFail( Dialog dialog, boolean incoming, ReinviteFail reason, SipMessage msg,
			TransportInfo ti );

	void terminated( Dialog dialog, DialogSubstate cause, SipMessage msg, TransportInfo ti );
}
