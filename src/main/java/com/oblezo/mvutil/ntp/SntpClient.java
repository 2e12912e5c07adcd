/*
 * Performs one SNTP exchange over UDP. doRequest opens a fresh socket, sends the bytes of a new
 * NtpMessage to host and port, and waits up to ten seconds for one datagram, which it parses back
 * into an NtpMessage. A reply shorter than 48 bytes, or one whose mode is neither server (4) nor
 * broadcast (5), is rejected with IOException. The socket is closed on every path, including a
 * receive timeout.
 */
package com.oblezo.mvutil.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): one request over UDP to an NTP server, answered by its NtpMessage.
 */
public class SntpClient {

    public static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 10000;

    private final String host;
    private final int port;

    public SntpClient(String host) {
        this(host, NTP_PORT);
    }

    public SntpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Sends a client request and returns the server's reply; IOException on a timeout or a reply
     * that is not a server message.
     */
    public NtpMessage doRequest() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buf = new NtpMessage().toByteArray();
            socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(host), port));
            // 48 bytes is the fixed NTP header; any bytes a longer datagram carries beyond the
            // buffer are cut off and ignored.
            byte[] reply = new byte[48];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            socket.receive(packet);
            if (packet.getLength() < 48) {
                throw new IOException("short NTP reply: " + packet.getLength() + " bytes");
            }
            NtpMessage msg = new NtpMessage(reply);
            if (msg.mode != 4 && msg.mode != 5) {
                throw new IOException("not an NTP server reply, mode " + msg.mode);
            }
            return msg;
        } finally {
            socket.close();
        }
    }
}
