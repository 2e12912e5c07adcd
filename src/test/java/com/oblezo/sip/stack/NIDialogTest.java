/*
 * Tests a SUBSCRIBE/NOTIFY subscription through NIDialog, with one Side class playing both roles.
 * The notifier, registered for SUBSCRIBE on B, creates the server dialog on the first request,
 * answers 200 with Expires 60 and at once sends an active NOTIFY. The subscriber dialog is created
 * on A and records the NOTIFYs and responses it gets. Every callback writes a short string into
 * its side's queue, and the test polls those strings in order. A later terminating NOTIFY must
 * bring the subscriber's dialog to TERMINATED.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SUBSCRIBE / NOTIFY through NIDialog between A (subscriber) and B (notifier) over UDP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NIDialogTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	/**
	 * Records NIDialog callbacks as strings. dialog is volatile because it is set from a callback
	 * and read by the test thread when notifyState is called.
	 */
	static class Side implements NIDialogCallbacks, TransactionServerInterface
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		volatile NIDialog dialog;

		String next() throws InterruptedException
		{
			// Returns null after 30 s with nothing queued, so a missing event fails the assertion
			// that reads it.
			return events.poll(30, TimeUnit.SECONDS);
		}

		/** notifier: a new SUBSCRIBE */
		public void incomingTransaction(ServerTransaction st)
		{
			try
			{
				// The dialog is created before the 200 so the response can go out through it, and
				// so the NOTIFYs that follow belong to the same dialog.
				dialog = NIDialog.createServerDialog(st, this, null);
				SipResponse ok = SipUtil.createResponse(st.getInitialRequest(), 200, "notifier");
				ok.setExpires(new Expires(60));
				dialog.sendResponse(st, ok);
				// Read right after a 200 carrying Expires 60, so the value is 60, or 59 if a
				// second boundary has passed; the test accepts both.
				events.add("subscribed " + dialog.getTimeUntilExpires());
				// This NOTIFY leaves right after the 200, so the subscriber may see it before the
				// 200 of its SUBSCRIBE.
				notifyState("active;expires=60", "open");
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		void notifyState(String state, String body) throws Exception
		{
			// Needs dialog to be set, so it works only after a SUBSCRIBE has arrived; it sets just
			// the method, Event, Subscription-State and body.
			SipRequest notify = new SipRequest();
			notify.setMethod("NOTIFY");
			notify.setEvent(new Event("presence"));
			notify.setSubscriptionState(new SubscriptionState(state));
			notify.setBody(body, "text/plain");
			dialog.createClientTransaction(notify, true, null);
		}

		public void incomingRequest(NIDialog d, ServerTransaction st, SipRequest msg, TransportInfo ti)
		{
			// Records, for example, "NOTIFY open", then answers 200 on the same server
			// transaction.
			events.add(msg.getMethod() + " " + msg.getBodyAsString());
			try
			{
				st.sendResponse(SipUtil.createResponse(msg, 200));
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void incomingResponse(NIDialog d, ClientTransaction ct, SipResponse msg, TransportInfo ti)
		{
			// The method comes from the transaction's initial request, giving strings such as
			// "response SUBSCRIBE 200" or "response NOTIFY 200".
			events.add("response " + ct.getInitialRequest().getMethod() + " " + msg.getStatusCode());
		}

		public boolean responseTimeout(NIDialog d, ClientTransaction ct)
		{
			events.add("timeout");
			return true;
		}

		public boolean transportError(NIDialog d, Transaction ct)
		{
			events.add("transport error");
			return true;
		}

		public boolean resubscribeTimeout(NIDialog d)
		{
			return true;
		}
	}

	/**
	 * JUnit creates a new instance for each test, so both sides and their queues start empty;
	 * setUp then routes SUBSCRIBE on B to the notifier.
	 */
	Side subscriber = new Side();
	Side notifier = new Side();

	@Before
	public void setUp() throws Exception
	{
		StackFixture.start();
		StackFixture.serve("SUBSCRIBE", notifier);
	}

	@Test
	public void subscribeNotifyAndTerminatingNotify() throws Exception
	{
		SipRequest subscribe = StackFixture.request("SUBSCRIBE", "bob", Transport.UDP, StackFixture.portB);
		subscribe.setEvent(new Event("presence"));
		subscribe.setExpires(new Expires(60));
		TransportInfo ti = StackFixture.ti(Transport.UDP, StackFixture.portA, StackFixture.portB);
		subscribe.setContact(TransportManager.getLocalContact(ti, "alice"));
		NIDialog d = NIDialog.createClientDialog(subscribe, ti, subscriber, null, false);
		d.startClientDialog();
		String subscribed = notifier.next();
		assertTrue(subscribed, subscribed.equals("subscribed 60") || subscribed.equals("subscribed 59"));
		// the NOTIFY may overtake the 200 of the SUBSCRIBE
		String e1 = subscriber.next();
		String e2 = subscriber.next();
		// A TreeSet sorts the two events so the check passes whichever came first; "NOTIFY open"
		// sorts before "response SUBSCRIBE 200".
		assertEquals("[NOTIFY open, response SUBSCRIBE 200]",
				new java.util.TreeSet<String>(java.util.Arrays.asList(e1, e2)).toString());
		assertEquals(DialogState.OPEN, d.getState());
		// After a 200 with Expires 60, more than 50 s must remain on the subscriber's side.
		assertTrue(d.getTimeUntilExpires() > 50);
		// This is the notifier's 200 for its first NOTIFY.
		assertEquals("response NOTIFY 200", notifier.next());

		// A terminated Subscription-State is what should end the subscriber's dialog.
		notifier.notifyState("terminated;reason=deactivated", "closed");
		assertEquals("NOTIFY closed", subscriber.next());
		assertEquals("response NOTIFY 200", notifier.next());
		// The dialog may reach TERMINATED after the NOTIFY callback has returned, so the state is
		// polled up to 20 times at 50 ms, about 1 s.
		for (int i = 0; i < 20 && d.getState() != DialogState.TERMINATED; i++)
			Thread.sleep(50);
		assertEquals(DialogState.TERMINATED, d.getState());
	}
}
