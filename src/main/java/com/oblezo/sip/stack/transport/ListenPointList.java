/*
 * Holds listen points in insertion order and finds them by address, or by address and port. Every
 * method locks the list object, so one caller's check and add, or lookup and remove, cannot
 * interleave with another thread's.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread safe list of the listen points of one transport.
 */
public class ListenPointList {

    private final List<ListenPoint> list = new ArrayList<ListenPoint>();

    public ListenPointList() {
    }

    /**
     * @return false if a listen point with the same address and port is already in the list
     */
    public synchronized boolean addListenPoint(ListenPoint lp) {
        // This runs under the lock already held, so the duplicate check and the add are one step.
        if (getListenPoint(lp.getAddress(), lp.getPort()) != null) {
            return false;
        }
        list.add(lp);
        return true;
    }

    public synchronized ListenPoint removeListenPoint(InetAddress address, int port) {
        ListenPoint lp = getListenPoint(address, port);
        if (lp != null) {
            list.remove(lp);
        }
        return lp;
    }

    public synchronized ListenPoint getListenPoint(InetAddress address, int port) {
        for (ListenPoint lp : list) {
            // The port is compared first, then the address by equals; the first match in insertion
            // order wins.
            if (lp.getPort() == port && lp.getAddress().equals(address)) {
                return lp;
            }
        }
        return null;
    }

    public synchronized ListenPoint[] getListenPoint(InetAddress address) {
        List<ListenPoint> result = new ArrayList<ListenPoint>();
        for (ListenPoint lp : list) {
            if (lp.getAddress().equals(address)) {
                result.add(lp);
            }
        }
        // Array copies are returned, empty when nothing matches, so callers can iterate without
        // the lock.
        return result.toArray(new ListenPoint[result.size()]);
    }

    public synchronized ListenPoint[] getAllListenPoints() {
        return list.toArray(new ListenPoint[list.size()]);
    }

    public synchronized int size() {
        return list.size();
    }
}
