/*
 * Accepts TCP connections on a listen point's server socket in its own thread, wraps each accepted
 * socket in a TcpConnection, adds it to TcpTransport's connection table keyed by its transport
 * info and starts it. The loop runs until pleaseStop sets the volatile flag and closes the server
 * socket, which unblocks accept. Accept errors are logged only while the thread is not stopping.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import java.net.Socket;

public class TcpWaitConnectionThread extends Thread {

	private static final String TAG_WAIT_CONNECTION = "TcpWaitConnection";
	private static final String TAG_CONNECTION = "TcpConnection";
	TcpListenPoint tcpListenPoint;
	/**
	 * Written by pleaseStop on another thread and read by the accept loop; volatile so the loop
	 * sees the change without locking.
	 */
	volatile boolean pleaseStop;
	
	/**
	 * Creates new server thread. It listen on server socket, creates connections and start them.
	 * 
	 * @param tcpListenPoint Listen point for this connection
	 */
	public TcpWaitConnectionThread(TcpListenPoint tcpListenPoint) {
		// The name carries the listen address and port and is reused as the prefix of this
		// thread's log messages.
		super("TcpWaitConnectionThread, listen point=" + tcpListenPoint.localHost.getHostAddress() + ":" + tcpListenPoint.localPort);
		this.tcpListenPoint = tcpListenPoint;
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
				// Blocks until a client connects; any exception here skips creating the connection
				// and the loop tries again.
				Socket socket = tcpListenPoint.serverSocket.accept();
				TcpConnection connection = new TcpConnection(socket, tcpListenPoint);
				// The connection is registered before its thread starts, so its removal on close
				// always finds the entry.
				TcpTransport.getConnectionTable().put(connection.getTransportInfo(), connection);
				connection.start();
				if(Log.isLoggable(TAG_CONNECTION, Log.DEBUG))
					Log.d(TAG_CONNECTION, "Incoming tcp connection: " + connection);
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
	
	void pleaseStop() {
		// Closing the server socket interrupts a blocked accept, so the loop sees the flag right
		// away.
		pleaseStop = true;
		try {
			// Any error from close is ignored, since the flag is already set and the loop ends at
			// its next check.
			tcpListenPoint.serverSocket.close();
		} catch (Throwable t) {
		}
	}
}
