/*
 * Extends Smack's XMPPConnection to keep a cipher-suite callback and to let callers push a packet
 * straight to the registered receive listeners, without going through the packet reader.
 */
package com.oblezo.android.engine.xmpp;

import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Packet;

/**
 * The connection XMPPAdapter opens: Smack 3.2.1's XMPPConnection plus the two members of the
 * patched Smack the code was written for: the CipherSuitesCallBack type, and the delivery to the
 * packet listeners of packets that stock Smack cannot build itself (MVMucMessage, which it reads
 * as a Message and XMPPAdapter converts).
 */
public class XMPPConnection extends org.jivesoftware.smack.XMPPConnection {

	/**
	 * Lets the caller restrict the protocols and cipher suites of the TLS socket. Stock Smack 3.2.1
	 * opens that socket itself without a hook, so the callback is only kept here.
	 */
	public interface CipherSuitesCallBack {
		void setCipherSuites(SSLSocket socket);
	}

	/**
	 * Stored as given, null included; nothing in this class calls it.
	 */
	public final CipherSuitesCallBack cipherSuitesCallBack;

	public XMPPConnection(ConnectionConfiguration config, CipherSuitesCallBack cipherSuitesCallBack) {
		super(config);
		this.cipherSuitesCallBack = cipherSuitesCallBack;
	}

	/**
	 * Hands a packet to every packet listener whose filter accepts it, as the packet reader does
	 * with the packets it parses.
	 */
	public void processPacket(Packet packet) {
		// Each wrapper checks its own filter before calling its listener, and the call runs on the
		// caller's thread.
		for (ListenerWrapper listenerWrapper : recvListeners.values()) {
			listenerWrapper.notifyListener(packet);
		}
	}
}
