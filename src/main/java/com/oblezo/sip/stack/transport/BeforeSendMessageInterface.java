/*
 * Hook called with each message, its transport info and its send flags.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/** Called before a message is sent. */
public interface BeforeSendMessageInterface
{
	void beforeSendMessage(SipMessage message, TransportInfo ti, int flags);
}
