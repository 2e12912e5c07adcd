/*
 * Tests a STUN client against the project's STUN server and against a plain UDP socket that plays
 * the server by hand. One shared callback puts each response's mapped address, or "timeout " plus
 * the user data, into a blocking queue. Each test then polls that queue with a 30-second bound, so
 * a missing answer fails the assert instead of hanging. The cases cover binding on two loopback
 * addresses, transaction-ID matching, encoding after the attribute value was read, and a timeout.
 */
package com.oblezo.stun;

import android.app.Application;

import static org.junit.Assert.assertEquals;

import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.agent.STUNServer;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.XorMappedAddressAttr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** STUNClient against the project's STUNServer on 127.0.0.1 and 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class STUNClientTest
{
	/**
	 * Hands results from the client's callback thread to the test thread; poll returns null after
	 * 30 seconds, which then fails assertEquals.
	 */
	final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	final STUNClientCallback callback = new STUNClientCallback()
	{
		public void response(STUNMessage response, Object userData)
		{
			// On loopback nothing rewrites addresses, so the mapped address should equal the
			// client socket's own bound address.
			results.add(response.getMappedAddress());
		}

		public void responseTimeout(Object userData)
		{
			// The user data is appended so a test can tell which request timed out; null user data
			// would give "timeout null".
			results.add("timeout " + userData);
		}
	};

	/**
	 * Binding to port 0 lets the system pick a free port; the socket is closed again so a server
	 * can bind that number.
	 */
	private static int freeUdpPort(String host) throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0)))
		{
			return s.getLocalPort();
		}
	}

	private static void startServer(InetSocketAddress address, InetSocketAddress change)
	{
		STUNServer server = new STUNServer(address, change);
		// Daemon threads let the JVM exit although no test ever stops these servers.
		server.setDaemon(true);
		server.start();
	}

	@Test
	public void mappedAddressFromServerOnBothLoopbackAddresses() throws Exception
	{
		InetSocketAddress first = new InetSocketAddress("127.0.0.1", freeUdpPort("127.0.0.1"));
		InetSocketAddress second = new InetSocketAddress("127.0.0.2", freeUdpPort("127.0.0.2"));
		// Each server is given the other loopback address as its second address, and both are
		// started before any request is sent.
		startServer(first, second);
		startServer(second, first);
		for (InetSocketAddress server : new InetSocketAddress[] {first, second})
		{
			// The client socket is bound to the same loopback address as the server it asks, so
			// the reply's mapped address is exactly this socket's address.
			try (DatagramSocket local = new DatagramSocket(new InetSocketAddress(server.getAddress(), 0)))
			{
				new STUNClient(local, server.getAddress(), server.getPort(), callback, 3000, null).sendBindRequest(false);
				assertEquals(local.getLocalSocketAddress(), results.poll(30, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	public void responseOfAnotherTransactionIsNotTaken() throws Exception
	{
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				DatagramSocket local = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			new STUNClient(local, server.getLocalAddress(), server.getLocalPort(), callback, 3000, null).sendBindRequest(false);
			DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
			server.receive(request);
			// The request is parsed only to learn its transaction ID, so the replies can answer it
			// or deliberately not.
			byte[] tid = STUNMessage.parse(request.getData(), 0, request.getLength()).getTransactionID();
			// a response of another transaction comes first, then the one to this request
			for (STUNMessage response : new STUNMessage[] {new STUNMessage(STUNMessage.BINDING_RESPONSE, STUNMessage.createTID()),
					new STUNMessage(STUNMessage.BINDING_RESPONSE, tid)})
			{
				response.addAttribute(new XorMappedAddressAttr(response.getTransactionID() == tid
						? (InetSocketAddress) request.getSocketAddress() : new InetSocketAddress("127.0.0.1", 40000)));
				ByteBuffer packet = response.create();
				server.send(new DatagramPacket(packet.array(), packet.limit(), request.getSocketAddress()));
			}
			// Only one result is read; if the unrelated response had been accepted, this first
			// result would be the port 40000 address.
			assertEquals(local.getLocalSocketAddress(), results.poll(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void responseKeepsMappedAddressReadBeforeEncoding() throws Exception
	{
		InetSocketAddress mapped = new InetSocketAddress("127.0.0.1", 40000);
		STUNMessage response = new STUNMessage(STUNMessage.BINDING_RESPONSE, STUNMessage.createTID());
		XorMappedAddressAttr xma = new XorMappedAddressAttr(mapped);
		// The value is read before the attribute joins the message, and the assert checks that
		// encoding afterwards still yields the mapped address on parse.
		xma.getValue();
		response.addAttribute(xma);
		ByteBuffer packet = response.create();
		assertEquals(mapped, STUNMessage.parse(packet.array(), 0, packet.limit()).getMappedAddress());
	}

	@Test
	public void timeoutWhenNothingAnswers() throws Exception
	{
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			// This constructor binds its own socket with local port 0. The silent socket never
			// reads or replies, so only the 500 timeout with user data "job-1" can produce a
			// result.
			new STUNClient(InetAddress.getByName("127.0.0.1"), 0, InetAddress.getByName("127.0.0.1"), silent.getLocalPort(),
					callback, 500, "job-1").sendBindRequest(false);
			assertEquals("timeout job-1", results.poll(30, TimeUnit.SECONDS));
		}
	}
}
