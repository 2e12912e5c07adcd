/*
 * Hook that sees each outgoing request of a non-INVITE dialog, with its client transaction and
 * transport, and can veto the send.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/** Called before a request of a non-INVITE dialog is sent; false stops the sending. */
public interface NIDialogPreSendCallback
{
	boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti);
}
