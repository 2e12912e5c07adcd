/*
 * Holds one endpoint as transport, IP address and port in final public fields, formats it for
 * logs, and compares and hashes by all three so that equal endpoints match. TransportInfo keeps
 * arrays of these as candidate destinations and swaps in new entries rather than changing old
 * ones.
 */
package com.oblezo.sip.stack.transport;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Pair (transport, inet address)
 *
 */
public class TransportHostPort implements Cloneable, Serializable {
    static final long serialVersionUID = 809230923420L;
    final public Transport transport;
    final public InetAddress host;
    final public int port;

    public TransportHostPort(Transport transport, InetAddress host, int port) {
        this.transport = transport;
        this.host = host;
        this.port = port;
    }

    public TransportHostPort(Transport transport, InetSocketAddress hostport) {
        this(transport, hostport.getAddress(), hostport.getPort());
    }

    public Transport getTransport() {
        return transport;
    }

    public InetAddress getAddress() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        // Gives the transport name, a slash, the numeric address text from getHostAddress (no name
        // lookup), a colon and the port.
        return transport.name() + '/' + host.getHostAddress() + ':' + port;
    }

    /**
     * Joins the endpoints with single spaces inside brackets; an empty array gives "[]".
     */
    public static String getString(TransportHostPort[] thp) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0, n = thp.length; i < n; ++i) {
            if (i != 0) {
                sb.append(' ');
            }

            sb.append(thp[i]);
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * Shallow copy: the clone shares the same InetAddress object, and since every field is final
     * neither copy can change it.
     */
    public Object clone() {
        try {
            return super.clone();
        }catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }

    public int hashCode() {
        // For port 5060 over UDP (ordinal 0) this is (host hash + 86020) * 31, and endpoints that
        // are equal give equal values.
        return transport.ordinal() + (host.hashCode() + port * 17) * 31;
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof TransportHostPort) {
            TransportHostPort thp = (TransportHostPort) o;
            result = transport == thp.transport && port == thp.port && host.equals(thp.host);
        }

        return result;
    }
}
