/*
 * Hook given each new TLS socket to configure.
 */
package com.oblezo.sip.stack.transport;

import javax.net.ssl.SSLSocket;

/** Sets the modes (protocols, cipher suites) of a new TLS socket. */
public interface SetSocketModes
{
	void setSocketModes(SSLSocket socket);
}
