/*
 * Entry point to which transports hand each received message with its transport info.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/** Receives each message parsed by a transport. */
public interface CoreInterface
{
	void incomingMessage(SipMessage message, TransportInfo ti);
}
