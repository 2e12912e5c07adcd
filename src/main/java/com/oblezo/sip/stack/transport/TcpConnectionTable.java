/*
 * Keeps a concurrent map from TransportInfo keys to TcpConnection objects and sets each
 * connection's in-table flag as it enters or leaves the map. get looks a connection up and can
 * atomically create one keyed by a clone of the lookup key, while put overwrites and closes any
 * earlier entry for the key. A timer job scheduled in the constructor periodically closes and
 * drops connections past their expiry time, then records the table size into a ring of the last 20
 * samples that getStatistics prints. close closes every connection and unschedules that job.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supported TCP connections.
 * 
 */
public class TcpConnectionTable {
    private static final String TAG = "TcpConnection";

    /**
     * number of last connections in the table saved for statistic
     */
    private static final int CONNECTION_NUMBER_STATISTICS_SIZE = 20;

    /**
     * maps transportInfo to his connection
     */
    private ConcurrentHashMap<TransportInfo, TcpConnection> map;

    /**
     * Ring of table sizes, one sample added per cleaner run.
     */
    private Statistics statistics;

    /**
     * Set to null by close, so a second close does not try to remove the job from the timer again.
     */
    private TableCleanerJob tableCleanerJob;

    TcpConnectionTable(int initialSize, long cleanIntervalMS) {
        map = new ConcurrentHashMap<>(initialSize);
        statistics = new Statistics(CONNECTION_NUMBER_STATISTICS_SIZE);
        tableCleanerJob = new TableCleanerJob(this);
        // Only the first run waits cleanIntervalMS; process() then returns
        // TcpTransport.getCleaningInterval() rather than this argument.
        SipTimer.insert(tableCleanerJob, cleanIntervalMS);
    }

    /**
     * @return the numbers of connections in the table, sampled at each cleaning
     */
    public String getStatistics() {
        return statistics.getStatistics();
    }

    /**
     * add new statistic
     * @param size connections number in the table
     */
    public void addStatistics(int size) {
        statistics.addStatistics(size);
    }

    /**
     * @param info transport info to look up
     * @param createIfNotExist create connection if the {@code info} does not exist in the table
     * @return TcpConnection for the {@code info}, or null if none exists and none was created
     */
    public TcpConnection get(TransportInfo info, boolean createIfNotExist) {
        // Every key must carry a TCP listen point, so this throws even for plain lookups that
        // would not create anything.
        if (!info.hasListenPoint(Transport.TCP)) {
            throw new IllegalArgumentException("listenPoint did not set in transportInfo");
        }

        TcpConnection con = map.get(info);
        if (con == null && createIfNotExist) {
            // The stored key and the new connection share this clone, a separate object from the
            // caller's info.
            TransportInfo copy = (TransportInfo)info.clone();
            con = new TcpConnection(copy);
            con.setInTable(true);

            // putIfAbsent settles races between threads creating the same key: if another thread
            // inserted first, its connection is returned and the one built here is dropped.
            TcpConnection prev = map.putIfAbsent(copy, con);
            if (prev == null) {
                //insert succeeded;
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Created new TCPConnection: " + con);
                }
            } else {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Duplicated connection not added:" + con + " used :" + prev);
                }
                con = prev;
            }
        }
        return con;
    }

    /**
     * Insert new TcpConnection to the table for existing socket
     */
    void put(TransportInfo info, TcpConnection con) {
        // The flag is set before insertion, so the connection already counts as in the table once
        // other threads can see it.
        con.setInTable(true);
        // Unlike get, put overwrites, so an earlier connection under the same key is unflagged and
        // its socket closed.
        TcpConnection prev = map.put(info, con);
        // A replaced connection is closed
        if (prev != null) {
            Log.e(TAG, "put(): Collision ! Existed connection:" + prev + " new connection:" + con);
            prev.setInTable(false);
            prev.closeSocketAndStreams();
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Added new TCPConnection: " + con);
        }
    }

    /**
     * @param con connection to be removed
     */
    public void remove(TcpConnection con) {
        // The flag guards against double removal: after removeExpired, put or clear has cleared
        // it, remove does nothing.
        if (con.isInTable()) {
            con.setInTable(false);
            if (map.remove(con.getTransportInfo()) != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "removed connection:" + con);
                }
            }
        }
    }

    /** Remove all expired connections from the table */
    void removeExpired() {
        // A connection counts as expired only when now is strictly past its expiry time.
        long now = System.currentTimeMillis();
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            if (now > con.getExpiredTime()) {
                con.setInTable(false);

                // Removal goes through the ConcurrentHashMap values iterator, which tolerates
                // concurrent changes; the socket is closed only after the entry is gone.
                itr.remove();
                con.closeSocketAndStreams();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "removed as expired connection:" + con);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------ TCP connections table ---------------\n");
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            sb.append(con.toString()).append('\n');
        }
        sb.append("----------- end of TCP connections table ----------\n");
        return sb.toString();
    }

    /**
     * @param strHostPort either "host" or "host:port"
     * @return String representation of the matching connections
     */
    public String toString(boolean ipv6, String strHostPort) {
        // The input is split at the first colon: "example.org:5060" gives host "example.org" and
        // port 5060, "example.org" alone lists every connection to that address whatever its port,
        // and a non-numeric port returns an error text.
        strHostPort = strHostPort.trim();
        String result;
        int ixCol = strHostPort.indexOf(':');
        if (ixCol == -1) {
            result = toStringHost(ipv6, strHostPort);
        } else {
            String strHost = strHostPort.substring(0, ixCol);
            int port;
            try {
                port = Integer.parseInt(strHostPort.substring(ixCol + 1));
            } catch (NumberFormatException e) {
                return "<host:port, wrong port format>";
            }

            result = toStringHostPort(ipv6, strHost, port);
        }
        return result;
    }

    /**
     * @param strHost host name or address
     * @return String representation of all the connections for the {@code strHost}
     */
    private String toStringHost(boolean ipv6, String strHost) {
        TransportHostPort[] thp;
        try {
            // Port 0 is passed for resolution, and only the first resolved address is compared
            // with each connection's current remote address.
            thp = TransportManager.resolveDNS(ipv6, "sip", strHost, 0, "tcp");
        } catch (Throwable ex) {
            return "<Unknown host:" + strHost + ">";
        }
        InetAddress iaddr = thp[0].getAddress();

        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            if (con.getTransportInfo().getCurrentRemoteAddress().getAddress().equals(iaddr)) {
                // Matches are joined with CRLF; if nothing matches, "<not found>" is returned
                // instead of an empty string.
                if (found) {
                    sb.append("\r\n");
                }

                sb.append(con.toString());
                found = true;
            }
        }
        if (!found) {
            return "<not found>";
        }
        return sb.toString();
    }

    /**
     * @param strHost host name or address
     * @return String representation of the connection.
     */
    private String toStringHostPort(boolean ipv6, String strHost, int port) {
        TransportHostPort[] thp;
        try {
            thp = TransportManager.resolveDNS(ipv6, "sip", strHost, port, "tcp");
        } catch (Throwable ex) {
            return "<Unknown host:" + strHost + ">";
        }
        InetAddress iaddr = thp[0].getAddress();
        // The lookup key uses the first resolved address and the given port, and get runs with
        // createIfNotExist false, so printing never adds a connection.
        TransportInfo ti = new TransportInfo(new TransportHostPort(Transport.TCP, iaddr, port));
        TcpConnection con = get(ti, false);
        if (con == null) {
            return "<not found>";
        }
        return con.toString();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        // Each connection is unflagged and closed before the map is emptied, so none is left open
        // after clear.
        for (Iterator<TcpConnection> itr = map.values().iterator(); itr.hasNext();) {
            TcpConnection con = itr.next();
            con.setInTable(false);
            con.closeSocketAndStreams();
        }
        map.clear();
    }

    /**
     * clean-up and closing
     */
    void close() {
        clear();
        if (tableCleanerJob != null) {
            SipTimer.remove(tableCleanerJob);
            tableCleanerJob = null;
        }
    }

    /**
     * Static nested job holding its table explicitly; each run first removes expired entries, then
     * samples the resulting size.
     */
    private static class TableCleanerJob extends MVTimerJob {
        private TcpConnectionTable connectionsTable;

        TableCleanerJob(TcpConnectionTable connectionsTable) {
            super(false, false);
            this.connectionsTable = connectionsTable;
        }

        @Override
        public long process() {
            connectionsTable.removeExpired();
            connectionsTable.addStatistics(connectionsTable.size());
            // The next interval is read again on every run, so the current TcpTransport setting is
            // used rather than the constructor argument.
            return TcpTransport.getCleaningInterval();
        }
    }

    /**
     * Fixed-size ring of the latest samples; both methods are synchronized so the index and slot
     * change together.
     */
    private static class Statistics {
        private int[] savedNumbers;

        /**
         * Index of the newest sample; it starts at 0, so the first sample goes into slot 1.
         */
        private int lastWrote;

        public Statistics(int savedNums) {
            savedNumbers = new int[savedNums];
        }

        public synchronized String getStatistics() {
            StringBuilder sb = new StringBuilder();
            int last = lastWrote;
            // Reading starts just after lastWrote, oldest first and newest last; with 20 slots and
            // lastWrote 3 it prints slots 4 to 19, then 0 to 3, and slots never written print 0.
            for (int i = 0; i < savedNumbers.length; i++) {
                last = (last + 1) % savedNumbers.length;
                if (i != 0) {
                    sb.append(' ');
                }
                sb.append(savedNumbers[last]);
            }

            return sb.toString();
        }

        public synchronized void addStatistics(int size) {
            lastWrote = (lastWrote + 1) % savedNumbers.length;
            savedNumbers[lastWrote] = size;
        }
    }

}
