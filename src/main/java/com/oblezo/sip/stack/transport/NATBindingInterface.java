/*
 * Maps a local socket address to its public SIP address.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetSocketAddress;

/** Gives the public (NAT mapped) address of a local SIP address. */
public interface NATBindingInterface
{
	InetSocketAddress getSipBinding(InetSocketAddress local);
}
