/*
 * Checks UDP connectivity over one DatagramSocket. A receive thread answers incoming STUN binding
 * requests and records responses, while a Timer task sends binding requests to every probe still
 * unanswered. Calls go startServer (INIT to READY, starts the thread), then startClients, called
 * directly or by the first incoming binding request; this moves to TEST and schedules the timer.
 * When the tick budget runs out, the master sends a USE_CANDIDATE request to its highest-priority
 * answered probe, and the slave waits for such a request. When state reaches DONE the loop ends
 * and the Done callback fires. State, the probe list, the counters and the selected probe are
 * shared between the receive thread, the timer thread and callers.
 */
package com.oblezo.stun.agent;

import com.oblezo.mvutil.Log;
import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.IcePriorityAttr;
import com.oblezo.stun.message.IceUseCandidateAttr;
import com.oblezo.stun.message.STUNAttribute;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ISTUNProber, sends STUN binding requests to remote candidates and
 * selects one of the answering candidates with the USE_CANDIDATE flag
 */
public class ISTUNProber implements Runnable {
    static String TAG = "STUNProber";
    /**
     * Priority given to probes created for unknown senders of a binding request.
     */
    static int STUN_ADDED_PRIORITY = 15;
    /**
     * Receive timeout in milliseconds; it makes receive return regularly so the loop can see DONE.
     */
    static int SOCKET_SO_TIMEOUT = 50;
    /**
     * Pause in milliseconds between consecutive sends within one resend round.
     */
    static long DELAY_BETWEEN_TESTS = 20;
    /**
     * Timer period in milliseconds.
     */
    static long RESEND_DELAY = 200;
    /**
     * Timer ticks spent in TEST: 20 ticks of 200 ms is about 4 s for the master, and 25 ticks is
     * about 5 s for the slave.
     */
    static int MASTER_TESTS = 20;
    static int SLAVE_TESTS = 25;
    /**
     * Extra ticks added to counterLimit on entering RESULT.
     */
    static int MASTER_RESULTS = 10;
    static int SLAVE_RESULTS = 10;
    /**
     * Added to every binding response; stays null if construction threw.
     */
    static SoftwareAttr MV_SOFTWARE;

    static {
        try {
            MV_SOFTWARE = new SoftwareAttr("Acme jSTUN 0.95");
        } catch (Throwable e) {
            Log.e(TAG, "Cannot create Software STUN attribue", e);
        }
    }

    private Timer timer;

    private List<Probe> probes;

    private DatagramSocket socket;

    private Done proberDone;

    private BindReceived bindReceived;

    /**
     * A binding request with this transaction ID does not trigger startClients.
     */
    private byte[] excludeTransactionId;

    private boolean isMaster;

    /**
     * Volatile because the receive thread, the timer thread and close all write it.
     */
    private volatile State state;

    private volatile Probe useCandidate;

    /**
     * Incremented once per timer tick and compared with counterLimit.
     */
    protected volatile int counter;
    /**
     * Set by ResendTimerTask's constructor and raised on entering RESULT.
     */
    protected volatile int counterLimit;


    public ISTUNProber(boolean isMaster, DatagramSocket socket) {
        state = State.INIT;
        // Synchronized because the receive thread adds probes while the timer reads them;
        // iterations lock the list explicitly.
        probes = Collections.synchronizedList(new ArrayList<Probe>());
        timer = new Timer();
        this.isMaster = isMaster;
        this.socket = socket;
    }

    public static String toString(InetSocketAddress addr) {
        return addr.getAddress().getHostAddress() + ":" + addr.getPort();
    }

    public Probe getUseCandidate() {
        return useCandidate;
    }

    public State getState() {
        return state;
    }

    public List<Probe> getProbes() {
        return probes;
    }

    /**
     * Replaces the contents but keeps the same list object, so the list returned by getProbes sees
     * the change.
     */
    public void setProbes(List<Probe> list) {
        probes.clear();
        probes.addAll(list);
    }

    public void setBindReceived(BindReceived bindReceived, byte[] excludeTransactionId) {
        this.bindReceived = bindReceived;
        this.excludeTransactionId = excludeTransactionId;
    }

    /**
     * Valid only once, from INIT; any other state throws IllegalStateException.
     */
    public void startServer(List<Probe> probes, Done proberDone) throws SocketException {
        if (state != State.INIT)
            throw new IllegalStateException("state must be INIT, not " + state);
        state = State.READY;
        this.proberDone = proberDone;
        setProbes(probes);
        // The timeout is set before the thread starts, so the first receive already returns
        // periodically.
        socket.setSoTimeout(SOCKET_SO_TIMEOUT);
        new Thread(this).start();
    }

    /**
     * Does nothing unless READY, so repeated calls from run on each request have no effect once
     * TEST begins.
     */
    public void startClients() {
        if (state == State.READY) {
            state = State.TEST;
            // First tick runs at once, then every RESEND_DELAY ms.
            timer.schedule(new ResendTimerTask(this), 0, RESEND_DELAY);
        }
    }

    /**
     * Only unanswered probes are sent. The first send of a round is not delayed and each later one
     * waits 20 ms, so five unanswered probes add 80 ms of sleep. A failure is logged and the round
     * goes on to the next probe.
     */
    public void resend() {
        boolean firstSend = true;
        for (int i = 0; i < probes.size(); i++) {
            Probe probe = probes.get(i);
            if (probe.response == null) {
                try {
                    if (!firstSend) {
                        try {
                            Thread.sleep(DELAY_BETWEEN_TESTS);
                        } catch (InterruptedException e) {
                        }
                    }
                    sendRequest(probe);
                    firstSend = false;
                } catch (Throwable e) {
                    Log.e(TAG, "cannot send request", e);
                }
            }
        }
    }

    /**
     * The master uses this in RESULT; it stops once the USE_CANDIDATE request has a response.
     */
    public void resendUseCandidate() {
        if (useCandidate != null && useCandidate.response == null) {
            try {
                sendRequest(useCandidate);
            } catch (Throwable e) {
                Log.e(TAG, "cannot send request", e);
            }
        }
    }

    /**
     * Every resend encodes the same probe.request, so its transaction ID is constant and any
     * answer is matched by getProbe(byte[]).
     */
    public void sendRequest(Probe probe) throws IOException {
        // attribute type 37: USE_CANDIDATE
        if (probe.request.getAttribute(STUNAttribute.ICE_USE_CANDIDATE) != null) {
            Log.d(TAG, "send USE_CANDIDATE request " + probe);
        } else {
            Log.d(TAG, "send request " + probe);
        }
        ByteBuffer br = probe.request.create();
        // The buffer limit marks the encoded length, so only the message bytes are sent.
        DatagramPacket dp = new DatagramPacket(br.array(), br.limit());
        dp.setSocketAddress(probe.remoteAddress);
        socket.send(dp);
    }

    /**
     * Linear search by exact address and port; null if no probe matches.
     */
    private Probe getProbe(InetSocketAddress remoteAddr) {
        synchronized (probes) {
            for (Probe probe : probes) {
                if (remoteAddr.equals(probe.remoteAddress)) return probe;
            }
        }
        return null;
    }

    private Probe getProbe(byte[] transactionId) {
        synchronized (probes) {
            for (Probe probe : probes) {
                if (Arrays.equals(transactionId, probe.request.getTransactionID()))
                    return probe;
            }
        }
        return null;
    }

    public void run() {
        // Datagrams longer than 1024 bytes are cut off.
        byte[] data = new byte[1024];
        DatagramPacket dp = new DatagramPacket(data, data.length);
        while (state != State.DONE) {
            try {
                // Reset each time because receive shrinks the length to the last packet's size.
                dp.setLength(data.length);
                socket.receive(dp);
                STUNMessage msg = STUNMessage.parse(dp.getData(), 0, dp.getLength());
                if (msg == null) {
                    Log.e(TAG, "parse return null");
                    continue;
                }
                InetSocketAddress remoteAddr = new InetSocketAddress(dp.getAddress(), dp.getPort());
                // message type 1: binding request
                if (msg.getType() == STUNMessage.BINDING_REQUEST) {
                    // An unknown sender becomes a new probe with priority 15 and gets a request at
                    // once, so it is also tested.
                    Probe p = getProbe(remoteAddr);
                    if (p == null) {
                        Log.d(TAG, "added new prober to address: " + remoteAddr);
                        p = new Probe(remoteAddr, STUN_ADDED_PRIORITY);
                        probes.add(p);
                        sendRequest(p);
                    }
                    // The first binding request while READY starts the clients, unless its
                    // transaction ID equals excludeTransactionId.
                    if (state == State.READY
                            && !Arrays.equals(excludeTransactionId, msg.getTransactionID())) {
                        Log.d(TAG, "receive BIND request, start STUN clients...");
                        startClients();
                    }
                    // The callback fires at most once, since it is cleared after use.
                    if (bindReceived != null) {
                        bindReceived.bindReceived(this);
                        bindReceived = null;
                    }
                    // On the slave, a request carrying USE_CANDIDATE selects that sender's probe
                    // and sets DONE; the response is still sent before the loop ends.
                    if (!isMaster
                            && msg.getAttribute(STUNAttribute.ICE_USE_CANDIDATE) != null) {
                        Log.d(TAG, "received request with USE_CANDIDATE flag");
                        useCandidate = p;
                        state = State.DONE;
                        proceedRequest(msg, remoteAddr);
                    } else {
                        proceedRequest(msg, remoteAddr);
                    }
                } else {
                    // Every non-request message is treated as a response and matched by
                    // transaction ID.
                    proceedResponse(msg, remoteAddr);
                }
            } catch (SocketTimeoutException e) {
            } catch (Throwable e) {
                Log.e(TAG, "error during message processing", e);
            }
        }
        // Runs only after the loop sees DONE: the timer stops first, then the owner is told.
        timer.cancel();
        proberDone.done(this);
    }

    public void close() {
        socket.close();
        // With DONE set, the receive loop ends at its next check.
        state = State.DONE;
    }

    /**
     * The response reuses the request's transaction ID so the peer can match it.
     */
    private void proceedRequest(STUNMessage request, InetSocketAddress remoteAddr) throws IOException {
        // message type 257: binding response
        STUNMessage response = new STUNMessage(STUNMessage.BINDING_RESPONSE, request.getTransactionID());
        // attribute type 36: PRIORITY
        IcePriorityAttr pr = (IcePriorityAttr) request.getAttribute(STUNAttribute.ICE_PRIORITY);
        Log.d(TAG, "received BINDING request from "
                + remoteAddr.getAddress().getHostAddress() + ":"
                + remoteAddr.getPort()
                + ((pr != null) ? (" priority=" + pr.getPriority()) : ""));
        // add mapping attribute
        if (response.isMagicCookie()) {
            // A response with the magic cookie carries the XOR-mapped address; otherwise it
            // carries the plain MAPPED-ADDRESS.
            XorMappedAddressAttr xma = new XorMappedAddressAttr(remoteAddr);
            response.addAttribute(xma);
        } else {
            AddressAttr ma = new AddressAttr(STUNAttribute.MAPPED_ADDRESS, remoteAddr);
            response.addAttribute(ma);
        }
        response.addAttribute(MV_SOFTWARE);
        // send reply
        ByteBuffer bb = response.create();
        DatagramPacket dp = new DatagramPacket(bb.array(), bb.limit());
        dp.setSocketAddress(remoteAddr);
        socket.send(dp);
    }

    /**
     * Only the first response per probe is kept and later ones are logged as duplicates; a
     * response to the selected probe sets DONE on the master.
     */
    private void proceedResponse(STUNMessage response, InetSocketAddress remoteAddr) {
        Probe p = getProbe(response.getTransactionID());
        if (p == null) {
            Log.d(TAG, "no prober for response " + response);
        } else if (p.response == null) {
            p.response = response;
            if (p == useCandidate) {
                Log.d(TAG, "master receive response for USE_CANDIDATE");
                state = State.DONE;
            } else {
                Log.d(TAG, "received 1st response for " + p);
            }
        } else {
            Log.d(TAG, "received duplicated response for " + p);
        }
    }

    public boolean isMaster() {
        return isMaster;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /**
     * The selected probe is wrapped in <<< >>> in the output.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PROBER ");
        sb.append(isMaster ? "master " : "slave ");
        sb.append(state);
        sb.append('[');
        boolean isFirst = true;
        synchronized (probes) {
            for (Probe p : probes) {
                if (!isFirst) sb.append(',');
                isFirst = false;
                if (useCandidate == p) sb.append("<<<");
                sb.append(p);
                if (useCandidate == p) sb.append(">>>");
            }
        }
        sb.append(']');
        if (useCandidate == null) sb.append(" NO SELECTED");
        return sb.toString();
    }

    /**
     * Normal progress is INIT, READY, TEST, RESULT, DONE; DONE can be reached from TEST or RESULT.
     */
    public enum State {INIT, READY, TEST, RESULT, DONE}

    /**
     * Runs on the Timer thread, one run per tick.
     */
    static class ResendTimerTask extends TimerTask {
        ISTUNProber prober;

        public ResendTimerTask(ISTUNProber prober) {
            this.prober = prober;
            // The limit depends on role: 20 ticks for the master and 25 for the slave.
            prober.counterLimit = prober.isMaster() ? MASTER_TESTS : SLAVE_TESTS;
        }

        public void run() {
            State state = prober.getState();
            // The counter grows on every tick, even past the limit. On the master, ticks 1 to 20
            // resend; tick 21 selects a probe and raises the limit to 30; ticks 22 to 30 resend
            // USE_CANDIDATE; tick 31 ends in DONE.
            if (++prober.counter <= prober.counterLimit) {
                if (state == State.TEST) {
                    prober.resend();
                } else if (state == State.RESULT && prober.isMaster()) {
                    prober.resendUseCandidate();
                }
            } else if (state == State.TEST) {
                if (prober.isMaster()) {
                    synchronized (prober.probes) {
                        // The highest answered priority wins; because the comparison is strict, on
                        // a tie the probe earlier in the list is kept.
                        for (Probe p : prober.probes) {
                            if (p.response != null &&
                                    (prober.useCandidate == null ||
                                            prober.useCandidate.priority < p.priority)) {
                                prober.useCandidate = p;
                            }
                        }
                        // No probe answered, so the prober finishes without a selection and the
                        // timer stops.
                        if (prober.useCandidate == null) {
                            Log.d(TAG, "master is failed, all remote clients did not answer");
                            prober.state = State.DONE;
                            prober.timer.cancel();
                        } else {
                            // A new transaction ID keeps earlier answers from counting as the
                            // USE_CANDIDATE answer. Clearing response lets resendUseCandidate send
                            // and proceedResponse record the next answer.
                            prober.useCandidate.request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
                            prober.useCandidate.request.addAttribute(new IceUseCandidateAttr());
                            prober.useCandidate.response = null;
                            prober.state = State.RESULT;
                            prober.counterLimit += MASTER_RESULTS;
                            prober.resendUseCandidate();
                        }
                    }
                } else {
                    // The slave waits in RESULT for a USE_CANDIDATE request, with SLAVE_RESULTS
                    // extra ticks.
                    if (prober.useCandidate == null) {
                        Log.d(TAG, "slave start wait USE_CANDIDATE");
                        prober.state = State.RESULT;
                        prober.counterLimit += SLAVE_RESULTS;
                    } else {
                        Log.d(TAG, "slave stop probing, and receive USE_CANDIATE");
                        prober.state = State.DONE;
                    }
                }
            } else if (state == State.RESULT) {
                if (prober.isMaster()) {
                    Log.d(TAG, "master did not receive response to USE_CANDIDATE");
                } else {
                    Log.d(TAG, "slave did not receive request USE_CANDIDATE");
                }
                prober.state = State.DONE;
            } else {
                // Logged when the limit has passed in a state other than TEST or RESULT.
                Log.w(TAG, "Wrong state: " + state);
            }
        }
    }

    /**
     * One remote candidate: its request carries a PRIORITY attribute, and response holds the first
     * matching answer or null.
     */
    public static class Probe {
        int priority;

        InetSocketAddress remoteAddress;

        STUNMessage request;

        STUNMessage response;

        public Probe(InetSocketAddress remoteAddress, int priority) {
            this.priority = priority;
            this.remoteAddress = remoteAddress;
            // Each probe gets its own transaction ID so responses can be told apart.
            this.request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID());
            request.addAttribute(new IcePriorityAttr(priority));
        }

        public int getPriority() {
            return priority;
        }

        public InetSocketAddress getAddress() {
            return remoteAddress;
        }

        public STUNMessage getRequest() {
            return request;
        }

        public STUNMessage getResponse() {
            return response;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PROBE ");
            sb.append(ISTUNProber.toString(remoteAddress));
            sb.append(" p=").append(priority);
            sb.append((response != null) ? " Response" : " No Response");
            return sb.toString();
        }
    }

    /**
     * Called on the receive thread for the first binding request after setBindReceived.
     */
    public interface BindReceived {
        void bindReceived(ISTUNProber prober);
    }

    /**
     * Called on the receive thread after the loop ends and the timer is cancelled.
     */
    public interface Done {
        void done(ISTUNProber prober);
    }
}
