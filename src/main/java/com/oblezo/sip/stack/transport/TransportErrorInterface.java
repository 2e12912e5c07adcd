/*
 * Callback handed the error thrown by a failed send.
 */
package com.oblezo.sip.stack.transport;

/** Told when sending fails. */
public interface TransportErrorInterface
{
	void transportError(Throwable error);
}
