/*
 * Bounded hand-off between threads that put received datagrams and parser threads that take them,
 * with the pool size tracked under the queue's own monitor. put starts a parser when none is
 * waiting in poll. get counts the caller as idle while it waits, and a parser that times out with
 * no datagram gets null so its thread can end, as long as more than the minimum remain.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queue of received UDP datagrams (TransportInfo with the packet as data) between the
 * receiver threads and the pool of UdpParserThreads. The pool holds at least
 * SipConfiguration.getMinUdpParsers() threads and grows up to getMaxUdpParsers() while datagrams
 * wait; a parser idle for getUdpInspection() ms ends while more than the minimum run.
 */
public class UdpQueue {
    private static final String TAG = "UdpQueue";

    private final LinkedBlockingQueue<TransportInfo> queue;
    /**
     * parsers counts started threads not yet told to end and idleParsers counts threads inside
     * poll; both change only under this monitor.
     */
    private int parsers;
    private int idleParsers;

    public UdpQueue(int maxSize) {
        // A maxSize of 0 or less gives an unbounded queue.
        queue = new LinkedBlockingQueue<TransportInfo>(maxSize > 0 ? maxSize : Integer.MAX_VALUE);
        int min = Math.max(1, SipConfiguration.getMinUdpParsers());
        // startParser changes parsers, which parser threads read under this same monitor, so the
        // constructor takes the lock too.
        synchronized (this) {
            for (int i = 0; i < min; i++) {
                startParser();
            }
        }
    }

    private void startParser() {
        parsers++;
        UdpParserThread t = new UdpParserThread(this);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Puts a received datagram; it is dropped when the queue is full.
     */
    public void put(TransportInfo ti) {
        if (!queue.offer(ti)) {
            Log.e(TAG, "UDP queue full, datagram dropped: " + ti);
            return;
        }
        synchronized (this) {
            // Checked after the offer, so a parser already counted as idle picks the datagram up
            // and no new thread is added.
            if (idleParsers == 0 && parsers < SipConfiguration.getMaxUdpParsers()) {
                startParser();
            }
        }
    }

    /**
     * Waits for the next datagram. Returns null when the calling parser thread is to end.
     */
    public TransportInfo get() {
        long inspection = SipConfiguration.getUdpInspection();
        if (inspection <= 0) {
            // A non-positive setting falls back to a 60 s wait between checks.
            inspection = 60000;
        }
        while (true) {
            synchronized (this) {
                idleParsers++;
            }
            TransportInfo ti = null;
            try {
                ti = queue.poll(inspection, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                idleParsers--;
                if (ti != null) {
                    return ti;
                }
                // Example: with minimum 2 and 5 parsers, idle timeouts end three of them, then the
                // last two keep waiting forever.
                if (parsers > Math.max(1, SipConfiguration.getMinUdpParsers())) {
                    parsers--;
                    return null;
                }
            }
        }
    }

    public int size() {
        return queue.size();
    }
}
