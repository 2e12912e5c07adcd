/*
 * Runs real SIP calls between the phone under test, registered as alice on a local kamailio, and
 * scripted far ends such as bob and carol, and checks the voice engine's channels through
 * AcmveApi. kamailio and bob are started once and shared by every test, so stopPhone hangs up all
 * calls before the next test. The audio service, its binding and the SIP registration are rebuilt
 * for each test. Far ends are driven by text commands through send and observed through await,
 * which returns the awaited event line. Most of the test's own waits poll for up to 30 s in 50 ms
 * steps and idle the Robolectric main looper each round, so work posted to the main thread gets to
 * run.
 */
package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.MediaRTPSessions;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.VideoChannel;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Kamailio;

/**
 * Calls through MVPhoneCommands as the call screens use it: the SIP session (kamailio, far end bob
 * in a child JVM) and its audio channel in the voice engine behind the bound AudioEngineService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MVPhoneCommandsTest {

    private static Kamailio kamailio;
    private static FarEndPhone bob;
    private ServiceController<AudioEngineService> engine;

    @BeforeClass
    public static void startServers() throws Exception {
        kamailio = new Kamailio();
        kamailio.start();
        bob = new FarEndPhone();
        bob.start(kamailio.port(), Kamailio.BOB, Kamailio.BOB_PASSWORD);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // The null checks let the teardown run even when startServers failed partway.
        if (bob != null) bob.stop();
        if (kamailio != null) kamailio.stop();
    }

    @Before
    public void startPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AndroidAdapter gets the plain application here; the three-call test later re-initialises
        // it with a wrapped context.
        AndroidAdapter.init(app, false);
        engine = Robolectric.buildService(AudioEngineService.class).create();
        // Binding to AudioEngineService is answered with this controller's own binder, so
        // startAudioService connects to the instance the test holds and destroys in stopPhone; the
        // idle delivers the connection callback.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
                engine.get().onBind(new Intent()));
        AudioEngineConnection.startAudioService();
        shadowOf(Looper.getMainLooper()).idle();

        // what the CMS login gives the app: a client configuration with its connection policy
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        cc.setCpl(DistributionEnums.ConnectionPolicy.ALL_NETWORKS);
        // LoginManager.clrw is static; the DTMF test later changes the send mode on this same
        // configuration object.
        LoginManager.clrw = new BCombinedLoginResultWrapper();
        LoginManager.clrw.setCc(cc);
        Prefs.setEnableApllicationOnModeChange(true);

        MVPhoneCommands.initPhone();
        CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
        MVPhoneCommands.setNet(Transport.UDP, InetAddress.getByName(Kamailio.HOST), InetAddress.getByName(Kamailio.HOST), null);
        // The account points at kamailio's host and port over UDP; registration starts with the
        // login below.
        MVPhoneCommands.updateAccount(Kamailio.ALICE, Kamailio.ALICE, Kamailio.ALICE_PASSWORD, "Alice",
                Kamailio.DOMAIN + ":" + kamailio.port(), Transport.UDP, Kamailio.HOST, kamailio.port());
        Phone.instance().login(MVPhoneCommands.getAccount(), true);
        // Waits up to 30 s for registration; every test starts from a registered alice or fails
        // here.
        long end = System.currentTimeMillis() + 30000;
        while (!MVPhoneCommands.isRegistered() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("registered", MVPhoneCommands.isRegistered());
    }

    @After
    public void stopPhone() throws Exception {
        // Ends any calls a test left behind so the shared bob starts the next test with none, then
        // idles the looper so the hangup's main-thread work runs before the engine service is
        // destroyed.
        MVPhoneCommands.hangupAll();
        shadowOf(Looper.getMainLooper()).idle();
        engine.destroy();
    }

    /** The session's audio channel, once the engine has it started with a remote address (else -1 after 30 s). */
    private static int audioChannel(Session session) throws InterruptedException {
        // Returns the channel of an audio RTP session once its number is not negative and the
        // engine reports a remote address with a host (result 0). Early in a call, getMedia can be
        // null or hold no such session, so the loop keeps polling.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            MediaRTPSessions media = (MediaRTPSessions) session.getMedia();
            if (media != null) {
                for (RTPSession rtp : media.getRTPSessionsList()) {
                    if (rtp instanceof AudioRTPSession && ((AudioRTPSession) rtp).channel >= 0) {
                        int channel = ((AudioRTPSession) rtp).channel;
                        AddressAC remote = new AddressAC();
                        if (AcmveApi.getRemoteAddress(channel, remote) == 0 && remote.getIPHost() != null)
                            return channel;
                    }
                }
            }
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void callStartsTheEngineChannelWithTheNegotiatedCodecAndHangsUp() throws Exception {
        assertTrue(MVPhoneCommands.call(Kamailio.BOB, Kamailio.BOB));
        // The far end reports the ring as "incoming alice", naming the caller.
        assertEquals("incoming alice", bob.await("incoming", 30));
        bob.send("answer");
        Session session = MVPhoneCommands.getActiveSession();
        int channel = audioChannel(session);
        assertTrue("engine channel started", channel >= 0);

        AddressAC remote = new AddressAC();
        AcmveApi.getRemoteAddress(channel, remote);
        assertEquals("127.0.0.2", remote.getIPHost());
        assertEquals(session.getUsingAudioCodecs(true).get(0).getRemotePort(), remote.getRTPPort());
        CodecAC codec = new CodecAC();
        AcmveApi.getSendAudioCodec(channel, codec);
        assertEquals(session.getUsingAudioCodecs(true).get(0).getMime(), codec.getCodecMIME());

        assertTrue(MVPhoneCommands.hangupCall(MVPhoneCommands.getSessionDialogId(session)));
        bob.await("terminated", 30);
    }

    @Test
    public void callToAnAddressWithoutHostFails() throws Exception {
        // A URI with nothing after @ has no host, so call must return false.
        assertFalse(MVPhoneCommands.call("bob@", "bob@"));
    }

    @Test
    public void incomingCallIsAcceptedAndAnotherRejectedWithCode() throws Exception {
        // bob's call reaches the phone as a session in INCOMING_RING, which waitIncoming returns.
        bob.send("call alice");
        String uid = waitIncoming();
        assertTrue(MVPhoneCommands.accept(uid));
        bob.await("state OPEN", 30);
        Session session = MVPhoneCommands.getSession(uid);
        int channel = audioChannel(session);
        assertTrue("engine channel started", channel >= 0);
        AddressAC remote = new AddressAC();
        AcmveApi.getRemoteAddress(channel, remote);
        assertEquals("127.0.0.2", remote.getIPHost());
        assertEquals(session.getUsingAudioCodecs(true).get(0).getRemotePort(), remote.getRTPPort());
        CodecAC codec = new CodecAC();
        AcmveApi.getSendAudioCodec(channel, codec);
        assertEquals(session.getUsingAudioCodecs(true).get(0).getMime(), codec.getCodecMIME());
        bob.send("hangup");
        bob.await("terminated", 30);

        bob.send("call alice");
        uid = waitIncoming();
        // 603 is SIP's Decline; bob then sees the call terminated.
        MVPhoneCommands.reject(uid, 603);
        bob.await("terminated", 30);
    }

    @Test
    public void holdAndResumeReinviteAndRestartTheEngineChannel() throws Exception {
        bob.send("call alice");
        String uid = waitIncoming();
        assertTrue(MVPhoneCommands.accept(uid));
        Session session = MVPhoneCommands.getSession(uid);
        assertTrue(audioChannel(session) >= 0);
        settled();

        assertTrue(MVPhoneCommands.hold(uid, true));
        // The hold reaches bob as an rtp event with an empty codec list.
        bob.await("rtp null []", 30);
        assertTrue(session.waitReinviteResult(30000));
        assertTrue(session.isHoldFlag());
        // the hold re-INVITE is done on this side once its answer (no audio) is applied
        long end = System.currentTimeMillis() + 30000;
        while (!session.getUsingAudioCodecs(true).isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(session.getUsingAudioCodecs(true).isEmpty());

        // resumed as soon as the hold's re-INVITE is done
        assertTrue(MVPhoneCommands.hold(uid, false));
        // Resuming must offer audio again, with PCMU listed first.
        bob.await("rtp null [PCMU", 30);
        // The channel is looked up again because resuming starts it anew.
        assertTrue("engine channel restarted", audioChannel(session) >= 0);
        assertEquals(false, session.isHoldFlag());
    }

    @Test
    public void mergeMixesTwoCallsInTheEngineAndSplitUnmixesThem() throws Exception {
        bob.send("call alice");
        String first = waitIncoming();
        assertTrue(MVPhoneCommands.accept(first));
        assertTrue(audioChannel(MVPhoneCommands.getSession(first)) >= 0);
        bob.send("call alice");
        String second = waitIncoming();
        assertTrue(MVPhoneCommands.accept(second));
        // Accepting the second call puts the first on hold, which waitUntil(false) waits for.
        int channel2 = audioChannel(MVPhoneCommands.getSession(second));
        assertTrue(channel2 >= 0);
        waitUntil(MVPhoneCommands.getSession(first), false);

        MVPhoneCommands.mergeSessions();
        // After the merge, the first call has audio again; its channel is read afresh because the
        // resume restarts it.
        waitUntil(MVPhoneCommands.getSession(first), true);
        int channel1 = audioChannel(MVPhoneCommands.getSession(first));
        assertTrue(MVPhoneCommands.isInConference());
        // Both channels must have conferencing enabled in the engine.
        assertTrue(inConference(channel1));
        assertTrue(inConference(channel2));

        // Splitting the second session off ends the conference and disables it on that channel.
        MVPhoneCommands.splitSessions(second);
        assertEquals(false, MVPhoneCommands.isInConference());
        assertEquals(false, inConference(channel2));
    }

    @Test
    public void reinviteWithVideoStartsTheVideoChannel() throws Exception {
        // The video engine is set up before the call so that the re-INVITE can open video channel
        // 0, which is polled below.
        VideoEngine.init(RuntimeEnvironment.getApplication(), 1);
        // the user's video setting, as VideoSettingsActivity stores it
        Prefs2.setBoolean(Prefs2.PF.VIDEO_ENABLED, true);
        MVPhoneCommands.updateVideoCodacList();
        bob.send("call alice");
        String uid = waitIncoming();
        assertTrue(MVPhoneCommands.accept(uid));
        Session session = MVPhoneCommands.getSession(uid);
        assertTrue(audioChannel(session) >= 0);
        settled();

        assertTrue(MVPhoneCommands.reinviteWithVideo(session));
        String e;
        // bob reports each SDP it receives as an rtp event; the loop skips audio-only ones until
        // one names video, and that one must offer H264.
        do {
            e = bob.await("rtp", 30);
        } while (!e.contains(" video "));
        assertTrue(e, e.contains("H264"));
        long end = System.currentTimeMillis() + 30000;
        while (VideoEngine.getRtpSendState(0) != VideoChannel.RtpSendState.STATIC && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngine.getRtpSendState(0));
        assertEquals("H264", session.getUsingVideoCodecs(true).get(0).getMime());
    }

    /** A brand that allows three calls: when the current one ends, the call time goes on for the two left. */
    @Test
    public void theCallTimeGoesOnWhenTheCurrentOfThreeCallsEnds() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // These Resources answer 3 for nr_of_sip_sessions and fall back to the app's own for every
        // other string.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.nr_of_sip_sessions ? "3" : super.getString(id);
            }
        };
        // Re-initialises AndroidAdapter with a context that hands out those Resources, so the
        // limit passed to setMaxOpenSessions below is expected to be 3.
        AndroidAdapter.init(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, false);
        Phone.instance().setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions());
        // A thread-safe list, since onTime may be called on another thread while the test clears
        // and reads the list.
        final List<String> times = new CopyOnWriteArrayList<String>();
        DurationTimer.registerDurationTimerListener(new DurationTimer.DurationTimerListener() {
            public void onTime(String textActive, String textPassive) {
                times.add(textActive);
            }
        });
        // a far end holds two calls at most: bob calls twice, carol once
        FarEndPhone carol = new FarEndPhone();
        carol.start(kamailio.port(), Kamailio.CAROL, Kamailio.CAROL_PASSWORD, "127.0.0.3");
        try {
            String first = null;
            // Each call is accepted and settled before the next one rings; first keeps the uid of
            // bob's first call.
            for (FarEndPhone caller : new FarEndPhone[] {bob, bob, carol}) {
                caller.send("call alice");
                String uid = waitIncoming();
                assertTrue(MVPhoneCommands.accept(uid));
                caller.await("state OPEN", 30);
                settled();
                if (first == null) first = uid;
            }
            assertEquals(3, MVPhoneCommands.getSessions().size());

            // Hangs up the oldest of the three calls; the wait below then needs exactly two
            // sessions.
            assertTrue(MVPhoneCommands.hangupCall(first));
            bob.await("terminated", 30);
            long end = System.currentTimeMillis() + 30000;
            while (MVPhoneCommands.getSessions().size() != 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Drops the ticks from the three-call phase so that only ticks after the hangup count;
            // an empty list after 2.5 s means the call time stopped with the call that ended.
            times.clear();
            Thread.sleep(2500);
            assertFalse("call time shown for the two calls left", times.isEmpty());
        } finally {
            MVPhoneCommands.hangupAll();
            carol.stop();
        }
    }

    @Test
    public void dtmfGoesInBandOutOfBandOrAsSipInfoAsTheCmsSays() throws Exception {
        bob.send("call alice");
        String uid = waitIncoming();
        assertTrue(MVPhoneCommands.accept(uid));
        bob.await("state OPEN", 30);
        int channel = audioChannel(MVPhoneCommands.getSession(uid));
        assertTrue(channel >= 0);

        // The send mode is changed on the shared client configuration between digits, and each
        // sendDtmf must follow the current mode.
        LoginManager.clrw.getCc().setDsm(DistributionEnums.DtmfSendMode.RTP_INBAND);
        MVPhoneCommands.sendDtmf(uid, 5);
        assertEquals("5 INBAND", lastTone(channel));
        LoginManager.clrw.getCc().setDsm(DistributionEnums.DtmfSendMode.RTP_OUTOFBAND);
        MVPhoneCommands.sendDtmf(uid, 11);
        // Out-of-band entries also carry the RTP payload type.
        assertEquals("11 OUTOFBAND pt 101", lastTone(channel));
        LoginManager.clrw.getCc().setDsm(DistributionEnums.DtmfSendMode.SIP_INFO);
        MVPhoneCommands.sendDtmf(uid, 1);
        // The SIP INFO reaches bob with signal=1, while the engine's last tone stays the earlier
        // out-of-band one, so the INFO bypassed the engine.
        String info = bob.await("info", 30);
        assertTrue(info, info.toLowerCase().contains("signal=1"));
        assertEquals("11 OUTOFBAND pt 101", lastTone(channel));
    }

    @Test
    public void muteAndVolumeReachTheEngineAndHangupAllEndsEveryCall() throws Exception {
        bob.send("call alice");
        String first = waitIncoming();
        assertTrue(MVPhoneCommands.accept(first));
        int channel = audioChannel(MVPhoneCommands.getSession(first));
        assertTrue(channel >= 0);

        MVPhoneCommands.setMute(true);
        // muted() also asserts that the engine call returned 0, so a failed lookup cannot pass as
        // unmuted.
        assertTrue(muted(channel));
        MVPhoneCommands.setMute(false);
        assertEquals(false, muted(channel));
        MVPhoneCommands.setVolume(first, 7);
        // The volume is set per session: the 7 set on the first call is read back from its channel
        // through the bound service.
        assertEquals(7, AudioEngineConnection.getService().getVolume(channel));

        bob.send("call alice");
        String second = waitIncoming();
        assertTrue(MVPhoneCommands.accept(second));
        assertTrue(audioChannel(MVPhoneCommands.getSession(second)) >= 0);
        // hangupAll must end both calls: bob sees two terminations and the phone keeps no session.
        MVPhoneCommands.hangupAll();
        bob.await("terminated", 30);
        bob.await("terminated", 30);
        assertTrue(MVPhoneCommands.getSessions().isEmpty());
    }

    @Test
    public void attendedTransferRefersTheHeldCallerToTheSecondCallWithReplaces() throws Exception {
        FarEndPhone carol = new FarEndPhone();
        carol.start(kamailio.port(), Kamailio.CAROL, Kamailio.CAROL_PASSWORD, "127.0.0.3");
        try {
            bob.send("call alice");
            String held = waitIncoming();
            assertTrue(MVPhoneCommands.accept(held));
            assertTrue(audioChannel(MVPhoneCommands.getSession(held)) >= 0);
            // Calling carol puts bob's call on hold, which waitUntil(false) waits for before the
            // transfer.
            assertTrue(MVPhoneCommands.call(Kamailio.CAROL, Kamailio.CAROL));
            assertEquals("incoming alice", carol.await("incoming", 30));
            carol.send("answer");
            carol.await("state OPEN", 30);
            waitUntil(MVPhoneCommands.getSession(held), false);
            String current = null;
            // With two sessions open, the one that is not held is the call to carol.
            for (String uid : MVPhoneCommands.getSessions())
                if (!uid.equals(held)) current = uid;

            // The return value is asserted to be false; the transfer itself is checked at the far
            // ends.
            assertEquals(false, MVPhoneCommands.attendedTransfer(current, held));
            // bob gets a REFER that points at carol and carries a Replaces for alice's call to
            // carol.
            String refer = bob.await("refer ", 30);
            assertTrue(refer, refer.contains("carol@") && refer.contains("Replaces"));
            // carol's call from alice is replaced by bob's, and alice leaves both calls
            carol.await("incoming bob replaces", 30);
            bob.await("terminated", 30);
            long end = System.currentTimeMillis() + 30000;
            // The phone must drop both of its calls once the transfer completes.
            while (!MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(MVPhoneCommands.getSessions().isEmpty());
            // bob and carol are now in a call with each other; bob hangs it up, and carol reports
            // it terminated.
            bob.send("hangup");
            carol.await("terminated", 30);
        } finally {
            carol.stop();
        }
    }

    @Test
    public void callIsTakenOverByASecondCallWithReplaces() throws Exception {
        bob.send("call alice");
        String first = waitIncoming();
        assertTrue(MVPhoneCommands.accept(first));
        bob.await("state OPEN", 30);
        assertTrue(audioChannel(MVPhoneCommands.getSession(first)) >= 0);
        // The dialog id of the accepted call supplies the tags and the Call-ID that a push would
        // carry.
        com.oblezo.sip.stack.dialog.DialogId did = MVPhoneCommands.getSession(first).getDialog().getDialogId();

        // what a push call brings: the Call-ID, From and To tags of the call to take over
        assertTrue(MVPhoneCommands.callWithReplace(did.getRemoteTag(), did.getRawLocalTag(), did.getCallId(),
                Kamailio.BOB, Kamailio.BOB));
        // bob receives a new INVITE from alice with Replaces naming the first call.
        bob.await("incoming alice replaces", 30);
        long end = System.currentTimeMillis() + 30000;
        // The replaced call must disappear, leaving one session with a started channel.
        while (MVPhoneCommands.getSession(first) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(null, MVPhoneCommands.getSession(first));
        assertEquals(1, MVPhoneCommands.getSessions().size());
        assertTrue("engine channel started", audioChannel(MVPhoneCommands.getActiveSession()) >= 0);
    }

    @Test
    public void loginKeepsTheUdpBindingOpenWithCrlfKeepAlives() throws Exception {
        final java.util.concurrent.BlockingQueue<String> sent = new java.util.concurrent.LinkedBlockingQueue<String>();
        // Port 0 binds a free port on Kamailio.HOST; the account below names this port as its
        // server, so the phone's UDP to the registrar passes through here.
        final java.net.DatagramSocket relay = new java.net.DatagramSocket(0, InetAddress.getByName(Kamailio.HOST));
        // a relay in front of kamailio that records what the phone sends to its registrar
        Thread relaying = new Thread(new Runnable() {
            public void run() {
                java.net.SocketAddress phoneAddress = null;
                java.net.InetSocketAddress registrar = new java.net.InetSocketAddress(Kamailio.HOST, kamailio.port());
                // 65536 bytes holds any UDP datagram, so no packet is cut; the buffer is reused,
                // and each packet is copied into a String and forwarded before the next receive
                // overwrites it.
                byte[] buf = new byte[65536];
                try {
                    while (true) {
                        java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                        relay.receive(p);
                        // Packets from kamailio's address go back to the phone's last known
                        // address and are dropped while none is known; every other packet is taken
                        // as the phone's, recorded as ASCII and sent on to kamailio.
                        if (p.getSocketAddress().equals(registrar)) {
                            if (phoneAddress != null) relay.send(new java.net.DatagramPacket(p.getData(), p.getLength(), phoneAddress));
                        } else {
                            phoneAddress = p.getSocketAddress();
                            sent.add(new String(p.getData(), 0, p.getLength(), java.nio.charset.StandardCharsets.US_ASCII));
                            relay.send(new java.net.DatagramPacket(p.getData(), p.getLength(), registrar));
                        }
                    }
                } catch (java.io.IOException e) {
                    // closed
                }
            }
        });
        relaying.setDaemon(true);
        relaying.start();
        try {
            MVPhoneCommands.updateAccount(Kamailio.ALICE, Kamailio.ALICE, Kamailio.ALICE_PASSWORD, "Alice",
                    Kamailio.DOMAIN + ":" + kamailio.port(), Transport.UDP, Kamailio.HOST, relay.getLocalPort());
            // Logs in again, through the relay, with the account just updated.
            MVPhoneCommands.login();
            // the keep-alive is a wake-up timer job, run when the device's alarm goes off: here every 100 ms
            long end = System.currentTimeMillis() + 30000;
            String message;
            do {
                // Fires AlarmReceiver directly, as the device's alarm would, then waits up to 100
                // ms for a packet; other packets are skipped until one is exactly CRLF CRLF, the
                // SIP keep-alive ping of RFC 5626.
                new com.oblezo.android.infra.AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
                        new Intent(RuntimeEnvironment.getApplication(), com.oblezo.android.infra.AlarmReceiver.class));
                message = sent.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            } while (!"\r\n\r\n".equals(message) && System.currentTimeMillis() < end);
            assertEquals("\r\n\r\n", message);
            assertEquals(1, MVPhoneCommands.getAccount().getState());
        } finally {
            relay.close();
        }
    }

    /** Waits (30 s) until the session has negotiated audio (true) or none, i.e. is held (false), and the calls are settled. */
    private static void waitUntil(Session session, boolean audio) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // With audio true it waits while the codec list is empty, with false while it is not; the
        // assert fails if 30 s pass without the change.
        while (session.getUsingAudioCodecs(true).isEmpty() == audio && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(audio, !session.getUsingAudioCodecs(true).isEmpty());
        settled();
    }

    /**
     * Waits (30 s) until no call has a re-INVITE running and each incoming call has the ACK of its
     * 200 OK: only then may a call be re-INVITEd (RFC 3261 14.1; the far end would answer 491).
     */
    private static void settled() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!isSettled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("calls settled", isSettled());
    }

    private static boolean isSettled() {
        for (String uid : MVPhoneCommands.getSessions()) {
            Dialog dialog = MVPhoneCommands.getSession(uid).getDialog();
            // A session with no dialog, or with a dialog that is not OPEN, counts as unsettled.
            if (dialog == null || dialog.getState() != DialogState.OPEN)
                return false;
            // For a call the phone answered, the dialog's initial transaction is cast to a
            // ServerInviteTransaction, and its ACK must have arrived.
            if (dialog.isOpenAsServer() && ((ServerInviteTransaction) dialog.getInitialTransaction()).getAck() == null)
                return false;
        }
        return true;
    }

    private static String lastTone(int channel) {
        java.util.List<String> tones = AudioEngineAC.getSentTones(channel);
        // null when the engine has logged no tone on the channel.
        return tones.isEmpty() ? null : tones.get(tones.size() - 1);
    }

    private static boolean muted(int channel) {
        boolean[] mute = {false};
        // The engine writes the state into the one-element array, and 0 is asserted as the call's
        // result; inConference below works the same way.
        assertEquals(0, AcmveApi.getMuteAudioState(channel, mute));
        return mute[0];
    }

    private static boolean inConference(int channel) {
        boolean[] enabled = {false};
        assertEquals(0, AcmveApi.getConference(channel, enabled, new ConferenceParamsAC()));
        return enabled[0];
    }

    private static String waitIncoming() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first session found ringing; the tests let each call ring only after the
            // previous one was accepted, so one rings at a time. If none rings within 30 s, the
            // AssertionError fails the test.
            for (String uid : MVPhoneCommands.getSessions()) {
                SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(uid);
                if (info != null && info.getCallState() == SessionCallInfo.CallState.INCOMING_RING) return uid;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no incoming session");
    }
}
