/*
 * Timer job that resends one SIP message to the same transport info on each run, returning the
 * delay before the next run or 0 once it stops retransmitting.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Retransmits a message over an unreliable transport (RFC 3261 timers A, E, G): the first
 * retransmission after <code>interval</code>, then the interval doubles up to
 * <code>finalInterval</code>; at most <code>number</code> retransmissions (0 = until stopped).
 */
public class TransmissionJob extends MVTimerJob {

    private static final String TAG = "Retransmission";

    private final SipMessage message;
    private final TransportInfo ti;
    private int interval;
    private final int finalInterval;
    private final int number;
    /**
     * Counts successful sends only; volatile because getRetransmissionNumber can be read from a
     * thread other than the timer's.
     */
    private volatile int retransmissionNumber;

    public TransmissionJob(SipMessage message, TransportInfo ti, int interval, int finalInterval, int number) {
        super(true, true);
        this.message = message;
        this.ti = ti;
        this.interval = interval;
        this.finalInterval = finalInterval;
        this.number = number;
    }

    public int getRetransmissionNumber() {
        return retransmissionNumber;
    }

    /**
     * Following retransmissions use the final interval (e.g. T2 once a provisional response came).
     */
    public void setIntervalToMax() {
        interval = finalInterval;
    }

    @Override
    public long process() {
        try {
            TransportManager.sendMessage(message, ti, 0);
        } catch (Throwable e) {
            Log.e(TAG, "retransmission failed: " + ti, e);
            // A failed send ends the retransmissions and is not counted.
            return 0;
        }
        retransmissionNumber++;
        // With number 3 the job sends three times and returns 0 after the third; a number of 0 or
        // less never ends it here.
        if (number > 0 && retransmissionNumber >= number) {
            return 0;
        }
        // Example: interval 500 and finalInterval 4000 give delays 1000, 2000, 4000, 4000 and so
        // on; after setIntervalToMax the doubled value is capped, so it stays at finalInterval.
        interval = Math.min(interval * 2, finalInterval);
        return interval;
    }

    @Override
    public String toString() {
        return " Retransmission(" + retransmissionNumber + ") after: " + leftoverTime() + " interval=" + interval;
    }
}
