/*
 * Base of one transport's local binding. Subclasses supply the transport and the socket, while
 * this class holds the address, port, subnet size and closed flag. close sets the flag before it
 * closes the socket, and toString marks closed points.
 */
package com.oblezo.sip.stack.transport;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Local address and port on which one transport (UDP, TCP, TLS, LOOP) receives and sends.
 */
public abstract class ListenPoint {

    protected InetAddress localHost;
    protected int localPort;
    /** Number of subnet mask bits of the local network of this listen point (0 = not set). */
    protected int subnetBitsNumber;
    /**
     * Volatile, so a close on one thread is seen by senders on other threads that check isClosed.
     */
    private volatile boolean closed;

    public abstract Transport getTransport();

    public abstract Object getSocket();

    public InetAddress getAddress() {
        return localHost;
    }

    public int getPort() {
        return localPort;
    }

    public InetSocketAddress getSocketAddress() {
        // A new address object is built on each call.
        return new InetSocketAddress(localHost, localPort);
    }

    public void setSubnetBitsNumber(int subnetBitsNumber) {
        this.subnetBitsNumber = subnetBitsNumber;
    }

    public int getSubnetBitsNumber() {
        return subnetBitsNumber;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the socket of this listen point; sending through it then fails with a transport error.
     */
    public void close() {
        closed = true;
        Object socket = getSocket();
        // A socket that is not Closeable, such as null, is left alone and only the flag changes;
        // errors from closing are ignored.
        if (socket instanceof Closeable) {
            try {
                ((Closeable) socket).close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * True if both listen points have the same local address.
     */
    public boolean equalsLocalHost(ListenPoint other) {
        // Ports and transports are not compared; null gives false.
        return other != null && localHost.equals(other.localHost);
    }

    @Override
    public String toString() {
        return getTransport() + " " + localHost.getHostAddress() + ":" + localPort + (closed ? " closed" : "");
    }
}
