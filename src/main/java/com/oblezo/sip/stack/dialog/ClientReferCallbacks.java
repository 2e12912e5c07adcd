/*
 * Dialog calls referOkResponse for a 2xx, and referFailResponse for 3xx-6xx or, with null response
 * and ti, for a timeout or transport error. referIncomingNotify gets NOTIFYs whose event type
 * starts with refer.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/** Events of a REFER sent within a dialog (RFC 3515). */
public interface ClientReferCallbacks
{
	void referOkResponse(Dialog dialog, String method, SipResponse response, TransportInfo ti);

	void referFailResponse(Dialog dialog, String method, SipResponse response, TransportInfo ti);

	void referIncomingNotify(Dialog dialog, String event, ServerTransaction st);
}
