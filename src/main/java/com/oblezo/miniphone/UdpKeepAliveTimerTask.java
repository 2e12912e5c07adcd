package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

/**
 * Keeps the NAT binding of a UDP registration open: sends a keep-alive (CRLF CRLF, RFC 5626) to the
 * registrar every RegistrationClient.getUdpKeepAlive() ms until cancelled or the client is closed.
 */
class UdpKeepAliveTimerTask implements Runnable {

	static final String TAG = "UdpKATask";
	static final byte[] KEEP_ALIVE = { '\r', '\n', '\r', '\n' };

	private final RegistrationClient registrationClient;
	private volatile boolean cancelled;

	UdpKeepAliveTimerTask(RegistrationClient registrationClient) {
		this.registrationClient = registrationClient;
	}

	void cancel() {
		cancelled = true;
	}

	public void run() {
		if (cancelled || registrationClient.isClosed())
			return;
		try {
			UdpTransport.sendRawMessage(KEEP_ALIVE,
					RegistrationClient.getTransportInfo(registrationClient.account, registrationClient.proxyURL), 0);
		} catch (Throwable e) {
			Log.e(TAG, "cannot send UDP keep-alive", e);
		}
		if (!cancelled && RegistrationClient.getUdpKeepAlive() > 0)
			SipTimer.insert(new MVRunnableTimerJob(this, false, true), RegistrationClient.getUdpKeepAlive());
	}
}
