/*
 * Checks how SipUserAgent routes incoming requests on the loopback stack of StackFixture. Each
 * test sends from listen point A to B through a client transaction, then reads what the server and
 * client Recorders report, in order. The stack is started before every test, which does nothing
 * after the first time. It is stopped once after the class, and that also puts back any
 * transaction servers the tests replaced.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.Transport;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Routing of requests by SipUserAgent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipUserAgentTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	Recorder client = new Recorder();
	Recorder server = new Recorder();

	@Before
	public void setUp() throws Exception
	{
		StackFixture.start();
	}

	private void send(SipRequest r) throws Exception
	{
		// Always sends over UDP from port A to port B, so the request arrives at listen point B of
		// the same stack.
		ClientTransaction.create(r, StackFixture.ti(Transport.UDP, StackFixture.portA, StackFixture.portB), client, true, null);
	}

	@Test
	public void requestsReachTheServerOfTheirMethodOthersGet405() throws Exception
	{
		StackFixture.serve("INFO", server);
		send(StackFixture.request("INFO", "bob", Transport.UDP, StackFixture.portB));
		assertEquals("request INFO", server.next());
		assertEquals("response 200", client.next());
		// With no server left for INFO, the same request must now be answered 405 by the stack
		// itself.
		SipUserAgent.removeTransactionServer("INFO");
		send(StackFixture.request("INFO", "bob", Transport.UDP, StackFixture.portB));
		assertEquals("response 405", client.next());
	}

	@Test
	public void requestForUnknownDialogGets481() throws Exception
	{
		SipRequest bye = StackFixture.request("BYE", "bob", Transport.UDP, StackFixture.portB);
		// A To tag marks the BYE as in-dialog; no dialog has this tag, so 481 is expected.
		bye.getTo().setTag("no-such-dialog");
		send(bye);
		assertEquals("response 481", client.next());
	}

	@Test
	public void predefinedRouteIsUsed() throws Exception
	{
		StackFixture.serve("OPTIONS", server);
		SipUserAgent.setPredefinedRoute("<sip:127.0.0.1:" + StackFixture.portB + ";lr>");
		try
		{
			// addressed to a port where nobody listens: the route leads it to B
			int nobody = StackFixture.freePort();
			ClientTransaction.create(StackFixture.request("OPTIONS", "bob", Transport.UDP, nobody),
					StackFixture.ti(Transport.UDP, StackFixture.portA, nobody), client, true, null);
			assertEquals("request OPTIONS", server.next());
			String text = Recorder.text(server.requests.take().getInitialRequest());
			assertTrue(text, text.contains("Route: <sip:127.0.0.1:" + StackFixture.portB + ";lr>"));
			assertEquals("response 200", client.next());
		}
		finally
		{
			// Cleared in finally so that a failed assertion does not leave the route set for later
			// tests, because the stack is static.
			SipUserAgent.setPredefinedRoute(null);
		}
	}
}
