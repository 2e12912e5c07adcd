/*
 * Tests the transport layer between listen points A and B. A MESSAGE and its 200 must pass over
 * UDP, TCP and TLS, with TLS on its own pair of ports. A TCP connection must be reused and kept
 * open by CRLF pings, while a peer that never answers a ping must have its connection closed and
 * the registered callback run. With encryption on, an outgoing UDP datagram must be unreadable on
 * the wire yet decrypt to the request. Where the raw bytes are inspected, a plain ServerSocket or
 * DatagramSocket stands in for the far end.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.ConnectionClosedCallback;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipCryptography;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** UDP, TCP and TLS transport between the listen points A and B of the stack. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipTransportTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	Recorder server = new Recorder();
	Recorder client = new Recorder();

	@Before
	public void setUp() throws Exception
	{
		StackFixture.start();
		StackFixture.serve("MESSAGE", server);
	}

	private void exchange(Transport t, int from, int to) throws Exception
	{
		// The MESSAGE goes from the from port to the to port; server answers it 200 and client
		// records the response.
		ClientTransaction.create(StackFixture.request("MESSAGE", "bob", t, to), StackFixture.ti(t, from, to), client, true, null);
		assertEquals("request MESSAGE", server.next());
		assertEquals(t + ": response", "response 200", client.next());
	}

	@Test
	public void requestAndResponseOverUdpTcpAndTls() throws Exception
	{
		exchange(Transport.UDP, StackFixture.portA, StackFixture.portB);
		exchange(Transport.TCP, StackFixture.portA, StackFixture.portB);
		exchange(Transport.TLS, StackFixture.tlsA, StackFixture.tlsB);
	}

	@Test
	public void tcpConnectionIsReusedAndKeptByCrlfKeepAlive() throws Exception
	{
		TransportInfo ti = StackFixture.ti(Transport.TCP, StackFixture.portA, StackFixture.portB);
		exchange(Transport.TCP, StackFixture.portA, StackFixture.portB);
		// The connection object is kept to check later that the second exchange reused it.
		Object connection = TcpTransport.getConnectionTable().get(ti, false);
		assertNotNull(connection);
		final CountDownLatch closed = new CountDownLatch(1);
		TransportManager.setConnectionClosedCallback(new ConnectionClosedCallback()
		{
			public void connectionClosed(TransportInfo ti)
			{
				closed.countDown();
			}
		}, ti);
		// pings every 300 ms, each answered within 1000 ms: the connection stays
		assertTrue(!closed.await(1500, TimeUnit.MILLISECONDS));
		exchange(Transport.TCP, StackFixture.portA, StackFixture.portB);
		// The same object in the table shows that no new connection was opened.
		assertSame(connection, TcpTransport.getConnectionTable().get(ti, false));
	}

	@Test
	public void crlfPingWithoutPongClosesConnectionAndCallsCallback() throws Exception
	{
		try (ServerSocket raw = new ServerSocket(0, 1, StackFixture.HOST))
		{
			int port = raw.getLocalPort();
			TransportInfo ti = StackFixture.ti(Transport.TCP, StackFixture.portA, port);
			// The raw server socket is only accepted after the request is sent; until then the
			// stack's connection waits in the backlog of 1.
			ClientTransaction.create(StackFixture.request("MESSAGE", "bob", Transport.TCP, port), ti, client, true, null);
			final CountDownLatch closed = new CountDownLatch(1);
			assertTrue(TransportManager.setConnectionClosedCallback(new ConnectionClosedCallback()
			{
				public void connectionClosed(TransportInfo ti)
				{
					closed.countDown();
				}
			}, ti));
			Socket s = raw.accept();
			s.setSoTimeout(3000);
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			// the request (ending with an empty line), then the PING (CRLF CRLF)
			while (sb.indexOf("\r\n\r\n\r\n\r\n") < 0)
			{
				// A -1 from read fails the loop at once, so an early close cannot spin forever.
				int c = in.read();
				assertTrue("connection closed before the ping", c != -1);
				sb.append((char) c);
			}
			assertTrue(sb.toString().startsWith("MESSAGE sip:bob@127.0.0.1"));
			// no PONG: the stack closes the connection and tells the callback
			assertTrue(closed.await(30000, TimeUnit.MILLISECONDS));
			// -1 shows that the stack closed its end after the unanswered ping.
			assertEquals(-1, in.read());
			s.close();
		}
	}

	@Test
	public void udpWithEncryptionBetweenTwoInstances() throws Exception
	{
		// The key parameter is added before encryption is switched on; only the encrypt flag is
		// reset in finally.
		SipConfiguration.addParam(SipCryptography.KEY_PARAM, new String[] {"shared secret"});
		TransportManager.setEncryptAllOutgoing(true);
		try (DatagramSocket raw = new DatagramSocket(new InetSocketAddress(StackFixture.HOST, 0)))
		{
			// The A-to-B exchange must still succeed with encryption on, so B has to decrypt what
			// A sends.
			exchange(Transport.UDP, StackFixture.portA, StackFixture.portB);
			raw.setSoTimeout(3000);
			ClientTransaction.create(StackFixture.request("MESSAGE", "bob", Transport.UDP, raw.getLocalPort()),
					StackFixture.ti(Transport.UDP, StackFixture.portA, raw.getLocalPort()), client, true, null);
			DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
			raw.receive(p);
			// Only the received length is copied, without the unused rest of the 4000-byte buffer.
			byte[] wire = java.util.Arrays.copyOf(p.getData(), p.getLength());
			assertTrue(SipCryptography.isEncrypted(wire));
			// ISO_8859_1 maps each byte to exactly one char, so plaintext "MESSAGE" bytes would
			// show up in the string.
			assertTrue(!new String(wire, StandardCharsets.ISO_8859_1).contains("MESSAGE"));
			String plain = new String(SipCryptography.getInstance().decrypt(wire), StandardCharsets.UTF_8);
			assertTrue(plain.startsWith("MESSAGE sip:bob@127.0.0.1"));
		}
		finally
		{
			TransportManager.setEncryptAllOutgoing(false);
		}
	}
}
