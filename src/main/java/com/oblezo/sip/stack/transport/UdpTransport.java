/*
 * Sends SIP messages over UDP through a static registry of listen points, each owning one
 * DatagramSocket. Socket options (buffer sizes, read timeout, traffic class) are kept in static
 * fields. The setters push a new value to every open socket and then store it, and addListenPoint
 * applies the stored values to each socket it opens. sendMessage and sendRawMessage take the local
 * socket from the TransportInfo's UDP listen point and the destination from its current remote
 * address; a non-UDP address throws, while an off-line transport, a closed listen point or a send
 * failure is reported through TransportManager.transportError. Static atomic counters hold the
 * numbers of sent and received messages.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipCryptography;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class UdpTransport {
	protected final static String TAG_RECEIVE = "UdpReceive";
	protected final static String TAG_SEND = "UdpSend";
	protected final static String TAG_PARSER = "UdpParser";
	protected final static String TAG_RECEIVER_ADD = "UdpReceiverAdd";
	protected final static String TAG_PARSER_ADD = "UdpParserAdd";
	/**
	 * Stays null until createUdpQueue is first called, and each later call replaces it.
	 */
	public static UdpQueue queue;
	
	/**
	 * 262144 bytes (256 KiB), applied to each socket opened by addListenPoint and changeable
	 * through setReceiveBufferSize.
	 */
	private static int udpReceiveBufferSize = 0x040000;
	/**
	 * 262144 bytes (256 KiB), applied to each socket opened by addListenPoint and changeable
	 * through setSendBufferSize.
	 */
	private static int udpSendBufferSize = 0x040000;
	/**
	 * Read timeout given to each socket, so a blocking receive on it waits at most this many
	 * milliseconds.
	 */
	private static int soTimeout = 1000;//ms
	//Type of service
	private static int trafficClass = 0x01;
	
	/**
	 * Shared by all static methods: isOn, the setters and the send paths read it, and
	 * addListenPoint and removeListenPoint change it.
	 */
	private final static ListenPointList listenPoints = new ListenPointList();
	
	/**
	 * Any queue created earlier is dropped and replaced by a new one of the given maximum size.
	 */
	public static void createUdpQueue(int maxSize){
		queue = new UdpQueue(maxSize);
	}

	public static boolean isOn() {
		// True as soon as one listen point is registered, whether or not its socket is still open;
		// the send methods check the listen point's closed state separately.
		return listenPoints.size() > 0;
	}

	public static int getTrafficClass() throws SipException {
		return UdpTransport.trafficClass;
	}

	/**
	 * Applies the value to every registered socket first and only then stores it. If one socket
	 * rejects it, SipException is thrown, the stored value stays as before, and sockets visited
	 * earlier keep the new value.
	 */
	public static void setTrafficClass(int trafficClass) throws SipException {		
		ListenPoint[] points = listenPoints.getAllListenPoints();
		for (ListenPoint lp : points) {
			try {
				((UdpListenPoint)lp).inOutSocket.setTrafficClass(trafficClass);
			} catch (Throwable e) {
				throw new SipException("TRAFFIC_CLASS", e);
			}
		}
		UdpTransport.trafficClass = trafficClass;
	}

	public static int getSoTimeout() throws SipException {
		return UdpTransport.soTimeout;
	}

	/**
	 * Same order as setTrafficClass: sockets first, and the value is stored only if every socket
	 * accepted it.
	 */
	public static void setSoTimeout(int soTimeout) throws SipException {
		ListenPoint[] points = listenPoints.getAllListenPoints();
		for (ListenPoint lp : points) {
			try {
				((UdpListenPoint)lp).inOutSocket.setSoTimeout(soTimeout);
			}
			catch (Throwable e) {
				throw new SipException("SO_TIMEOUT", e);
			}
		}
		UdpTransport.soTimeout = soTimeout;
	}

	public static int getReceiveBufferSize() throws SipException {
		return udpReceiveBufferSize;
	}
	
	/**
	 * Same order as setTrafficClass: sockets first, and the value is stored only if every socket
	 * accepted it.
	 */
	public static void setReceiveBufferSize(int nBytes) throws SipException {
		ListenPoint[] points = listenPoints.getAllListenPoints();
		for (ListenPoint lp : points) {
			try {
				((UdpListenPoint)lp).inOutSocket.setReceiveBufferSize(nBytes);
			}
			catch (Throwable e) {
				throw new SipException("RECEIVE_BUFFER_SIZE", e);
			}
		}
		udpReceiveBufferSize = nBytes;
	}
	
	public static int getSendBufferSize() throws SipException {
		return udpSendBufferSize;
	}

	/**
	 * Same order as setTrafficClass: sockets first, and the value is stored only if every socket
	 * accepted it.
	 */
	public static void setSendBufferSize(int nBytes) throws SipException {
		ListenPoint[] points = listenPoints.getAllListenPoints();
		for (ListenPoint lp : points) {
			try {
				((UdpListenPoint)lp).inOutSocket.setSendBufferSize(nBytes);
			}
			catch (Throwable e) {
				throw new SipException("SEND_BUFFER_SIZE",e);
			}
		}
		udpSendBufferSize = nBytes;
	}
	
	/**
	 * Synchronized like removeListenPoint, so the duplicate check and the registration cannot
	 * interleave with another add or remove. Returns false without opening a socket when host and
	 * port are already registered; a socket that can't be opened or configured becomes a
	 * SipException.
	 */
	public static synchronized boolean addListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
		if (listenPoints.getListenPoint(host, port) != null) 
			return false;
		DatagramSocket inOutSocket;
		try {
			// Binds to the exact local host and port, and the stored option values are applied
			// before the listen point is registered.
			inOutSocket = new DatagramSocket(port, host);			
			inOutSocket.setReceiveBufferSize(udpReceiveBufferSize);
			inOutSocket.setSendBufferSize(udpSendBufferSize);
			inOutSocket.setSoTimeout(soTimeout);
			inOutSocket.setTrafficClass(trafficClass);
			
		} catch (SocketException e) {
			throw new SipException("Can't open udp socket: host=" + host + " port=" + port, e); 
		}
		UdpListenPoint ulp = new UdpListenPoint(host, port, inOutSocket);
		ulp.setSubnetBitsNumber(subnetBitsNumber);
		
		if (!listenPoints.addListenPoint(ulp))
			throw new SipException("developing error: can't add listen point");

		return true;
	}
	
	/**
	 * Tries each port from minPort to maxPort inclusive and returns the first one that registers.
	 * A port already registered here returns false and a port that can't be bound throws; both
	 * just move the loop on. Example: with 5060 in use, the range 5060..5062 returns 5061. If
	 * minPort is greater than maxPort, the loop does not run and the method goes straight to the
	 * exception.
	 */
	public static int addListenPointSearchFreePort(InetAddress host, int minPort, int maxPort, int subnetBitsNumber) throws SipException {
		for (int port = minPort; port <= maxPort; port++) {
			try {
				if (addListenPoint(host, port, subnetBitsNumber))
					return port;
			} catch (SipException e) {/*searching for free port*/}
		}
		throw new SipException("Can't open udp socket in port range: " +minPort+".."+maxPort+ " at host: " + host);
	}

	/**
	 * Returns false when nothing is registered at host and port. Otherwise the listen point is
	 * unregistered before its socket is closed, and the call then waits for its receiver thread to
	 * end; an interrupt cuts the wait short, but the result is still true.
	 */
	public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
		UdpListenPoint ulp = (UdpListenPoint)listenPoints.removeListenPoint(host, port);
		if (ulp == null)
			return false;
		ulp.close();
		//wait termination of receiver
		ulp.receiverThread.pleaseStop();
		try {
			ulp.receiverThread.join();
		} catch (InterruptedException e) {
		}
		return true;
	}

	/**
	 * Works on a snapshot from getAllListenPoints and ignores a failure of any single removal, so
	 * the remaining points are still removed.
	 */
	public static void removeAllListenPoints() {
		ListenPoint[] lps = listenPoints.getAllListenPoints();
		for (ListenPoint lp : lps) {
			try {
				removeListenPoint(lp.getAddress(), lp.getPort());
			} catch (Throwable e) {}
		}
	}

	public static ListenPoint[] getListenPoints() {
		return listenPoints.getAllListenPoints();
	}

	public static ListenPoint[] getListenPoints(InetAddress host) {
		return listenPoints.getListenPoint(host);
	}

	public static ListenPoint getListenPoint(InetAddress host, int port) {
		return listenPoints.getListenPoint(host, port);
	}

	/**
	 * The transport type check throws IllegalArgumentException. By contrast, an off-line transport
	 * or a closed listen point is passed to TransportManager.transportError with the given flags,
	 * and the method returns without sending.
	 */
	public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
		ti.checkCurrentRemoteAddress();
		TransportHostPort remoteAddress = ti.getCurrentRemoteAddress();
		if (remoteAddress.getTransport() != Transport.UDP)
			throw new IllegalArgumentException("No UDP transport=" + remoteAddress.getTransport());

		if (!isOn()) {
			Log.e(TAG_SEND, "Udp transport is off line, try to send: " + ti+" message:"+message.toShortString(true));
			TransportManager.transportError(flags, ti,
					new RuntimeException("UDP transport is off line"));
			return;
		}
		ListenPoint listenPoint = ti.getListenPoint(Transport.UDP);
		if (listenPoint.isClosed()) {
			Log.e(TAG_SEND, "Udp transport - listen point closed, try to send: "
					+ ti + " message:"+message.toShortString(true));
			TransportManager
					.transportError(flags, ti,
						new RuntimeException("UDP transport - listen point closed"));
			
			return;
		}		
		UdpListenPoint ulp = (UdpListenPoint) listenPoint;
		DatagramSocket inOutSocket = ulp.inOutSocket;		
		try {			
			byte[] messageAsBytes = message.getMessageAsBytes();
			// Only the first getMessageLength bytes of the byte array form the datagram.
			DatagramPacket dp = new DatagramPacket(messageAsBytes, message
					.getMessageLength());
			dp.setAddress(remoteAddress.getAddress());
			dp.setPort(remoteAddress.getPort());
			
			// Decided before logging, so the body of an encrypted message is never written to the
			// log.
			boolean encrypted = SipCryptography.hasEncrypted(message);
			CSeq cseq = message.getCSeq();
			
			if (!cseq.getMethod().equals("REGISTER")) {
			}
			boolean isLog = true;//is log enabled
				
			if (isLog) {
				StringBuffer sb = new StringBuffer();
				sb.append("\r\n========== Send =============\r\n");
				sb.append("= transport ").append("UDP").append("\r\n");  
				sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress());
				sb.append(':').append(remoteAddress.getPort()).append("\r\n");
				sb.append("= local ").append(inOutSocket.getLocalAddress().getHostAddress());
				sb.append(':').append(inOutSocket.getLocalPort()).append("\r\n");
				if (encrypted)
					sb.append("========= encrypted =========\r\n");
				else
					sb.append("=============================\r\n");
				// The plain text is logged before encryption, and only for messages not marked
				// encrypted.
				if (!encrypted)
					sb.append(new String(dp.getData(), 0, dp.getLength()));
				sb.append("===============================================================\r\n");
				Log.d(TAG_SEND, sb.toString());
			}
			else
				Log.d(TAG_SEND, "Send: "+ti + message.toShortString(true));			
			
			if (encrypted) {
				SipCryptography cryptography = SipCryptography.getInstance();
				// Only the first getMessageLength bytes are encrypted, and setData makes the packet
				// length equal to the encrypted array's length.
				byte[] plainData = Arrays.copyOf(dp.getData(), dp.getLength());
				byte[] encryptedData = cryptography.encrypt(plainData);
				dp.setData(encryptedData);				
			}
			
			inOutSocket.send(dp);

			// Counted only after send returns. Any failure in building, logging, encrypting or
			// sending goes to the catch and leaves the counter unchanged.
			sendMessagesNumber.incrementAndGet();
		} catch (Throwable e) {
			Log.e(TAG_SEND, "Send error: "+ti + " " + message.toShortString(true), e);
			TransportManager.transportError(flags, ti, e);
		}
	}
	
	/**
	 * Same checks and error reporting as sendMessage, but the whole array is sent as given, with
	 * no encryption, no detailed log and no counting.
	 */
	public static void sendRawMessage(byte[] messageAsBytes, TransportInfo ti, int flags) throws SipException {
		ti.checkCurrentRemoteAddress();
		TransportHostPort remoteAddress = ti.getCurrentRemoteAddress();
		if (remoteAddress.getTransport() != Transport.UDP)
			throw new IllegalArgumentException("No UDP transport=" + remoteAddress.getTransport());

		if (!isOn()) {
			Log.e(TAG_SEND, "Udp transport is off line, try to send: " + ti + " raw message");
			TransportManager.transportError(flags, ti,
					new RuntimeException("UDP transport is off line"));
			return;
		}
		ListenPoint lp = ti.getListenPoint(Transport.UDP);
		if (lp.isClosed()) {
			Log.e(TAG_SEND, "Udp transport - listen point closed, try to send: "
					+ ti + " raw message");
			TransportManager
					.transportError(flags, ti,
						new RuntimeException("UDP transport - listen point closed"));
			
			return;
		}		
		UdpListenPoint ulp = (UdpListenPoint) lp;
		DatagramSocket inOutSocket = ulp.inOutSocket;		
		try {			
			DatagramPacket dp = new DatagramPacket(messageAsBytes, messageAsBytes.length);
			dp.setAddress(remoteAddress.getAddress());
			dp.setPort(remoteAddress.getPort());
			Log.d(TAG_SEND, "Send: " + ti + " raw message");
			inOutSocket.send(dp);
		} catch (Throwable e) {
			Log.e(TAG_SEND, "Send error: " + ti + " raw message" + e);
			TransportManager.transportError(flags, ti, e);
		}
	}
	
	/**
	 * AtomicLong lets concurrent senders increment without locking.
	 */
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();
	
	/**
	 * The flag picks the counter: true for sent, false for received.
	 */
	public static long getMessagesNumber(boolean send) {
		return (send ? sendMessagesNumber.get() : receiveMessagesNumber.get());
	}

	/**
	 * Resets only the counter chosen by the flag.
	 */
	public static void clearMessagesNumber(boolean send) {
		if (send)
			sendMessagesNumber.set(0);
		else
			receiveMessagesNumber.set(0);
	}
}
