/*
 * Drives INVITE dialogs between two Party objects on the listen points A and B over UDP. call()
 * builds a client dialog from A and starts it; callee, registered for INVITE on B, creates the
 * server dialog, rings and answers as its flags say. Each Party turns dialog callbacks into
 * strings in its queue, and where a callback needs a reply (ACK for a 200, PRACK for a reliable
 * 180, 200 for a re-INVITE, UPDATE, NOTIFY or REFER) it sends that reply from inside the callback.
 * The tests read both queues in order to check re-INVITE, REFER, CANCEL, PRACK with UPDATE, proxy
 * authentication and a session-timer refresh. KamailioTest reuses Party.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;

import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.ClientReferCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.dialog.ServerReferCallbacks;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** INVITE dialogs between the listen points A (caller) and B (callee) over UDP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipDialogTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	/**
	 * A minimal SDP body used in the INVITE, the 200, the re-INVITE and the UPDATE; its content is
	 * never checked.
	 */
	static final byte[] SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n".getBytes();

	/** One side of a call: records the callbacks of its dialog, answers as the test sets */
	static class Party implements ClientDialogCallbacks, ServerDialogCallbacks, OpenDialogCallbacks, ClientReferCallbacks,
			ServerReferCallbacks, ServerDialogPRACKCallbacks, ClientAuthenticationCallbacks, TransactionServerInterface
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Receives the responses of this party's in-dialog client transactions (PRACK, UPDATE),
		 * which keeps them apart from the dialog events in events.
		 */
		final Recorder requests = new Recorder();
		volatile Dialog dialog;
		/**
		 * With false the INVITE stays at 180 and never gets a 200, which lets the cancel test
		 * close it.
		 */
		volatile boolean answer = true;
		/** 180 sent reliably, 200 after its PRACK */
		volatile boolean reliable;
		/** INVITEs without Proxy-Authorization get 407 for this realm */
		volatile String challengeRealm;

		String next() throws InterruptedException
		{
			String e = events.poll(30, TimeUnit.SECONDS);
			return e;
		}

		/** The next event but a "provisional 180" (UDP may deliver it after the 200) */
		String nextFinal() throws InterruptedException
		{
			String e = next();
			// Skips at most one 180; any other event is returned as is.
			return "provisional 180".equals(e) ? next() : e;
		}

		public void incomingTransaction(ServerTransaction transaction)
		{
			try
			{
				ServerInviteTransaction sit = (ServerInviteTransaction) transaction;
				SipRequest invite = sit.getInitialRequest();
				// An INVITE without Proxy-Authorization gets a 407 and no dialog is created; the
				// test then expects a second INVITE that carries credentials and takes the path
				// below.
				if (challengeRealm != null && invite.getProxyAuthorizations().length == 0)
				{
					events.add("challenge");
					SipResponse r407 = SipUtil.createResponse(invite, 407);
					// The nonce is fixed, and the callee never checks the credential; it only
					// reads its user name.
					r407.addHeader(new ProxyAuthenticate("Digest realm=\"" + challengeRealm + "\", nonce=\"n0nce\""), false);
					sit.sendResponse(r407);
					return;
				}
				// The dialog is kept in the field so that sendOk and the tests can reach it.
				dialog = Dialog.createServerDialog(sit, this, this);
				dialog.setServerReferCallbacks(this);
				dialog.setServerDialogPRACKCallbacks(this);
				events.add(challengeRealm != null ? "invite with " + ((DigestCredential) invite.getProxyAuthorizations()[0]
						.getCredential()).getUserName() : "invite");
				SipResponse ringing = SipUtil.createResponse(invite, 180);
				// Require: 100rel makes this 180 reliable; the 200 is then held back until
				// incomingPRACK calls sendOk.
				if (reliable)
					ringing.addHeader(new Require("100rel"), false);
				dialog.sendResponse(ringing);
				// If answer is false the 200 is never sent, and the INVITE stays pending.
				if (answer && !reliable)
					sendOk();
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		void sendOk() throws Exception
		{
			// The 200 is built from the dialog's initial INVITE, so it also works from
			// incomingPRACK, where the INVITE is not at hand.
			SipResponse ok = SipUtil.createResponse(dialog.getInitialTransaction().getInitialRequest(), 200);
			ok.setBody(SDP, "application/sdp");
			dialog.sendResponse(ok);
		}

		public void incomingPRACK(Dialog d, ServerTransaction prack, SipResponse ok)
		{
			events.add("prack");
			try
			{
				sendOk();
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void PRACKTimeout(Dialog d)
		{
			events.add("prack timeout");
		}

		public SecurityTriad getSecurityTriad(String realm)
		{
			// Returns alice / alice-pw for any realm; the challenge test checks only that the user
			// name reaches the callee.
			return new SecurityTriad(realm, "alice", "alice-pw");
		}

		public void provisionalResponse(Dialog d, SipResponse response, TransportInfo ti)
		{
			if (response.getStatusCode() != 100) // a proxy's 100 Trying is not recorded
				events.add("provisional " + response.getStatusCode());
			try
			{
				// as Session does: PRACK for a reliable provisional response
				if (PrackUtil.hasRequire100rel(response) && !PrackUtil.doesPrackSend(d, response))
					d.createClientTransaction(PrackUtil.buildPRACK(response), requests, null);
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void okResponse(Dialog d, SipResponse response, TransportInfo ti)
		{
			events.add("ok " + response.getStatusCode());
			try
			{
				// The ACK goes out from inside the callback; the callee records it as "ack".
				d.sendACK(null, null);
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void ack(Dialog d, SipRequest ack, TransportInfo ti)
		{
			events.add("ack");
		}

		public void incomingMessage(Dialog d, SipMessage msg, TransportInfo ti)
		{
			events.add("message");
		}

		public void reinviteRequest(Dialog d, boolean isReinvite, SipRequest msg, TransportInfo ti)
		{
			events.add(isReinvite ? "reinvite request" : "update request");
			try
			{
				SipResponse ok = SipUtil.createResponse(msg, 200);
				ok.setBody(SDP, "application/sdp");
				// A re-INVITE is answered through sendReinviteResponse and an UPDATE through
				// sendUpdateResponse, each with the same SDP.
				if (isReinvite)
					d.sendReinviteResponse(ok);
				else
					d.sendUpdateResponse(ok);
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void reinviteProvisionalResponse(Dialog d, boolean isReinvite, SipResponse msg, TransportInfo ti)
		{
		}

		public void reinviteOkResponse(Dialog d, boolean isReinvite, SipResponse msg, TransportInfo ti)
		{
			events.add("reinvite ok");
			try
			{
				d.sendReinviteACK(null, null);
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void reinviteAck(Dialog d, SipRequest msg, TransportInfo ti)
		{
			events.add("reinvite ack");
		}

		public void reinviteFail(Dialog d, boolean isReinvite, ReinviteFail reason, SipMessage msg, TransportInfo ti)
		{
			events.add("reinvite fail " + reason);
		}

		public void terminated(Dialog d, DialogSubstate cause, SipMessage msg, TransportInfo ti)
		{
			events.add("terminated " + cause);
		}

		public void referOkResponse(Dialog d, String method, SipResponse response, TransportInfo ti)
		{
			events.add("refer ok " + response.getStatusCode());
		}

		public void referFailResponse(Dialog d, String method, SipResponse response, TransportInfo ti)
		{
			events.add("refer fail");
		}

		public void referIncomingNotify(Dialog d, String event, ServerTransaction st)
		{
			events.add("notify " + st.getInitialRequest().getBodyAsString());
			try
			{
				st.sendResponse(SipUtil.createResponse(st.getInitialRequest(), 200));
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void referIncomingTransaction(Dialog d, String method, ServerTransaction st)
		{
			// Records the user part of Refer-To, for example "refer carol".
			events.add("refer " + st.getInitialRequest().getReferTo(true).getNameAddress().getAddress().getUserName());
			try
			{
				st.sendResponse(SipUtil.createResponse(st.getInitialRequest(), 202));
				// After the 202, a NOTIFY with the body "SIP/2.0 100 Trying" is sent at once; the
				// caller records it as "notify SIP/2.0 100 Trying".
				d.sendNotify(null, "active", "SIP/2.0 100 Trying");
			}
			catch (Exception e)
			{
				events.add("error " + e);
			}
		}

		public void referStopToSendNotify(Dialog d, String method, String reason, SipMessage notify, TransportInfo ti)
		{
			events.add("stop notify " + reason);
		}
	}

	/**
	 * New parties for each test; setUp routes INVITEs on B to callee.
	 */
	Party caller = new Party();
	Party callee = new Party();

	@Before
	public void setUp() throws Exception
	{
		StackFixture.start();
		StackFixture.serve("INVITE", callee);
	}

	private Dialog call() throws Exception
	{
		SipRequest invite = StackFixture.request("INVITE", "bob", Transport.UDP, StackFixture.portB);
		invite.setBody(SDP, "application/sdp");
		Dialog d = Dialog.createClientDialog(invite, StackFixture.ti(Transport.UDP, StackFixture.portA, StackFixture.portB),
				caller, caller, false);
		d.setClientReferCallbacks(caller);
		d.setClientAuthenticationCallbacks(caller);
		// Stored so that a test holding no Dialog reference, such as the challenge test, can close
		// the call through caller.dialog.
		caller.dialog = d;
		d.startClientDialog();
		return d;
	}

	@Test
	public void inviteRingingOkAckReinviteReferBye() throws Exception
	{
		Dialog d = call();
		assertEquals("invite", callee.next());
		assertEquals("ok 200", caller.nextFinal());
		assertEquals("ack", callee.next());
		assertEquals(DialogState.OPEN, d.getState());
		assertEquals(DialogState.OPEN, callee.dialog.getState());

		// The re-INVITE reuses the same SDP; the callee answers 200 and the caller ACKs it from
		// reinviteOkResponse.
		d.sendReinviteRequest(SDP, "application/sdp", true);
		assertEquals("reinvite request", callee.next());
		assertEquals("reinvite ok", caller.next());
		assertEquals("reinvite ack", callee.next());

		SipRequest refer = new SipRequest();
		refer.setMethod("REFER");
		ReferTo referTo = new ReferTo();
		referTo.setNameAddress(new com.oblezo.sip.stack.message.NameAddress(new SipURL("sip:carol@127.0.0.1")));
		refer.setReferTo(referTo);
		d.createReferClientTransaction(refer, true);
		assertEquals("refer carol", callee.next());
		String e1 = caller.next();
		String e2 = caller.next();
		// The 202 and the NOTIFY can arrive in either order, so both are sorted into a TreeSet
		// before the comparison.
		assertEquals("[notify SIP/2.0 100 Trying, refer ok 202]", new java.util.TreeSet<String>(java.util.Arrays.asList(e1, e2)).toString());

		d.close(true);
		assertEquals("terminated SEND_BYE", caller.next());
		assertEquals("terminated RECEIVE_BYE", callee.next());
	}

	@Test
	public void cancelOfUnansweredInvite() throws Exception
	{
		callee.answer = false;
		Dialog d = call();
		assertEquals("invite", callee.next());
		assertEquals("provisional 180", caller.next());
		// close(true) on a dialog that has no final response yet leads both sides to report
		// CANCELED, not a BYE.
		d.close(true);
		assertEquals("terminated CANCELED", callee.next());
		assertEquals("terminated CANCELED", caller.next());
		assertEquals(DialogState.TERMINATED, d.getState());
	}

	@Test
	public void reliableRingingWithPrackThenUpdate() throws Exception
	{
		callee.reliable = true;
		Dialog d = call();
		assertEquals("invite", callee.next());
		assertEquals("provisional 180", caller.next());
		assertEquals("prack", callee.next());
		// This is the 200 of the PRACK, read from caller.requests; only after it does the INVITE's
		// 200 reach the caller.
		assertEquals("response 200", caller.requests.next()); // of the PRACK
		assertEquals("ok 200", caller.next());
		assertEquals("ack", callee.next());

		SipRequest update = new SipRequest();
		update.setMethod("UPDATE");
		update.setBody(SDP, "application/sdp");
		// The UPDATE's response goes to caller.requests and not to the dialog callbacks.
		d.createClientTransaction(update, caller.requests, null);
		assertEquals("update request", callee.next());
		assertEquals("response 200", caller.requests.next());
		d.close(true);
		assertEquals("terminated RECEIVE_BYE", callee.next());
	}

	@Test
	public void challengedInviteIsRepeatedWithCredentials() throws Exception
	{
		callee.challengeRealm = "test.realm";
		call();
		assertEquals("challenge", callee.next());
		assertEquals("invite with alice", callee.next());
		assertEquals("ok 200", caller.nextFinal());
		assertEquals("ack", callee.next());
		caller.dialog.close(true);
		assertEquals("terminated RECEIVE_BYE", callee.next());
	}

	@Test
	public void sessionTimerRefreshedByReinvite() throws Exception
	{
		Dialog.setDefaultSupportedSessionTimer(true);
		// A 12 s interval keeps the refresh short enough to fall inside the 30 s wait of next().
		Dialog.setDefaultPreferredSessionExpires(12);
		try
		{
			Dialog d = call();
			assertEquals("invite", callee.next());
			assertEquals("ok 200", caller.nextFinal());
			assertEquals("ack", callee.next());
			// the caller (refresher) sends a re-INVITE at half the 12 s interval, 2 s before the callee's expiry (at 8 s)
			assertEquals("reinvite request", callee.next());
			assertEquals("reinvite ok", caller.next());
			assertEquals("reinvite ack", callee.next());
			d.close(true);
			assertEquals("terminated RECEIVE_BYE", callee.next());
		}
		finally
		{
			// These setters change defaults for every later dialog, so they are reset in finally
			// to false and 600 even when an assertion fails.
			Dialog.setDefaultSupportedSessionTimer(false);
			Dialog.setDefaultPreferredSessionExpires(600);
		}
	}
}
