/*
 * Callback given the transport info of a closed connection.
 */
package com.oblezo.sip.stack.transport;

/** Told when a TCP/TLS connection closes. */
public interface ConnectionClosedCallback
{
	void connectionClosed(TransportInfo ti);
}
