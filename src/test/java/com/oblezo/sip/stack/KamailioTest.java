/*
 * Runs the stack against a local kamailio that is started once for the class. register() sends a
 * REGISTER, expects a 401, and sends the request again with CSeq 2 and digest credentials built
 * from that challenge, returning the final 200. The test registers alice on listen point A and bob
 * on B. It then sends an INVITE from A addressed to bob at the proxy's domain and port, so the
 * proxy has to reach B through bob's registration. The callee Party from SipDialogTest answers,
 * and the call ends with a BYE.
 */
package com.oblezo.sip.stack;

import android.app.Application;

import static org.junit.Assert.assertEquals;

import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Kamailio;

/**
 * The stack against kamailio: REGISTER answered 401 and repeated with digest credentials,
 * then a call alice (A) -> bob (B) through the proxy (Record-Route) and its BYE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KamailioTest
{
	@AfterClass
	public static void stopStack() throws Exception
	{
		StackFixture.stop();
	}

	static Kamailio kamailio;

	@BeforeClass
	public static void startKamailio() throws Exception
	{
		kamailio = new Kamailio();
		kamailio.start();
	}

	@AfterClass
	public static void stopKamailio() throws Exception
	{
		kamailio.stop();
	}

	/**
	 * One REGISTER is built and used twice: the first transaction gets a clone, and the original r
	 * is then changed to CSeq 2 with credentials for the second attempt. Both transactions report
	 * to the same Recorder, so events arrive in order; next() returns null after 30 s, which fails
	 * the assertEquals.
	 */
	private SipResponse register(String user, String password, int localPort) throws Exception
	{
		Recorder rec = new Recorder();
		TransportInfo ti = StackFixture.ti(Transport.UDP, localPort, kamailio.port());
		SipURL aor = new SipURL("sip:" + user + "@" + Kamailio.DOMAIN);
		SipRequest r = new SipRequest();
		r.setMethod("REGISTER");
		r.setRequestURL(new SipURL("sip:" + Kamailio.DOMAIN + ":" + kamailio.port()));
		From from = new From(aor);
		from.setTag("reg-" + user);
		r.setFrom(from);
		r.setTo(new To(aor));
		// System.nanoTime makes the Call-ID differ on every run.
		r.setCallId("reg-" + user + "-" + System.nanoTime());
		r.setCSeq(new CSeq(1, "REGISTER"));
		r.setContact(TransportManager.getLocalContact(ti, user));
		r.setExpires(new Expires(60));
		SipRequest first = (SipRequest) r.clone();
		ClientTransaction.create(first, ti, rec, true, null);
		assertEquals("response 401", rec.next());
		// Recorder.response queues the response before its event, so take() returns at once here.
		SipResponse challenge = rec.responses.take();
		r.setCSeq(new CSeq(2, "REGISTER"));
		// The credential is built from r after its CSeq change, using the challenge parsed out of
		// the 401.
		r.addHeader(new Authorization(new DigestCredential(r, SipUtil.getDigestChallenge(challenge), user, password)), true);
		ClientTransaction.create(r, StackFixture.ti(Transport.UDP, localPort, kamailio.port()), rec, true, null);
		assertEquals("response 200", rec.next());
		return rec.responses.take();
	}

	@Test
	public void registerWithCredentialsThenCallThroughProxy() throws Exception
	{
		StackFixture.start();
		SipResponse ok = register(Kamailio.ALICE, Kamailio.ALICE_PASSWORD, StackFixture.portA);
		// The Contact returned in the 200 must carry port A, showing that the binding stored for
		// alice points at her listen point.
		Contact contact = ok.getContact(true);
		assertEquals(StackFixture.portA, contact.getNameAddress().getAddress().getPort());
		register(Kamailio.BOB, Kamailio.BOB_PASSWORD, StackFixture.portB);

		SipDialogTest.Party caller = new SipDialogTest.Party();
		SipDialogTest.Party callee = new SipDialogTest.Party();
		// B's listen point hands incoming INVITEs to callee, which creates the server dialog and
		// sends 180, then 200.
		StackFixture.serve("INVITE", callee);
		SipRequest invite = StackFixture.request("INVITE", Kamailio.BOB, Transport.UDP, kamailio.port());
		// The Request-URI is replaced so the INVITE names bob in the proxy's domain at the proxy's
		// port; the TransportInfo below sends it from A to the proxy, not to B.
		invite.setRequestURL(new SipURL("sip:" + Kamailio.BOB + "@" + Kamailio.DOMAIN + ":" + kamailio.port()));
		Dialog d = Dialog.createClientDialog(invite, StackFixture.ti(Transport.UDP, StackFixture.portA, kamailio.port()),
				caller, caller, false);
		d.startClientDialog();
		assertEquals("invite", callee.next());
		// nextFinal skips one late 180, since over UDP it can arrive after the 200.
		assertEquals("ok 200", caller.nextFinal());
		assertEquals("ack", callee.next());
		// close(true) on the established dialog sends the BYE; each side reports termination with
		// the cause seen from its end.
		d.close(true);
		assertEquals("terminated SEND_BYE", caller.nextFinal()); // kamailio may pass the 180 on after the 200
		assertEquals("terminated RECEIVE_BYE", callee.next());
	}
}
