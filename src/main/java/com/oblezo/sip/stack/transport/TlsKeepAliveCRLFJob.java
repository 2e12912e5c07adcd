/*
 * Drives CRLF keep-alive for one outgoing connection in two phases: the first firing sends a PING
 * and, if a pong wait is configured, re-arms with that wait so the next firing closes the
 * connection. A PONG received by TlsConnection replaces this job with a new one, so it starts
 * again in the ping phase.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Timer for send PING by CRLF on outgoing connection.
 */
public class TlsKeepAliveCRLFJob extends MVTimerJob {
	
	private TlsConnection tlsConnection;
	private boolean pingWasSend;
	
	/**
	 * Timer for crlf keep alive.
	 */
	public TlsKeepAliveCRLFJob(TlsConnection tlsConnection) {
		super(false, true);
		this.tlsConnection = tlsConnection;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TlsKeepAliveCRLFJob ");
		if (pingWasSend) {
			sb.append(" wait pong ");
		} else {
			sb.append(" before send ping ");
		}
		if (isCancelled()) {
			sb.append(" canceled");
		} else {
			sb.append(" time: " + leftoverTime());
		}
		return sb.toString();
	}

	@Override
	public long process() {
		long delay;
		if (!pingWasSend) {
			tlsConnection.sendPing();
			delay = TlsTransport.getCRLFKeepAliveWaitPongMs();
			// With a zero pong wait, no PONG is awaited: the job stays in the ping phase and
			// returns the send-ping interval.
			if (delay > 0) {
				pingWasSend = true;
			} else {
				delay = TlsTransport.getCRLFKeepAliveSendPingMs();
			}
		} else {
			tlsConnection.pongTimeout();
			delay = 0;
		}

		return delay;
	}
}
