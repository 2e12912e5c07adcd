package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.Transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is singleton class, that represent configuration of the application.
 * All settings are kept in static fields and can be reset with {@link #clear()}.
 */
public final class SipConfiguration {
    private static final String TAG = "SipConfig";
    /**
     * The largest value that fits in the 16-bit port field, used as the upper bound when checking
     * listen-point ports.
     */
    private static final int MAX_PORT = 65535; // 2^16 - 1
    private static int timerThreads;
    private static int udpQueueMaxSize;
    private static int udpTrafficClass;

    private static int serverLiveWithoutSendAnswer;
    private static int serverLiveAfterCompleted;
    private static int serverAckTimeout;
    private static int serverLiveAfterConfirmed;
    private static int serverFirstRetransmission;
    private static int serverMaxRetransmission;

    private static int clientResponseTimeout;
    private static int clientResponseTimeoutAfterTrying;
    private static int clientResponseTimeoutAfterRinging;
    private static int clientLiveAfterCompleted;
    private static int clientInviteLiveAfterCompleted;
    private static int clientFirstRetransmission;
    private static int clientMaxRetransmission;

    /**
     * These scratch fields hold the last value parsed by isBoolParam, isLongParam and
     * isNumberParam. They are shared static state, so parsing from several threads at once can mix
     * up the results.
     */
    private static boolean lastBoolParam;
    private static long lastLongParam;
    private static int lastNumberParam;
    private static boolean useAlwaysContentLength;
    private static int maxForwards;

    /**
     * dnsSingleTransport, the UDP parser fields and the Via rport fields are package-visible. Code
     * in this package can change them without going through the setters.
     */
    static boolean dnsSingleTransport;

    // udp inspection
    static int minUdpParsers;
    static int maxUdpParsers;
    static int udpInspection;

    private static boolean viaReceivedCheck;

    static boolean viaRPortCheck;
    static boolean forceRPort;


    private static String[] tlsKeyStore;
    private static String[] tlsTrusted;
    private static String tlsKeyStoreFormat;
    private static String tlsCertStoreFormat;
    private static String tlsKeyStoreProvider;

    private static int maxTcpConnections;
    private static int maxTlsConnections;
    private static long tcpKeepAlive;
    private static long tlsKeepAlive;
    private static long tcpCleaningInterval;
    private static long tlsCleaningInterval;

    private static boolean tlsNeedClientAuth;

    private static boolean stSupported;
    private static int stSE;
    private static int stMinSE;

    private static boolean stClientForceUse;
    private static boolean stServerForceUse;

    private static boolean stClientForceUseMinSE;
    private static boolean stClientUseRefresherUAC;
    private static boolean stServerPreferRefresherUAS;

    private static boolean tcpCRLFKeepAlive;
    private static long tcpCRLFKeepAliveSendPingMs;
    private static long tcpCRLFKeepAliveWaitPongMs;

    private static boolean tlsCRLFKeepAlive ;
    private static long tlsCRLFKeepAliveSendPingMs;
    private static long tlsCRLFKeepAliveWaitPongMs;

    private static InetAddress lastHost;
    private static int lastSubnetMaskBits;
    /**
     * Guarded by the class lock in all listen-point methods. clear() also empties this list, but
     * without taking that lock.
     */
    private static final List<ListenPointConfig> listenPoints = new ArrayList<ListenPointConfig>();
    private static final List<String[]> transactionServerTable = new ArrayList<String[]>();
    /**
     * TreeMap keeps the parameter names sorted and makes lookup case-sensitive. A null key is
     * rejected by the map.
     */
    private static final Map<String, String[]> parametersTable = new TreeMap<String, String[]>();
    private static final List<String[]> requestServerTable = new ArrayList<String[]>();

    private static boolean tcpAcceptIncomingConnection;
    private static boolean tlsAcceptIncomingConnection;

    private static boolean natTraversalContact;
    /**
     * Typed as Object so this class compiles without Android classes on the classpath. Callers
     * cast it back to the context type themselves.
     */
    private static Object androidContext;

    static {
        clear();
    }

    private SipConfiguration() {
    }

    /**
     * Return &quot;natTraversalContact&quot; property
     * @return natTraversalContact flag
     */
    public static boolean getNatTraversalContact() {
        return natTraversalContact;
    }

    /**
     * Set natTraversalContact property
     * @param set - natTraversalContact flag
     */
    public static void setNatTraversalContact(boolean set) {
        SipConfiguration.natTraversalContact = set;
    }

    /**
     * Return the Android Context set through the set.
     *
     * @return Android context.
     */
    public static Object getAndroidContext() {
        return androidContext;
    }

    /**
     * Set the Context.
     *
     * @param context - The Android environment/application context.
     * @see android.content.Context
     */
    public static void setAndroidContext(Object context) {
        SipConfiguration.androidContext = context;
    }
    /**
     * Return count of thread that will be used in the Timer class
     * @return count of timer threads
     */
    public static int getTimerThreads() {
        return timerThreads;
    }

    /**
     * Set count of thread in the Timer class
     * @param number - count of thread in the Timer class
     */
    public static void setTimerThreads(int number) {
        SipConfiguration.timerThreads = number;
    }

    /**
     * Get &quot;keep alive&quot; timer for TCP transport (milliseconds)
     * @return - &quot;keep alive&quot; timer for TCP connections
     */
    public static long getTcpKeepAlive() {
        return tcpKeepAlive;
    }

    /**
     * Set &quot;keep alive&quot; timeout for clean TCP non active connections
     * @param ms - milliseconds
     */
    public static void setTcpKeepAlive(long ms) {
        SipConfiguration.tcpKeepAlive = ms;
    }

    /**
     * Get &quot;cleaning interval&quot; defines how often non active connections will be cleared
     * @return clean interval in milliseconds
     */
    public static long getTcpCleaningInterval() {
        return tcpCleaningInterval;
    }

    /**
     * Set interval of clearing non active connections
     * @param ms   - milliseconds
     */
    public static void setTcpCleaningInterval(long ms) {
        SipConfiguration.tcpCleaningInterval = ms;
    }

        /**
         * Set TCP CRLF ping on/off
         * @param enable - CRLF ping flag
         * @param sendPingMs - ping send interval in milliseconds
         * @param waitPongMs - pong wait time in milliseconds
         */
        public static void setTcpCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
            // The three values are written one after another without a lock. A concurrent reader
            // may see the new flag together with old intervals.
            tcpCRLFKeepAlive = enable;
            tcpCRLFKeepAliveSendPingMs = sendPingMs;
            tcpCRLFKeepAliveWaitPongMs = waitPongMs;
        }

        /**
         * @return TCP CRLF ping flag
         */
        public static boolean getTcpCRLFKeepAlive() {
            return tcpCRLFKeepAlive;
        }
        /**
         * @return TCP CRLF ping send interval in milliseconds
          */
        public static long getTcpCRLFKeepAliveSendPingMs() {
            return tcpCRLFKeepAliveSendPingMs;
        }

        /**
         * @return TCP CRLF pong wait time in milliseconds
         */
        public static long getTcpCRLFKeepAliveWaitPongMs() {
            return tcpCRLFKeepAliveWaitPongMs;
        }

    /**
     * Return the key store provider name
     * @return provider name
     */
    public static String getTlsKeyStoreProvider() {
        return tlsKeyStoreProvider;
    }

    /**
     * Set the key store provider name
     * @param provider - provider name
     */
    public static void setTlsKeyStoreProvider(String provider) {
        SipConfiguration.tlsKeyStoreProvider = provider;
    }

    /**
     * Get &quot;keep alive&quot; timer for TLS transport (milliseconds)
     * @return - &quot;keep alive&quot; timer for TLS connections
     */
    public static long getTlsKeepAlive() {
        return tlsKeepAlive;
    }

    /**
     * Set &quot;keep alive&quot; timeout for clean TLS non active connections
     * @param ms - milliseconds
     */
    public static void setTlsKeepAlive(long ms) {
        SipConfiguration.tlsKeepAlive = ms;
    }

    /**
     * Get &quot;cleaning interval&quot; defines how often non active connections will be cleared
     * @return clean interval in milliseconds
     */
    public static long getTlsCleaningInterval() {
        return tlsCleaningInterval;
    }

    /**
     * Set interval of clearing non active connections
     * @param ms   - milliseconds
     */
    public static void setTlsCleaningInterval(long ms) {
        SipConfiguration.tlsCleaningInterval = ms;
    }

    /**
     * Set TLS CRLF ping on/off
     * @param enable - CRLF ping flag
     * @param sendPingMs - ping send interval in milliseconds
     * @param waitPongMs - pong wait time in milliseconds
     */
    public static void setTlsCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // The three values are written one after another without a lock. A concurrent reader may
        // see the new flag together with old intervals.
        tlsCRLFKeepAlive = enable;
        tlsCRLFKeepAliveSendPingMs = sendPingMs;
        tlsCRLFKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * @return TLS CRLF ping flag
     */
    public static boolean getTlsCRLFKeepAlive() {
        return tlsCRLFKeepAlive;
    }
        /**
         * @return TLS CRLF ping send interval in milliseconds
          */
        public static long getTlsCRLFKeepAliveSendPingMs() {
            return tlsCRLFKeepAliveSendPingMs;
        }

        /**
         * @return TLS CRLF pong wait time in milliseconds
         */
        public static long getTlsCRLFKeepAliveWaitPongMs() {
            return tlsCRLFKeepAliveWaitPongMs;
        }

    /**
     * Get the queue size to write data on UDP
     * @return the queue size to write data on UDP
     */
    public static int getUdpQueueMaxSize() {
        return udpQueueMaxSize;
    }

    /**
     * Set the queue size to write data on UDP
     * @param maxSize the queue size to write data on UDP
     */
    public static void setUdpQueueMaxSize(int maxSize) {
        SipConfiguration.udpQueueMaxSize = maxSize;
    }

    /**
     * Get the Traffic Class Octet, the Java nio channel parameter.
     *
     * When sending or receiving packets the Traffic Class octet can be specified or retrieved using socket options.
     *
     * @return the traffic class octet.
     */
    public static int getUdpTrafficClass() {
        return udpTrafficClass;
    }

    /**
     * Set the Traffic Class Octet, the Java nio channel parameter.
     *
     * When sending or receiving packets the Traffic Class octet can be specified or retrieved using socket options.
     *
     * @param trafficClass the traffic class octet.
     */
    public static void setUdpTrafficClass(int trafficClass) {
        SipConfiguration.udpTrafficClass = trafficClass;
    }

    /**
     * Return keystore file name
     * @return keystore file name
     */
    public static String getTlsKeyStoreFile() {
        // The key store is held as a three-element array {file, store password, key password}, and
        // is null until setTlsKeyStore is called. All three getters return null together in that
        // case.
        return tlsKeyStore == null ? null : tlsKeyStore[0];
    }

    /**
     * Return  keystore file password
     * @return keystore file password
     */
    public static String getTlsKeyStorePass() {
        return tlsKeyStore == null ? null : tlsKeyStore[1];
    }

    /**
     * return private certificate password
     * @return password
     */
    public static String getTlsKeyStoreKeyPass() {
        return tlsKeyStore == null ? null : tlsKeyStore[2];
    }

    /**
     * Set the key store with the private certificate for TLS protocol
     * @param storeFile - cert file name
     * @param storePass - cert file password
     * @param keyPass - cert key password
     */
    public static void setTlsKeyStore(String storeFile, String storePass, String keyPass) {
        // All three values are replaced at once, so the file and the passwords always come from
        // the same call.
        tlsKeyStore = new String[]{storeFile, storePass, keyPass};
    }

    /**
     * Set format of key store
     * @param format - format name
     */
    public static void setTlsKeyStoreFormat(String format) {
        SipConfiguration.tlsKeyStoreFormat = format;
    }

    /**
     * Get format of key store
     * @return format name
     */
    public static String getTlsKeyStoreFormat() {
        return tlsKeyStoreFormat;
    }
    /**
     * Remove all trusted certificates
     */
    public static void clearTlsTrusted() {
        tlsTrusted = null;
    }

    /**
     *
     * @return count of trusted certificates in the storage
     */
    public static int getTlsTrustedNumber() {
        // A null array means nothing has been added. It counts as zero pairs rather than failing.
        return tlsTrusted == null ? 0 : tlsTrusted.length / 2;
    }

    /**
     *
     * @param n position in storage
     * @return trust certificate path
     */
    public static String getTlsTrustedFile(int n) {
        // Pair n starts at index 2n, so its file name is at 2n and its password at 2n + 1.
        return getTlsTrustedElement(n * 2);
    }

    /**
     *
     * @param n position in storage
     * @return trust certificate password
     */
    public static String getTlsTrustedPass(int n) {
        return getTlsTrustedElement(n * 2 + 1);
    }

    private static String getTlsTrustedElement(int index) {
        // An index past the end, or an empty store, yields null instead of throwing. A negative n
        // is not checked and reaches the array access.
        return tlsTrusted != null && index < tlsTrusted.length ? tlsTrusted[index] : null;
    }

    /**
     * Add trusted certificate (by certificate authority)
     * @param storeFile - cert file name path
     * @param storePass - cert file password
     */
    public static void addTlsTrusted(String storeFile, String storePass) {
        // Trusted stores are kept in one flat array as (file, password) pairs. Each add copies
        // into an array two slots longer. For example, after two adds the array is [f0, p0, f1,
        // p1] and getTlsTrustedNumber() returns 4 / 2 = 2.
        int origLength = tlsTrusted != null ? tlsTrusted.length : 0;
        String[] newTls = new String[origLength + 2];
        if (origLength != 0)
            System.arraycopy(tlsTrusted, 0, newTls, 0, origLength);
        newTls[origLength] = storeFile;
        newTls[origLength + 1] = storePass;
        // The new array is built in full before it replaces the field, so a reader never sees a
        // store file without its password slot.
        tlsTrusted = newTls;
    }

    /**
     * set format of trust certificate store
     * @param format - format name
     */
    public static void setTlsCertStoreFormat(String format) {
        SipConfiguration.tlsCertStoreFormat = format;
    }

    /**
     * return store format
     * @return format name
     */
    public static String getTlsCertStoreFormat() {
        return tlsCertStoreFormat;
    }

    /**
     * Return  true - if server required client certificate
     * @return flag
     */
    public static boolean getTlsNeedClientAuth() {
        return tlsNeedClientAuth;
    }

    /**
     * Set flag, that determines we need client side certificate or not,
     * @param set - flag
     */
    public static void setTlsNeedClientAuth(boolean set) {
        tlsNeedClientAuth = set;
    }

    /**
     * return maximum count of tcp connections
     * @return maximum count of tcp connections
     */
    public static int getMaxTcpConnections() {
        return maxTcpConnections;
    }

    /**
     * set maximum count of tcp connections
     * @param n maximum tcp connections
     */
    public static void setMaxTcpConnections(int n) {
        SipConfiguration.maxTcpConnections = n;
    }

    /**
     *
     * @return maximum count of  tls connections
     */
    public static int getMaxTlsConnections() {
        return maxTlsConnections;
    }

    /**
     * set maximum count of tls connections
     * @param n - maximum count for tls connections
     */
    public static void setMaxTlsConnections(int n) {
        SipConfiguration.maxTlsConnections = n;
    }


    /**
     * return the flag, that determines support of the session-timer RFC
     * @return flag
     */
    public static boolean getStSupported() {
        return stSupported;
    }

    /**
     * set the flag, that determines support of the session-timer RFC
     * @param set flag
     */
    public static void setStSupported(boolean set) {
        stSupported = set;
    }

    /**
     *
     * @return the Session-expire value
     */
    public static int getStSE() {
        return stSE;
    }
    /**
     * Set the Session-expire value
     * @param n - Session-expire value
     */
    public static void setStSE(int n) {
        stSE = n;
    }

    /**
     * Get the MIN-SE value
     * @return MIN-SE value
     */
    public static int getStMinSE() {
        return stMinSE;
    }

    /**
     * set the MIN-SE value
     * @param n - MIN-SE value
     */
    public static void setStMinSE(int n) {
        SipConfiguration.stMinSE = n;
    }

    /**
     * return flag, that determines whether force to use session-timer RFC on the client
     * @return flag
     */
    public static boolean getStClientForceUse() {
        return stClientForceUse;
    }

    /**
     * set flag, that determines whether force to use session-timer RFC on the client
     * @param set flag
     */
    public static void setStClientForceUse(boolean set) {
        SipConfiguration.stClientForceUse = set;
    }

    /**
     * return flag, that determines whether force to use session-timer RFC on the server
     * @return flag
     */
    public static boolean getStServerForceUse() {
        return stServerForceUse;
    }

    /**
     * set flag, that determines whether force to use session-timer RFC on the server
     * @param set flag
     */
    public static void setStServerForceUse(boolean set) {
        SipConfiguration.stServerForceUse = set;
    }

    public static boolean getStClientForceUseMinSE() {
        return stClientForceUseMinSE;
    }

    public static void setStClientForceUseMinSE(boolean set) {
        SipConfiguration.stClientForceUseMinSE = set;
    }

    public static boolean getStClientUseRefresherUAC() {
        return stClientUseRefresherUAC;
    }

    public static void setStClientUseRefresherUAC(boolean set) {
        SipConfiguration.stClientUseRefresherUAC = set;
    }

    public static boolean getStServerPreferRefresherUAS() {
        return stServerPreferRefresherUAS;
    }

    public static void setStServerPreferRefresherUAS(boolean set) {
        SipConfiguration.stServerPreferRefresherUAS = set;
    }

    public static void setTcpAcceptIncomingConnection(boolean b) {
        SipConfiguration.tcpAcceptIncomingConnection = b;
    }

    public static boolean getTcpAcceptIncomingConnection() {
        return tcpAcceptIncomingConnection;
    }

    public static void setTlsAcceptIncomingConnection(boolean b) {
        SipConfiguration.tlsAcceptIncomingConnection = b;
    }

    public static boolean getTlsAcceptIncomingConnection() {
        return tlsAcceptIncomingConnection;
    }

    /**
     * Add new local address, at that newly configured ip will listen
     * for incoming connection or datagram
     *
     * You can have several listen points on each transport type.
     *
     * @param transport - transport type, for that will be created new listening point.
     * @param host - IP address for listening
     * @param port - a port for listening
     * @param subnetBitsNumber - subnet bits mask number
     * @return - return true if the listening point was been added
     * @throws java.lang.IllegalArgumentException - if port is out of range or host is null
     */
    public static synchronized boolean addListenPoint(Transport transport, InetAddress host, int port,
                                                      int subnetBitsNumber) {
        // Port 0 is accepted here, while removeListenPoint requires a port of at least 1.
        if (port < 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("illegal port: " + port);
        }
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        // Duplicates are detected with contains() on the new config, so whether two points count
        // as the same depends on ListenPointConfig equality, including the subnet bits passed
        // here.
        ListenPointConfig lpc = new ListenPointConfig(transport, host, port, subnetBitsNumber);
        // This is logged before the duplicate check, so the message also appears for a point that
        // is then rejected.
        Log.i(TAG, "Adding listen point " + lpc);
        // Returns false rather than throwing for a duplicate, so callers can re-add a
        // configuration without special handling.
        if (listenPoints.contains(lpc)) {
            return false;
        } else  {
            listenPoints.add(lpc);
            return true;
        }
    }

    /**
     * Add new local address, at that newly configured ip will listen
     * for incoming connection or datagram. The subnet bit mask is set to 0.
     *
     * You can have several listen points on each transport type.
     *
     * @param transport - transport type, for that will be created new listening point.
     * @param host - IP address for listening
     * @param port - a port for listening
     * @return - return true if the listening point was been added
     * @throws java.lang.IllegalArgumentException - if port is out of range or host is null
     */
    public static boolean addListenPoint(Transport transport, InetAddress host, int port) {
        return addListenPoint(transport, host, port, 0);
    }

    /**
     * Remove local address, at that configured ip will listen for incoming datagram/connection
     *
     * @param transport - transport type, for that listen point will be removing.
     * @param host - IP address for listening
     * @param port - a port for listening
     * @return - return true if listen point was removed successfully
     * @throws java.lang.IllegalArgumentException - if port is not positive or out of range, or host is null
     */
    public static synchronized boolean removeListenPoint(Transport transport, InetAddress host, int port) {
        if ((port <= 0) || (port > MAX_PORT)) {
            throw new IllegalArgumentException("illegal port:" + port);
        }
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        // The lookup key is built with subnet bits set to 0. Removal relies on the list's
        // remove(), which uses ListenPointConfig equality.
        ListenPointConfig lpc = new ListenPointConfig(transport, host, port, 0);
        Log.i(TAG, "remove listen point " + lpc);
        return listenPoints.remove(lpc);
    }

    /**
     * Removes all configured listen points for specific transport type
     * @return  true if at least on listen point was removed
     */
    public static synchronized boolean removeListenPoints(Transport transport) {
        // The size is captured before iterating, so the result tells whether anything was removed
        // without a separate flag.
        int origSize = listenPoints.size();
        Iterator<ListenPointConfig> itr = listenPoints.iterator();
        while (itr.hasNext()) {
            ListenPointConfig lpc = itr.next();
            // Transport values are compared by identity, which suits enum-like constants.
            if (lpc.getTransport() == transport) {
                // Removal goes through the iterator so the list can shrink during the loop without
                // a ConcurrentModificationException.
                itr.remove();
            }
        }
        return origSize != listenPoints.size();
    }

    /**
     * Removes all listen points configured for current stack
     */
    public static synchronized void removeAllListenPoints() {
        listenPoints.clear();
    }

    /**
     * Returns listen points configured for the given transport type
     * @return configured listen points of the transport type
     */
    public static synchronized List<ListenPointConfig> getListenPoints(Transport transport) {
        // This builds a snapshot copy under the lock, so callers can iterate the result after the
        // lock is released.
        ArrayList<ListenPointConfig> result = new ArrayList<ListenPointConfig>();
        for (ListenPointConfig lpConfig : listenPoints) {
            if (lpConfig.getTransport() == transport) {
                result.add(lpConfig);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns all listen points configured for current stack
     * @return all configured listen point
     */
    public static synchronized List<ListenPointConfig> getListenPoints() {
        // This returns a read-only view of the live list, not a copy. Later adds and removes show
        // through it, and the lock is held only while the view is created.
        return Collections.unmodifiableList(listenPoints);
    }

    /**
     * Return the least number of the UDP parsers
     * @return the least number of the UDP parsers
     * @see #setMinUdpParsers
     */
    public static int getMinUdpParsers() {
        return minUdpParsers;
    }

    /**
     * Return the most number of the UDP parsers
     * @return the most number of the UDP parsers
     * @see #setMaxUdpParsers
     */
    public static int getMaxUdpParsers() {
        return maxUdpParsers;
    }

    /**
     * Return the cleaning parsers interval for UDP
     * @return the cleaning parsers interval for UDP
     * @see #setUdpInspection
     */
    public static int getUdpInspection() {
        return udpInspection;
    }

    /**
     * Set the least number of the UDP parsers
     * @param minUdpParsersArg the least number of the UDP parsers
     * @see #getMinUdpParsers
     */
    public static void setMinUdpParsers(int minUdpParsersArg) {
        minUdpParsers = minUdpParsersArg;
    }

    /**
     * Set the most allowable number of the UDP parsers
     * @param maxUdpParsersArg the most allowable number of the UDP parsers
     * @see #getMaxUdpParsers
     */
    public static void setMaxUdpParsers(int maxUdpParsersArg) {
        maxUdpParsers = maxUdpParsersArg;
    }

    /**
     * Set the cleaning parsers interval for UDP
     * @param udpInspectionArg the cleaning parsers interval for UDP
     * @see #getUdpInspection
     */
    public static void setUdpInspection(int udpInspectionArg) {
        udpInspection = udpInspectionArg;
    }


    /**
     * Return turn on/off of the check up the Via receive
     *
     * @return turn on/off of the check up the Via receive
     * @see #setViaReceivedCheck
     */
    public static boolean getViaReceivedCheck() {
        return viaReceivedCheck;
    }

    /**
     * Turn on/off of the check up the Via receive
     * @param turnOn of the check up the Via receive
     * @see #getViaReceivedCheck
     */
    public static void setViaReceivedCheck(boolean turnOn) {
        viaReceivedCheck=turnOn;
    }

    public static boolean getDnsSingleTransport() {
        return dnsSingleTransport;
    }

    public static void setDnsSingleTransport(boolean set) {
        dnsSingleTransport = set;
    }

    /**
     * Return turn on/off of the check up the Via RPort
     *
     * @return turn on/off of the check up the Via RPort
     * @see #setViaRPortCheck
     */
    public static boolean getViaRPortCheck() {
        return viaRPortCheck;
    }

    /**
     * Turn on/off of the check up the Via RPort
     * @param turnOn of the check up the Via RPort
     * @see #getViaRPortCheck
     */
    public static void setViaRPortCheck(boolean turnOn) {
        viaRPortCheck=turnOn;
    }

    /**
     * Return turn on/off always using rport parameter
     *
     * @return turn on/off always using rport parameter
     * @see #setForceRPort
     */
    public static boolean getForceRPort() {
        return forceRPort;
    }

    /**
     * Turn on/off always using rport parameter
     * @param force always using rport parameter
     * @see #getForceRPort
     */
    public static void setForceRPort(boolean force) {
        forceRPort =force;
    }

    /**
     * Return count of the Transaction server
     * @return  count of the Transaction server
     * @see #getTransactionServer
     */
    public static int getTransactionServerNumber() {
        return transactionServerTable.size();
    }

    /**
     * Return the Transaction server
     * @param index  the number of the Transaction server
     * @return  the Transaction server
     * @see #getTransactionServerNumber
     */
    public static String[] getTransactionServer(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getTransactionServerNumber()
        // - 1.
        return transactionServerTable.get(index);
    }

    /**
     * Add a Transaction server.
     * @param classNameMethods  a Transaction server options
     * @see #getTransactionServerNumber
     */
    public static void addTransactionServer(String[] classNameMethods) {
        // Entries are kept in insertion order, and duplicates are kept.
        transactionServerTable.add(classNameMethods);
    }

    /**
     * Return count of the Request server
     * @return  count of the Request server
     * @see #getRequestServer
     */
    public static int getRequestServerNumber() {
        return requestServerTable.size();
    }

    /**
     * Return the Request server
     * @param index  the number of the Request server
     * @return  an array of identification and class name of the server
     * @see #getRequestServerNumber
     */
    public static String[] getRequestServer(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getRequestServerNumber() - 1.
        return requestServerTable.get(index);
    }

    /**
     * Add a Request server.
     *
     * @param classNameAndMethods  an array of identification and class name of the server
     * @see #getRequestServerNumber
     */
    public static void addRequestServer(String[] classNameAndMethods) {
        // Entries are kept in insertion order, and duplicates are kept.
        requestServerTable.add(classNameAndMethods);
    }

    /**
     * Return "Server live without send any answer" property
     * @return "Server live without send any response" property
     * @see #setServerLiveWithoutSendAnswer
     */
    public static int getServerLiveWithoutSendAnswer() {
        return serverLiveWithoutSendAnswer;
    }

    /**
     * Set "Server live without send any answer" property
     * @param set "Server live without send any response" property
     * @see #getServerLiveWithoutSendAnswer
     */
    public static void setServerLiveWithoutSendAnswer(int set) {
        serverLiveWithoutSendAnswer = set;
    }

    /**
     * Return "Server live after completed" property
     * @return "Server live after completed" property
     * @see #setServerLiveAfterCompleted
     */
    public static int getServerLiveAfterCompleted() {
        return serverLiveAfterCompleted;
    }

    /**
     * Set "Server live after completed" property
     * @param set "Server live after completed" property
     * @see #getServerLiveAfterCompleted
     */
    public static void setServerLiveAfterCompleted(int set) {
        serverLiveAfterCompleted = set;
    }

    /**
     * Return "Server ACK timeout" property
     * @return "Server ACK timeout" property
     * @see #setServerAckTimeout
     */
    public static int getServerAckTimeout() {
        return serverAckTimeout;
    }

    /**
     * Set "Server ACK timeout" property
     * @param set "Server  ACK timeout" property
     * @see #getServerAckTimeout
     */
    public static void setServerAckTimeout(int set) {
        serverAckTimeout = set;
    }

    /**
     * Return "Server live after confirmed" property
     * @return "Server live after confirmed" property
     * @see #setServerLiveAfterConfirmed
     */
    public static int getServerLiveAfterConfirmed() {
        return serverLiveAfterConfirmed;
    }

    /**
     * Set "Server live after confirmed" property
     * @param set "Server live after confirmed" property
     * @see #getServerLiveAfterConfirmed
     */
    public static void setServerLiveAfterConfirmed(int set) {
        serverLiveAfterConfirmed = set;
    }

    /**
     * Return "Server first retransmission" property
     * @return "Server first retransmission" property
     * @see #setServerFirstRetransmission
     */
    public static int getServerFirstRetransmission() {
        return serverFirstRetransmission;
    }

    /**
     * Set "Server first retransmission" property
     * @param set "Server first retransmission" property
     * @see #getServerFirstRetransmission
     */
    public static void setServerFirstRetransmission(int set) {
        serverFirstRetransmission = set;
    }

    /**
     * Return "Server max retransmission" property
     * @return "Server max retransmission" property
     * @see #setServerMaxRetransmission
     */
    public static int getServerMaxRetransmission() {
        return serverMaxRetransmission;
    }

    /**
     * Set "Server max retransmission" property
     * @param set "Server max retransmission" property
     * @see #getServerMaxRetransmission
     */
    public static void setServerMaxRetransmission(int set) {
        serverMaxRetransmission = set;
    }

    /**
     * Return "Client day to time out" property
     * @return "Client day to time out" property
     * @see #setClientResponseTimeout
     */
    public static int getClientResponseTimeout() {
        return clientResponseTimeout;
    }

    /**
     * Set "Client day to time out" property
     * @param set "Client day to time out" property
     * @see #getClientResponseTimeout
     */
    public static void setClientResponseTimeout(int set) {
        clientResponseTimeout = set;
    }

    /**
     * Return "Client day to time out after getting trying status" property
     * @return "Client day to time out after getting trying status" property
     * @see #setClientResponseTimeoutAfterTrying
     */
    public static int getClientResponseTimeoutAfterTrying() {
        return clientResponseTimeoutAfterTrying;
    }

    /**
     * Set "Client day to time out after getting trying status" property
     * @param set "Client day to time out after getting trying status" property
     * @see #getClientResponseTimeoutAfterTrying
     */
    public static void setClientResponseTimeoutAfterTrying(int set) {
        clientResponseTimeoutAfterTrying = set;
    }

    /**
     * Return "Client day to time out after getting ringing status" property
     * @return "Client day to time out after getting ringing status" property
     * @see #setClientResponseTimeoutAfterRinging
     */
    public static int getClientResponseTimeoutAfterRinging() {
        return clientResponseTimeoutAfterRinging;
    }

    /**
     * Set "Client day to time out after getting ringing status" property
     * @param set "Client day to time out after getting ringing status" property
     * @see #getClientResponseTimeoutAfterRinging
     */
    public static void setClientResponseTimeoutAfterRinging(int set) {
        SipConfiguration.clientResponseTimeoutAfterRinging = set;
    }

    /**
     * Return "Client live after completed" property
     * @return "Client live after completed" property
     * @see #setClientLiveAfterCompleted
     */
    public static int getClientLiveAfterCompleted() {
        return clientLiveAfterCompleted;
    }

    /**
     * Set "Client live after completed" property
     * @param set "Client live after completed" property
     * @see #getClientLiveAfterCompleted
     */
    public static void setClientLiveAfterCompleted(int set) {
        clientLiveAfterCompleted = set;
    }

    /**
     * Return "Client invite live after completed" property
     * @return "Client invite live after completed" property
     * @see #setClientInviteLiveAfterCompleted
     */
    public static int getClientInviteLiveAfterCompleted() {
        return clientInviteLiveAfterCompleted;
    }

    /**
     * Set "Client invite live after completed" property
     * @param set "Client invite live after completed" property
     * @see #getClientInviteLiveAfterCompleted
     */
    public static void setClientInviteLiveAfterCompleted(int set) {
        clientInviteLiveAfterCompleted = set;
    }

    /**
     * Return "Client first retransmission" property
     * @return "Client first retransmission" property
     * @see #setClientFirstRetransmission
     */
    public static int getClientFirstRetransmission() {
        return clientFirstRetransmission;
    }

    /**
     * Set "Client first retransmission" property
     * @param set "Client first retransmission" property
     * @see #getClientFirstRetransmission
     */
    public static void setClientFirstRetransmission(int set) {
        clientFirstRetransmission = set;
    }

    /**
     * Return "Client max retransmission" property
     * @return "Client max retransmission" property
     * @see #setClientMaxRetransmission
     */
    public static int getClientMaxRetransmission() {
        return clientMaxRetransmission;
    }

    /**
     * Set "Client max retransmission" property
     * @param set "Client max retransmission" property
     * @see #getClientMaxRetransmission
     */
    public static void setClientMaxRetransmission(int set) {
        clientMaxRetransmission = set;
    }

    /**
     * Return "Always send Content-Length in Requests" property
     * @return "Always send Content-Length in Requests" property
     * @see #setUseAlwaysContentLength
     */
    public static boolean getUseAlwaysContentLength() {
        return useAlwaysContentLength;
    }

    /**
     * Set "Always send Content-Length in Requests" property
     * @param set "Always send Content-Length in Requests" property
     * @see #getUseAlwaysContentLength
     */
    public static void setUseAlwaysContentLength(boolean set) {
        useAlwaysContentLength = set;
    }

    /**
     * Return "Max Forwards for New Requests" property
     * @return "Max Forwards for New Requests" property
     * @see #setMaxForwards
     */
    public static int getMaxForwards() {
        return maxForwards;
    }

    /**
     * Set "Max Forwards for New Requests" property
     * @param value "Max Forwards for New Requests" property
     * @see #getMaxForwards
     */
    public static void setMaxForwards(int value) {
        SipConfiguration.maxForwards = value;
    }


    /**
     * Return the map of the configuration parameters
     * @return the map of the configuration parameters
     */
    public static Map getParametersMap() {
        // Read-only view of the live table. Later addParam calls show through it.
        return Collections.unmodifiableMap(parametersTable);
    }

    /**
     * Return the array of values by the parameter name
     * @param key  the parameter name
     * @return the array of values by the parameter name
     */
    public static String[] getParam(String key) {
        // Returns the stored array itself, so a caller that changes its elements changes the
        // configuration.
        return parametersTable.get(key);
    }

    /**
     * Return all values of the parameter joined with spaces
     * @param key  the parameter name
     * @return all values of the parameter, or null if the parameter is absent
     */
    public static String getAllStrParam(String key) {
        String[] values = getParam(key);
        if (values == null) {
            return null;
        } else {
            // Values are joined with single spaces. For example, {"a", "b", "c"} gives "a b c",
            // and an empty array gives "".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(values[i]);
            }
            return sb.toString();
        }
    }

    /**
     * Return the first value of the parameter, if the value is absent, then return the default value
     * @param key  the parameter name
     * @param defaultvalue  the default value
     * @return the string parameter
     */
    public static String getStrParam(String key, String defaultvalue) {
        return getStrParam(key, 0, defaultvalue);
    }

    /**
     * Return the value of the parameter at the given position in the value line,
     * if the value is absent, then return the default value
     * @param name  the parameter name
     * @param number  the position of the value
     * @param defaultvalue  the default value
     * @return the string parameter
     */
    public static String getStrParam(String name, int number, String defaultvalue) {
        // A negative position is rejected outright. A position past the last value falls back to
        // the default instead.
        if (number < 0) {
            throw new IllegalArgumentException("position can't be negative");
        }
        String[] values = getParam(name);
        return values != null && number < values.length ? values[number] : defaultvalue;
    }

    /**
     * Return the first value of the parameter as a number,
     * if the value is absent or not a number, then return the default value
     * @param name  the parameter name
     * @param defaultvalue  the default value
     * @return the int parameter
     */
    public static int getIntParam(String name, int defaultvalue) {
        return getIntParam(name, 0, defaultvalue);
    }

    /**
     * Return the value of the parameter at the given position as a number,
     * if the value is absent or not a number, then return the default value
     * @param key  the parameter name
     * @param number  the position of the value
     * @param defaultvalue  the default value
     * @return the int parameter
     */
    public static int getIntParam(String key, int number, int defaultvalue) {
        if (number < 0) {
            throw new IllegalArgumentException("position can't be negative");
        }
        String[] values = getParam(key);
        int res = defaultvalue;
        // The default is returned when the name is absent, when the position is past the end, or
        // when the text is not a valid int. An int that overflows also throws
        // NumberFormatException and so falls back to the default.
        if (values != null && number < values.length)
            try {
                res = Integer.parseInt(values[number]);
            } catch (NumberFormatException nfe) {
                // not a number, keep the default value
            }
        return res;
    }

    /**
     * Sets the configuration parameter.
     * @param name  the parameter name
     * @param values  the parameter values
     */
    public static void addParam(String name, String[] values) {
        // Replaces any earlier values for the same name. The caller's array is stored as it is,
        // not copied.
        parametersTable.put(name, values);
    }

    /**
     * <b>Warning!!!</b>
     * Reset all configuration settings to default state
     */
    public static void clear() {
        timerThreads = 10; // Timer threads
        udpQueueMaxSize = 2000;
        udpTrafficClass = 104;

        // Timeouts in this block are in milliseconds. For example, 300000 is 5 minutes and 32000
        // is 32 seconds.
        serverLiveWithoutSendAnswer = 300000;
        serverLiveAfterCompleted = 32000;
        serverAckTimeout = 32000;
        serverLiveAfterConfirmed = 10000;
        // The server retransmission interval starts at 500 ms and is capped at 4000 ms. The client
        // values below use the same pair.
        serverFirstRetransmission = 500;
        serverMaxRetransmission = 4000;
        clientResponseTimeout = 32000;
        clientResponseTimeoutAfterTrying = 50000;
        clientResponseTimeoutAfterRinging = 120000;
        clientLiveAfterCompleted = 10000;
        clientInviteLiveAfterCompleted = 32000;
        clientFirstRetransmission = 500;
        clientMaxRetransmission = 4000;
        useAlwaysContentLength = false;
        maxForwards = 70;
        minUdpParsers = 5;
        maxUdpParsers = 100;
        // 60 * 1000 is 60000 ms, which is one minute.
        udpInspection = 60 * 1000;
        viaReceivedCheck = true;
        viaRPortCheck = false;
        dnsSingleTransport = false;
        tlsKeyStore = null;
        tlsTrusted = null;
        // The store formats and provider default to Bouncy Castle names.
        tlsKeyStoreFormat = "BKS";
        tlsCertStoreFormat = "BKS";
        tlsKeyStoreProvider = "BC";
        maxTcpConnections = 200;
        maxTlsConnections = 200;
        tcpKeepAlive = 300000;
        tlsKeepAlive = 300000;
        tcpCleaningInterval = 60000;
        tlsCleaningInterval = 60000;
        tlsNeedClientAuth = false;

        stSupported = false;
        // The session-timer values are 600 for Session-Expires and 60 for Min-SE.
        stSE = 600;
        stMinSE = 60;
        stClientForceUse = false;
        stServerForceUse = false;
        stClientForceUseMinSE = false;
        stClientUseRefresherUAC = true;
        stServerPreferRefresherUAS = false;
        tcpCRLFKeepAlive = true;
        // The CRLF keep-alive flags default to on, but both intervals start at 0 until
        // setTcpCRLFKeepAlive or setTlsCRLFKeepAlive sets them.
        tcpCRLFKeepAliveSendPingMs = 0;
        tcpCRLFKeepAliveWaitPongMs = 0;
        tlsCRLFKeepAlive = true;
        tlsCRLFKeepAliveSendPingMs = 0;
        tlsCRLFKeepAliveWaitPongMs = 0;

        // lastHost and lastSubnetMaskBits are only reset here. No code in this class reads them.
        lastHost = null;
        lastSubnetMaskBits = 0;
        listenPoints.clear();
        transactionServerTable.clear();
        requestServerTable.clear();
        parametersTable.clear();
        natTraversalContact = false;
        tcpAcceptIncomingConnection = true;
        tlsAcceptIncomingConnection = true;
    }


    /**
     * Matches a setting name case-insensitively, with "Port" and "PORT" treated alike, and parses
     * its value as a long. On a match the parsed value is left in lastLongParam for the caller to
     * read, so the caller has to read it before the next isLongParam call overwrites it. Returns
     * false when the name differs, so callers can try each known name in turn.
     */
    private static boolean isLongParam(String name, String s, String val) throws SipException {
        if (name.equalsIgnoreCase(s)) {
            try {
                lastLongParam = Long.parseLong(val);
            } catch (NumberFormatException nfe) {
                // A matching name with an unparsable value is a configuration error, not a miss.
                // It throws instead of returning false, so the caller does not go on to try other
                // names.
                throw new SipException(name + " <wrong long> " + val);
            }
            Log.i(TAG, name + " = " + lastLongParam);
            return true;
        }
        return false;
    }

    /**
     * Same contract as isLongParam, but for int values. The result is left in lastNumberParam and
     * stays valid only until the next matching call.
     */
    private static boolean isNumberParam(String name, String s, String val) throws SipException {
        if (name.equalsIgnoreCase(s)) {
            try {
                lastNumberParam = Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
                throw new SipException(name + " <wrong number> " + val);
            }
            Log.i(TAG, name + " = " + lastNumberParam);
            return true;
        }
        return false;
    }

    /**
     * Accepts "true"/"on" and "false"/"off" in any letter case. Any other text for a matching name
     * throws rather than falling back to false. The result is left in lastBoolParam.
     */
    private static boolean isBoolParam(String name, String s, String val) throws SipException {
        if (name.equalsIgnoreCase(s)) {
            if ("true".equalsIgnoreCase(val) || "on".equalsIgnoreCase(val)) {
                lastBoolParam = true;
            } else if ("false".equalsIgnoreCase(val) || "off".equalsIgnoreCase(val)) {
                lastBoolParam = false;
            } else {
                throw new SipException(name + "<wrong boolean>");
            }
            Log.i(TAG, name + " = " + lastBoolParam);
            return true;
        }
        return false;
    }

    /**
     * Lists the listen points for UDP, TCP and TLS only, one line each. Each line uses the list's
     * toString of the snapshot returned by getListenPoints(transport).
     */
    public static String toShortString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" SIP transport:\n");
        sb.append("UDP ").append(getListenPoints(Transport.UDP)).append('\n');
        sb.append("TCP ").append(getListenPoints(Transport.TCP)).append('\n');
        sb.append("TLS ").append(getListenPoints(Transport.TLS)).append('\n');
        return sb.toString();
    }
}
