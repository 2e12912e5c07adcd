package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * TLS connection with its own receiver thread. A connection is opened either as client (outgoing) or as server
 * (accepted incoming socket).
 */
public class TlsConnection extends Thread {

	/**
	 * Connection life cycle: CREATED, then OPEN once the handshake and streams are ready, then
	 * CLOSED; it never goes back. getConnectionStateName matches on these raw values, so
	 * renumbering them breaks the names.
	 */
	static final int CREATED = 0;
	static final int OPEN = 1;
	static final int CLOSED = 2;

	private static final String TAG_CONNECTION = "TlsConnection";
	private static final String TAG_RECEIVE = "TlsReceive";
	private static final String TAG_CRLF_KEEP_ALIVE = "TlsKeepAlive";

	/**
	 * A PONG is a single CRLF. The parser reports each CRLF as a null message, so the server side
	 * counts two in a row as one PING.
	 */
	static final byte[] PONG = { (byte) '\r', (byte) '\n' };
	/**
	 * A PING is a double CRLF, sent by the client side only.
	 */
	static final byte[] PING = { (byte) '\r', (byte) '\n', (byte) '\r', (byte) '\n' };

	private int state;
	/**
	 * Cleared before or during removal, so remove() and the cleaner do not both drop the same
	 * entry.
	 */
	private boolean inTable; // set true if was added to ConnectionTable
	private long expiredTime;
	private boolean openAsServer;
	private InetAddress localSocketAddress; // saved because then connection may be closed saved only for debug
	private int localSocketPort; // saved because then connection may be closed saved only for debug purpose
	private SSLSocket socket;
	private InputStream inStream;
	private OutputStream outStream;
	private ConnectionClosedCallback connectionClosedCallback;
	private TransportInfo transportInfo;
	private TlsKeepAliveCRLFJob keepAliveCRLFJob;

	/**
	 * Set connection closed callback.
	 */
	void setConnectionClosedCallback(ConnectionClosedCallback c) {
		this.connectionClosedCallback = c;
	}

	/**
	 * Get state of connection.
	 */
	int getConnectionState() {
		return state;
	}

	String getConnectionStateName() {
		String s;
		switch (state) {
		case 0:
			s = "created";
			break;
		case 1:
			s = "open";
			break;
		case 2:
			s = "closed";
			break;
		default:
			s = "illegal state:" + state;
		}
		return s;
	}

	/**
	 * Time in sec before remove as expired
	 */
	private long getTimeBeforeRemove() {
		// Whole seconds left before the cleaner may drop this connection, clamped at 0 once it is
		// overdue. For example, expiry 2500 ms away shows as 2.
		long s = (expiredTime - System.currentTimeMillis()) / 1000;
		if (s < 0)
			s = 0;
		return s;
	}

	/**
	 * Return true if is inserted into connections table
	 */
	boolean isInTable() {
		return inTable;
	}

	/**
	 * Set inTable mode
	 */
	void setInTable(boolean inTable) {
		this.inTable = inTable;
	}

	/**
	 * Get current TransportInfo for this connection
	 */
	TransportInfo getTransportInfo() {
		return transportInfo;
	}

	/**
	 * Returns absolute expired time for this connection
	 */
	long getExpiredTime() {
		return expiredTime;
	}

	SSLSocket getSocket() {
		return socket;
	}

	/**
	 * Reset expired time for this connection. It will be removed after some time of inactivity.
	 */
	final void resetExpiredTime() {
		// Any received data or CRLF pushes expiry forward by the transport keep-alive period, so
		// only idle connections expire.
		expiredTime = System.currentTimeMillis() + TlsTransport.getKeepAlive();
	}

	/**
	 * toString for debug purpose
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(TAG_CONNECTION);
		sb.append(openAsServer ? "(s) " : "(c) ");
		sb.append("remote: ");
		TransportHostPort thp = transportInfo.getCurrentRemoteAddress();
		sb.append(thp.getAddress().getHostAddress());
		sb.append(':');
		sb.append(thp.getPort());
		if (localSocketAddress != null) {
			sb.append(" local: ");
			sb.append(localSocketAddress.getHostAddress());
			sb.append(':');
			sb.append(localSocketPort);
		}
		sb.append(" listen point:");
		sb.append(transportInfo.getListenPoint(Transport.TLS));
		sb.append(' ');
		sb.append(getConnectionStateName());
		sb.append(' ');
		sb.append(getTimeBeforeRemove());
		sb.append("s");
		return sb.toString();
	}

	/**
	 * Client side: holds only the address for now. openSocketAndStreams must be called before the
	 * connection is used or started.
	 */
	TlsConnection(TransportInfo transportInfo) {
		super();
		this.openAsServer = false;
		resetExpiredTime();
		this.transportInfo = transportInfo;
		state = CREATED;
	}

	/**
	 * Server side: the socket was already accepted, and the handshake runs in this constructor on
	 * the calling thread, which may throw.
	 */
	TlsConnection(SSLSocket socket, TlsListenPoint listenPoint) throws IOException {
		super();
		resetExpiredTime();
		this.openAsServer = true;
		this.socket = socket;
		this.transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), listenPoint);
		openStreams();
	}

	/**
	 * Try to open socket and stream for this instance.
	 * 
	 * @throws IOException
	 */
	void openSocketAndStreams() throws IOException {
		TransportHostPort thp = transportInfo.getCurrentRemoteAddress();
		ListenPoint listenPoint = transportInfo.getListenPoint(Transport.TLS);

		// Local port 0 lets the system pick an ephemeral port, but the connection is bound to the
		// listen point's address.
		socket = (SSLSocket) TlsTransport.getSSLSocketFactory().createSocket(thp.getAddress(), thp.getPort(), listenPoint.getAddress(), 0);
		TlsTransport.setSocketModes.setSocketModes(socket);
		Log.d(TAG_CONNECTION, "open tls client socket: remoteHost=" + thp.getAddress().getHostAddress() + " remotePort=" + thp.getPort() + " localHost="
				+ socket.getLocalAddress() + " localPort=" + socket.getLocalPort());
		openStreams();
		Log.d(TAG_CONNECTION, "tls connection established");
	}

	private void openStreams() throws IOException {
		// Local address and port are saved before anything can fail, so toString and the receive
		// log still work after the socket is nulled.
		localSocketAddress = socket.getLocalAddress();
		localSocketPort = socket.getLocalPort();
		// The handshake runs before the read timeout is set, so the socket's own timeout, not the
		// transport one, governs the handshake.
		socket.startHandshake();
		Log.d(TAG_CONNECTION, "handshake complete");
		socket.setSoTimeout(TlsTransport.getSoTimeout());
		outStream = socket.getOutputStream();
		inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
		// OPEN must be set before the thread starts, because run() exits at once otherwise.
		state = OPEN;
		// The thread name is taken from toString, so it includes addresses and the state at open
		// time.
		setName(toString());

		// start CRLF Keep Alive procedure only for client side, server side must respond PING by PONG.
		if (!openAsServer && TlsTransport.getCRLFKeepAlive()) {
			startCRLFKeepAlive();
		}
	}

	void closeSocketAndStreams() {
		// Idempotent: this can be reached from the receiver thread, a timer, the cleaner and the
		// table at once, and later calls do nothing.
		if (state != CLOSED) {
			// The keep-alive timer is stopped first, so a pending PING does not write to a closing
			// stream.
			stopCRLFKeepAlive();
			state = CLOSED;
			try {
				inStream.close();
				inStream = null;
			} catch (Throwable t) {
			}
			try {
				outStream.close();
				outStream = null;
			} catch (Throwable t) {
			}
			try {
				socket.close();
				socket = null;
			} catch (Throwable t) {
			}
			socket = null;
		}
	}

	/** For write simple message */
	void write(byte[] rawMessage) throws SipException, IOException {
		// Locking on outStream keeps PINGs, PONGs and SIP messages from interleaving on the wire.
		// It throws NullPointerException once the connection is closed.
		synchronized (outStream) {
			outStream.write(rawMessage, 0, rawMessage.length);
			outStream.flush();
		}
	}

	/**
	 * write message into socket
	 * 
	 * @param message
	 * @throws SipException
	 * @throws IOException
	 */
	void write(SipMessage message) throws SipException, IOException {
		synchronized (outStream) {
			// Any contact rewrite is done inside the lock, so the socket addresses used match the
			// bytes sent.
			if (TransportManager.natTraversalContact) {
				TransportManager.doNatTraversalContact(socket, message);
			}
			message.writeTo(outStream);
			outStream.flush();
		}
	}

	/**
	 * Connection receiver method.
	 */
	public void run() {
		// Receive loop: it parses messages until an error or close, hands each message to the
		// thread pool, then unregisters itself.
		if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) {
			Log.d(TAG_CONNECTION, getName() + " started connection thread...");
		}
		if (state != OPEN) {
			Log.e(TAG_CONNECTION, "Wrong state to run connection thread: " + getConnectionStateName() + ". Expected OPEN.");
			return;
		}
		boolean isPrevCRLF = false;
		while (state != CLOSED) {
			// read message
			SipMessage message;
			try {
				message = SipMessage.parse(inStream, false);
				// Any input, including a bare CRLF, counts as activity for expiry.
				resetExpiredTime();
				if (message == null) {
					// a CRLF was received - keep-alive
					if (!TlsTransport.getCRLFKeepAlive()) {
						Log.w(TAG_CRLF_KEEP_ALIVE, "incoming CRLF ignored");
						continue;
					}
					
					if (openAsServer) {
						// if server side incoming (PING), send PONG
						if (isPrevCRLF) {
							try {
								if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG))
									Log.d(TAG_CRLF_KEEP_ALIVE, "incoming PING, send PONG " + toString());
								write(PONG);
							} catch (Throwable t) {
								Log.e(TAG_CRLF_KEEP_ALIVE, "exception during sending PONG " + toString(), t);
								// If a PONG cannot be written, the connection is closed. The loop
								// then ends because the state is CLOSED.
								closeConnection();
							}
							isPrevCRLF = false;
						} else {
							if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG))
								Log.d(TAG_CRLF_KEEP_ALIVE, "incoming HALF PING " + toString());
							isPrevCRLF = true;
						}
					} else { // client side
						if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG))
							Log.d(TAG_CRLF_KEEP_ALIVE, "incoming PONG " + toString());
						// Any CRLF on the client side counts as a PONG and restarts the timer,
						// which cancels the pending pong timeout.
						startCRLFKeepAlive();
						isPrevCRLF = false;
					}

					continue;
				}
				isPrevCRLF = false;
				// Locked before it leaves this thread, since pool threads process it concurrently.
				message.lock();
				// check received param of via for request
				if (message.isRequest()) {
					TransportManager.checkViaReceived((SipRequest) message, transportInfo);
				}
			} catch (SipException e) {
				// only formatting exceptions are caught here
				Log.e(TAG_RECEIVE, getName() + " parsing error: ", e);
				break;
			} catch (IOException e) {
				// The IOException message may be null, so the constant is compared first. This exact
				// text marks a clean end of stream between messages.
				if (state == CLOSED || "EOF (before new message)".equals(e.getMessage())) {
					if (Log.isLoggable(TAG_RECEIVE, Log.DEBUG))
						Log.d(TAG_RECEIVE, getName() + " input stream is closed", e);
				} else {
					Log.e(TAG_RECEIVE, getName() + " receiver I/O exception", e);
				}
				break;
			}
			TransportHostPort remoteAddress = transportInfo.getCurrentRemoteAddress();
			ListenPoint listenPoint = transportInfo.getListenPoint(Transport.TLS);

			// log message
			boolean isLog;
			try {
				// Both branches log the full message, so every received message is logged in full.
				if (message.getCSeq().getMethod().equals("REGISTER")) {
					isLog = true;
				} else {
					isLog = true;
				}
			} catch (Exception e) {
				Log.e(TAG_RECEIVE, "cannot check cseq");
				isLog = true;
			}
			if (isLog) {
				StringBuffer sb = new StringBuffer();
				sb.append("\r\n========== Received =========\r\n");
				sb.append("= transport TLS\r\n");
				sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress());
				sb.append(':').append(remoteAddress.getPort()).append("\r\n");
				sb.append("= local  ").append(localSocketAddress.getHostAddress());
				sb.append(':').append(localSocketPort).append("\r\n");
				sb.append("= listen ").append(listenPoint.getAddress().getHostAddress());
				sb.append(':').append(listenPoint.getPort()).append("\r\n");
				sb.append("=============================\r\n");
				sb.append(message.toString());
				sb.append("===============================================================\r\n");
				Log.d(TAG_RECEIVE, sb.toString());
			} else {
				if (Log.isLoggable(TAG_RECEIVE, Log.INFO))
					Log.i(TAG_RECEIVE, "Received " + transportInfo + " message:" + message.toShortString(true));
			}
			TlsTransport.receiveMessagesNumber.incrementAndGet();

			IncomingMessageProcessing imp = new IncomingMessageProcessing(message, transportInfo);
			TlsTransport.getThreadPool().execute(imp);
		}
		// Cleanup runs however the loop ends. The callback is told only on this path, not on
		// timer- or table-driven closes.
		closeSocketAndStreams();
		TlsTransport.getConnectionTable().remove(this);
		if (connectionClosedCallback != null) {
			connectionClosedCallback.connectionClosed(transportInfo);
		}
	}

	/**
	 * Timer Keep Alive CRLF for this connection.
	 */
	private void startCRLFKeepAlive() {
		// A value of 0 disables the keep-alive. Any existing job is replaced, so at most one timer
		// is active per connection.
		long sendCRLFAfter = TlsTransport.getCRLFKeepAliveSendPingMs();
		if (sendCRLFAfter != 0) {
			if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
				Log.d(TAG_CRLF_KEEP_ALIVE, "start timer" + toString());
			}
			// restart timer if exists
			if (keepAliveCRLFJob != null) {
				SipTimer.remove(keepAliveCRLFJob);
			}
			keepAliveCRLFJob = new TlsKeepAliveCRLFJob(this);
			SipTimer.insert(keepAliveCRLFJob, sendCRLFAfter);
		}
	}

	/**
	 * Timer Keep Alive CRLF.
	 */
	private void stopCRLFKeepAlive() {
		if (keepAliveCRLFJob != null) {
			if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG)) {
				Log.d(TAG_CRLF_KEEP_ALIVE, "stop timer" + toString());
			}
			SipTimer.remove(keepAliveCRLFJob);
			keepAliveCRLFJob = null;
		}
	}

	/**
	 * The timer of CRLF keep Alive in this connection expires and the PING CRLF shall be sent.
	 */
	public void sendPing() {
		if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG))
			Log.d(TAG_CRLF_KEEP_ALIVE, "send PING " + toString());
		try {
			write(PING);
		} catch (Throwable t) {
			Log.e(TAG_CRLF_KEEP_ALIVE, "Cannot send PING " + toString(), t);

			closeConnection();
		}
	}

	/**
	 * The timer of Keep Alive CRLF in this connection expires when we are waiting PONG.
	 */
	public void pongTimeout() {
		if (Log.isLoggable(TAG_CRLF_KEEP_ALIVE, Log.DEBUG))
			Log.d(TAG_CRLF_KEEP_ALIVE, "Pong timeout, close connection " + toString());
		// The job is dropped before closing, so stopCRLFKeepAlive does not try to remove the job
		// that is currently firing.
		keepAliveCRLFJob = null;
		closeConnection();
	}

	private void closeConnection() {
		closeSocketAndStreams();
		TlsTransport.getConnectionTable().remove(this);
	}

	/**
	 * Passes an incoming message to the core on a pool thread.
	 */
	private static class IncomingMessageProcessing implements Runnable {
		SipMessage message;
		TransportInfo transportInfo;

		public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
			super();
			this.message = message;
			this.transportInfo = transportInfo;
		}

		public void run() {
			TransportManager.core.incomingMessage(message, transportInfo);
		}
	}
}
