/*
 * Provides the TLS transport of the SIP stack entirely through static state: key-store and
 * trust-store configuration, server listen points, and sending over pooled connections. The
 * setters store settings, and some of them drop the cached key or trust managers so the next
 * context build reloads them. addListenPoint builds a server SSLContext from getKeyManagers and
 * getTrustManagers, opens and registers an SSLServerSocket, then builds the client socket factory.
 * sendMessage and sendRawMessage look up or create a TlsConnection in connectionTable, open it
 * when new, write and count. createConnectionTable must run before any send, clear or
 * setConnectionClosedCallback, because connectionTable starts as null.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * All members are static, so the whole process shares one TLS configuration, one listen-point
 * list, one connection table and one pair of message counters.
 */
public class TlsTransport {
    
    /**
     * Initial capacity passed to TlsConnectionTable by createConnectionTable.
     */
    private static final int CONNECTION_TABLE_INITIAL_SIZE = 100;
    /**
     * Null until createConnectionTable runs; the send methods, clear and
     * setConnectionClosedCallback dereference it without a check.
     */
    private static TlsConnectionTable connectionTable;
    /**
     * Used as the accept backlog in addListenPoint, so a change only affects server sockets opened
     * afterwards.
     */
    private static int maxConnectionsAccepted = 200;
    protected static final String TAG_CERTIFICATES = "TlsCert";
    protected static final String TAG_WAIT_CONNECTION = "TlsWaitConnection";    
    protected static final String TAG_CONNECTION = "TlsConnection";    
    protected static final String TAG_RECEIVE = "TlsReceive";    
    protected static final String TAG_SEND = "TlsSend";
    protected static final String TAG_CRLF_KEEP_ALIVE = "TlsKeepAlive";
    /**
     * Registered server endpoints; isOn reports true while this list is non-empty.
     */
    private static final ListenPointList listenPoints = new ListenPointList();
    /**
     * Cached pool handed out by getThreadPool; it creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Keep-alive settings that are only stored and returned in this class; both intervals default
     * to 0 ms.
     */
    private static boolean CRLFKeepAlive = true;
    private static long CRLFKeepAliveSendPingMs = 0L;
    private static long CRLFKeepAliveWaitPongMs = 0L;
    
    /**
     * Only stored and returned here; nothing in this class reads it when accepting.
     */
    private static boolean acceptIncomingConnection = true;
    
    /**
     * When set, getTrustManagers returns it before consulting the trusted store list.
     */
    private static TrustManager customTrustManager;
    public static void setCustomTrustManager(TrustManager customTrustManager) {
        // Dropping the cached array makes the next getTrustManagers call wrap the new manager
        // instead of returning the old result.
        TlsTransport.trustManagers = null;
        TlsTransport.customTrustManager = customTrustManager;
    }
    
    /**
     * Default hook that restricts a socket to TLS protocol versions; replace it through
     * setCustomSocketModes.
     */
    protected static SetSocketModes setSocketModes = new SetSocketModes() {
        public void setSocketModes(SSLSocket ss) {
            ss.setEnabledProtocols(tlsProtocols(ss.getSupportedProtocols()));
        }
    };
    
    /**
     * Keeps supported names starting with "TLS" in their order, e.g. {SSLv3, TLSv1, TLSv1.2} gives
     * {TLSv1, TLSv1.2}; with no match it returns an empty array.
     */
    private static String[] tlsProtocols(String[] supported) {
        List<String> list = new ArrayList<String>();
        for (String p : supported) {
            if (p.startsWith("TLS")) list.add(p);
        }
        return list.toArray(new String[list.size()]);
    }
    
    public static void setCustomSocketModes(SetSocketModes sm) {
        setSocketModes = sm;
    }
    
    /**
     * Cached result of getKeyManagers; only setKeyStoreFile resets it, so password, format or
     * provider changes take effect only before the first load or together with a new file name.
     */
    static KeyManager[] keyManagers;
    static String keyStoreFile;
    static String keyStorePass;
    static String keyStoreKeyPass;
    static boolean needClientAuth;
    /**
     * Key-store type name passed to KeyStore.getInstance together with keystoreProvider.
     */
    static String keyStoreFormat = "BKS";
    
    public static String getKeyStoreFile() {
        return keyStoreFile;
    }

    public static String getKeyStorePass() {
        return keyStorePass;
    }

    public static String getKeyStoreKeyPass() {
        return keyStoreKeyPass;
    }

    public static boolean getNeedClientAuth() {
        return needClientAuth;
    }
    
    public static String getKeyStoreFormat() {
        return keyStoreFormat;
    }
    
    public static String getCertStoreFormat() {
        return certStoreFormat;
    }
    
    public static String getKeyStoreProvider() {
        return keystoreProvider;
    }

    public static void setKeyStoreFile(String fileName) {
        keyStoreFile = fileName;
        // Clearing the cache makes the next SSLContext build reload the key store from the new
        // resource.
        keyManagers = null;
    }

    public static void setKeyStorePass(String storePass) {
        // Does not clear keyManagers, so it has no effect on an already-loaded key store.
        TlsTransport.keyStorePass = storePass;
    }

    public static void setKeyStoreKeyPass(String keyPass) {
        TlsTransport.keyStoreKeyPass = keyPass;
    }

    public static void setNeedClientAuth(boolean set) {
        needClientAuth = set;
    }
    
    public static void setKeyStoreFormat(String format) {
        // Like the other format and provider setters, this leaves both manager caches in place.
        TlsTransport.keyStoreFormat = format;
    }
    
    public static void setCertStoreFormat(String format) {
        TlsTransport.certStoreFormat = format;
    }
    
    public static void setKeyStoreProvider(String set) {
        keystoreProvider = set;
    }    
    
    /**
     * set CRLF keep-alive parameters
     * 
     * @param enable
     * @param sendPingMs
     * @param waitPongMs time to wait for the "\r\n" response
     */
    public static void setCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // Values are only stored; the method does no range checks.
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
     * debug print set to log
     * @param setName
     * @param algorithms set of names
     */
    public static void printSet(String setName, Set algorithms) {
        // Each element is cast to String, so a set with other element types fails with
        // ClassCastException.
        if (algorithms.isEmpty()) {
            Log.d("Security", setName+" none available.");
        } else {
            // Names are joined with a leading space each, e.g. {a, b} logs "name  a b".
            Iterator it = algorithms.iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                String name = (String)it.next();
                sb.append(" ").append(name);
            }
            Log.d("Security", setName+" "+sb.toString());
        }
    }
    
    /**
     * debug print providers to log
     */
    public static void printSecurityProviders2() {
        // Logs every property key and value of every installed security provider.
        Provider []providers = Security.getProviders();
        for (int i = 0; i != providers.length; i++) {
            Provider p = providers[i];
            Log.d("Provider", "-------- provider -------"+p.toString());
            Iterator it = p.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                String val = (String)p.get(key);
                Log.d("Provider", key + " -> " + val);
            }
        }
    }
    
    public static void createConnectionTable() {
        // The table receives the cleaning interval current at this call; calling again replaces
        // the table and its connections.
        connectionTable = new TlsConnectionTable(CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
    }
    
    /* certificate-store files used to create the trust manager, kept as pairs (file, password).
     * The files are opened as Android raw resources of the application package,
     * use the resource name as file name, for example:
     * TlsTransport.addTrusted("mystore", "password");
     * A single entry "*" selects the platform's default trust manager.
     */
    static String []trusted;
    public static void clearTrusted() {
        // Also drops the cached trust managers so a later context build sees the emptied list.
        trusted = null;
        TlsTransport.trustManagers = null;       
    }
    
    public static int getTrustedNumber() {
        // Counts pairs, e.g. three addTrusted calls give length 6 and a result of 3.
        return trusted == null ? 0 : trusted.length/2;
    }
    
    public static String getTrustedFile(int n) {
        // Pair n maps to element 2n; a pair past the end yields null.
        return getTrustedElement(n*2);
    }
    
    public static String getTrustedPass(int n) {
        return getTrustedElement(n*2 + 1);
    }
    
    private static String getTrustedElement(int i) {
        // Returns null when the list is empty or the index is past the end.
        return trusted == null || i >= trusted.length ? null : trusted[i];
    }
    
    public static void addTrusted(String crtStoreFile, String pass) {
        // Grows the array by copying it into a new one two slots longer; duplicate files are kept
        // as separate pairs.
        int size = trusted == null ? 0 : trusted.length;
        String[] n = new String[size+2];
        if (size != 0) System.arraycopy(trusted, 0, n, 0, size);
        // The new pair takes the two last slots, e.g. length 2 becomes 4 with the pair at indexes
        // 2 and 3.
        n[size] = crtStoreFile;
        n[size+1] = pass;
        trusted = n;
        // Invalidates cached trust managers so the new store is merged on the next build.
        TlsTransport.trustManagers = null;
    }
    
    /**
     * Client-side factory; null until createSSLSocketFactory runs and reset to null when the last
     * listen point is removed.
     */
    private static SSLSocketFactory sslSocketFactory;
    
    public static SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }
    
    static TrustManager[] trustManagers;
    /**
     * Resolution order: cached array, then the custom manager, then a lone "*" entry for the
     * platform default, else a merge of all listed stores; each outcome is cached.
     */
    private static TrustManager[] getTrustManagers() throws SipException {
        if (trustManagers != null) return trustManagers;
        if (customTrustManager != null) {
             TlsTransport.trustManagers=new TrustManager[]{TlsTransport.customTrustManager};
             return trustManagers;
        }
        int size = getTrustedNumber();
        // An empty list is an error, not a fallback to the platform default.
        if (size == 0) throw new SipException("TlsTransport: you must set certificate-store to create trust manager");
        // "*" only selects the default when it is the sole entry; with other pairs it is opened as
        // a resource name.
        if (size == 1 && "*".equals(getTrustedFile(0))) {
            Log.d(TlsTransport.TAG_CERTIFICATES, "use default trust manager");
            try {
                TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null KeyStore makes the factory use the platform's default
                // trusted certificates.
                defaultFactory.init((KeyStore) null);
                TlsTransport.trustManagers = defaultFactory.getTrustManagers();
            } catch (Throwable e) {
                throw new SipException("TlsTransport Can't create default trustManager", e);
            }
            return TlsTransport.trustManagers;
        } 
        // The first loaded store becomes the merge target and later stores add their certificates
        // to it.
        KeyStore summKeyStore = null;
        for (int i = 0; i < size; i++) {
            // A null password is passed through to KeyStore.load, which then skips the integrity
            // check.
            char []pass = getTrustedPass(i) == null ? null : getTrustedPass(i).toCharArray();
            String storeFile = getTrustedFile(i);
            KeyStore store;
            InputStream is = null;
            try {
                // Every trusted store uses the same type and provider, certStoreFormat and
                // keystoreProvider.
                store = KeyStore.getInstance(TlsTransport.certStoreFormat, keystoreProvider);
            } catch (Exception e) {
                throw new SipException("TlsTransport Can't instantiate certificate-store", e);
            }
            // Any failure opening the resource is swallowed here and reported by the null-stream
            // check below.
            try { // try open file name as Android resource file 
                Object context = SipConfiguration.getAndroidContext();
                is = GeneralUtils.openRawResourceInputStream(context, storeFile);
            } catch (Throwable e) {
            }
            
            if (is == null) throw new SipException("TlsTransport Can't open certificate-store file: " + storeFile);
            try {
                long startTime = System.currentTimeMillis();
                // Loading failures, including a wrong password, surface as a SipException naming
                // the store.
                store.load(is, pass);
                Log.d("Tls", "certificate store loading take " + (System.currentTimeMillis() - startTime) + " ms type=" + TlsTransport.certStoreFormat);
                is.close();
            } catch (Throwable e) {
                throw new SipException("TlsTransport Wrong format/password of certificate-store: " + storeFile, e);
            }
            
            // The first store is used as is, so its key entries stay; later stores only contribute
            // certificates.
            if (i == 0) {
                summKeyStore = store;
            } else { // copy certificates to summKeyStore
                try {
                    Enumeration<String> aliases = store.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        // getCertificate also returns the first certificate of a key entry, so
                        // such entries are added as trusted certificates.
                        Certificate cert = store.getCertificate(alias);
                        if (Log.isLoggable(TlsTransport.TAG_CERTIFICATES, Log.DEBUG)) {
                            if (cert != null) {
                                Log.d(TlsTransport.TAG_CERTIFICATES, "Copy " + (store.isCertificateEntry(alias) ? "certificate" : "key") +  ": " + alias + " from " + storeFile);
                            } else {
                                Log.d(TlsTransport.TAG_CERTIFICATES, "Skip non-certificate: " + alias + " from " + storeFile);                                
                            }
                        }
                        if (cert != null) {
                            try {
                                // An alias already present in the merged store is overwritten by
                                // the later store's certificate.
                                summKeyStore.setCertificateEntry(alias, cert);
                            } catch (KeyStoreException e) {
                                // A single failed copy is logged and skipped; the remaining
                                // aliases are still copied.
                                Log.e(TlsTransport.TAG_CERTIFICATES, "Can't copy " + alias + " from " + storeFile + " " +  e.getMessage());
                            }
                        }
                    }
                } catch (KeyStoreException ee) {
                    throw new SipException("TlsTransport: can't copy certificate-store from " + storeFile, ee);
                }
            }
        }

        try {
            // The merged store is turned into trust managers with the "X509" algorithm rather than
            // the platform default.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(summKeyStore);
            TlsTransport.trustManagers = trustManagerFactory.getTrustManagers();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Can't create trustManager (with certificate-store)", e);
        }
        
        return TlsTransport.trustManagers;
    }

    /**
     * Loads the key store once from the raw resource named by keyStoreFile and caches the
     * resulting managers.
     */
    private static KeyManager[] getKeyManagers() throws SipException {
        if (keyManagers != null) return keyManagers;
        // A key store is required for both server and client contexts, so a missing file name
        // blocks both.
        if (getKeyStoreFile() == null) throw new SipException("Can't create SSLContext for server because key-store did not set");
        String ksname = getKeyStoreFile();
        // The store password opens the key store; the separate key password below unlocks private
        // keys in it.
        char[] passphrase = getKeyStorePass() == null ? null : getKeyStorePass().toCharArray();
        char[] keyPass = getKeyStoreKeyPass() == null ? null : getKeyStoreKeyPass().toCharArray();        
                
        KeyStore ks;
        InputStream is = null;
        try {
            ks = KeyStore.getInstance(keyStoreFormat, keystoreProvider);
        } catch (Exception e) {
            throw new SipException("TlsTransport Can't instantiate key-store", e);
        }
        // Resource lookup failures are swallowed and reported as the null-stream error that
        // follows.
        try {
            String resName = getKeyStoreFile();
            Object context = SipConfiguration.getAndroidContext();
            is = GeneralUtils.openRawResourceInputStream(context, resName);
        } catch (Throwable e) {
        }
        if (is == null) throw new SipException("TlsTransport Can't open key-store file: " + ksname);
        try {
            long startTime = System.currentTimeMillis();
            ks.load(is, passphrase);
            Log.d("Tls", "key store loading take " + (System.currentTimeMillis() - startTime) + " ms type=" + keyStoreFormat);
            is.close();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Wrong format/password of key-store: " + ksname, e);
        }
        try {
            String kmfAlg = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlg);
            // A wrong key password shows up here, hence the hint in the error message.
            kmf.init(ks, keyPass);
            TlsTransport.keyManagers = kmf.getKeyManagers();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Can't create keyManager (check key-store password)", e);
        }
        return TlsTransport.keyManagers;
    }
    
    /**
     * Needs both managers, so it fails when either the key store or the trust configuration is
     * missing.
     */
    private static SSLContext createServerSslContext() throws SipException {
        KeyManager []keyManagers = getKeyManagers();
        TrustManager[] trustManagers = getTrustManagers();
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the SSLContext pick its default source of randomness.
            sslcontext.init(keyManagers, trustManagers, null);
        } catch (Throwable e) {
            throw new SipException("TlsTransport Can't initialize SSLContext", e);
        }       
        return sslcontext;
    }
    
    /**
     * Built exactly like the server context, so outgoing connections also present the local key
     * store and use the same trust managers.
     */
    private static SSLContext createClientSslContext() throws SipException {
        KeyManager []keyManagers = getKeyManagers();
        TrustManager[] trustManagers = getTrustManagers();
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(keyManagers, trustManagers, null);
       } catch (Throwable e) {
            throw new SipException("TlsTransport Can't initialize SSLContext", e);
        }       
        return sslcontext; 
    }
    
    public static ExecutorService getThreadPool() {
        return threadPool;
    }
    
    public static TlsConnectionTable getConnectionTable() {
        return connectionTable;
    }
    
    /**
     * True once at least one listen point exists; the send methods report an error while it is
     * false.
     */
    public static boolean isOn() {
        return listenPoints.size() > 0;
    }
    
    /**
     * Accept timeout in ms, applied to new server sockets and pushed to existing ones by
     * setSoTimeout.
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
        // Existing sockets are updated first; if one throws, the field keeps its old value while
        // earlier sockets already use the new one.
        ListenPoint []lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            try {
                ((TlsListenPoint)lp).serverSocket.setSoTimeout(soTimeout);
            } catch (Throwable e) {
                throw new SipException("SO_TIMEOUT", e);
            }
        }
        TlsTransport.soTimeout = soTimeout;
    }
    
    public static int getMaxConnectionsAccepted() {
        return maxConnectionsAccepted;
    }
    
    public static void setMaxConnectionsAccepted(int maxConnections) {
        maxConnectionsAccepted = maxConnections;
    }

    /**
     * Default 5 * 60 * 1000 = 300000 ms; only stored and returned in this class.
     */
    private static long keepAlive = 5 * 60 * 1000;
    /**
     * Default 60000 ms; read when createConnectionTable builds the table.
     */
    private static long cleaningInterval = 60000;

    public static long getKeepAlive() {
        return keepAlive;
    }
    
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
    
    /**
     * Provider name passed to every KeyStore.getInstance call for both the key store and the
     * trusted stores.
     */
    static String keystoreProvider = "BC";
    
    static String certStoreFormat = "BKS";

    /**
     * Builds the client factory only once; later calls do nothing until removeListenPoint resets
     * it.
     */
    public static void createSSLSocketFactory() throws SipException {
        if (sslSocketFactory == null) {
            SSLContext sslcontext = createClientSslContext();
            try {
                sslSocketFactory = sslcontext.getSocketFactory(); 
            } catch (Throwable e) {
                throw new SipException("TlsTransport can't create SSLSocketFactory", e);
            }
        }
    }
    
    /**
     * Synchronized on the class; an address and port already registered returns false without
     * opening anything.
     */
    public static synchronized boolean addListenPoint(InetAddress localAddress, int port, int subnetBitsNumber) throws SipException {
        if (listenPoints.getListenPoint(localAddress, port) != null) {
            return false;
        }
        // A new context is built per listen point, but the cached managers mean the stores are
        // only read on the first build.
        SSLContext sslcontext = createServerSslContext();
        SSLServerSocketFactory ssf;
        try {
            ssf = sslcontext.getServerSocketFactory();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Can't get SSLServerSocketFactory", e);
        }
        SSLServerSocket server;
        try { 
            // Binds to localAddress with maxConnectionsAccepted as the backlog.
            server = (SSLServerSocket)ssf.createServerSocket(port, maxConnectionsAccepted, localAddress);
            // Accept calls on this socket wait at most soTimeout ms.
            server.setSoTimeout(soTimeout);
            server.setNeedClientAuth(needClientAuth);            
        } catch (IOException e) {
            throw new SipException("Can't open tls server socket, address=" + localAddress + ":" + port, e);
        }
        TlsListenPoint lp = new TlsListenPoint(localAddress, port, server);
        lp.setSubnetBitsNumber(subnetBitsNumber);
        // The socket is already open at this point, so this error leaves it bound.
        if (!listenPoints.addListenPoint(lp)) {
            throw new SipException("developing error: can't add listen point");
        }
        // The client factory is created once a server endpoint works, so sends can open outgoing
        // connections.
        createSSLSocketFactory();
        return true;
    }

    /**
     * Tries ports portMin..portMax inclusive and returns the first that opens, e.g. 5061 busy and
     * 5062 free returns 5062.
     */
    public static int addListenPointSearchFreePort(InetAddress localAddress, int portMin, int portMax, int subnetBitsNumber) throws SipException {
        for (int port = portMin; port <= portMax; port++) {
            try {
                if (addListenPoint(localAddress, port, subnetBitsNumber)) {
                    return port;
                }
            } catch (SipException e) {
                String mess = e.getMessage();
                // Key-store and certificate-store errors would repeat on every port, so they stop
                // the scan; other errors, such as a busy port, move to the next port.
                if (mess != null && (mess.contains("certificate-store") || mess.contains("key-store"))) throw e;
            }
        }
        // Reached when no port in the range opens, including an empty range where portMin >
        // portMax.
        throw new SipException("Can't open tls socket in port range: " + portMin + ".." + portMax + " at host: " + localAddress);
    }
    
    /**
     * Synchronized on the class like addListenPoint; returns false when nothing was registered at
     * that address and port.
     */
    public static synchronized boolean removeListenPoint(InetAddress localAddress, int port) throws SipException {
        TlsListenPoint lp = (TlsListenPoint)listenPoints.removeListenPoint(localAddress, port);
        if (lp == null) {
            return false;
        }
        // The listen point is closed before its accept thread is told to stop and joined.
        lp.close(); 
        if (lp.tlsWaitConnectionThread != null) {
            lp.tlsWaitConnectionThread.pleaseStop();
            try {
                // Waits for the accept thread to end; an interrupt cancels the wait and is
                // ignored.
                lp.tlsWaitConnectionThread.join();
            } catch (InterruptedException e) {}
        }
        if (listenPoints.size() == 0) {
            // Once no listen point remains, the next addListenPoint rebuilds the client factory.
            sslSocketFactory = null;
        }
        return true;
    }

    public static void removeAllListenPoints() {
        // Works on a snapshot array and ignores failures so that every listen point gets a removal
        // attempt.
        ListenPoint [] lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            try {
                removeListenPoint(lp.getAddress(), lp.getPort());
            } catch (Throwable e) {}
        }
    }

    public static void clear() {
        // Requires createConnectionTable to have run.
        connectionTable.clear();
    }

    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }
    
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
        // The false argument looks up an existing connection without creating one.
        TlsConnection con = connectionTable.get(ti, false);
        // A connection in state 2 is closed and cannot take the callback, so it is refused like a
        // missing one.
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

        // Validates the remote address first; the destination must use TLS, otherwise an unchecked
        // IllegalArgumentException is thrown.
        ti.checkCurrentRemoteAddress();
        TransportHostPort destination = ti.getCurrentRemoteAddress();
        if (destination.getTransport() != Transport.TLS) throw new IllegalArgumentException("No TLS transport=" + destination.getTransport());

        // Send failures are reported through TransportManager.transportError instead of being
        // thrown.
        if (!isOn()) {
            Log.e(TlsTransport.TAG_SEND, "TLS transport is off line, try to send: " + ti + " raw message\n");
            TransportManager.transportError(flags, ti, new RuntimeException("TLS transport is off line"));
            return;
        }
        // The sending connection is tied to the TLS listen point of the TransportInfo, which must
        // still be open.
        ListenPoint lp = ti.getListenPoint(Transport.TLS);
        if (lp.isClosed()) {
            Log.e(TAG_SEND, "TLS transport - listen point closed, try to send: " + ti + " raw message");
            TransportManager.transportError(flags, ti, new RuntimeException("TLS transport - listen point closed"));
            return;
        }
        // With the create flag the table may return a new connection in state 0; without it a
        // missing connection ends the send with an error.
        boolean create = TransportManager.isCreateFlag(flags);
        TlsConnection conection;
        // The outer loop repeats the table lookup whenever the connection found turns out to be
        // closed.
        do {
            conection = connectionTable.get(ti, create);
            if (conection == null) {
                if (Log.isLoggable(TlsTransport.TAG_CONNECTION, Log.WARN)) {
                    Log.w(TlsTransport.TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + ti);
                }
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist tls connection"));
                return;
            }   
            // Refreshing the expiry keeps the table's cleaner from dropping a connection that is
            // in use.
            conection.resetExpiredTime(); // mark as actual connection, 
            // Labeled inner loop: break break_switch goes back to the lookup, and continue
            // re-reads the state of the same connection.
            break_switch:
            do {
                switch (conection.getConnectionState()) {
                case 2: // closed
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: found connection CLOSED, search again..." + conection);
                    break break_switch;
                case 0: // new, not connected yet
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage create outgoing connection:" + conection);
                    // Locking the connection lets only one sender open it; a sender that was
                    // waiting sees a non-zero state and re-dispatches.
                    synchronized (conection) {
                        if (conection.getConnectionState() != 0) {
                            continue; // check the state again
                        }
                        try {
                            conection.openSocketAndStreams();
                        } catch (IOException e) {
                            // A connection that fails to open is removed from the table so later
                            // lookups create a fresh one.
                            connectionTable.remove(conection);
                            conection.closeSocketAndStreams();
                            String error = "sendMessage() can't open connection:" + conection;
                            Log.e(TAG_SEND, error, e);
                            TransportManager.transportError(flags, ti, e);
                            return;
                        }
                        // The connection is started only after its socket and streams opened,
                        // while the lock is still held.
                        conection.start();
                    }
                    break;
                case 1: // open
                    if (Log.isLoggable(TAG_CONNECTION, Log.DEBUG)) Log.d(TAG_CONNECTION, "sendMessage: existed OPEN connection:" + conection );
                    break;
                default:
                    // Any state other than 0, 1 or 2 is re-read until it changes.
                    continue;
                }
                try {
                    // A write failure is logged and reported, and the counter below is not
                    // incremented.
                    conection.write(rawMessage);
                    // At debug level the whole message is dumped with the remote, local and listen
                    // addresses; otherwise INFO logs only the length.
                    if (Log.isLoggable(TlsTransport.TAG_SEND, Log.DEBUG)) {                        
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n");
                        sb.append("========== Send =============\r\n");
                        sb.append("= transport TLS\r\n");
                        sb.append("= remote ").append(destination.getAddress().getHostAddress());
                        sb.append(':').append(destination.getPort()).append("\r\n");
                        sb.append("= local  ").append(conection.getSocket().getLocalAddress().getHostAddress());
                        sb.append(':').append(conection.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen ").append(lp.getAddress().getHostAddress());
                        sb.append(':').append(lp.getPort()).append("\r\n");
                        sb.append("=============================\r\n");
                        sb.append(new String(rawMessage));
                        sb.append("===============================================================\r\n");
                        Log.d(TlsTransport.TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TlsTransport.TAG_SEND, Log.INFO)) {
                        Log.i(TlsTransport.TAG_SEND, "Send: " + ti + " raw message, length=" + rawMessage.length);
                    }
                    
                    // Counts only writes that completed without throwing.
                    sendMessagesNumber.incrementAndGet();                        
                } catch (Throwable e) {
                    String error = "sendMessage() transport error, send: " + ti + " raw message";
                    Log.e(TAG_SEND, error, e);
                    TransportManager.transportError(flags, ti, e);
                }
                // Each call makes at most one write attempt and then returns, whatever the
                // outcome.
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

        // Uses the same lookup, open and write sequence as sendRawMessage but writes a SipMessage.
        ti.checkCurrentRemoteAddress();
        TransportHostPort destination = ti.getCurrentRemoteAddress();
        if (destination.getTransport()!= Transport.TLS) throw new IllegalArgumentException("No TLS transport=" + destination.getTransport());

        if (!isOn()) {
            Log.e(TlsTransport.TAG_SEND, "TLS transport is off line, "
                    + "try to send: " + ti + " message:" + message.toShortString(true));            
            TransportManager.transportError(flags, ti, new RuntimeException("TLS transport is off line"));
            return;
        }
        ListenPoint lp = ti.getListenPoint(Transport.TLS);
        if (lp.isClosed()) {
            Log.e(TAG_SEND, "TLS transport - listen point closed, try to send: " + ti + " raw message");
            TransportManager.transportError(flags, ti, new RuntimeException("TLS transport - listen point closed"));
            return;
        }
        boolean create = TransportManager.isCreateFlag(flags);
        TlsConnection conection;
        do {
            // The create flag decides, as in sendRawMessage, whether a missing connection is
            // created or reported.
            conection = connectionTable.get(ti, create);
            if (conection == null) {
                if (Log.isLoggable(TlsTransport.TAG_CONNECTION, Log.WARN)) {
                    Log.w(TlsTransport.TAG_CONNECTION, "sendMessage (without CREATE) non exist connection:" + ti);
                }
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist tls connection"));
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
                    // Same one-opener locking as in sendRawMessage.
                    synchronized (conection) {
                        if (conection.getConnectionState() != 0) {
                            continue; // check the state again
                        }
                        try {
                            conection.openSocketAndStreams();
                        } catch (IOException e) {
                            // Removing the failed connection stops later lookups from returning
                            // it.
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
                    // The message is serialized by the connection's write; failures are reported
                    // through transportError.
                    conection.write(message);
                    boolean isLog = true;
                    if (!message.getCSeq().getMethod().equals("REGISTER")) {
                    }
                    
                    // isLog is true here, so every successful write builds the full dump and
                    // passes it to Log.d.
                    if (isLog) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\r\n");
                        sb.append("========== Send =============\r\n");
                        sb.append("= transport TLS\r\n");
                        sb.append("= remote ").append(destination.getAddress().getHostAddress());
                        sb.append(':').append(destination.getPort()).append("\r\n");
                        sb.append("= local  ").append(conection.getSocket().getLocalAddress().getHostAddress());
                        sb.append(':').append(conection.getSocket().getLocalPort()).append("\r\n");
                        sb.append("= listen ").append(lp.getAddress().getHostAddress());
                        sb.append(':').append(lp.getPort()).append("\r\n");
                        sb.append("=============================\r\n");
                        sb.append(message.toString());
                        sb.append("===============================================================\r\n");
                        Log.d(TlsTransport.TAG_SEND, sb.toString());
                    } else if (Log.isLoggable(TlsTransport.TAG_SEND, Log.INFO)) {
                        Log.i(TlsTransport.TAG_SEND, "Send: " + ti + message.toShortString(true));
                    }
                    
                    // Incremented only after a write that did not throw.
                    sendMessagesNumber.incrementAndGet();                        
                } catch (Throwable e) {
                    String error = "sendMessage() transport error, send: " + ti + " message:" + message.toShortString(true);
                    Log.e(TAG_SEND, error, e);
                    TransportManager.transportError(flags, ti, e);
                }
                return;
            } while (true);
        } while (true);       
    }
    
    /**
     * Counters shared by all threads; the send methods increment sendMessagesNumber after each
     * successful write.
     */
    static final AtomicLong sendMessagesNumber = new AtomicLong(); 
    static final AtomicLong receiveMessagesNumber = new AtomicLong(); 
    /**
     * Picks the send counter when forSend is true, otherwise the receive counter.
     */
    public static long getMessagesNumber(boolean forSend) {
        return forSend ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }
    
    /**
     * Resets only the chosen counter to zero; the other keeps its value.
     */
    public static void clearMessagesNumber(boolean forSend) {
        if (forSend) {
            sendMessagesNumber.set(0);
        } else {
            receiveMessagesNumber.set(0);
        }
    }
}
