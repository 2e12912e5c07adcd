/*
 * Tests transaction behavior over UDP with a plain DatagramSocket playing the remote side: it
 * reads the stack's datagrams as text and writes responses or requests built by hand. response()
 * copies Via, From, To, Call-ID and CSeq from a received request and adds a To tag, which gives
 * the stack what it needs to match the reply to its client transaction. The tests cover request
 * retransmission, timeout with a shortened timer, resending a response for a repeated request
 * without a second report to the transaction user, and the ACK sent for a rejected INVITE.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Client and server transactions over UDP against a raw socket playing the other side. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipTransactionTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	Recorder client = new Recorder();
	Recorder server = new Recorder();
	DatagramSocket raw;

	@Before
	public void setUp() throws Exception
	{
		StackFixture.start();
		StackFixture.serve("MESSAGE", server);
		raw = new DatagramSocket(new InetSocketAddress(StackFixture.HOST, 0));
		// With a 3 s timeout, receive throws SocketTimeoutException instead of blocking forever
		// when the stack sends nothing.
		raw.setSoTimeout(3000);
	}

	@After
	public void tearDown()
	{
		raw.close();
	}

	private String receive() throws Exception
	{
		// Datagrams longer than 8000 bytes would be cut off at that size.
		DatagramPacket p = new DatagramPacket(new byte[8000], 8000);
		raw.receive(p);
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}

	private void send(String text, int port) throws Exception
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		raw.send(new DatagramPacket(b, b.length, StackFixture.HOST, port));
	}

	private static String header(String message, String name)
	{
		for (String line : message.split("\r\n"))
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line;
		return null;
	}

	/** Response to a request text, with its Via, From, To (+tag), Call-ID and CSeq */
	private static String response(String request, int code, String reason)
	{
		return "SIP/2.0 " + code + " " + reason + "\r\n" + header(request, "Via") + "\r\n" + header(request, "From") + "\r\n"
				+ header(request, "To") + ";tag=raw\r\n" + header(request, "Call-ID") + "\r\n" + header(request, "CSeq")
				+ "\r\nContent-Length: 0\r\n\r\n";
	}

	private ClientTransaction sendToRaw(String method) throws Exception
	{
		int port = raw.getLocalPort();
		// With true the request goes out at once. timeoutIsReportedWhenNothingAnswers passes false
		// instead, so it can change the timers before it starts the transmission itself.
		return ClientTransaction.create(StackFixture.request(method, "bob", Transport.UDP, port),
				StackFixture.ti(Transport.UDP, StackFixture.portA, port), client, true, null);
	}

	@Test
	public void requestIsRetransmittedUntilAnswered() throws Exception
	{
		sendToRaw("MESSAGE");
		String first = receive();
		String second = receive(); // no answer yet: the request comes again (timer E)
		// The retransmission must be byte for byte the same as the first copy.
		assertEquals(first, second);
		send(response(second, 200, "OK"), StackFixture.portA);
		assertEquals("response 200", client.next());
	}

	@Test
	public void timeoutIsReportedWhenNothingAnswers() throws Exception
	{
		ClientTransaction ct = ClientTransaction.create(StackFixture.request("OPTIONS", "bob", Transport.UDP, raw.getLocalPort()),
				StackFixture.ti(Transport.UDP, StackFixture.portA, raw.getLocalPort()), client, false, null);
		// The shortened timers are set before transmission starts, so the timeout is reported
		// within the 3000 ms wait below.
		ct.setTimers(1000, 100, 400, 500, 1000);
		ct.startInitialRequestTransmission();
		assertEquals("responseTimeout", client.next(3000));
		int copies = 0;
		// Copies are drained until 200 ms pass with nothing arriving; the count ends the loop
		// through SocketTimeoutException.
		raw.setSoTimeout(200);
		try
		{
			while (true)
			{
				receive();
				copies++;
			}
		}
		catch (java.net.SocketTimeoutException e)
		{
			// all received
		}
		assertTrue("copies " + copies, copies >= 3);
	}

	@Test
	public void lostResponseIsSentAgainForRetransmittedRequest() throws Exception
	{
		// The Via points at the raw socket's port so the stack's 200 goes back to it, and nanoTime
		// makes the branch and Call-ID new on every run.
		String request = "MESSAGE sip:bob@127.0.0.1:" + StackFixture.portB + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + raw.getLocalPort() + ";branch=z9hG4bK-raw-" + System.nanoTime() + "\r\n"
				+ "From: <sip:carol@127.0.0.1>;tag=c1\r\nTo: <sip:bob@127.0.0.1>\r\nCall-ID: raw-" + System.nanoTime()
				+ "\r\nCSeq: 7 MESSAGE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
		send(request, StackFixture.portB);
		assertTrue(receive().startsWith("SIP/2.0 200"));
		send(request, StackFixture.portB); // as if the 200 was lost
		String again = receive();
		assertTrue(again.startsWith("SIP/2.0 200"));
		// The server Recorder saw the request once and answered 200 (its default). The second 200
		// came without any callback, so next(300) must stay null.
		assertEquals("request MESSAGE", server.next());
		assertNull(server.next(300)); // the transaction user saw the request once
	}

	@Test
	public void rejectedInviteIsAcknowledgedByTheTransaction() throws Exception
	{
		sendToRaw("INVITE");
		String invite = receive();
		send(response(invite, 486, "Busy Here"), StackFixture.portA);
		String ack = receive();
		assertTrue(ack.startsWith("ACK sip:bob@127.0.0.1"));
		// An ACK with the same Via as the INVITE, and so the same branch, shows the client
		// transaction itself acknowledged the 486.
		assertEquals(header(invite, "Via"), header(ack, "Via"));
		assertEquals("response 486", client.next());
	}
}
