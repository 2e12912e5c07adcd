package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * TransportInfo contains all needed information for destination message
 * transport. It includes remote host and port, receiving transport and
 * listen point, shared data object and etc.
 *
 */
public class TransportInfo implements Cloneable, Serializable {
    static final long serialVersionUID = 9037810023003L;

    /**
     * Remote rendezvouz addresses
     */
    TransportHostPort remoteAddresses[];

    /**
     * Current remote address index.
     */
    int remoteIndex;

    /**
     * Array of Listen points. Listen point contains local host
     * connection object and is always an IP address host=address.
     * The array is indexed to Transport.xxx enums.
     *
     * Array may be constructed with other stack elements for send
     * messages outside incoming connection.
     */
    ListenPoint[] listenPoints = new ListenPoint[Transport.values().length];

    /**
     * Optional connected user-defined data.
     * For example, UDP transport use in data byte array with SIP
     * message that will be parsed.
     * Not serialized.
     */
    transient Object data;

    /**
     * Default constructor. Use setter methods to initialize.
     */
    public TransportInfo() {
    }

    /**
     * Constuct new transport information object to send message
     * outside incoming connection, e.g. new TCP, UDP or TLS
     * connection is constructed for send operation or UDP datagram send.
     *
     * @param remoteHost - remote host address
     * @param remotePort - remote port of remote host
     * @param listenPoint - local listen point address and host, where
     * will be launched sending thread or datagram.
     */
    public TransportInfo(InetAddress remoteHost, int remotePort, ListenPoint listenPoint) {
        // The single remote address takes its transport from the listen point, so that address
        // always has a listen point for its transport.
        remoteIndex = 0;
        remoteAddresses = new TransportHostPort[] { new TransportHostPort(
                listenPoint.getTransport(), remoteHost, remotePort) };
        setListenPoint(listenPoint);
    }
    
    /**
     * remoteIndex stays 0, so the single address becomes the current one.
     */
    public TransportInfo(TransportHostPort address) {
        setRemoteAddress(address);
    }

    /**
     * The array is kept as passed, not copied. Later changes by the caller show through here.
     */
    public TransportInfo(TransportHostPort[] addresses) {
        remoteAddresses = addresses;
    }

    /**
     * Sets and saves new remote addresses simple.
     *
     * @param addresses remoter address array
     */
    public void setRemoteAddresses(TransportHostPort[] addresses) {
        remoteAddresses = addresses;
    }

    public void setRemoteAddress(TransportHostPort address) {
        remoteAddresses = new TransportHostPort[] { address };
    }

    public TransportHostPort[] getRemoteAddresses() {
        return remoteAddresses;
    }

    /**
     * Collects the information, if we possess current remote address.
     *
     * @return true, if all is ready for send directly by current address.
     */
    public boolean hasCurrentRemoteAddress() {
        // remoteIndex is -1 after a failed search, so this is false until the index is set again.
        return remoteAddresses != null && remoteIndex >= 0 && remoteIndex < remoteAddresses.length;
    }

    /**
     * Collects the information, if we possess current remote address
     * and the transport has been configured.
     *
     * @return true, if all is ready for send directly by current address.
     */
    public boolean isValidCurrentRemoteAddress() {
        // A closed listen point counts as absent here, through hasListenPoint.
        return hasCurrentRemoteAddress() && hasListenPoint(remoteAddresses[remoteIndex].transport);
    }

    /**
     * The checks run in this order and throw on the first failure. Checks: array present, index in
     * range, open listen point for the transport, same IP version.
     */
    public void checkCurrentRemoteAddress() throws SipException {

        if (remoteAddresses == null) {
            throw new SipException("TransportInfo: " + "remoteAddress is null");
        }

        if (remoteIndex < 0 || remoteIndex >= remoteAddresses.length) {
            throw new SipException("TransportInfo: not set " + "current remote address, ix="
                    + remoteIndex + " is out of range: 0.." + (remoteAddresses.length - 1));
        }

        TransportHostPort address = remoteAddresses[remoteIndex];

        if (!hasListenPoint(address.getTransport())) {
            throw new SipException("TransportInfo: not set listen point for " + address);
        }

        /*
         * Listen point address and remote address must be of the same IP version
         */

        ListenPoint lp = getListenPoint(address.getTransport());
        // The listen point and the remote address must both be IPv6 or both IPv4. A mix throws.
        boolean lpv6 = lp.localHost instanceof Inet6Address;
        boolean addrv6 = address.host instanceof Inet6Address;

        if (lpv6 != addrv6) {
            throw new SipException("TransportInfo: IP4/IP6 mix: remote address="
                    + address.host.getHostAddress() + " lp=" + lp.localHost.getHostAddress());
        }
    }

    public TransportHostPort getCurrentRemoteAddress() {
        return hasCurrentRemoteAddress() ? remoteAddresses[remoteIndex] : null;
    }


    /**
     * Changes current remote transport, host and port but
     * return other TransportInfo object,
     * but does not change this. Needed for non-reliable
     * systems (UDP).
     *
     * @param transport transport for current address
     * @param host host for current address
     * @param port port for current address
     * @return other TransportInfo object with changed data
     */
    public TransportInfo changeCurrentRemoteAddress(Transport transport, InetAddress host, int port) {
        if (!hasCurrentRemoteAddress()) {
            throw new IllegalStateException("no current remote address");
        }

        // clone copies the remote array, so replacing an entry below leaves this object's array
        // untouched. The clone keeps the same remoteIndex.
        TransportInfo changedTI = (TransportInfo) clone();
        changedTI.remoteAddresses[remoteIndex] = new TransportHostPort(transport, host, port);
        return changedTI;
    }

    /**
     * Calculates the number of remote addresses that user the transport.
     *
     * @param transport transport fo checking
     * @return number of remote adresses that use the transport
     */
    public int getTransportUsage(Transport transport) {
        int counter;

        // A null array counts as zero usages, not an error.
        if (remoteAddresses == null) {
            counter = 0;

        } else {
            counter = 0;

            for (TransportHostPort thp : remoteAddresses) {
                if (thp.getTransport() == transport) {
                    ++counter;
                }
            }
        }

        return counter;
    }

    /**
     * Get current listen point according the transport.
     *
     * @return current listen point or null if does not exist.
     */
    public ListenPoint getCurrentListenPoint() {
        TransportHostPort thp = getCurrentRemoteAddress();
        return thp == null ? null : getListenPoint(thp.getTransport());
    }

    /**
     * Get current remote address index
     *
     * @return current remote address index
     */
    public int getCurrentRemoteAddressIndex() {
        return remoteIndex;
    }

    /**
     * Set current address index
     *
     * @param index index to be set
     */
    public void setCurrentRemoteAddressIndex(int index) {
        remoteIndex = index;
    }

    /**
     * Null entries are skipped. Slots for transports absent from the argument keep their old
     * listen point.
     */
    public void setListenPoints(ListenPoint[] listenPoints) {
        for (int i = 0; i < listenPoints.length; ++i) {
            ListenPoint lp = listenPoints[i];

            if (lp != null) {
                setListenPoint(lp);
            }
        }
    }

    /**
     * Sets listen point. The rule: only one listen point
     * for one transport type is present in set.
     *
     * @param listenPoint listen point for corresponding
     * transport
     */
    public void setListenPoint(ListenPoint listenPoint) {
        // There is one slot per transport ordinal, so a new listen point replaces any earlier one
        // for the same transport.
        listenPoints[listenPoint.getTransport().ordinal()] = listenPoint;
    }

    /**
     * Returns listen point of the transport given.
     *
     * @param transport
     * @return listen point or null if not found
     */
    public ListenPoint getListenPoint(Transport transport) {
        return listenPoints[transport.ordinal()];
    }

    /**
     * Returns the array of listen points. Do not
     * modify this array because further access
     * with {@link #getListenPoint(com.oblezo.sip.stack.transport.Transport)}
     * using internal array field but not array returned by this method!
     *
     * @return array of listen points
     */
    public ListenPoint[] getListenPoints() {
        return listenPoints;
    }

    /**
     * Collects the information, if object has listen point
     * for transport given. If the listen point for the
     * transport has closed, returnes false.
     *
     * @param transport transport for checking
     * @return flag, if listen point for the transport
     * exists
     */
    public boolean hasListenPoint(Transport transport) {
        // A closed listen point counts as missing, so addresses on that transport are skipped by
        // the searches.
        ListenPoint lp = listenPoints[transport.ordinal()];
        return lp != null && !lp.isClosed();
    }

    /**
     * Removes listen point from list.
     *
     * @param transport listen point for removing
     */
    public void removeListenPoint(Transport transport) {
        // This only clears the slot and does not close the listen point.
        listenPoints[transport.ordinal()] = null;
    }

    /**
     * Removes listen point from list.
     *
     * @param lp listen point for removing
     */
    public void remoteListenPoint(ListenPoint lp) {
        removeListenPoint(lp.getTransport());
    }

    /**
     * Removes all listen points.
     */
    public void removeAllListenPoints() {
        for (int i = 0, len = listenPoints.length; i < len; ++i) {
            listenPoints[i] = null;
        }
    }

    /**
     * Sets optional user defined data.
     * For example, received UDP message bytes.
     *
     * @param data user defined data object.
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Gets this optional connected using
     * {@link #setData(Object)} user defined data object.
     *
     * @return connected user defined data object
     */
    public Object getData() {
        return data;
    }

    /**
     * Searches current remote address (index) beginning
     * from passed remoteIndex value. The method also
     * changes remoteIndex.
     *
     * @param index begin index, beginning from which we search.
     * If negative value is passed, search begins from remoteIndex+1.
     * remoteIndex changes at the position of address,
     * for that an adequate listen point exists.
     * @return true if proper address was found. Else
     * remoteIndex at -1, that means invalid.
     */
    public synchronized boolean searchUsableRemoteAddress(int index) {
        // A null array throws IllegalStateException, while an empty array just ends with
        // remoteIndex -1 and false.
        if (remoteAddresses == null) {
            throw new IllegalStateException("TransportInfo: remoteAddresses is null");
        }

        // A negative index continues after the current one. Example: remoteIndex 1 and index -1
        // start at 2. After a failed search (remoteIndex -1), the next search starts at 0.
        if (index >= 0) {
            remoteIndex = index;

        } else {
            ++remoteIndex;
        }

        boolean found;

        while (remoteIndex <= remoteAddresses.length - 1) {
            TransportHostPort thp = remoteAddresses[remoteIndex];

            if (hasListenPoint(thp.getTransport())) {
                found = true;
                return found;
            }

            ++remoteIndex;
        }

        // -1 marks "no current address"; hasCurrentRemoteAddress and getCurrentRemoteAddress then
        // report none.
        remoteIndex = -1;
        found = false;
        return found;
    }

    /**
     * Searches current remote address (index) beginning
     * from passed remoteIndex value. The method also
     * changes remoteIndex. The method try to search
     * address with transport given.
     *
     * @param index begin index, beginning from which we search.
     * If negative value is passed, search begins from remoteIndex+1.
     * remoteIndex value changes only at the position of address,
     * that satisfies to transport given.
     * @param transport requested transport
     * @return true if proper address was found and listen point
     * for the tramsport present. Else remoteIndex at -1,
     * that means invalid.
     */
    public synchronized boolean searchUsableRemoteAddress(int index, Transport transport) {

        boolean found = false;

        if (remoteAddresses == null) {
            throw new IllegalStateException("TransportInfo: remoteAddresses is null");
        }

        // Without an open listen point for the transport this returns false at once and leaves
        // remoteIndex unchanged, unlike the not-found case below.
        if (hasListenPoint(transport)) {
            if (index >= 0) {
                remoteIndex = index;

            } else {
                ++remoteIndex;
            }

        } else {
            return found;
        }

        while (remoteIndex <= remoteAddresses.length - 1) {
            TransportHostPort thp = remoteAddresses[remoteIndex];

            // Only the transport is compared. The listen point was checked once above for all
            // matches.
            if (thp.getTransport() == transport) {
                found = true;
                return found;
            }

            ++remoteIndex;
        }

        remoteIndex = -1;
        return found;
    }

    /**
     * Searches current remote address (index) beginning
     * from passed remoteIndex value. remoteIndex
     * is cyclically rounded on the array, but
     * does not exeed the startIndex value.
     * The method also changes remoteIndex.
     *
     * @param startIndex index to stop search
     * @return true if proper address was found.
     * If not, remoteIndex restores old value.
     */
    public synchronized boolean searchRoundUsableRemoteAddress(int startIndex) {
        // A null or empty array throws IllegalStateException. An empty array would otherwise make
        // the modulo below divide by zero.
        if (remoteAddresses == null) {
            throw new IllegalStateException("TransportInfo: remoteAddresses is null");
        }

        if (remoteAddresses.length == 0) {
            throw new IllegalStateException("TransportInfo: remoteAddresses length is 0");
        }

        int savedRemoteIndex = remoteIndex;
        boolean found;

        while (true) {
            // The search wraps around the array. Example: length 3 and remoteIndex 2 move to 0.
            remoteIndex = (remoteIndex + 1) % remoteAddresses.length;

            // Reaching startIndex restores the saved index and reports false. The slot at
            // startIndex is never tested.
            if (remoteIndex == startIndex) {
                remoteIndex = savedRemoteIndex;
                found = false;
                return found;
            }

            if (hasListenPoint(remoteAddresses[remoteIndex].getTransport())) {
                found = true;
                return found;
            }
        }
    }

    /**
     * Get start index to stop round in {@link #searchRoundUsableRemoteAddress(int)}
     *
     * @return start index to stop round in {@link #searchRoundUsableRemoteAddress(int)}
     */
    public int getStartIndexToStopRound() {
        // This needs a non-null, non-empty array. Example: remoteIndex 2 with length 3 gives 0.
        return (remoteIndex + 1) % remoteAddresses.length;
    }

    /**
     * Calculates the quantity of addresses to be rounded before the
     * startIndex but beginning from remoteIndex and without
     * passing the startIndex value
     *
     * @param startIndex value to stop calculating
     * @return number of addresses before startIndex to be rounded
     */
    public int getAddressShift(int startIndex) {
        // Walks backward from remoteIndex toward startIndex, counting addresses with an open
        // listen point. At most length - 1 steps are taken, and the slot at startIndex is counted
        // when reached.
        int currentIndex = remoteIndex;
        int count = 0;
        int maxCycles = remoteAddresses.length;

        // Example: length 4, remoteIndex 2, startIndex 0 visits slots 1 and 0, so the result is 0
        // to 2.
        while (currentIndex != startIndex && --maxCycles != 0) {
            if(--currentIndex < 0){
                currentIndex = remoteAddresses.length - 1;
            }

            if(hasListenPoint(remoteAddresses[currentIndex].getTransport())){
                ++count;
            }
        }

        return count;
    }

    /**
     * Get current transport
     *
     * @return current transport
     */
    public Transport getCurrentTransport() {
        TransportHostPort thp = getCurrentRemoteAddress();
        return thp == null ? null : thp.getTransport();
    }

    public boolean isIPv6() {
        TransportHostPort thp = getCurrentRemoteAddress();
        // A 16-byte raw address is IPv6. With no current address, this returns false.
        return thp != null && thp.host.getAddress().length == 16;
    }

    public boolean isUDP() {
        return getCurrentTransport() == Transport.UDP;
    }

    public boolean isTCP() {
        return getCurrentTransport() == Transport.TCP;
    }

    public boolean isTLS() {
        return getCurrentTransport() == Transport.TLS;
    }

    public boolean isLoop() {
        return getCurrentTransport() == Transport.LOOP;
    }

    /**
     * Checks if current transport is UDP
     *
     * @return true if current transport is UDP
     */
    public boolean isNotReliable() {
        // Only UDP is treated as unreliable; LOOP and the stream transports are not.
        return isUDP();
    }
    /**
     * TCP and TLS are the stream transports. With no current address this is false.
     */
    public boolean isStream() {
        Transport transport = getCurrentTransport();
        return transport == Transport.TCP || transport == Transport.TLS;
    }

    /**
     * Clones current object with copies of the remote address
     * and listen point arrays.
     *
     * @return transpor info clone
     */
    public Object clone() {
        try {
            TransportInfo ti = (TransportInfo) super.clone();

            if(remoteAddresses != null){
                ti.remoteAddresses = new TransportHostPort[remoteAddresses.length];
                System.arraycopy(remoteAddresses, 0, ti.remoteAddresses, 0, remoteAddresses.length);
            }

            // A fresh listen point array is made so that setting or removing a slot on the clone
            // leaves this object alone. The ListenPoint objects themselves are shared.
            ti.listenPoints = new ListenPoint[Transport.values().length];
            System.arraycopy(listenPoints, 0, ti.listenPoints, 0, Transport.values().length);
            return ti;
        }catch (CloneNotSupportedException e) {

            throw new InternalError(); // should not happen
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TransportInfo ");

        if (remoteAddresses != null) {
            sb.append("[");

            for (int ix = 0; ix < remoteAddresses.length; ++ix) {
                final TransportHostPort address = remoteAddresses[ix];

                if (ix != 0) {
                    sb.append(' ');
                }

                // The current address is wrapped in >...<, and an address whose transport has no
                // open listen point is shown in lower case.
                if (ix == remoteIndex) {
                    sb.append('>');
                }

                String strAddress = address.toString();

                if (!hasListenPoint(address.getTransport())) {
                    strAddress = strAddress.toLowerCase();
                }

                sb.append(strAddress);

                if (ix == remoteIndex) {
                    sb.append('<');
                }
            }

            sb.append(']');

        } else {
            sb.append("remoteAddresses=null");
        }

        sb.append(" lp=[");

        for (int ix = 0; ix < listenPoints.length; ++ix) {
            final ListenPoint lp = listenPoints[ix];

            if (lp != null) {
                if (ix != 0) {
                    sb.append(' ');
                }

                sb.append(lp);
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Hash and equality use only the current remote address and the local host of its listen
     * point. Both must be present, or a null dereference follows when assertions are off.
     */
    public int hashCode() {
        TransportHostPort thp = getCurrentRemoteAddress();
        assert thp != null;
        ListenPoint lp = getListenPoint(thp.getTransport());
        assert lp != null;
        return thp.hashCode() * 17 + lp.localHost.hashCode();
    }

    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof TransportInfo) {
            TransportInfo other = (TransportInfo) o;
            TransportHostPort thp = getCurrentRemoteAddress();
            TransportHostPort otherThp = other.getCurrentRemoteAddress();

            assert thp != null && otherThp != null;

            if (thp.equals(otherThp)) {
                ListenPoint lp = getListenPoint(thp.getTransport());
                ListenPoint otherLp = other.getListenPoint(otherThp.getTransport());
                assert lp != null && otherLp != null;
                // Two infos are equal when their current remote addresses match and their listen
                // points share a local host, whatever the other addresses or the index.
                result = lp.equalsLocalHost(otherLp);
            }
        }

        return result;
    }
}
