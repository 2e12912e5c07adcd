/*
 * Runs SntpClient against a one-shot NTP server on the loopback interface. The server echoes the
 * request with a chosen mode and transmit time. One test checks the transmit time and
 * NtpMessage.isBefore against a known day, and the other checks that a reply that is not in server
 * mode is refused with an IOException. The server socket is kept in a field so stop can close it
 * after each test.
 */
package com.oblezo.mvutil.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

public class SntpClientTest {

    private DatagramSocket server;

    /** A one-shot NTP server on loopback that answers with the given mode and transmit time. */
    private int startServer(final int mode, final long transmitMillis) throws Exception {
        // Port 0 lets the system pick a free port, which is returned for the client to use.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] buf = new byte[48];
                    DatagramPacket req = new DatagramPacket(buf, buf.length);
                    server.receive(req);
                    NtpMessage reply = new NtpMessage(buf);
                    reply.mode = (byte) mode;
                    reply.stratum = 1;
                    // Copies the client's transmit time into the originate field, as an NTP server
                    // reply does.
                    reply.originateTimestamp = reply.transmitTimestamp;
                    // Turns milliseconds since 1970 into seconds on the NTP scale, which counts
                    // from 1900.
                    reply.transmitTimestamp = transmitMillis / 1000.0 + 2208988800L;
                    byte[] out = reply.toByteArray();
                    server.send(new DatagramPacket(out, out.length, req.getSocketAddress()));
                } catch (IOException e) {
                    // socket closed by the test
                }
            }
        });
        // Runs as a daemon so a server still waiting for a request does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    private static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        // Calendar months start at 0, so month 6 becomes index 5. The earlier clear() zeroes the
        // milliseconds, so the value is exact.
        c.set(year, month - 1, day, 12, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void serverTimeIsComparedWithTheDate() throws Exception {
        int port = startServer(4, utc(2020, 6, 15));
        NtpMessage msg = new SntpClient("127.0.0.1", port).doRequest();
        assertEquals(4, msg.mode);
        assertEquals(utc(2020, 6, 15), msg.getTransmitTimeMillis(), 1.0);
        // isBefore takes month, day and year. A server time at noon is before the next day but not
        // before its own day.
        assertTrue(msg.isBefore(6, 16, 2020));
        assertFalse(msg.isBefore(6, 15, 2020));
        assertFalse(msg.isBefore(1, 1, 2019));
    }

    @Test
    public void replyThatIsNotFromAServerIsRefused() throws Exception {
        int port = startServer(3, utc(2020, 6, 15));
        try {
            new SntpClient("127.0.0.1", port).doRequest();
            fail("a client-mode reply must not be accepted");
        } catch (IOException expected) {
        }
    }
}
