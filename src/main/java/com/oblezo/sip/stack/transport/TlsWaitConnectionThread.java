package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class TlsWaitConnectionThread extends Thread {

	private static final String TAG_WAIT_CONNECTION = "TlsWaitConnection";
	private static final String TAG_CONNECTION = "TlsConnection";
	TlsListenPoint tlsListenPoint;
	volatile boolean pleaseStop;
	
	/**
	 * Creates new server thread. It listen on server socket, creates connections and start them.
	 * 
	 * @param tlsListenPoint Listen point for this connection
	 */
	public TlsWaitConnectionThread(TlsListenPoint tlsListenPoint) {
		super("TlsWaitConnectionThread, listen point=" + tlsListenPoint.localHost.getHostAddress() + ":" + tlsListenPoint.localPort);
		this.tlsListenPoint = tlsListenPoint;
	}

	/**
	 * Listen on server socket and creates new connections for incoming client requests.
	 */
	public void run() {
		// Start listening for incoming connections.
		if(Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
			Log.d(TAG_WAIT_CONNECTION, getName() + " started");
		
		while (!pleaseStop) {
			try {
				SSLSocket socket = (SSLSocket) tlsListenPoint.serverSocket.accept();
				// SSLv2 and SSLv3 are removed from the enabled list before the handshake, which
				// runs in the TlsConnection constructor.
				socket.setEnabledProtocols(getTlsProtocols(socket));
				TlsConnection connection = new TlsConnection(socket, tlsListenPoint);
				// The connection is registered before its thread starts, so its removal on close
				// always finds the entry.
				TlsTransport.getConnectionTable().put(connection.getTransportInfo(), connection);
				connection.start();
				if(Log.isLoggable(TAG_CONNECTION, Log.DEBUG))
					Log.d(TAG_CONNECTION, "Incoming tls connection: " + connection);
			} catch (InterruptedIOException e) {
				// accept timed out or was interrupted, loop checks pleaseStop
			} catch (IOException e) {
				// After pleaseStop, closing the server socket makes accept throw. That expected
				// error is not logged.
				if (!pleaseStop)
					Log.e(TAG_WAIT_CONNECTION, getName(), e);
			}
		}
		if(Log.isLoggable(TAG_WAIT_CONNECTION, Log.DEBUG))
			Log.d(TAG_WAIT_CONNECTION, getName() + " stopped");
	}
	
	/**
	 * Returns the TLS protocol versions supported by the socket, without the SSL versions.
	 */
	private static String[] getTlsProtocols(SSLSocket socket) {
		List<String> protocols = new ArrayList<String>();
		for (String protocol : socket.getSupportedProtocols()) {
			if (!protocol.equals("SSLv3") && !protocol.equals("SSLv2")) {
				protocols.add(protocol);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}

	void pleaseStop() {
		// Closing the server socket interrupts a blocked accept, so the loop sees the flag right
		// away.
		pleaseStop = true;
		try {
			tlsListenPoint.serverSocket.close();
		} catch (Throwable t) {
		}
	}
}
