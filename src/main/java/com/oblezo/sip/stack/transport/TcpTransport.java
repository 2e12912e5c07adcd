/*
 * Manages the TCP side of a SIP stack: server sockets registered as listen points, and a shared
 * table of connections used to send SIP messages or raw bytes to a remote endpoint. All state is
 * static, so the class acts as one process-wide transport. createConnectionTable must run before
 * any send, clear or callback call, because connectionTable stays null until then. A send looks up
 * or creates a connection in the table, opens it under a per-connection lock if it is new, writes
 * once, and reports every failure through TransportManager.transportError rather than by throwing.
 * Counters of sent and received messages are kept in atomic longs.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TCP transport: listen points (server sockets with their accept threads) and the table of
 * connections, opened on demand for sending and reused for both directions.
 */
public class TcpTransport {

    /**
     * Initial capacity handed to the TcpConnectionTable constructor; it is not a limit on how many
     * connections the table can hold.
     */
    private static final int CONNECTION_TABLE_INITIAL_SIZE = 100;
    /**
     * Shared by every sender. It is null until createConnectionTable runs, and each later call
     * replaces it with a new table.
     */
    private static TcpConnectionTable connectionTable;
    /**
     * Passed to the ServerSocket constructor as the backlog, so a change only affects listen
     * points added afterwards.
     */
    private static int maxConnectionsAccepted = 200;
    /**
     * Log tags, one per kind of activity, so the level of each can be set on its own through
     * Log.isLoggable.
     */
    protected static final String TAG_WAIT_CONNECTION = "TcpWaitConnection";    
    protected static final String TAG_CONNECTION = "TcpConnection";    
    protected static final String TAG_RECEIVE = "TcpReceive";    
    protected static final String TAG_SEND = "TcpSend";
    protected static final String TAG_CRLF_KEEP_ALIVE = "TcpKeepAlive";
    /**
     * Registry of open listen points keyed by address and port. isOn, the send methods and the
     * soTimeout setter all read it.
     */
    private static final ListenPointList listenPoints = new ListenPointList();
    /**
     * A cached pool, so it grows a thread for each task when no idle thread is free. It is only
     * handed out through getThreadPool here.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Keep-alive settings are only stored and read back here. With the defaults, pings are enabled
     * but both intervals are 0 ms.
     */
    private static boolean CRLFKeepAlive = true;
    private static long CRLFKeepAliveSendPingMs = 0L;
    private static long CRLFKeepAliveWaitPongMs = 0L;
    
    /**
     * Only stored and returned here; nothing in this class checks it before registering or using a
     * listen point.
     */
    private static boolean acceptIncomingConnection = true;
    
    
    /**
     * set CRLF keep-alive parameters
     * 
     * @param enable
     * @param sendPingMs
     * @param waitPongMs time to wait for the "\r\n" response
     */
    public static void setCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // The values are stored as given, with no range check, so a negative or zero interval
        // passes through unchanged.
        CRLFKeepAlive = enable;
        CRLFKeepAliveSendPingMs = sendPingMs;
        CRLFKeepAliveWaitPongMs = waitPongMs;
    }
    
    public static boolean getCRLFKeepAlive() {
        return CRLFKeepAlive;
    }

    public static long getCRLFKeepAliveSendPingMs() {
        return CRLFKeepAliveSendPingMs;
    }
    
    public static long getCRLFKeepAliveWaitPongMs() {
        return CRLFKeepAliveWaitPongMs;
    }
    
    /**
     * set true (default) - accept incoming connection
     * set false - don't accept incoming connection
     * @param set
     */
    public static void setAcceptIncomingConnection(boolean set) {
        acceptIncomingConnection = set;
    }
    
    public static boolean getAcceptIncomingConnection() {
        return acceptIncomingConnection;
    }

    /**
     * Builds a new table each time it is called; the send methods and getConnectionTable see only
     * the latest one.
     */
    public static void createConnectionTable() {
        // Uses cleaningInterval as it is at the time of the call, so setCleaningInterval must be
        // called before this to take effect.
        connectionTable = new TcpConnectionTable(CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
    }
    
    /**
     * The same pool instance is returned on every call, so callers share its threads.
     */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }
    
    public static TcpConnectionTable getConnectionTable() {
        return connectionTable;
    }
    
    public static boolean isOn() {
        // TCP counts as on while at least one listen point is registered.
        return listenPoints.size() > 0;
    }
    
    /**
     * Accept timeout in milliseconds for server sockets, used by addListenPoint and changed
     * through setSoTimeout.
     */
    private static int soTimeout = 1000;
    public static int getSoTimeout() {
        return soTimeout;
    }
    
    /**
     * Specify the socket timeout, default is 1000 ms
     * @param soTimeout
     * @throws SipException
     */
    public static void setSoTimeout(int soTimeout) throws SipException {
        // The new timeout is applied to every open server socket first. The stored default changes
        // only if all of them succeed, and new listen points use the stored default.
        ListenPoint []lps = listenPoints.getAllListenPoints();
        // Example: with three listen points, if the second server socket throws, the first already
        // has the new timeout, the third keeps its old one, and the stored default is not updated.
        for (ListenPoint lp : lps) {
            try {
                ((TcpListenPoint)lp).serverSocket.setSoTimeout(soTimeout);
            } catch (Throwable e) {
                // Any Throwable, not only a SocketException, ends the loop and is wrapped with the
                // cause kept.
                throw new SipException("SO_TIMEOUT", e);
            }
        }
        TcpTransport.soTimeout = soTimeout;
    }
    
    public static int getMaxConnectionsAccepted() {
        return maxConnectionsAccepted;
    }
    
    /**
     * No range check; the value is read only when the next ServerSocket is created.
     */
    public static void setMaxConnectionsAccepted(int maxConnections) {
        maxConnectionsAccepted = maxConnections;
    }

    /**
     * 5 * 60 * 1000 = 300000 ms, which is 5 minutes.
     */
    private static long keepAlive = 5 * 60 * 1000;
    /**
     * One minute by default. Only createConnectionTable reads it, so changes after the table
     * exists have no effect on it.
     */
    private static long cleaningInterval = 60000;

    public static long getKeepAlive() {
        return keepAlive;
    }
    
    /**
     * Stored with no check; this class only hands it back through getKeepAlive.
     */
    public static void setKeepAlive(long ms) {
        keepAlive = ms;
    }
    
    /**
     * specify cleaning interval, default 60000 ms
     * @param ms
     */
    public static void setCleaningInterval(long ms) {
        cleaningInterval = ms;
    }

    public static long getCleaningInterval() {
        return cleaningInterval;
    }
    
    static String keystoreProvider = "BC";
    
    static String certStoreFormat = "BKS";

    /**
     * Synchronized on the class together with removeListenPoint, so the duplicate check and the
     * registration cannot interleave with another add or remove.
     */
    public static synchronized boolean addListenPoint(InetAddress localAddress, int port, int subnetBitsNumber) throws SipException {
        // An address and port pair that is already registered returns false, not an error.
        if (listenPoints.getListenPoint(localAddress, port) != null) {
            return false;
        }
        ServerSocket server;
        try {
            // maxConnectionsAccepted is the accept backlog, the queue of pending connections.
            server = new ServerSocket(port, maxConnectionsAccepted, localAddress);
            server.setSoTimeout(soTimeout);
        } catch (IOException e) {
            throw new SipException("Can't open tcp server socket, address=" + localAddress + ":" + port, e);
        }
        // No accept thread is started in this method; removeListenPoint allows for a listen point
        // whose wait thread is null.
        TcpListenPoint lp = new TcpListenPoint(localAddress, port, server);
        lp.setSubnetBitsNumber(subnetBitsNumber);
        // After the duplicate check above, a false from the list is reported as an internal error.
        if (!listenPoints.addListenPoint(lp)) {
            throw new SipException("developing error: can't add listen point");
        }
        return true;
    }

    /**
     * Tries ports from portMin to portMax inclusive, in ascending order, and returns the first one
     * that is bound. Example: with range 5060..5062, if 5060 is already registered (false) and
     * 5061 fails to bind (exception), 5062 is tried and returned if it opens. If portMin is
     * greater than portMax, no port is tried and the exception below is thrown.
     */
    public static int addListenPointSearchFreePort(InetAddress localAddress, int portMin, int portMax, int subnetBitsNumber) throws SipException {
        for (int port = portMin; port <= portMax; port++) {
            try {
                if (addListenPoint(localAddress, port, subnetBitsNumber)) {
                    return port;
                }
            } catch (SipException e) {/*searching for free port*/}
        }
        throw new SipException("Can't open tcp socket in port range: " + portMin + ".." + portMax + " at host: " + localAddress);
    }

    public static synchronized boolean removeListenPoint(InetAddress localAddress, int port) throws SipException {
        // The listen point is taken out of the registry first, so isOn and the senders stop seeing
        // it before its socket is closed.
        TcpListenPoint lp = (TcpListenPoint)listenPoints.removeListenPoint(localAddress, port);
        if (lp == null) {
            return false;
        }
        // The server socket is closed before the wait thread is stopped, so a thread blocked in
        // accept is released and join can return.
        lp.close(); 
        if (lp.tcpWaitConnectionThread != null) {
            lp.tcpWaitConnectionThread.pleaseStop();
            try {
                // Waits with no time limit. An interrupt ends the wait early, and the method still
                // returns true.
                lp.tcpWaitConnectionThread.join();
            } catch (InterruptedException e) {}
        }
        return true;
    }

    public static void removeAllListenPoints() {
        // Works on a snapshot array, so removing entries during the loop does not disturb the
        // iteration.
        ListenPoint [] lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            // Failures on one listen point are ignored so the others are still removed.
            try {
                removeListenPoint(lp.getAddress(), lp.getPort());
            } catch (Throwable e) {}
        }
    }

    /**
     * Empties only the connection table; listen points and server sockets are left as they are.
     */
    public static void clear() {
        // Requires createConnectionTable to have been called first; connectionTable is null until
        // then.
        connectionTable.clear();
    }

    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }
    
    /**
     * Returns every listen point bound to that address, whatever its port.
     */
    public static ListenPoint[] getListenPoints(InetAddress localAddress) {
        return listenPoints.getListenPoint(localAddress);
    }
    
    public static ListenPoint getListenPoint(InetAddress localAddress, int port) {
        return listenPoints.getListenPoint(localAddress, port);
    }
    
    /**
     * 
     * @param conClosed
     * @param ti
     * @return true if close-connection handler is set, false if connection does not exist or is closed
     */
    public static boolean setConnectionClosedCallback(ConnectionClosedCallback conClosed, TransportInfo ti) {        
        // Called with create false, so a missing connection is never made here.
        TcpConnection con = connectionTable.get(ti, false);
        // State 2 means closed. A missing or closed connection gives false.
        if (con == null || con.getConnectionState() == 2) { // 2 - closed
            return false;
        }
        // The callback is kept by the connection and called when it closes.
        con.setConnectionClosedCallback(conClosed);
        return true;
    }
    
    /**
     * Sends raw message to remote endpoint, TransportInfo.remote* parameters must be set
     * @param rawMessage
     * @param ti
     * @param flags
     * @throws SipException
     */
    public static void sendRawMessage(byte []rawMessage, TransportInfo ti, int flags) throws SipException {

        // Validates the current remote address before it is read. A wrong transport is thrown as
        // IllegalArgumentException instead of going to transportError.
        ti.checkCurrentRemoteAddress();
        TransportHostPort destination = ti.getCurrentRemoteAddress();
        if (destination.getTransport() != Transport.TCP) throw new IllegalArgumentException("No TCP transport=" + destination.getTransport());

        // When no listen point exists, the failure goes to transportError and the method returns
        // normally; the caller gets no exception.
        if (!isOn()) {
            Log.e(TcpTransport.TAG_SEND, "TCP transport is off line, try to send: " + ti + " raw message\n");
            TransportManager.transportError(flags, ti, new RuntimeException("TCP transport is off line"));
            return;
        }
        // The listen point comes from the TransportInfo and is expected to be non-null here.
        ListenPoint lp = ti.getListenPoint(Transport.TCP);
        // A listen point that is closed ends the send with a transport error, even if a connection
        // to the remote is still in the table.
        if (lp.isClosed()) {
            Log.e(TAG_SEND, "TCP transport - listen point closed, try to send: " + ti + " raw message");
            TransportManager.transportError(flags, ti, new RuntimeException("TCP transport - listen point closed"));
            return;
        }
        // The create flag decides whether the table may make a new entry for this destination.
        boolean create = TransportManager.isCreateFlag(flags);
        TcpConnection conection;
        // Outer loop: each pass fetches a connection from the table. It repeats only when the
        // connection found is closed.
        do {
            // With the create flag the table may return a new connection in state 0, which is
            // opened below. Without the flag, only an existing connection is used.
            conection = connectionTable.get(ti, create);
            if (conection == null) {
                if (Log.isLoggable(TcpTransport.TAG_CONNECTION, Log.WARN)) {
                    Log.w(TcpTransport.TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + ti);
                }
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist tcp connection"));
                return;
            }   
            // Touching the connection keeps the table's cleaner from expiring it while it is in
            // use.
            conection.resetExpiredTime(); // mark as actual connection, 
            break_switch:
            do {
                // Connection states: 0 new, 1 open, 2 closed. In this inner loop a "continue"
                // reads the state again, and "break break_switch" goes back to the outer loop for
                // a fresh table lookup.
                switch (conection.getConnectionState()) {
                case 2: // closed
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: found connection CLOSED, search again..." + conection);
                    // A closed connection is left behind. The outer loop asks the table again,
                    // which with the create flag can return a new one.
                    break break_switch;
                case 0: // new, not connected yet
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage create outgoing connection:" + conection);
                    // Locking on the connection lets only one sender open a new connection.
                    // Senders that wait here find it no longer in state 0 and read the state
                    // again.
                    synchronized (conection) {
                        if (conection.getConnectionState() != 0) {
                            continue; // check the state again
                        }
                        try {
                            conection.openSocketAndStreams();
                        } catch (IOException e) {
                            // On an open failure the connection is removed from the table before
                            // its socket is closed, so other senders do not pick up a half-opened
                            // connection.
                            connectionTable.remove(conection);
                            conection.closeSocketAndStreams();
                            String error = "sendMessage() can't open connection:" + conection;
                            Log.e(TAG_SEND, error, e);
                            TransportManager.transportError(flags, ti, e);
                            return;
                        }
                        // start runs while the lock is still held, so a waiting sender reads the
                        // state only after both the open and start have finished.
                        conection.start();
                    }
                    // Leaves the switch and goes on to the single write attempt below.
                    break;
                case 1: // open
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: existed OPEN connection:" + conection );
                    break;
                default:
                    // Any other state is polled again without waiting until it becomes 0, 1 or 2.
                    continue;
                }
                // One write attempt only. Any Throwable from the write or the logging goes to
                // transportError, and there is no retry on another connection.
                try {
                    conection.write(rawMessage);
                    if (Log.isLoggable(TcpTransport.TAG_SEND, Log.DEBUG)) {                        
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n");
                        sb.append("========== Send =============\r\n");
                        sb.append("= transport TCP\r\n");
                        sb.append("= remote ").append(destination.getAddress().getHostAddress());
                        sb.append(':').append(destination.getPort()).append("\r\n");
                        sb.append("= local  ").append(conection.getSocket().getLocalAddress().getHostAddress());
                        sb.append(':').append(conection.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen ").append(lp.getAddress().getHostAddress());
                        sb.append(':').append(lp.getPort()).append("\r\n");
                        sb.append("=============================\r\n");
                        // The raw bytes are decoded with the platform default charset, for the log
                        // only.
                        sb.append(new String(rawMessage));
                        sb.append("===============================================================\r\n");
                        Log.d(TcpTransport.TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TcpTransport.TAG_SEND, Log.INFO)) {
                        Log.i(TcpTransport.TAG_SEND, "Send: " + ti + " raw message, length=" + rawMessage.length);
                    }
                    
                    // Incremented only after write returns without throwing.
                    sendMessagesNumber.incrementAndGet();                        
                } catch (Throwable e) {
                    String error = "sendMessage() transport error, send: " + ti + " raw message";
                    Log.e(TAG_SEND, error, e);
                    TransportManager.transportError(flags, ti, e);
                }
                return;
            } while (true);
        } while (true);        
    }
    
    /**
     * Send message to remote endpoint, TransportInfo.remote* parameters must be set 
     * @param message
     * @param ti
     * @param flags
     * @throws SipException
     */
    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {

        // Same checks and connection handling as sendRawMessage; only the payload differs, a
        // SipMessage written through the connection and logged by its text form.
        ti.checkCurrentRemoteAddress();
        TransportHostPort destination = ti.getCurrentRemoteAddress();
        if (destination.getTransport()!= Transport.TCP) throw new IllegalArgumentException("No TCP transport=" + destination.getTransport());

        if (!isOn()) {
            Log.e(TcpTransport.TAG_SEND, "TCP transport is off line, "
                    + "try to send: " + ti + " message:" + message.toShortString(true));            
            TransportManager.transportError(flags, ti, new RuntimeException("TCP transport is off line"));
            return;
        }
        // As in sendRawMessage, a closed listen point stops the send before the connection table
        // is consulted.
        ListenPoint lp = ti.getListenPoint(Transport.TCP);
        if (lp.isClosed()) {
            Log.e(TAG_SEND, "TCP transport - listen point closed, try to send: " + ti + " raw message");
            TransportManager.transportError(flags, ti, new RuntimeException("TCP transport - listen point closed"));
            return;
        }
        boolean create = TransportManager.isCreateFlag(flags);
        TcpConnection conection;
        do {
            // Same connection lookup and state handling as sendRawMessage; see the comments there.
            conection = connectionTable.get(ti, create);
            if (conection == null) {
                if (Log.isLoggable(TcpTransport.TAG_CONNECTION, Log.WARN)) {
                    Log.w(TcpTransport.TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + ti);
                }
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist tcp connection"));
                return;
            }   
            conection.resetExpiredTime(); // mark as actual connection, 
            break_switch:
            do {
                switch (conection.getConnectionState()) {
                case 2: // closed
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: found connection CLOSED, search again..." + conection);
                    break break_switch;
                case 0: // new, not connected yet
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage create outgoing connection:" + conection);
                    // Only one sender opens a new connection; the others read the state again once
                    // the lock is released.
                    synchronized (conection) {
                        if (conection.getConnectionState() != 0) {
                            continue; // check the state again
                        }
                        try {
                            conection.openSocketAndStreams();
                        } catch (IOException e) {
                            // The failed connection is removed from the table before it is closed,
                            // so other senders do not reuse it.
                            connectionTable.remove(conection);
                            conection.closeSocketAndStreams();
                            String error = "sendMessage() can't open connection:" + conection;
                            Log.e(TAG_SEND, error, e);
                            TransportManager.transportError(flags, ti, e);
                            return;
                        }
                        conection.start();
                    }
                    break;
                case 1: // open
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: existed OPEN connection:" + conection );
                    break;
                default:
                    continue;
                }
                try {
                    // The SipMessage itself is handed to the connection, which produces its own
                    // bytes.
                    conection.write(message);
                    boolean isLog = true;
                    if (!message.getCSeq().getMethod().equals("REGISTER")) {
                    }
                    
                    if (isLog) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n");
                        sb.append("========== Send =============\r\n");
                        sb.append("= transport TCP\r\n");
                        sb.append("= remote ").append(destination.getAddress().getHostAddress());
                        sb.append(':').append(destination.getPort()).append("\r\n");
                        sb.append("= local  ").append(conection.getSocket().getLocalAddress().getHostAddress());
                        sb.append(':').append(conection.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen ").append(lp.getAddress().getHostAddress());
                        sb.append(':').append(lp.getPort()).append("\r\n");
                        sb.append("=============================\r\n");
                        // Logs the message through toString rather than by decoding bytes as
                        // sendRawMessage does.
                        sb.append(message.toString());
                        sb.append("===============================================================\r\n");
                        Log.d(TcpTransport.TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TcpTransport.TAG_SEND, Log.INFO)) {
                        Log.i(TcpTransport.TAG_SEND, "Send: " + ti + message.toShortString(true));
                    }
                    
                    // Counts only messages whose write returned normally.
                    sendMessagesNumber.incrementAndGet();                        
                } catch (Throwable e) {
                    // toShortString(true) keeps the error line short while still naming the
                    // message.
                    String error = "sendMessage() transport error, send: " + ti + " message:" + message.toShortString(true);
                    Log.e(TAG_SEND, error, e);
                    TransportManager.transportError(flags, ti, e);
                }
                return;
            } while (true);
        } while (true);       
    }
    
    /**
     * Shared by all sending threads; incrementAndGet keeps concurrent increments from being lost.
     */
    static final AtomicLong sendMessagesNumber = new AtomicLong(); 
    /**
     * In the code here it is read by getMessagesNumber and reset by clearMessagesNumber, and is
     * never incremented.
     */
    static final AtomicLong receiveMessagesNumber = new AtomicLong(); 
    /**
     * Send and receive counts are kept separately. Reading and clearing are atomic, but a count
     * added between a read and a clear is lost.
     */
    public static long getMessagesNumber(boolean forSend) {
        return forSend ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }
    
    public static void clearMessagesNumber(boolean forSend) {
        // Each flag value touches only its own counter, so clearing the send count leaves the
        // receive count as it is.
        if (forSend) {
            sendMessagesNumber.set(0);
        } else {
            receiveMessagesNumber.set(0);
        }
    }
}
