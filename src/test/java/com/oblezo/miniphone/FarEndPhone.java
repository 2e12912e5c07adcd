/*
 * Runs a second SIP phone in a child Java process and drives it from a test. The parent side
 * starts the child JVM with the same classpath, writes command lines to its stdin, and collects
 * stdout lines starting with "EV " into a queue on a reader thread. await takes events by prefix
 * and parks non-matching ones in seen, so a later await can still find them. In the child, main
 * sets up the Phone, logs in one account, and turns callbacks into ev lines. It then runs commands
 * until "quit" or end of input. The static current holds the latest session, which answer, reject,
 * hangup and hold act on.
 */
package com.oblezo.miniphone;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

/**
 * The far end of the engine tests: a second com.oblezo.miniphone.Phone (a singleton, so it runs in a
 * child JVM started by {@link #start}). It registers one account at kamailio and is driven by lines
 * on its stdin; what happens to it comes back as "EV ..." lines on stdout, which {@link #await}
 * waits for.
 */
public class FarEndPhone {

    /**
     * Null before start and after stop; stop uses it to tell whether a child is running.
     */
    private Process process;
    private PrintWriter commands;
    /**
     * Filled by the reader thread and drained by await; each entry is an event line without its
     * "EV " prefix.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * Events that await took from the queue while looking for another prefix; its own monitor
     * guards it against concurrent awaits.
     */
    private final List<String> seen = new ArrayList<String>();

    /** Starts the far end on 127.0.0.2 and waits until its account is registered. */
    public void start(int kamailioPort, String user, String password) throws Exception {
        start(kamailioPort, user, password, "127.0.0.2");
    }

    /** Starts the far end on host (a second far end needs its own loopback address) and waits until it is registered. */
    public void start(int kamailioPort, String user, String password, String host) throws Exception {
        // The JVM that runs the tests, so the child gets the same Java version and, with the
        // classpath below, the same classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments follow main's order: args[0] port, args[1] user, args[2] password, args[3]
        // host to listen on.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                FarEndPhone.class.getName(), String.valueOf(kamailioPort), user, password, host);
        // The child writes its System.out to stderr, so merging puts log output and event lines on
        // one pipe; only lines starting with "EV " become events.
        pb.redirectErrorStream(true);
        process = pb.start();
        // Auto-flush is on, so each println reaches the child at once.
        commands = new PrintWriter(process.getOutputStream(), true);
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Non-event lines are dropped; substring(3) removes "EV ", so "EV login 1"
                        // becomes "login 1".
                        if (line.startsWith("EV "))
                            events.add(line.substring(3));
                    }
                } catch (Exception e) {
                    // process ended
                }
            }
        });
        // A daemon thread, so a child that never closes its stdout cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The child reports every loginStateChanged as "login N"; start blocks until state 1, the
        // registered state, or fails after 30 s.
        await("login 1", 30);
    }

    /** Sends a command line to the far end (see main for the commands). */
    public void send(String command) {
        // process must have been started first, or commands is null.
        commands.println(command);
    }

    /** Waits for an event starting with prefix and returns it; fails after timeoutSec. */
    public String await(String prefix, int timeoutSec) throws InterruptedException {
        // Parked events are checked first. Removing one ends the loop at once with a return, so
        // the removal does not disturb the iteration.
        synchronized (seen) {
            for (String e : seen) {
                if (e.startsWith(prefix)) {
                    seen.remove(e);
                    return e;
                }
            }
        }
        // A timeout of 30 gives a deadline 30000 ms ahead; each poll waits only for the time left.
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        while (System.currentTimeMillis() < end) {
            String e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Null means the time ran out; breaking out leads to the AssertionError, which lists
            // the parked events.
            if (e == null)
                break;
            if (e.startsWith(prefix))
                return e;
            synchronized (seen) {
                // A non-matching event is kept for a later await rather than lost.
                seen.add(e);
            }
        }
        throw new AssertionError("far end: no event '" + prefix + "' within " + timeoutSec + " s, seen " + seen);
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            // A "quit" line makes the child log out and exit; if it has not ended within 5 s, it
            // is killed.
            send("quit");
            if (!process.waitFor(5, TimeUnit.SECONDS))
                process.destroyForcibly().waitFor();
            process = null;
        }
    }

    // ------------------------------------------------------------------ child JVM

    private static PrintStream out;
    /**
     * The session the commands act on; set by incomingSession, by the call command and by an
     * incoming REFER.
     */
    private static Session current;

    /**
     * Synchronized because callbacks arrive on several threads, so one event is always written as
     * a whole line; flushed because stdout is a pipe.
     */
    private static synchronized void ev(String s) {
        out.println("EV " + s);
        out.flush();
    }

    /**
     * Commands: answer | reject CODE | hangup | call USER | hold on|off | message USER TEXT |
     * mwi USER NEW OLD | presence open|closed | quit.
     */
    public static void main(String[] args) throws Exception {
        // out keeps the real stdout for event lines only; everything else printed in this JVM goes
        // to stderr.
        out = System.out;
        System.setOut(System.err);
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        // When FAREND_LOG_DIR is set, the Phone log goes to a file per user, named from args[1].
        if (System.getenv("FAREND_LOG_DIR") != null)
            Log.initCustomLog(System.getenv("FAREND_LOG_DIR"), "farend-" + args[1] + ".log", "FarEnd");
        int port = Integer.parseInt(args[0]);
        String user = args[1];
        // Phone is a singleton, so a second phone needs this separate JVM.
        final Phone phone = Phone.instance();
        phone.setPhoneListener(new Listener());
        phone.addSupportedAudioCodec(new SupportedCodec("PCMU/8000", 0));
        phone.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000", 101));
        phone.addSupportedVideoCodec(new SupportedCodec("H264/90000", 96));
        phone.setIncomingMessageCallback(new IncomingMessageCallback() {
            public void incomingMessage(Account account, SipMessage message) {
                ev("message " + message.getBodyAsString());
            }
        });
        phone.setTransferCallbacks(new TransferCallbacks() {
            public void transferSuccessCallback(Session session, SipRequest notify) {
                ev("transfer success");
            }
            public void transferFailedCallback(Session session, int statusCode, boolean timeout, SipMessage notify) {
                ev("transfer failed " + statusCode);
            }
            public void transferProgressCallback(Session session, int statusCode, boolean timeout, SipMessage notify) {
                ev("transfer progress " + statusCode);
            }
            public void transferIncomingREFERCallback(Session session, String referTo, String referredBy,
                    Map<String, List<SipHeader>> replacesParams, SipRequest refer) {
                ev("refer " + referTo);
                try {
                    // The REFER target is called with the Referred-By and Replaces data. The new
                    // call and the referring session are passed to setTransfer, and the new call
                    // becomes current, so later commands act on it.
                    Session target = Phone.instance().makeCall(session.getAccount(), referTo, referredBy, null, replacesParams, false, false);
                    Phone.instance().setTransfer(session, target);
                    current = target;
                    target.startCalling();
                } catch (Exception e) {
                    // If the call cannot be set up, 480 goes back to the referrer in a NOTIFY.
                    session.sendReferNotify(480, null);
                }
            }
        });
        // The resolver is set before init.
        TransportManager.setResolver(new SipDnsResolver());
        phone.init();
        // Port 0 lets the system pick a free port on the given loopback address, so two far ends
        // can run side by side.
        phone.setListenPoint(InetAddress.getByName(args[3]), 0, Transport.UDP);
        // The user name serves as user, auth name and display name; domain and proxy are the
        // kamailio port on 127.0.0.1.
        Phone.updateAccount(user, user, args[2], user, "127.0.0.1:" + port, false, Transport.UDP, "127.0.0.1", port);
        // Exactly one account exists in this JVM, the one just created.
        final Account account = phone.getAccounts().get(0);
        // These two RCS tags are what an OPTIONS query to this account should report.
        account.addRcsCapability(com.oblezo.miniphone.rcs.RcsCapability.TAG_OMA_IM);
        account.addRcsCapability(com.oblezo.miniphone.rcs.RcsCapability.TAG_3GPP_IMAGE_SHARE);
        phone.presenceInit(new PresenceCallbacks() {
            // Every watcher is accepted (true) and reported as "watcher USER".
            public boolean serverSubscriptionAdded(Account a, String userId) {
                ev("watcher " + userId);
                return true;
            }
            public void serverSubscriptionUpdated(Account a, String userId) {
            }
            public void serverSubscriptionRemoved(Account a, String userId, SrvSubsRemovedReason reason) {
                ev("watcher removed " + userId);
            }
            public void presenceReceived(Account a, String userId, PresenceStatus status) {
                ev("presence " + userId + " " + status);
            }
        });
        // The result arrives later through loginStateChanged, which the parent's start waits for.
        phone.accountLogin(account);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // The line is split into at most three parts so message text keeps its spaces:
            // "message alice hi alice" gives "message", "alice" and "hi alice".
            String[] c = line.trim().split(" ", 3);
            // Each command runs in its own try, so a failing one, such as "answer" with no current
            // session, is reported as an "error" event and the loop continues.
            try {
                if (c[0].equals("quit")) {
                    break;
                } else if (c[0].equals("answer")) {
                    current.accept();
                } else if (c[0].equals("reject")) {
                    current.reject(Integer.parseInt(c[1]));
                } else if (c[0].equals("hangup")) {
                    current.hangup();
                } else if (c[0].equals("call")) {
                    current = phone.makeCall(account, c[1]);
                } else if (c[0].equals("hold")) {
                    current.hold(c[1].equals("on"));
                } else if (c[0].equals("message")) {
                    phone.sendMessage(account, c[1], c[2].getBytes(StandardCharsets.UTF_8), "text/plain", null, null);
                } else if (c[0].equals("mwi")) {
                    String[] n = c[2].split(" ");
                    // "mwi alice 2 1" gives c[2] = "2 1" and the body line "Voice-Message: 2/1".
                    String body = "Messages-Waiting: yes\r\nVoice-Message: " + n[0] + "/" + n[1] + "\r\n";
                    // The NOTIFY is created outside any subscription, carries a message-summary
                    // Event header, and is sent through a MessageClient with no callback.
                    SipRequest notify = MessageClient.createMessage(account, "NOTIFY", c[1],
                            body.getBytes(StandardCharsets.US_ASCII), "application/simple-message-summary");
                    notify.setEvent(new Event("message-summary"));
                    new MessageClient(account, notify, null, null);
                } else if (c[0].equals("presence")) {
                    phone.setPresenceStatus(account, new PresenceStatus(c[1]));
                }
            } catch (Throwable e) {
                ev("error " + line + ": " + e);
            }
        }
        // Logging out with true before exit; System.exit then ends the JVM even if library threads
        // are still running.
        phone.accountLogout(account, true);
        Thread.sleep(300);
        System.exit(0);
    }

    /**
     * Turns Phone callbacks into event lines; each line format is what the parent's await prefixes
     * match.
     */
    static class Listener implements PhoneListener {
        public void incomingSession(Session session, Session retrySession) {
            current = session;
            // Only the user part of the From address is reported, so a call from alice gives
            // "incoming alice".
            String from = session.getInitialRequest().getFrom().getNameAddress().getAddress().getUserName();
            // A non-null retrySession means the new INVITE replaces that session: the old call is
            // hung up and the new one is answered without ringing.
            if (retrySession != null) {
                // an INVITE with Replaces: as the app does, end the replaced call and answer the new one
                retrySession.hangup();
                ev("incoming " + from + " replaces");
                try {
                    session.accept();
                } catch (Exception e) {
                    ev("error accept " + e);
                }
                return;
            }
            try {
                // ringing comes before the event, so by the time the parent sees "incoming", the
                // caller has already been sent the ringing response.
                session.ringing();
            } catch (Exception e) {
                ev("error ringing " + e);
            }
            ev("incoming " + from);
        }

        public void loginInProgress(Account account) {
        }

        public void loginStateChanged(Account account, int newState, int prvState, int reason, SipResponse sipResponse) {
            ev("login " + newState);
        }

        public void terminated(Session session, int reason, SipMessage sipMessage) {
            ev("terminated " + reason);
        }

        public void changedRTP(Session session, int sdpNegotiation, boolean isInitialInvite) {
            // For example "rtp MODE [codecs]", followed by " video [codecs]" only when video
            // codecs are in use.
            ev("rtp " + session.videoSendReceiveMode + " " + session.getUsingAudioCodecs(true)
                    + (session.getUsingVideoCodecs(true).isEmpty() ? "" : " video " + session.getUsingVideoCodecs(true)));
        }

        public void sessionStateChanged(final Session session, DialogState prevState, DialogState newState) {
            // Once the dialog is open, its callbacks are wrapped in a proxy that reports in-dialog
            // INFO and then passes every call on to the session, which must therefore implement
            // OpenDialogCallbacks.
            if (newState == DialogState.OPEN && session.getDialog() != null) {
                // the Phone answers an in-dialog INFO with 400 and tells no one: report it on the way in
                session.getDialog().setOpenDialogCallbacks((OpenDialogCallbacks) Proxy.newProxyInstance(
                        OpenDialogCallbacks.class.getClassLoader(), new Class<?>[] {OpenDialogCallbacks.class},
                        new InvocationHandler() {
                            public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                                if (m.getName().equals("incomingMessage") && a[1] instanceof SipRequest
                                        && "INFO".equals(((SipRequest) a[1]).getMethod()))
                                    ev("info " + ((SipRequest) a[1]).getBodyAsString().trim().replace("\r\n", " "));
                                try {
                                    return m.invoke(session, a);
                                } catch (InvocationTargetException e) {
                                    // The session's own exception is rethrown, not the reflective
                                    // wrapper, so the dialog sees the original failure.
                                    throw e.getCause();
                                }
                            }
                        }));
            }
            ev("state " + newState);
        }

        public void incomingPRACK(Session session, SipRequest prack, SipResponse response) {
        }

        public void callProgress(Session session, int statusCode, SipResponse response) {
            ev("progress " + statusCode);
        }

        public void reinviteFail(Session session, boolean isReinvite, int failReason, SipResponse response) {
            ev("reinvite fail " + failReason);
        }

        public void incomingReinvite(Session session, boolean needResp) {
            SipRequest reinvite = session.getReinviteRequest(needResp);
            // A re-INVITE that offers video on a non-zero port turns on video codecs for this
            // session; "(?s)" lets ".*" span line breaks.
            if (reinvite != null && reinvite.hasBody() && reinvite.getBodyAsString().matches("(?s).*m=video [1-9].*"))
                session.setUseVideoCodecs(true);
            ev("reinvite");
        }

        public int redirectConfirmation(Session session, String[] proposedTargets) {
            // Returns -1 for every redirect.
            return -1;
        }
    }
}
