/*
 * Delivers SIP messages between listen points inside one process. The listen points live in one
 * static list. sendMessage checks both ends, serializes and reparses the message, and hands the
 * copy to the core on a pooled thread, with a transport info whose remote end is the sender's
 * listen point. Missing listen points and parse failures do not throw but go to
 * TransportManager.transportError. Counters track the messages handed off and the messages
 * delivered.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process transport: a message sent to a LOOP address is handed, as a fresh parsed copy,
 * to the core through the LOOP listen point with that address and port, as if received
 * from the sender's LOOP listen point.
 */
public class LoopTransport {
    private static final String TAG_SEND = "LoopSend";

    private static final ListenPointList listenPoints = new ListenPointList();
    /**
     * A cached pool starts threads as needed, so deliveries may run concurrently and in any order.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    static final AtomicLong sendMessagesNumber = new AtomicLong();
    static final AtomicLong receiveMessagesNumber = new AtomicLong();

    static class LoopListenPoint extends ListenPoint {
        LoopListenPoint(InetAddress localHost, int localPort) {
            this.localHost = localHost;
            this.localPort = localPort;
        }

        @Override
        public Transport getTransport() {
            return Transport.LOOP;
        }

        @Override
        public Object getSocket() {
            // There is no socket, so closing a loop listen point only sets its closed flag.
            return null;
        }
    }

    /**
     * Synchronized on the class, so adds and removes of loop points do not interleave; a duplicate
     * address and port gives false and leaves the existing point in place.
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port, int subnetBitsNumber) throws SipException {
        if (listenPoints.getListenPoint(host, port) != null) {
            return false;
        }
        LoopListenPoint lp = new LoopListenPoint(host, port);
        lp.setSubnetBitsNumber(subnetBitsNumber);
        listenPoints.addListenPoint(lp);
        return true;
    }

    public static synchronized boolean removeListenPoint(InetAddress host, int port) {
        ListenPoint lp = listenPoints.removeListenPoint(host, port);
        if (lp == null) {
            return false;
        }
        // Closing marks the removed point, so a sender that still holds it sees isClosed.
        lp.close();
        return true;
    }

    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }

    public static ListenPoint[] getListenPoints(InetAddress host) {
        return listenPoints.getListenPoint(host);
    }

    public static ListenPoint getListenPoint(InetAddress host, int port) {
        return listenPoints.getListenPoint(host, port);
    }

    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
        ti.checkCurrentRemoteAddress();
        TransportHostPort destination = ti.getCurrentRemoteAddress();
        if (destination.getTransport() != Transport.LOOP) {
            throw new IllegalArgumentException("No LOOP transport=" + destination.getTransport());
        }
        // Both ends are looked up at send time, so a point that has been removed or closed since
        // the transport info was made is caught here.
        ListenPoint from = ti.getListenPoint(Transport.LOOP);
        ListenPoint to = listenPoints.getListenPoint(destination.getAddress(), destination.getPort());
        if (from == null || from.isClosed() || to == null || to.isClosed()) {
            Log.e(TAG_SEND, "LOOP transport - no listen point, try to send: " + ti + " message:" + message.toShortString(true));
            TransportManager.transportError(flags, ti, new RuntimeException("LOOP transport - no listen point"));
            return;
        }
        final SipMessage copy;
        // Seen from the receiver, the remote end is the sender's listen address and port, and the
        // local point is the destination.
        final TransportInfo receiveTI = new TransportInfo(from.getAddress(), from.getPort(), to);
        try {
            // Serializing and reparsing gives the receiver its own message object, so later
            // changes by the sender cannot reach it, and the copy passes the same checks as
            // network input.
            ByteArrayInputStream bais = new ByteArrayInputStream(message.getMessageAsBytes());
            copy = SipMessage.parseHeaders(bais, false);
            copy.parseBody(bais);
            copy.lock();
            copy.messageCheck();
            if (copy.isRequest()) {
                TransportManager.checkViaReceived((SipRequest) copy, receiveTI);
            }
        } catch (Throwable e) {
            Log.e(TAG_SEND, "LOOP transport - send error: " + ti, e);
            TransportManager.transportError(flags, ti, e);
            return;
        }
        Log.d(TAG_SEND, "Send: " + ti + " message:\r\n" + message.toString());
        // The send counter rises when the task is queued and the receive counter when it runs, so
        // the two can differ while deliveries are pending.
        sendMessagesNumber.incrementAndGet();
        threadPool.execute(new Runnable() {
            public void run() {
                receiveMessagesNumber.incrementAndGet();
                TransportManager.core.incomingMessage(copy, receiveTI);
            }
        });
    }

    public static long getMessagesNumber(boolean send) {
        return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }

    public static void clearMessagesNumber(boolean send) {
        if (send) {
            sendMessagesNumber.set(0);
        } else {
            receiveMessagesNumber.set(0);
        }
    }
}
