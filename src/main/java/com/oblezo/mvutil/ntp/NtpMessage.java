package com.oblezo.mvutil.ntp;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * An NTP/SNTP message (RFC 4330): the 48-byte header with its four timestamps, kept as seconds
 * since 1900-01-01 (fraction included).
 */
public class NtpMessage {

    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01 (Java epoch). */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public byte leapIndicator = 0;
    public byte version = 3;
    public byte mode = 0;
    public short stratum = 0;
    public byte pollInterval = 0;
    public byte precision = 0;
    public double rootDelay = 0;
    public double rootDispersion = 0;
    public byte[] referenceIdentifier = { 0, 0, 0, 0 };
    public double referenceTimestamp = 0;
    public double originateTimestamp = 0;
    public double receiveTimestamp = 0;
    public double transmitTimestamp = 0;

    /**
     * A client request (mode 3) stamped with the current time.
     */
    public NtpMessage() {
        this.mode = 3;
        this.transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
    }

    /**
     * Parses a received packet.
     */
    public NtpMessage(byte[] array) {
        leapIndicator = (byte) ((array[0] >> 6) & 0x3);
        version = (byte) ((array[0] >> 3) & 0x7);
        mode = (byte) (array[0] & 0x7);
        stratum = (short) (array[1] & 0xff);
        pollInterval = array[2];
        precision = array[3];
        rootDelay = (array[4] * 256.0) + (array[5] & 0xff) + ((array[6] & 0xff) / 256.0) + ((array[7] & 0xff) / 65536.0);
        rootDispersion = ((array[8] & 0xff) * 256.0) + (array[9] & 0xff) + ((array[10] & 0xff) / 256.0) + ((array[11] & 0xff) / 65536.0);
        referenceIdentifier = new byte[] { array[12], array[13], array[14], array[15] };
        referenceTimestamp = decodeTimestamp(array, 16);
        originateTimestamp = decodeTimestamp(array, 24);
        receiveTimestamp = decodeTimestamp(array, 32);
        transmitTimestamp = decodeTimestamp(array, 40);
    }

    public byte[] toByteArray() {
        byte[] p = new byte[48];
        p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
        p[1] = (byte) stratum;
        p[2] = pollInterval;
        p[3] = precision;
        int delay = (int) (rootDelay * 65536.0);
        int dispersion = (int) (rootDispersion * 65536.0);
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (delay >> (24 - 8 * i));
            p[8 + i] = (byte) (dispersion >> (24 - 8 * i));
        }
        System.arraycopy(referenceIdentifier, 0, p, 12, 4);
        encodeTimestamp(p, 16, referenceTimestamp);
        encodeTimestamp(p, 24, originateTimestamp);
        encodeTimestamp(p, 32, receiveTimestamp);
        encodeTimestamp(p, 40, transmitTimestamp);
        return p;
    }

    /**
     * The transmit time of this message in Java milliseconds since 1970.
     */
    public long getTransmitTimeMillis() {
        return (long) ((transmitTimestamp - SECONDS_1900_TO_1970) * 1000.0);
    }

    /**
     * True when the server's transmit time (UTC) is on a day before the given date (month 1-12).
     */
    public boolean isBefore(int month, int day, int year) {
        Calendar limit = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        limit.clear();
        limit.set(year, month - 1, day);
        return getTransmitTimeMillis() < limit.getTimeInMillis();
    }

    public static double decodeTimestamp(byte[] array, int pointer) {
        double r = 0.0;
        for (int i = 0; i < 8; i++) {
            r += (array[pointer + i] & 0xff) * Math.pow(2, (3 - i) * 8);
        }
        return r;
    }

    public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        for (int i = 0; i < 8; i++) {
            double base = Math.pow(2, (3 - i) * 8);
            int b = (int) (timestamp / base);
            array[pointer + i] = (byte) b;
            timestamp -= (b & 0xff) * base;
        }
    }
}
