/*
 * Couples a local TLS address and port with its server socket. When incoming connections are
 * allowed, the constructor starts an accept thread right away, and that thread reads serverSocket
 * directly.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;

public class TlsListenPoint extends ListenPoint {

	SSLServerSocket serverSocket;
	TlsWaitConnectionThread tlsWaitConnectionThread;
	
	TlsListenPoint(InetAddress localHost, int localPort, SSLServerSocket serverSocket) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.serverSocket = serverSocket;
		// The thread starts inside the constructor, so serverSocket must be assigned before this
		// check.
		if (TlsTransport.getAcceptIncomingConnection()) {
    		tlsWaitConnectionThread = new TlsWaitConnectionThread(this);
    		tlsWaitConnectionThread.start();
		}
	}

	@Override
	public Transport getTransport() {
		return Transport.TLS;
	}

	@Override
	public SSLServerSocket getSocket() {
		return serverSocket;
	}
	
	public boolean hasLinkedSocket() {
		return this.serverSocket != null;
	}
}
