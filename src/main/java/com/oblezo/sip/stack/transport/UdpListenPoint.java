package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP listen point
 *
 */
public class UdpListenPoint extends ListenPoint {

    /**
     * Incoming/outgoing socket
     */
    DatagramSocket inOutSocket;

    /**
     * Udp receiver thread
     */
    UdpReceiverThread receiverThread;

    @Override
    public Transport getTransport() {
        return Transport.UDP;
    }

    @Override
    public Object getSocket() {
        return inOutSocket;
    }

    /**
     * Constructor
     *
     * @param localHost local address
     * @param localPort local port
     * @param inOutSocket in - out socket
     */
    UdpListenPoint(InetAddress localHost, int localPort, DatagramSocket inOutSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.inOutSocket = inOutSocket;
        receiverThread = new UdpReceiverThread(this);
        receiverThread.start();
    }

    /**
     * Blocks until the receiver loop has ended.
     */
    public void pauseReceiver() {
        receiverThread.pleasePause();
    }

    /**
     * A fresh thread is created because a finished Thread cannot be started again.
     */
    public void continueReceiver() {
        receiverThread = new UdpReceiverThread(this);
        receiverThread.start();
    }
}
