/*
 * Integration tests of the SIP phone engine against a kamailio started once per class. This JVM's
 * Phone singleton is alice, and a FarEndPhone child process registered as bob is the far end.
 * Every Phone callback is pushed as an Object[] into the shared events queue, with the event name
 * first; await discards events until the named one arrives. Tests that need a SUBSCRIBE server
 * instead point alice's account at an in-process Notifier, which answers SUBSCRIBE and sends
 * NOTIFY over raw UDP. Each test creates alice's account again with updateAccount and then uses
 * the first account in the list.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import testsupport.Kamailio;

/**
 * The phone engine's SIP jobs: alice is this JVM's Phone, bob the far end (a second Phone in a
 * child JVM), both registered at kamailio on 127.0.0.1.
 */
public class PhoneTest {

    private static Kamailio kamailio;
    private static FarEndPhone bob;
    private static Phone phone;
    /**
     * Filled from Phone threads and drained by the test thread; element 0 is the event name, and
     * the rest follow Recorder's layout.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    /**
     * Order matters: kamailio must run before bob registers, and bob's start blocks until his
     * login succeeds. The Phone is then configured before init.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        kamailio = new Kamailio();
        kamailio.start();
        bob = new FarEndPhone();
        bob.start(kamailio.port(), Kamailio.BOB, Kamailio.BOB_PASSWORD);

        phone = Phone.instance();
        phone.setPhoneListener(new Recorder());
        phone.addSupportedAudioCodec(new SupportedCodec("PCMU/8000", 0));
        phone.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000", 101));
        phone.setIncomingMessageCallback(new IncomingMessageCallback() {
            public void incomingMessage(Account account, SipMessage message) {
                events.add(new Object[] {"message", message.getBodyAsString()});
            }
        });
        phone.setMWICallback(new MWICallback() {
            public void mwiNotification(Account account, MWIParser mwi) {
                events.add(new Object[] {"mwi", mwi});
            }
        });
        // The resolver is set before init.
        TransportManager.setResolver(new SipDnsResolver());
        phone.setTransferCallbacks(new TransferCallbacks() {
            public void transferSuccessCallback(Session session, SipRequest notify) {
                events.add(new Object[] {"transferred", session});
            }
            public void transferFailedCallback(Session session, int statusCode, boolean timeout, SipMessage notify) {
                events.add(new Object[] {"transferFailed", session, statusCode});
            }
            public void transferProgressCallback(Session session, int statusCode, boolean timeout, SipMessage notify) {
            }
            public void transferIncomingREFERCallback(Session session, String referTo, String referredBy,
                    java.util.Map<String, java.util.List<com.oblezo.sip.stack.message.SipHeader>> replacesParams, SipRequest refer) {
            }
        });
        phone.init();
        // Listens on Kamailio.HOST with a port picked by the system.
        phone.setListenPoint(InetAddress.getByName(Kamailio.HOST), 0, Transport.UDP);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Each step is null-checked so teardown still works when startup failed partway.
        if (bob != null) bob.stop();
        if (phone != null) {
            phone.clearAllSessions();
            phone.setListenPoint(null, 0, null);
        }
        if (kamailio != null) kamailio.stop();
    }

    @After
    public void clear() {
        // Hangs up every session on a copy of the list, then drops leftover events so they cannot
        // satisfy the next test's await. Bob's parked events are not cleared.
        for (Session s : new java.util.ArrayList<Session>(phone.getSessions())) s.hangup();
        events.clear();
    }

    /** The next event named name within 30 s. */
    private static Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (e != null && e[0].equals(name)) return e;
        }
        throw new AssertionError("no " + name + " within 30 s");
    }

    /** The accounts' domain: kamailio's address with its port (kamailio's alias). */
    private static String domain() {
        // Kamailio.DOMAIN followed by ":" and the port kamailio listens on.
        return Kamailio.DOMAIN + ":" + kamailio.port();
    }

    private static Account login(String password) throws Exception {
        // Alice's user and auth name, display name "Alice", kamailio as domain and outbound proxy
        // over UDP. The state comes later as a "login" event, so callers must await it.
        Phone.updateAccount(Kamailio.ALICE, Kamailio.ALICE, password, "Alice", domain(), false,
                Transport.UDP, Kamailio.HOST, kamailio.port());
        Account account = phone.getAccounts().get(0);
        phone.accountLogin(account);
        return account;
    }

    private static Session callBob(Account alice) throws Exception {
        Session session = phone.makeCall(alice, Kamailio.BOB);
        // Bob reports the caller's user part, so the line must be exactly "incoming alice".
        assertEquals("incoming alice", bob.await("incoming", 30));
        bob.send("answer");
        Object[] e;
        // Skips "state" events of other sessions and other states until this session's dialog is
        // OPEN.
        do {
            e = await("state");
        } while (e[1] != session || e[2] != DialogState.OPEN);
        // Media negotiation may finish after OPEN, so "rtp" events are consumed until audio codecs
        // are in use.
        while (session.getUsingAudioCodecs(true).isEmpty())
            await("rtp");
        return session;
    }

    @Test
    public void registersWithDigestAuthAndUnregisters() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        Object[] e = await("login");
        // e[2] is the new login state: 1 after registering, 0 after logging out.
        assertEquals(1, e[2]);
        assertEquals(1, alice.getState());

        phone.accountLogout(alice, true);
        e = await("login");
        assertEquals(0, e[2]);
    }

    @Test
    public void wrongPasswordIsReportedThroughLoginStateChanged() throws Exception {
        Account alice = login("wrong");
        Object[] e = await("login");
        // A wrong password ends in state 0, and e[4] carries the SIP response that caused it.
        assertEquals(0, e[2]);
        assertNotNull(e[4]);
        assertEquals(0, alice.getState());
    }

    @Test
    public void callIsAnsweredByFarEndAndHungUp() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        Session session = callBob(alice);
        // PCMU is the only audio codec either side offers.
        assertEquals("PCMU", session.getUsingAudioCodecs(true).get(0).getMime());
        bob.await("state OPEN", 30);

        session.hangup();
        // Both sides must report the end of the call.
        bob.await("terminated", 30);
        await("terminated");
    }

    @Test
    public void incomingCallIsAcceptedAndFarEndHangsUp() throws Exception {
        login(Kamailio.ALICE_PASSWORD);
        await("login");
        bob.send("call alice");
        Session session = (Session) await("incoming")[1];
        session.ringing();
        // The 180 sent by session.ringing() reaches bob as "progress 180".
        bob.await("progress 180", 30);
        session.accept();
        bob.await("state OPEN", 30);

        bob.send("hangup");
        await("terminated");
        // An incoming call that was accepted counts as RECEIVED.
        assertEquals(MiniphoneUtils.CallType.RECEIVED, MiniphoneUtils.getTerminatedCallType(session));
    }

    @Test
    public void incomingCallIsRejectedWithCode() throws Exception {
        login(Kamailio.ALICE_PASSWORD);
        await("login");
        bob.send("call alice");
        Session session = (Session) await("incoming")[1];
        session.reject(603);
        bob.await("terminated", 30);
        // An incoming call rejected with 603 counts as MISSED.
        assertEquals(MiniphoneUtils.CallType.MISSED, MiniphoneUtils.getTerminatedCallType(session));
    }

    @Test
    public void holdAndResumeReinviteTheFarEnd() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        Session session = callBob(alice);

        session.hold(true);
        // On hold, the audio codec list becomes empty; the re-INVITE result is then confirmed.
        while (!session.getUsingAudioCodecs(true).isEmpty())
            await("rtp");
        assertTrue(session.waitReinviteResult(30000));
        assertTrue(session.isHoldFlag());

        // resumed as soon as the hold is done, as a second press of the hold button does
        session.hold(false);
        while (session.getUsingAudioCodecs(true).isEmpty())
            await("rtp");
        assertTrue(session.waitReinviteResult(30000));
        assertEquals(false, session.isHoldFlag());
        assertEquals("PCMU", session.getUsingAudioCodecs(true).get(0).getMime());
    }

    @Test
    public void blindTransferMakesTheFarEndCallTheTarget() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        Session session = callBob(alice);

        // alice refers bob to alice herself: bob's Phone calls her and reports the result back
        phone.blindTransfer(session, Kamailio.ALICE);
        assertTrue(bob.await("refer ", 30).contains("alice@"));
        Session transferred = (Session) await("incoming")[1];
        transferred.accept();
        assertEquals(session, await("transferred")[1]);
    }

    @Test
    public void stunMappedRtpAddressComesFromTheProjectsStunServer() throws Exception {
        java.net.InetSocketAddress stunAddress;
        // Opens and closes a socket only to learn a free UDP port on Kamailio.HOST for the STUN
        // server.
        try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0, InetAddress.getByName(Kamailio.HOST))) {
            stunAddress = new java.net.InetSocketAddress(Kamailio.HOST, probe.getLocalPort());
        }
        com.oblezo.stun.agent.STUNServer stun = new com.oblezo.stun.agent.STUNServer(stunAddress);
        stun.setDaemon(true);
        stun.start();
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        alice.setStunServer(stunAddress, 2000);

        Session session = callBob(alice);
        // Everything is on loopback with no address translation, so the mapped address must equal
        // the host and local RTP port.
        assertEquals(new java.net.InetSocketAddress(Kamailio.HOST, session.getLocalRtpPort(true)), session.getMappedRtpAddress(true));
    }

    @Test
    public void rcsOptionsOfTheFarEndAnswerWithItsCapabilityTags() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        com.oblezo.miniphone.rcs.RcsContact contact = new com.oblezo.miniphone.rcs.RcsContact(Kamailio.BOB, null);
        contact.updateCapability(alice, new com.oblezo.miniphone.rcs.RcsCapabilityCallbacks() {
            public void capabilityUpdateDone(com.oblezo.miniphone.rcs.RcsContact c) {
                events.add(new Object[] {"rcs", c});
            }
            public void capabilityUpdateFailed(com.oblezo.miniphone.rcs.RcsContact c, int statusCode) {
                events.add(new Object[] {"rcsFailed", c, statusCode});
            }
        });
        // Waits for the capability query to succeed; a failure produces "rcsFailed", which this
        // await skips until its deadline.
        await("rcs");
        // Both tags are the ones the far end adds to its account at startup.
        assertTrue(contact.getCapabilites().toString(), contact.getCapabilites().contains(com.oblezo.miniphone.rcs.RcsCapability.TAG_OMA_IM));
        assertTrue(contact.getCapabilites().contains(com.oblezo.miniphone.rcs.RcsCapability.TAG_3GPP_IMAGE_SHARE));
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        final BlockingQueue<Integer> status = new LinkedBlockingQueue<Integer>();
        phone.sendMessage(alice, Kamailio.BOB, "hello bob".getBytes(StandardCharsets.UTF_8), "text/plain", null,
                new MessageClient.MessageClientCallback() {
                    public void messageResponse(int statusCode, Object userData, SipResponse msg) {
                        status.add(statusCode);
                    }
                });
        assertEquals("message hello bob", bob.await("message", 30));
        // Besides bob receiving the text, the sender's callback must report 200.
        assertEquals(Integer.valueOf(200), status.poll(30, TimeUnit.SECONDS));

        bob.send("message alice hi alice");
        // Bob's command "message alice hi alice" sends "hi alice" as the body.
        assertEquals("hi alice", await("message")[1]);
    }

    @Test
    public void unsolicitedMessageSummaryReachesMwiCallback() throws Exception {
        login(Kamailio.ALICE_PASSWORD);
        await("login");
        // The far end turns this into a message-summary NOTIFY with "Voice-Message: 2/1", which
        // must give 2 new and 1 old.
        bob.send("mwi alice 2 1");
        MWIParser mwi = (MWIParser) await("mwi")[1];
        assertTrue(mwi.hasMsgWaiting());
        assertEquals(2, mwi.getNewVoiceMsgCount());
        assertEquals(1, mwi.getOldVoiceMsgCount());
    }

    @Test
    public void presenceIsSubscribedAndNotifiedBothWays() throws Exception {
        Account alice = login(Kamailio.ALICE_PASSWORD);
        await("login");
        // Installs callbacks only for this test; presenceDeinit in finally removes the presence
        // state before later tests.
        phone.presenceInit(new PresenceCallbacks() {
            public boolean serverSubscriptionAdded(Account a, String userId) {
                events.add(new Object[] {"watcher", userId});
                return true;
            }
            public void serverSubscriptionUpdated(Account a, String userId) {
            }
            public void serverSubscriptionRemoved(Account a, String userId, SrvSubsRemovedReason reason) {
            }
            public void presenceReceived(Account a, String userId, PresenceStatus status) {
                events.add(new Object[] {"presence", userId, status});
            }
        });
        try {
            // A full address with kamailio's domain and port.
            phone.addPresenceClient(alice, Kamailio.BOB + "@" + domain());
            assertTrue(bob.await("watcher", 30).startsWith("watcher alice@"));
            Object[] e = await("presence");
            // The first presence received from bob, before he sends any command, must read "open".
            assertEquals("open", e[2].toString());

            bob.send("presence closed");
            e = await("presence");
            assertEquals("closed", e[2].toString());
        } finally {
            phone.presenceDeinit(false);
        }
    }

    @Test
    public void subscribeMWISubscribesToTheMailboxAndItsNotifyReachesMwiCallback() throws Exception {
        // An MWI notifier whose NOTIFY reports 3 new and 0 old voice messages.
        Notifier voicemail = new Notifier("application/simple-message-summary", "Messages-Waiting: yes\r\nVoice-Message: 3/0\r\n");
        try {
            Account alice = voicemail.account();
            // subscribeMWI must return 0; the SUBSCRIBE is captured by the notifier.
            assertEquals(0, phone.subscribeMWI(alice, 60));
            String subscribe = voicemail.subscribes.poll(30, TimeUnit.SECONDS);
            assertNotNull(subscribe);
            assertTrue(subscribe, subscribe.startsWith("SUBSCRIBE sip:alice@"));
            // The Event header may come in its compact form "o".
            assertEquals("message-summary", Notifier.header(subscribe, "Event", "o"));
            assertEquals("application/simple-message-summary", Notifier.header(subscribe, "Accept", null));
            MWIParser mwi = (MWIParser) await("mwi")[1];
            assertEquals(3, mwi.getNewVoiceMsgCount());
            phone.unsubscribeMWI(alice);
        } finally {
            voicemail.close();
        }
    }

    @Test
    public void subscriptionClientReportsSubscribedAndNotifyAndUnsubscribes() throws Exception {
        Notifier notifier = new Notifier("application/dialog-info+xml", "<dialog-info/>");
        try {
            Account alice = notifier.account();
            phone.subscribe(alice, "dialog", 60, new SubscriptionCallbacks() {
                public void subscriptionChanged(SubscriptionClient client, boolean subscribed, Reason reason) {
                    // e[1] is whether the subscription is active, e[2] the reason.
                    events.add(new Object[] {"subscription", subscribed, reason});
                }
                public void incomingNOTIFY(SubscriptionClient client, SipRequest notify) {
                    events.add(new Object[] {"notify", notify.getBodyAsString()});
                }
            });
            // The SUBSCRIBE's 200 and the NOTIFY are handled on parser threads of their own, so
            // either callback may come first.
            java.util.Map<Object, Object[]> got = new java.util.HashMap<Object, Object[]>();
            // Keeps the first event of each name until both names are present; any other event
            // waits 30 s at most.
            while (!got.containsKey("subscription") || !got.containsKey("notify")) {
                Object[] e = events.poll(30, TimeUnit.SECONDS);
                assertNotNull("no subscription and notify within 30 s", e);
                got.putIfAbsent(e[0], e);
            }
            assertEquals(true, got.get("subscription")[1]);
            assertEquals(SubscriptionCallbacks.Reason.SUBSCRIBE_OK, got.get("subscription")[2]);
            assertEquals("<dialog-info/>", got.get("notify")[1]);

            phone.unsubscribe(alice, "dialog");
            // The first poll takes the original SUBSCRIBE still in the queue; the second must be
            // the unsubscribe, which carries Expires 0.
            notifier.subscribes.poll(30, TimeUnit.SECONDS);
            String unsubscribe = notifier.subscribes.poll(30, TimeUnit.SECONDS);
            assertNotNull(unsubscribe);
            assertEquals("0", Notifier.header(unsubscribe, "Expires", null));
        } finally {
            notifier.close();
        }
    }

    /**
     * A small notifier (the SUBSCRIBE side of a voicemail or presence server) on a UDP socket at
     * 127.0.0.1: each SUBSCRIBE gets 200 OK and, unless it unsubscribes, a NOTIFY in its dialog with body.
     */
    static class Notifier implements Runnable {
        /**
         * Bound to Kamailio.HOST on a port picked by the system; closing it ends the notifier
         * thread.
         */
        final java.net.DatagramSocket socket;
        /**
         * Every SUBSCRIBE received, unsubscribes included, in arrival order.
         */
        final BlockingQueue<String> subscribes = new LinkedBlockingQueue<String>();
        private final String contentType, body;
        /**
         * The CSeq of the last NOTIFY sent; it grows with every send, retransmissions included.
         */
        private int cseq;
        /** The NOTIFY sent until its 200 comes (a NOTIFY that overtakes the SUBSCRIBE's 200 is refused). */
        private String pending;
        /**
         * Where pending goes: the sender of the SUBSCRIBE that caused it.
         */
        private java.net.SocketAddress pendingTo;

        Notifier(String contentType, String body) throws Exception {
            this.contentType = contentType;
            this.body = body;
            socket = new java.net.DatagramSocket(0, InetAddress.getByName(Kamailio.HOST));
            // The 500 ms receive timeout paces retransmission of an unanswered NOTIFY.
            socket.setSoTimeout(500);
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        /** alice's account with this notifier as its domain and proxy (not registered). */
        Account account() throws Exception {
            // Domain and proxy are both this socket, so no kamailio is involved. The account is
            // never logged in.
            String host = Kamailio.HOST + ":" + socket.getLocalPort();
            Phone.updateAccount(Kamailio.ALICE, Kamailio.ALICE, Kamailio.ALICE_PASSWORD, "Alice", host, false,
                    Transport.UDP, Kamailio.HOST, socket.getLocalPort());
            return phone.getAccounts().get(0);
        }

        void close() {
            socket.close();
        }

        /**
         * Returns the value of the first line whose name matches name or compact, ignoring case,
         * or null if none matches. For example "Expires: 0" gives "0". A null compact never
         * matches. Body lines are scanned too.
         */
        static String header(String message, String name, String compact) {
            for (String line : message.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String n = line.substring(0, colon).trim();
                    if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact))
                        return line.substring(colon + 1).trim();
                }
            }
            return null;
        }

        public void run() {
            // 64 KiB holds any UDP datagram.
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                    } catch (java.net.SocketTimeoutException timeout) {
                        // If no 200 has come for the pending NOTIFY, it is sent again every
                        // timeout with a higher CSeq and, because @CSEQ@ also appears in the
                        // branch, a new Via branch.
                        if (pending != null)
                            send(pending.replace("@CSEQ@", String.valueOf(++cseq)), pendingTo);
                        continue;
                    }
                    String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // A 200 whose CSeq method is NOTIFY stops retransmission.
                    if (m.startsWith("SIP/2.0 200") && m.contains(" NOTIFY\r\n"))
                        pending = null;
                    // Only SUBSCRIBE requests are answered; all other traffic is ignored.
                    if (!m.startsWith("SUBSCRIBE "))
                        continue;
                    StringBuilder vias = new StringBuilder();
                    // Copies every Via line, full or compact, in order, so the response follows
                    // the request's path back.
                    for (String line : m.split("\r\n"))
                        if (line.regionMatches(true, 0, "Via:", 0, 4) || line.regionMatches(true, 0, "v:", 0, 2))
                            vias.append(line).append("\r\n");
                    String from = header(m, "From", "f"), to = header(m, "To", "t"), callId = header(m, "Call-ID", "i");
                    // A To tag is added if missing, which sets up the subscription dialog; later
                    // SUBSCRIBEs that carry the tag keep it.
                    if (!to.contains(";tag="))
                        to = to + ";tag=ntf" + socket.getLocalPort();
                    String expires = header(m, "Expires", null);
                    String contact = "<sip:notifier@" + Kamailio.HOST + ":" + socket.getLocalPort() + ">";
                    // The 200 echoes the request's Expires, so an unsubscribe is answered with
                    // "Expires: 0".
                    send("SIP/2.0 200 OK\r\n" + vias + "From: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId
                            + "\r\nCSeq: " + header(m, "CSeq", null) + "\r\nContact: " + contact + "\r\nExpires: " + expires
                            + "\r\nContent-Length: 0\r\n\r\n", p.getSocketAddress());
                    subscribes.add(m);
                    // Expires 0 is an unsubscribe and gets no NOTIFY; a NOTIFY still pending keeps
                    // being resent.
                    if ("0".equals(expires))
                        continue;
                    // Keeps only the URI inside the angle brackets, so "<sip:a@h:p>;x=1" gives
                    // "sip:a@h:p".
                    String target = header(m, "Contact", "m").replaceAll(".*<([^>]*)>.*", "$1");
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    // From and To are swapped relative to the SUBSCRIBE, as the notifier sends the
                    // request. The @CSEQ@ placeholder is filled anew on every send.
                    pending = "NOTIFY " + target + " SIP/2.0\r\nVia: SIP/2.0/UDP " + Kamailio.HOST + ":" + socket.getLocalPort()
                            + ";branch=z9hG4bKntf@CSEQ@\r\nMax-Forwards: 70\r\nFrom: " + to + "\r\nTo: " + from
                            + "\r\nCall-ID: " + callId + "\r\nCSeq: @CSEQ@ NOTIFY\r\nContact: " + contact
                            + "\r\nEvent: " + header(m, "Event", "o") + "\r\nSubscription-State: active;expires=" + expires
                            + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + b.length + "\r\n\r\n" + body;
                    pendingTo = p.getSocketAddress();
                    send(pending.replace("@CSEQ@", String.valueOf(++cseq)), pendingTo);
                }
            } catch (java.io.IOException e) {
                // closed
            }
        }

        private void send(String message, java.net.SocketAddress to) throws java.io.IOException {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new java.net.DatagramPacket(b, b.length, to));
        }
    }

    /**
     * Turns Phone callbacks into events: "login" is [name, account, newState, reason, response],
     * "state" is [name, session, newState], and "incoming" carries the session and the session it
     * replaces.
     */
    static class Recorder implements PhoneListener {
        public void incomingSession(Session session, Session retrySession) {
            events.add(new Object[] {"incoming", session, retrySession});
        }
        public void loginInProgress(Account account) {
        }
        public void loginStateChanged(Account account, int newState, int prvState, int reason, SipResponse sipResponse) {
            events.add(new Object[] {"login", account, newState, reason, sipResponse});
        }
        public void terminated(Session session, int reason, SipMessage sipMessage) {
            events.add(new Object[] {"terminated", session, reason});
        }
        public void changedRTP(Session session, int sdpNegotiation, boolean isInitialInvite) {
            events.add(new Object[] {"rtp", session, sdpNegotiation});
        }
        public void sessionStateChanged(Session session, DialogState prevState, DialogState newState) {
            events.add(new Object[] {"state", session, newState});
        }
        public void incomingPRACK(Session session, SipRequest prack, SipResponse response) {
        }
        public void callProgress(Session session, int statusCode, SipResponse response) {
            events.add(new Object[] {"progress", session, statusCode});
        }
        public void reinviteFail(Session session, boolean isReinvite, int failReason, SipResponse response) {
            events.add(new Object[] {"reinviteFail", session, failReason});
        }
        public void incomingReinvite(Session session, boolean needResp) {
            events.add(new Object[] {"reinvite", session});
        }
        public int redirectConfirmation(Session session, String[] proposedTargets) {
            // Returns -1 for every redirect, as the far end does.
            return -1;
        }
    }
}
