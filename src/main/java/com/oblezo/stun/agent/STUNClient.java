/*
 * Sends one STUN binding request over UDP and reports either the matching response or a timeout
 * through a callback. sendBindRequest sends the request, then uses a shared pool to schedule
 * retransmissions at growing intervals and an overall deadline, and to start a receive loop. The
 * receive loop and the deadline task race through close(), which lets only the first of them call
 * back and cancels the pending tasks. In blocking mode an Exchanger keeps the caller waiting until
 * that winner has called back.
 */
package com.oblezo.stun.agent;

import com.oblezo.mvutil.Log;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.STUNParserException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class STUNClient
{
	static final String TAG = "STUNClient";

	/**
	 * Shared by every client; each active client holds one pool thread with its receive loop until
	 * it closes.
	 */
	static ScheduledExecutorService ses = Executors.newScheduledThreadPool(5);
    
	/**
	 * Counts all sends including the first. With the defaults, sends happen at 0, 500, 1500, 3500,
	 * 7500, 11500 and 15500 ms, since the interval doubles 500, 1000, 2000, 4000 and then stays at
	 * 4000.
	 */
	int maxSendCounter= 7;
    int firstRetransmission = 500;
    int maxRetransmission = 4000;
	// data
	volatile boolean internalSocket;
	volatile DatagramSocket socket;
	InetSocketAddress stunServer;
	STUNClientCallback callback;
	/**
	 * Overall deadline, independent of retransmission; a value below 15500 with the defaults stops
	 * the retransmissions early through close().
	 */
	int timeoutMs;
	Object userData;

	// state
	volatile boolean closed;
	volatile int sendCounter;
	volatile int retransmission;
	volatile STUNMessage request;
	volatile DatagramPacket requestDatagram;
	volatile ScheduledFuture<?> responseTimeoutFuture;
	volatile ScheduledFuture<?> retransmissionFuture;

	// sync
	Exchanger exchanger;

	/**
	 * The caller keeps ownership of this socket: close() leaves it open and the receive loop
	 * leaves its timeout unchanged.
	 */
	public STUNClient(DatagramSocket localSocket, InetAddress stunHost, int stunPort, STUNClientCallback callback, int timeoutMs, Object userData) throws SocketException
	{
		this.socket = localSocket;
		this.internalSocket = false;
		this.stunServer = new InetSocketAddress(stunHost, stunPort);
		this.callback = callback;
		this.timeoutMs = timeoutMs;
		this.userData = userData;
		if (timeoutMs <= 0)
			throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
		if (callback == null)
			throw new IllegalArgumentException("STUNClientCallback must be set");
	}

	/**
	 * Binds a socket that this client owns and closes in close().
	 */
	public STUNClient(InetAddress localHost, int localPort, InetAddress stunHost, int stunPort, STUNClientCallback callback, int timeoutMs, Object userData) throws SocketException
	{
		this.socket = new DatagramSocket(localPort, localHost);
		this.internalSocket = true;
		this.stunServer = new InetSocketAddress(stunHost, stunPort);
		this.callback = callback;
		this.timeoutMs = timeoutMs;
		this.userData = userData;
		if (timeoutMs <= 0)
			throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
		if (callback == null)
			throw new IllegalArgumentException("STUNClientCallback must be set");
	}

	// close client and release resources
	// return true if close() was not applied yet (during a previous call)
	private synchronized boolean close()
	{
		if (closed)
			return false;
		closed = true;
		// Closing the socket also unblocks a pending receive, which then throws and ends the loop
		// through its closed check.
		if (internalSocket)
			socket.close();
		if (responseTimeoutFuture != null)
			responseTimeoutFuture.cancel(false);
		if (retransmissionFuture != null)
			retransmissionFuture.cancel(false);
		return true;
	}

	Runnable responseTimeoutProc = new Runnable()
	{
		public void run()
		{
			// Runs the timeout callback only if no response has closed the client first.
			if (close())
			{
				callback.responseTimeout(userData);
				// Releases the caller waiting in a blocking sendBindRequest.
				if (exchanger != null)
				{
					try
					{
						exchanger.exchange(null);
					}
					catch (InterruptedException e)
					{}
				}
			}
		}
	};

	Runnable retransmissionProc = new Runnable()
	{
		public void run()
		{
			if (!closed)
			{
				try
				{
					socket.send(requestDatagram);
				}
				catch (Throwable e)
				{}
				// Stops after maxSendCounter sends. Values are read on each run, so setters still
				// apply while sending.
				if (++sendCounter < maxSendCounter)
				{
					if (retransmission < maxRetransmission)
						retransmission *= 2;
					retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
				}
			}
		}

	};

	Runnable waitResponseProc = new Runnable()
	{
		public void run()
		{
			if (internalSocket)
			{
				try
				{
					// Bounds each receive to 250 ms so the loop rechecks closed even if no
					// datagram arrives.
					socket.setSoTimeout(250);
				}
				catch (SocketException e)
				{
					Log.e(TAG, "Cannot set so timeout", e);
					return;
				}					
			}
			byte[] packet = new byte[1024];
			DatagramPacket dres = new DatagramPacket(packet, packet.length);
			while (!closed)
			{
				try
				{
					socket.receive(dres);
					STUNMessage res = STUNMessage.parse(dres.getData(), 0, dres.getLength());
					if (res == null)
					{
						Log.e(TAG, "stun parser return null");
						// receive() shrinks the packet length to the last datagram's size, so a
						// fresh packet restores the full 1024-byte buffer.
						dres = new DatagramPacket(packet, packet.length);
						continue;
					}
					// Ignores datagrams whose transaction ID differs from this request's, such as
					// replies to other requests.
					if (!Arrays.equals(res.getTransactionID(), request.getTransactionID()))
					{
						dres = new DatagramPacket(packet, packet.length);
						continue;
					}
					// Returns false when the deadline task already closed the client and called
					// back, so the response is dropped.
					if (!close())
						break;
					callback.response(res, userData);
					if (exchanger == null)
						break;
					try
					{
						exchanger.exchange(null);
					}
					catch (InterruptedException e)
					{}
					break;
				}
				catch (STUNParserException spe)
				{
					Log.e(TAG, "stun parser error", spe);
					dres = new DatagramPacket(packet, packet.length);
					continue;
				}				
				catch (SocketTimeoutException e)
				{
					Log.d(TAG, "waitResponseProc - so timeout");
					continue;
				}				
				catch (Throwable e)
				{
					// An error after close is the expected result of the socket being closed.
					if (closed)
						break;
					Log.e(TAG, "receive error", e);
					break;
				}
			}
		}

	};

	public void sendBindRequest(boolean blocking) throws IOException
	{
		// The exchanger is created before any task starts, so the tasks can see it.
		if (blocking)
			exchanger = new Exchanger();
		// binding request
		request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
		ByteBuffer breq = request.create(); 
		requestDatagram = new DatagramPacket(breq.array(), breq.limit());
		requestDatagram.setSocketAddress(stunServer);
		// The first send runs on the caller's thread, so its IOException reaches the caller before
		// anything is scheduled.
		socket.send(requestDatagram);
		sendCounter = 1;
		retransmission = firstRetransmission;
		retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
		responseTimeoutFuture = ses.schedule(responseTimeoutProc, timeoutMs, TimeUnit.MILLISECONDS);
		ses.execute(waitResponseProc);
		if (exchanger != null)
		{
			try
			{
				// Pairs with the single exchange made by whichever task won close().
				exchanger.exchange(null);
			}
			catch (InterruptedException e)
			{}
		}
	}

    public int getMaxSendCounter() {
		return maxSendCounter;
	}

	public void setMaxSendCounter(int maxSendCounter) {
		this.maxSendCounter = maxSendCounter;
	}

	public int getFirstRetransmission() {
		return firstRetransmission;
	}

	/**
	 * Read only in sendBindRequest, so it must be set before that call.
	 */
	public void setFirstRetransmission(int firstRetransmission) {
		this.firstRetransmission = firstRetransmission;
	}

	public int getMaxRetransmission() {
		return maxRetransmission;
	}

	public void setMaxRetransmission(int maxRetransmission) {
		this.maxRetransmission = maxRetransmission;
	}

}
