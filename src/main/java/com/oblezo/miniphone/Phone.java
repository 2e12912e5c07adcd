package com.oblezo.miniphone;

import com.oblezo.miniphone.rcs.RcsCapability;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.TransactionServerInterface;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.message.Accept;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.ReferredBy;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.BeforeSendMessageInterface;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * VoIP Mail Vision SIP Phone, it is a singleton.<p>
 * Implements {@link TransactionServerInterface} to use {@link SipUserAgent#addTransactionServer(String, TransactionServerInterface)}
 * method.
 */
public class Phone implements TransactionServerInterface
{
    /* Common codecs are not detected */
    final static int SDP_CHECK_NO_COMMON_CODEC= 2;
    /* Common codecs detected but cannot call to itself */
    final static int SDP_CHECK_CALL_ITSELF= 3;
    /* Common codecs detected */
    final static int SDP_CHECK_EXIST_COMMON_CODEC= 4;

    final static int SDP_CHECK_INVITE_WITHOUT_SDP= 1;

    final static String TAG= "MVPhone";

    /** Additional user agent string */
    public static String userAgent= "ObleZo SIP Phone";

    final static ServerInviteTransactionCallbacks sitErrorCallbacks= new SITErrorCallbacks();
    private static Phone phoneInstance= new Phone();
    private int maxOpenSessions= 2;
    /** control opened sessions */
    private BitSet sessionsMap= new BitSet(maxOpenSessions);
    /** session map index */
    private int lastAllocatedIndex= -1;
    /** first rtp port */
    protected int rtpFirstPort= 40000;
    /** rtp port step */
    protected int rtpPortStep= 4;
    /** SIP port number */
    private int sipPort= 5060;
    private int userNoAnswerTimeoutSec= 100;
    static String[] presenceAccept= { "application/pidf+xml" };
    /** if true then Call-ID is generated without IP address */
    private boolean callIdWithoutIP;
    /** allow INFO in header Allow */
    private boolean allowInfo;
    private boolean supportedReplaces;
    IncomingMessageCallback incomingMessageCallback;
    boolean isInitialized;
    private InetAddress localHost;
    private boolean addToTagInRinging= true;
    private int presenceSubscribeExpires= 900; // seconds
    /** MWI support */
    private MWICallback mwiCallback;
    /** NOTIFY event servers by lower-case event name */
    private Map<String, TransactionServerInterface> notifyEventMap= new HashMap<String, TransactionServerInterface>();
    /** list of accounts */
    private List<Account> accounts= Collections.synchronizedList(new ArrayList<Account>());
    /** list of sessions */
    private List<Session> sessions= Collections.synchronizedList(new ArrayList<Session>());
    /** list of audio codecs is used for creating offer/answer */
    public List<SupportedCodec> supportedAudioCodecs= Collections.synchronizedList(new ArrayList<SupportedCodec>());
    public int supportedAudioPTime;
    public List<SupportedCodec> supportedDtmfCodecs= Collections.synchronizedList(new ArrayList<SupportedCodec>());
    /** list of video codecs is used for creating offer/answer */
    public List<SupportedCodec> supportedVideoCodecs= Collections.synchronizedList(new ArrayList<SupportedCodec>());
    public boolean ignoreRemotePTime= true;
    /** The listener is notified when new incoming session received */
    PhoneListener phoneListener;
    /** Using in transfer */
    private TransferCallbacks transferCallbacks;
    /** Using in transfer */
    private Session transferSide1;
    /** Using in transfer */
    private Session transferSide3;
    private PresenceCallbacks presenceCallbacks;
    private boolean inactiveHoldMode= true;
    private boolean useNewKeysForEachReinvite= false;
    private boolean useRedirect;
    DefaultSdpCallbacks defaultSdpCallbacks= new DefaultSdpCallbacks();
    /** A callback is used to build SDP body */
    SdpCallbacks sdpCallbacks= new DefaultSdpCallbacks();
    /** - keep alive interval for clients semi 'NAT' */
    long natLiveInterval= 40000;
    /** if true then reset mapped port for video at the first RTP packet and then reset mapped port for audio at the
     * first RTP packet
     */
    boolean isAlwaysCallChangedRTP;
    /** use STUN server */
    STUNCallback stunCallback;
    /** register redirect */
    RegisterRedirectCallback registerRedirectCallback;
    /** Network changed */
    Runnable resetNetworkConnection;


    private Allow[] headersAllowStandard;
    private Allow headerAllowInfo, headerAllowUpdate, headerAllowPRACK, headerAllowRefer;
    private Supported headerSupported100Rel, headerSupportedTimer, headerSupportedReplaces;


    private Phone()
    {
        // init headers to avoid creating them each time
        try {
            // Headers are built once and shared by every message. If construction fails, they stay
            // null and later addAllow or addSupported calls get null headers.
            headersAllowStandard= new Allow[] {
                    new Allow("INVITE"),
                    new Allow("ACK"),
                    new Allow("CANCEL"),
                    new Allow("OPTIONS"),
                    new Allow("BYE"),
                    new Allow("SUBSCRIBE"),
                    new Allow("NOTIFY"),
                    new Allow("MESSAGE")
            };
            headerAllowInfo= new Allow("INFO");
            headerAllowUpdate= new Allow("UPDATE");
            headerAllowPRACK= new Allow("PRACK");
            headerAllowRefer= new Allow("REFER");
            headerSupported100Rel= new Supported("100rel");
            headerSupportedTimer= new Supported("timer");
            headerSupportedReplaces= new Supported("replaces");
        }
        catch (Exception e) {
            Log.e(TAG, "Can't initialize list of allow, supported", e);
        }
    }

    /**
     * Sets callback to receive incoming MESSAGE
     * @param imc - parameter
     */
    public void setIncomingMessageCallback(IncomingMessageCallback imc)
    {
        incomingMessageCallback= imc;
    }

    /**
     * Returns incoming message callback, if not set returns null
     * @return incoming message callback
     */
    public IncomingMessageCallback getIncomingMessageCallback()
    {
        return incomingMessageCallback;
    }

    /**
     * Specifies the interval between NAT keep alive messages.
     * @param deltaTimeMs - interval between NAT keep alive messages in ms
     */
    public void setNatLiveInterval(long deltaTimeMs)
    {
        natLiveInterval= deltaTimeMs;
    }

    public long getNatLiveInterval()
    {
        return natLiveInterval;
    }

    /**
     * If this parameter is set to true, an "inactive" parameter is put in SDP on hold instead of "sendonly".
     * @param b boolean
     */
    public void setInactiveHoldMode(boolean b)
    {
        inactiveHoldMode= b;
    }

    public boolean isInactiveHoldMode()
    {
        return inactiveHoldMode;
    }

    public TransferCallbacks getTransferCallbacks()
    {
        return transferCallbacks;
    }

    public boolean hasTransferCallbacks()
    {
        return transferCallbacks != null;
    }

    public void setTransferCallbacks(TransferCallbacks transferCallbacks)
    {
        this.transferCallbacks= transferCallbacks;
    }

    public PresenceCallbacks getPresenceCallbacks()
    {
        return presenceCallbacks;
    }

    public void setRtpFirstPort(int port)
    {
        rtpFirstPort= port;
    }

    public void setRtpPortStep(int step)
    {
        rtpPortStep= step;
    }

    public void setUseNewKeysForEachReinvite(boolean set)
    {
        useNewKeysForEachReinvite= set;
    }

    public boolean getUseNewKeysForEachReinvite()
    {
        return useNewKeysForEachReinvite;
    }

    public void setCallIdWithoutIP(boolean set)
    {
        callIdWithoutIP= set;
    }

    public boolean getCallIdWithoutIP()
    {
        return callIdWithoutIP;
    }

    // language=HTML
    /**
     * <br>
     * return session which is calling in transfer access the transfer<br>
     *
     * <pre>
     * side1: UAC-----------UAS/UAC-----------UAS:side3
     *             call                 transfer
     * </pre>
     *
     * @return session which is calling in transfer
     */
    public Session getTransferSide1()
    {
        return transferSide1;
    }

    // language=HTML
    /**
     * <br>
     * return session which is callee in transfer access the transfer<br>
     *
     * <pre>
     * side1: UAC-----------UAS/UAC-----------UAS:side3
     *             call                 transfer
     * </pre>
     *
     * @return session which is callee in transfer
     */
    public Session getTransferSide3()
    {
        return transferSide3;
    }

    /**
     * Clears transfer sides.
     *
     * @see #getTransferSide1()
     * @see #getTransferSide3()
     */
    public void clearTransfer()
    {
        transferSide1= null;
        transferSide3= null;
    }

    /**
     * Checks transfer access.
     *
     * @return true if transfer access
     */
    public boolean hasTransfer()
    {
        return transferSide1 != null;
    }

    /**
     * Set transfer access.
     *
     * @param side1 - first side
     * @param side3 - second side
     */
    public void setTransfer(Session side1, Session side3)
    {
        transferSide1= side1;
        transferSide3= side3;
    }

    public boolean isAlwaysCallChangedRTP()
    {
        return isAlwaysCallChangedRTP;
    }

    /**
     * Sets flag to execute immediately callChangedRTP() callback.
     *
     * @param set value
     */
    public void setAlwaysCallChangedRTP(boolean set)
    {
        isAlwaysCallChangedRTP= set;
    }

    public void setSdpCallbacks(SdpCallbacks sdpCallbacks)
    {
        // null restores the default SDP callbacks, so sdpCallbacks is never null after this call.
        if (sdpCallbacks != null) {
            this.sdpCallbacks= sdpCallbacks;
        }
        else {
            this.sdpCallbacks= defaultSdpCallbacks;
        }
    }

    public static SdpCallbacks getSdpCallbacks()
    {
        return instance().sdpCallbacks;
    }

    public void setSTUNCallback(STUNCallback callback)
    {
        stunCallback= callback;
    }

    public STUNCallback getSTUNCallback()
    {
        return stunCallback;
    }

    /**
     * Set reset runnable - after network disconnection
     *
     * @param runnable with operation
     */
    public void setResetNetworkConnection(Runnable runnable)
    {
        resetNetworkConnection= runnable;
    }

    /**
     * Sets callback to handle REGISTER - REGISTER server errors/redirects
     *
     * @param registerRedirectCallback callback
     */
    public void setRegisterRedirectCallback(RegisterRedirectCallback registerRedirectCallback)
    {
        this.registerRedirectCallback= registerRedirectCallback;
    }

    public void setMaxOpenSessions(int max)
    {
        maxOpenSessions= max;
        // Replaces the bitmap without keeping the old bits. Indexes held by sessions that are
        // still open are forgotten, so the same index can be handed out again.
        sessionsMap= new BitSet(maxOpenSessions);
    }

    /**
     * Sets additional user agent header
     *
     * @param ua - user agent header
     */
    public static void setUserAgent(String ua)
    {
        userAgent= ua;
    }

    /**
     * Sets before-send callback that adds User-Agent header to all outgoing messages
     */
    public static void setAddUserAgentToAllMessages()
    {
        TransportManager.setBeforeSend(new BeforeSendMessageInterface() {
            @Override
            public void beforeSendMessage(SipMessage message, TransportInfo ti, int step)
            {
                try {
                    // The message is unlocked only when the User-Agent has to be added. A failure
                    // is logged and the message is sent without it.
                    if (!message.hasUserAgent()) {
                        message.unlock();
                        message.setUserAgent(getUserAgent());
                    }
                }
                catch (Throwable e) {
                    Log.e(TAG, "cannot set User-Agent", e);
                }
            }
        });
    }

    public void setAddToTagInRinging(boolean set)
    {
        addToTagInRinging= set;
    }

    public boolean isAddToTagInRinging()
    {
        return addToTagInRinging;
    }

    public static Phone instance()
    {
        return phoneInstance;
    }

    /**
     * Returns user agent header
     *
     * @see #setUserAgent(String)
     */
    public static String getUserAgent()
    {
        return userAgent;
    }

    /**
     * Sets event server for incoming NOTIFY requests
     *
     * @param eventName does not depend on case
     * @param server    - it maybe null
     */
    public void setNotifyEventServer(String eventName, TransactionServerInterface server)
    {
        String s= eventName.toLowerCase();
        notifyEventMap.put(s.toLowerCase(), server);
    }

    /**
     * Removes event server for incoming NOTIFY requests
     *
     * @param eventName does not depend on case
     */
    public void removeNotifyEventServer(String eventName)
    {
        notifyEventMap.remove(eventName.toLowerCase());
    }

    /**
     * Removes all supported audio codecs
     *
     * @see #addSupportedAudioCodec(SupportedCodec)
     */
    public void clearSupportedAudioCodecs()
    {
        supportedAudioCodecs.clear();
    }

    /**
     * Removes all supported DTMF codecs
     *
     * @see #addSupportedDtmfCodec(SupportedCodec)
     */
    public void clearSupportedDtmfCodecs()
    {
        supportedDtmfCodecs.clear();
    }

    /**
     * Removes all supported video codecs
     *
     * @see #addSupportedVideoCodec(SupportedCodec)
     */
    public void clearSupportedVideoCodecs()
    {
        supportedVideoCodecs.clear();
    }

    /**
     * Adds supported audio codec
     *
     * @param sc - supported codec
     */
    public void addSupportedAudioCodec(SupportedCodec sc)
    {
        supportedAudioCodecs.add(sc);
    }

    /**
     * Adds supported DTMF codec
     *
     * @param sc - supported DTMF codec
     */
    public void addSupportedDtmfCodec(SupportedCodec sc)
    {
        supportedDtmfCodecs.add(sc);
    }

    /**
     * Adds supported video codec
     *
     * @param sc - supported video codec
     */
    public void addSupportedVideoCodec(SupportedCodec sc)
    {
        supportedVideoCodecs.add(sc);
    }

    /**
     * RFC 4566 m=, a=ptime:, a=maxptime:
     * @param ptime param
     */
    public void setSupportedAudioPTime(int ptime)
    {
        supportedAudioPTime= ptime;
    }

    public int getSupportedAudioPTime()
    {
        return supportedAudioPTime;
    }

    public void setIgnoreRemotePTime(boolean set)
    {
        ignoreRemotePTime= set;
    }

    public boolean isIgnoreRemotePTime()
    {
        return ignoreRemotePTime;
    }

    /**
     * Sets listener to {@link Phone} class
     *
     * @param phoneListener as singleton
     */
    public void setPhoneListener(PhoneListener phoneListener)
    {
        this.phoneListener= phoneListener;
    }

    /**
     * Returns local SIP address
     */
    public InetAddress getLocalSipHost()
    {
        return localHost;
    }

    /**
     * Returns local RTP address
     */
    public InetAddress getLocalRtpHost()
    {
        return localHost;
    }

    /**
     * Starts login for all accounts
     *
     * @see #accountLogout(Account, boolean)
     * @see #accountLogin(Account)
     */
    public void accountsLogin()
    {
        for (Account acc : accounts) {
            accountLogin(acc);
        }
    }

    /**
     * Removes all accounts
     *
     * @see #addAccount(Account)
     */
    public synchronized void clearAccounts()
    {
        accounts.clear();
    }

    /**
     * Returns local accounts
     *
     * @see #addAccount(Account)
     * @see #clearAccounts()
     */
    public List<Account> getAccounts()
    {
        return Collections.unmodifiableList(accounts);
    }

    /**
     * Returns unmodifiable view of all sessions
     *
     * @return session
     */
    public List<Session> getSessions()
    {
        return Collections.unmodifiableList(sessions);
    }

    // language=HTML
    /**
     * You MUST search for {@link Session} by {@link Replaces#getCallId()}, {@link Replaces#getFromTag()} and
     * {@link Replaces#getToTag()}, see below:
     * <ul>
     * <li> call-ID is the Call-ID header field value from the Replaces header field
     * <li> to-tag is the to-tag parameter from the Replaces header field
     * <li> from-tag is the from-tag parameter from the Replaces header field
     * </ul>
     *
     * @param replaces - replaces header
     */
    public Session findSession(Replaces replaces)
    {
        return findSession(replaces.getCallId(), replaces.getFromTag(), replaces.getToTag());
    }

    /**
     * Searches {@link Session} by Call-ID, from-tag and to-tag. A tag equal to "0" or null is not compared.
     *
     * @param callId  - callId header field value
     * @param fromTag - from-tag value
     * @param toTag   - to-tag value
     * @return session or null
     */
    public Session findSession(String callId, String fromTag, String toTag)
    {
        // A tag of "0" works as a wildcard, the same as null. With callId "abc" and fromTag "0",
        // only Call-ID and to-tag are compared.
        if ("0".equals(fromTag))
            fromTag= null;
        if ("0".equals(toTag))
            toTag= null;

        synchronized (sessions)
        {
            for (Session session : sessions)
            {
                final Dialog dialog= session.getDialog();
                // Sessions whose dialog is not yet created, for example during makeCall setup,
                // cannot match and are skipped.
                if (dialog == null) {
                    continue;
                }
                final DialogId did= dialog.getDialogId();
                final String dCallId= did.getCallId();
                // The dialog id stores local and remote tags. Which of them is the To tag depends
                // on whether this side answered, that is on localTagIsToTag.
                final String dToTag= did.localTagIsToTag() ? did.getRawLocalTag() : did.getRemoteTag();
                final String dFromTag= did.localTagIsToTag() ? did.getRemoteTag() : did.getRawLocalTag();

                if (callId.equals(dCallId))
                {
                    if (fromTag == null || fromTag.equals(dFromTag))
                    {
                        if (toTag == null || toTag.equals(dToTag))
                            return session;
                        else
                            Log.d(TAG, "findSession: call-id: " + callId + " is matched, to-tag are differents: search=" +
                                    toTag + " dialog=" + dToTag);
                    }
                    else
                        Log.d(TAG, "findSession: call-id: " + callId + " is matched, from-tag are differents: search=" +
                                fromTag + " dialog=" + dFromTag);
                }
            }
        }
        return null;
    }

    /**
     * Starts login for account. If proxy registration is not needed - just sets the account state.
     *
     * @param account account
     */
    private void blockingAccountLogin(Account account, int timeout)
    {
        // Only proxy accounts with registration enabled actually register. The other branches just
        // set the state, 0 or 1.
        if (account.isUseProxy() && account.isUseProxyRegistration())
        {
            RegistrationClient rc= account.getRegistrationClient();

            // An open client is reused, and its timers are cancelled first so the new login does
            // not run next to the old refresh and keep-alive tasks.
            if (rc != null && !rc.isClosed()) {
                Log.d(TAG, "Use previous registration client");
                rc.cancelRegistrationTimerTask();
                rc.cancelUdpKeepAliveTimerTask();
            }
            else {
                Log.d(TAG, "Create new registration client for account=" + account);
                try {
                    rc= new RegistrationClient(account);
                    account.setRegistrationClient(rc);
                }
                catch (Throwable e) {
                    Log.e(TAG, "Can't create registration client for account " + account, e);
                }
            }
            if (rc != null) {
                Log.d(TAG, "begin login for account=" + account);
                rc.login();
                Log.d(TAG, "after login");
                // Blocks this worker thread until login finishes or the timeout runs out.
                // accountLogin uses 32000 ms.
                rc.waitLoginDone(timeout);
                Log.d(TAG, "end of waitLoginDone for account=" + account);
            }
            else {
                Log.d(TAG, "still no registation client !!!");
            }
        }
        else if (!account.isUseProxy()) {
            account.setState(0);
        }
        else {
            account.setState(account.isUseProxy() ? 1 : 0);
        }
    }

    public void accountLogin(Account account)
    {
        Log.d(TAG, "login: account:" + account);
        // Login and logout each run on a new thread, so the caller never blocks on the network.
        // Errors are only logged.
        final Runnable runnable= new Runnable() {
            @Override
            public void run()
            {
                try {
                    blockingAccountLogin(account, 32000);
                }
                catch (Exception e) {
                    Log.e(TAG, "startAccountLogin", e);
                }
            }
        };
        final Thread thread= new Thread(runnable);
        thread.start();
    }

    /**
     * Starts logout for all accounts
     */
    public void accountsLogout()
    {
        for (Account acc : accounts)
            accountLogout(acc, true);
    }

    /**
     * Starts logout for account.<br>
     *
     * @param account account
     * @param quick   passed to the registration client logout
     */
    public void accountLogout(Account account, boolean quick)
    {
        final Runnable runnable= new Runnable() {
            @Override
            public void run()
            {
                try {
                    RegistrationClient registrationClient= account.getRegistrationClient();
                    // Unregistering is sent only when the account's state is 1. The client
                    // reference is dropped in every case.
                    if (account.getState() == 1 && registrationClient != null) {
                        registrationClient.logout(quick);
                    }
                    account.setRegistrationClient(null);
                }
                catch (Exception e) {
                    Log.e(TAG, "startAccountLogout", e);
                }
            }
        };
        final Thread thread= new Thread(runnable);
        thread.start();
    }

    /**
     * Executes asynchronously accountLogout() + call back 'done'
     *
     * @param account account
     * @param timeout timeout in ms - to wait account logout done
     * @param done    - runnable is executed when logout will be done or timeout occurred
     */
    public void accountLogout(Account account, int timeout, Runnable done)
    {
        final Runnable runnable= new Runnable() {
            @Override
            public void run()
            {
                try {
                    Log.d(TAG, "accountLogout with timeout and callback" + account.toString());
                    final RegistrationClient registrationClient= account.getRegistrationClient();
                    if (account.getState() == 1 && registrationClient != null)
                    {
                        synchronized (registrationClient)
                        {
                            registrationClient.logout(false);
                            registrationClient.waitLoginDone(timeout);
                        }
                    }
                    // done runs after logout finishes or the wait times out, and also when no
                    // logout was needed. It is skipped if logout throws.
                    done.run();
                    account.setRegistrationClient(null);
                }
                catch (Exception e) {
                    Log.e(TAG, "startAccountLogout", e);
                }
            }
        };
        final Thread thread= new Thread(runnable);
        thread.start();
    }

    /**
     * See {@link #updateAccount(String, String, String, String, String, boolean, Transport, String, int, boolean)},
     * without outbound proxy.
     */
    public static void updateAccount(String userName, String userId, String password, String displayName,
                                     String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving,
                                     int proxyPort) throws SipException
    {
        updateAccount(userName, userId, password, displayName, proxyDomain, ipv6, transport, proxyDomainForResolving,
                proxyPort, false);
    }

    /**
     * Builds proxy address 'sip:host[:port][;transport=...]' and updates account list with the new account.
     *
     * @param proxyDomainForResolving proxy host
     * @param proxyPort               proxy port, not added if it is not positive
     * @param transport               proxy transport, may be null
     * @throws com.oblezo.sip.stack.SipException if some parameters are absent
     */
    public static void updateAccount(String userName, String userId, String password, String displayName,
                                     String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving,
                                     int proxyPort, boolean outboundProxy) throws SipException
    {
        String proxyAddress= "sip:" + proxyDomainForResolving;
        // A non-positive port is left out, and so is a null transport. For example, host
        // "p.example" with 5070 and UDP gives "sip:p.example:5070;transport=UDP".
        if (proxyPort > 0)
            proxyAddress= proxyAddress + ":" + proxyPort;
        if (transport != null)
            proxyAddress= proxyAddress + ";transport=" + transport.name();
        updateAccount(userName, userId, password, displayName, proxyDomain, ipv6, proxyAddress, outboundProxy);
    }

    /**
     * Instantiates new {@link Account} and puts it into account list instead of previous accounts.
     *
     * @param userName       - user name (without @domain), encoded
     * @param authUser       - user for authentication
     * @param password       - password for authentication
     * @param displayName    - preferred display name
     * @param domain         - address of record domain, encoded
     * @param ipv6           - ability to use ipv6
     * @param proxyAddress   - string that contains IP address/host and transport, e.g.
     *                       'sip:proxy.example:5060;transport=udp', not encoded
     * @param outboundProxy  if true then account uses outbound proxy
     * @throws com.oblezo.sip.stack.SipException if some parameters are absent
     */
    public static void updateAccount(String userName, String authUser, String password, String displayName,
                                     String domain, boolean ipv6, String proxyAddress, boolean outboundProxy)
            throws SipException
    {
        Account account= new Account(userName, displayName, domain, ipv6, proxyAddress);
        // Credentials are added with an empty realm.
        account.addSecurityTriad(new SecurityTriad("", authUser, password));
        account.setUseOutboundProxy(outboundProxy);

        updateAccount(account);
    }

    /**
     * Replaces all accounts with the given one, registration clients of previous accounts are reset.
     *
     * @param account account
     */
    public static void updateAccount(Account account)
    {
        final List<Account> accounts= phoneInstance.accounts;
        synchronized (accounts)
        {
            // Previous accounts lose their registration clients before being removed, and no
            // logout is sent for them.
            if (!accounts.isEmpty())
            {
                for (Account acc : accounts)
                    acc.setRegistrationClient(null);
                accounts.clear();
            }
            accounts.add(account);
        }
    }

    /**
     * Adds account if it is not added yet.
     *
     * @param account account
     * @throws com.oblezo.sip.stack.SipException problems
     */
    public void addAccount(Account account) throws SipException
    {
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
    }

    /**
     * Removes account
     *
     * @param account account
     * @see #addAccount(Account)
     * @see #clearAccounts()
     */
    public void removeAccount(Account account)
    {
        accounts.remove(account);
    }

    public void addAllow(SipMessage msg)
            throws SipException
    {
        msg.addHeaders(headersAllowStandard, false);
        if (allowInfo)
            msg.addHeader(headerAllowInfo, false);
        if (getAllowUpdate())
            msg.addHeader(headerAllowUpdate, false);
        // REFER is allowed only when transfer callbacks exist, matching where the dialogs get
        // their REFER callbacks.
        if (hasTransferCallbacks())
            msg.addHeader(headerAllowRefer, false);
    }

    public boolean getAllowUpdate()
    {
        return Dialog.getDefaultAllowUpdate();
    }

    public void addSupported(SipMessage msg)
            throws SipException
    {
        if (getSupportedSessionTimer())
            msg.addHeader(headerSupportedTimer, false);

        if (getSupported100Rel()) {
            msg.addHeader(headerSupported100Rel, false);
            // PRACK is added to Allow together with 100rel, since reliable provisional responses
            // depend on it.
            msg.addHeader(headerAllowPRACK, false);
        }
        if (supportedReplaces) {
            msg.addHeader(headerSupportedReplaces, false);
        }
    }

    public boolean getSupportedSessionTimer()
    {
        return Dialog.getDefaultSupportedSessionTimer();
    }

    public boolean getSupported100Rel()
    {
        return Dialog.getDefaultSupported100Rel();
    }

    public boolean getClientUseRefresherParameterUAC()
    {
        return Dialog.getDefaultClientUseRefresherUAC();
    }

    public boolean getForceUseMinSE()
    {
        return Dialog.getDefaultClientUseMinSE();
    }

    public boolean getForceUseSE()
    {
        // A preferred Session-Expires of 0 means it is not forced. See setModeSessionTimer.
        return Dialog.getDefaultPreferredSessionExpires() != 0;
    }

    public int getMinSE()
    {
        return Dialog.getDefaultSupportedMinSE();
    }

    /**
     * @see #setModeRedirectByResponse(boolean)
     */
    public boolean getModeRedirectByResponse()
    {
        return useRedirect;
    }

    public int getSE()
    {
        return Dialog.getDefaultPreferredSessionExpires();
    }

    public boolean getServerPreferRefresherParameterUAS()
    {
        return Dialog.getDefaultServerPreferRefresherUAS();
    }

    /**
     * @see #setZeroHostHold(boolean)
     */
    public boolean getZeroHostHold()
    {
        return OfferAnswerUtil.getZeroHostHold();
    }

    /**
     * @see #setZeroPortHold(boolean)
     */
    public boolean getZeroPortHold()
    {
        return OfferAnswerUtil.getZeroPortHold();
    }

    public synchronized void resetAccountsProxyTI()
    {
        for (Account account : accounts) {
            account.resetProxyTI();
        }
    }

    public synchronized void closeAccountsRegistrationClients()
    {
        for (Account account : accounts) {
            account.setRegistrationClient(null);
        }
    }

    @Override
    public void incomingTransaction(ServerTransaction transaction)
    {
        String method= transaction.getInitialRequest().getMethod();
        try {
            if ("INVITE".equals(method)) {
                incomingTransactionINVITE((ServerInviteTransaction)transaction);
            }
            else if ("OPTIONS".equals(method)) {
                incomingTransactionOPTIONS(transaction);
            }
            else if ("NOTIFY".equals(method)) {
                incomingTransactionNOTIFY(transaction);
            }
            else if ("SUBSCRIBE".equals(method)) {
                incomingTransactionSUBSCRIBE(transaction);
            }
            else if ("REGISTER".equals(method)) {
                incomingTransactionREGISTER(transaction);
            }
            else if ("MESSAGE".equals(method)) {
                incomingTransactionMESSAGE(transaction);
            }
        }
        catch (SipException e) {
            // Only SipException is caught here. Methods other than the ones listed get no response
            // from this dispatcher.
            Log.e(TAG, "incomingTransaction()", e);
        }
    }

    /**
     * Handles incoming presence SUBSCRIBE request
     */
    public void incomingTransactionSUBSCRIBE(ServerTransaction st) throws SipException
    {
        st.setCallbacks(sitErrorCallbacks);

        final SipRequest subscribe= st.getInitialRequest();
        // Checking if the event is supported
        final Event event= subscribe.getEvent(true);
        final String eventName= event != null ? event.getEventType() : "";
        // Only the presence event is served. Any other event, or a missing one, gets 489 with
        // Allow-Events: presence.
        if (!"presence".equalsIgnoreCase(eventName)) { // Unsupported event - send error response
            SipResponse response= SipUtil.createResponse(subscribe, 489, "Bad event", null);
            response.setHeader(new SipHeader("Allow-Events", "presence"));
            st.sendResponse(response);
            Log.w(TAG, "incoming SUBSCRIBE has unknown event: " + eventName);
            return;
        }
        // Checking if contact is present
        final Contact contact= subscribe.getContact(true);
        if (contact != null)
        {
            boolean hasCommonContentType= false;

            // Checking if the same content types are supported
            final Accept[] subsAccept= subscribe.getAccepts();
            // The break leaves only the inner loop. Once a common type is found, the remaining
            // presenceAccept entries are still scanned, which has no effect on the result.
            for (String s : presenceAccept) {
                for (Accept a : subsAccept) {
                    if (s.equalsIgnoreCase(a.getBody())) {
                        hasCommonContentType= true;
                        break;
                    }
                }
            }
            // If not supported - send unsupported media response
            if (!hasCommonContentType) {
                SipResponse response= SipUtil.createResponse(subscribe, 415, "Unsupported Media Type", null);
                for (String ct : presenceAccept)
                    response.addHeader(new Accept(ct), false);
                st.sendResponse(response);
                Log.w(TAG, "incoming SUBSCRIBE - unsupported media type");
                return;
            }
            // Checking if this account exist or not
            Account account= getAccount(st);
            if (account != null) {
                final SipURL fromURL= st.getInitialRequest().getFrom().getNameAddress().getAddress();
                String userId= fromURL.getUserName() + "@" + fromURL.getHost();
                // The subscriber id includes the port only when it differs from 5060. For example,
                // alice@host:5070 but alice@host for port 5060.
                if (fromURL.getPort() != 5060)
                    userId+= ":" + fromURL.getPort();
                PresenceServer ps;
                try {
                    ps= new PresenceServer(account, userId, st);
                    // The response is sent before the application is asked, so a refused
                    // subscriber still gets an answer. It is then sent a closed NOTIFY.
                    ps.sendSubscribeResponse(st);
                }
                catch (SipException e) {
                    Log.e(TAG, "cannot create presence server", e);
                    return;
                }
                // Without presence callbacks the server is answered but neither stored nor
                // notified.
                if (presenceCallbacks != null)
                {
                    if (!presenceCallbacks.serverSubscriptionAdded(account, userId))
                    {
                        Log.d(TAG, "not agreeded to incoming SUBSCRIBE " + userId);
                        ps.notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), true);
                    }
                    else
                    {
                        // A terminating SUBSCRIBE, such as a one-off fetch, gets a single NOTIFY,
                        // and its server is not stored.
                        final boolean isTerminated= NIDialog.isTerminatedSubscribe(subscribe); // fetch subscribe?
                        if (!isTerminated) {
                            Log.d(TAG, "added new presence server, userId=" + userId);
                            PresenceServer prevPS;
                            synchronized (account.presenceServers)
                            {
                                // One presence server per subscriber id. A re-subscription
                                // replaces the old one, which is then closed outside the lock.
                                prevPS= account.presenceServers.put(userId, ps); // replace with new
                            }
                            if (prevPS != null) {
                                Log.e(TAG, "close previous presence server");
                                prevPS.close();
                            }
                        } else {
                            // fetched SUBSCRIBE - answer and forget
                            Log.d(TAG, "is fetch SUBSCRIBE, answer and forget, userId=" + userId);
                        }
                        Log.d(TAG, "send notify - 1st response after subscription, terminated=" + isTerminated);
                        ps.notify(isTerminated); // account status
                    }
                }
            }
            else { // Account not found - send user not found
                SipResponse response= SipUtil.createResponse(subscribe, 404, "User Not Found", null);
                st.sendResponse(response);
                Log.w(TAG, "incoming SUBSCRIBE with unknown user name");
            }
        }
        else {
            SipResponse response= SipUtil.createResponse(subscribe, 406, "Not acceptable", null);
            response.setWarning(new Warning(377, "MV", "missed Contact header"));
            st.sendResponse(response);
            Log.w(TAG, "incoming SUBSCRIBE without contact");
        }
    }

    /**
     * Handles incoming INVITE, creates a new session if the call can be accepted.
     */
    public void incomingTransactionINVITE(ServerInviteTransaction sit) throws SipException
    {
        SipRequest invite= sit.getInitialRequest();
        Log.d(TAG, "incoming transaction INVITE:\n" + invite);
        // Checked before account lookup, so even an INVITE for an unknown user gets 422 when its
        // Session-Expires is below the configured Min-SE.
        if (getSupportedSessionTimer() &&
                invite.hasSessionExpires() &&
                invite.getSessionExpires().getSessionExpires() < Dialog.getDefaultSupportedMinSE())
        {
            // answer with 422 and Min-SE
            SipResponse response422= SipUtil.createResponse(invite, 422, "Session Interval Too Small", null);
            response422.setMinSE(new MinSE(Dialog.getDefaultSupportedMinSE()));
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response422);
            return;
        }
        Account account= getAccount(sit);
        if (account == null)
        {
            SipResponse response404= SipUtil.createResponse(invite, 404, "User Not Found", null);
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response404);
            return;
        }
        // An INVITE that already has a to-tag belongs to an existing dialog. Reaching this server
        // as a new transaction means that dialog is not known here.
        if (invite.getTo().hasTag())
        {
            SipResponse response481= SipUtil.createResponse(invite, 481, "Call/Transaction Does Not Exist", null);
            sit.setCallbacks(sitErrorCallbacks);
            response481.setWarning(new Warning(399, Phone.TAG, "initial INVITE with to-tag"));
            sit.sendResponse(response481);
            return;
        }
        try {
            int code;
            // When the INVITE has no body, checkCommonCodecs returns SDP_CHECK_INVITE_WITHOUT_SDP,
            // which passes both checks, so an offer-less INVITE is accepted.
            if ((code= checkCommonCodecs(invite, account)) == SDP_CHECK_NO_COMMON_CODEC) {
                SipResponse response488= SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
                response488.setWarning(new Warning(399, Phone.TAG, "No common media formats"));
                sit.setCallbacks(sitErrorCallbacks);
                sit.sendResponse(response488);
                return;
            }
            if (code == SDP_CHECK_CALL_ITSELF) {
                SipResponse response488= SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
                response488.setWarning(new Warning(399, Phone.TAG, "You cannot call yourself"));
                sit.setCallbacks(sitErrorCallbacks);
                sit.sendResponse(response488);
                return;
            }
        }
        catch (final SDPException e) {
            SipResponse response406= SipUtil.createResponse(invite, 406, "Not acceptable", null);
            response406.setWarning(new Warning(399, Phone.TAG, "SDP parsing error"));
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response406);
            return;
        }
        // Calls through a proxy are refused with 410 while the account's state is 0, unless the
        // account accepts calls before registration.
        if (account.isUseProxy() &&
                account.getState() == 0 &&
                !account.isAcceptCallIfNotRegistered())
        {
            SipResponse response410= SipUtil.createResponse(invite, 410, "Gone", null);
            response410.setWarning(new Warning(399, Phone.TAG, "waiting proxy registration"));
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response410);
            return;
        }
        // Unconditional redirection is applied after the codec, loop and listener checks have
        // passed, and before a session is allocated.
        if (account.getCallRedirectionUnconditional() != null)
        {
            SipResponse response302= SipUtil.createResponse(invite, 302, "Moved Temporarily", null);
            String callTo= account.getCallRedirectionUnconditional();
            NameAddress callToNA= MiniphoneUtils.getCallAddressNA(callTo, account);
            Contact contact= new Contact(callToNA);
            response302.setContact(contact);
            Diversion diversion= new Diversion(invite.getRequestURL(), "unconditional");
            response302.addHeader(diversion, true);
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response302);
            return;
        }
        // Loop detection runs before allocation so that a forked or looped copy of a call already
        // in progress does not take a second session.
        if (isLoopDetected(sit)) {
            SipResponse response482= SipUtil.createResponse(invite, 482, "Loop detected", null);
            response482.setWarning(new Warning(399, Phone.TAG, "proxy call phone multiply times for the same call"));
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response482);
            return;
        }
        if (phoneListener == null) {
            Log.e(TAG, "Can't accept incoming call because not set IncomingSessionListener");
            SipResponse response500= SipUtil.createResponse(invite, 500, "Server Internal Error", null);
            response500.setWarning(new Warning(399, "ObleZo Miniphone 2.0", "Not set IncomingSessionListener"));
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response500);
            return;
        }
        Session replacesSession= null;
        // The Replaces target must already exist. It is looked up before allocation so that a 481
        // does not leave a session allocated.
        if (invite.hasReplaces())
        {
            Replaces replaces= invite.getReplaces();
            replacesSession= findSession(replaces);
            if (replacesSession == null)
            {
                Log.w(TAG, "incoming INVITE with Replaces, replaces session is not found");
                SipResponse response481= SipUtil.createResponse(invite, 481);
                response481.setWarning(new Warning(399, "ObleZo Miniphone 2.0", "Replaces session is not found"));
                sit.setCallbacks(sitErrorCallbacks);
                sit.sendResponse(response481);
                return;
            }
        }
        Session session= allocateSession(account);
        if (session == null) {
            Log.d(TAG, "not free SIP session, existed sessions:");
            List<Session> list= getSessions();
            for (int i= 0; i < list.size(); i++)
                Log.d(TAG, "session#" + i + " " + list.get(i));

            SipResponse response486= SipUtil.createResponse(invite, 486, "Busy Here", null);
            sit.setCallbacks(sitErrorCallbacks);
            sit.sendResponse(response486);
            return;
        }
        Log.d(TAG, "allocated SIP session, count= " + getSessions().size());
        // Every call from here on runs after a session has been allocated. A SipException during
        // dialog setup frees that session before it is rethrown.
        try {
        session.setAudioSendReceiveMode(true, true); // use by-default values
        final Dialog dialog= Dialog.createServerDialog(sit, session, null);
        dialog.setServerDialogPRACKCallbacks(session);
        dialog.setClientAuthenticationCallbacks(session);
        dialog.setOpenDialogCallbacks(session);
        dialog.setDialogStateChangedCallback(session);
        if (hasTransferCallbacks()) {
            dialog.setClientReferCallbacks(session);
            dialog.setServerReferCallbacks(session);
        }
        if (account.isUseOutboundProxy()) // set route headers by default rules
            dialog.setOutboundProxy(account.getTI());
        if (account.hasMappedSipAddress()) {
            dialog.setLocalTarget(account.createLocalContact(sit.getInitialRequestTI()));
        }
        session.setDialog(dialog);
        }
        catch (SipException e) {
            freeSession(session);
            throw e;
        }
        /*
         * Schedule no-answer timer task to redirect to another number or send temporary unavailable if user no answer.
         */
        final NoAnswerTimerTask noAnswerTimerTask= new NoAnswerTimerTask(session);
        int delaySec;
        // A configured no-answer redirect uses its own delay. Otherwise the global timeout
        // applies, by default 100 s, which becomes 100000 ms for the timer.
        if (account.getCallRedirectionOnNoAnswer() != null) { // redirect on no answer
            delaySec= account.getCallRedirectionOnNoAnswerTimeout();
            Log.d(TAG, "schedule timer task, delay is " + delaySec +
                    " sec. to call redirect on no answer");
        } else {
            delaySec= getUserNoAnswerTimeout();
            Log.d(TAG, "schedule timer task, delay is " + delaySec +
                    " sec. to send response 'temporary unavailable' if user no answer");
        }
        // The timer fires regardless of what happens to the call. NoAnswerTimerTask does nothing
        // unless the session is still OPENING or EARLY.
        SipTimer.insert(new MVRunnableTimerJob(noAnswerTimerTask, true, true), delaySec * 1000);
        session.setStartTime(System.currentTimeMillis());
        // The listener is told last, after the dialog and timer are in place, so it receives a
        // session that is fully wired.
        phoneListener.incomingSession(session, replacesSession);
    }

    /**
     * Finds account for the request of the server transaction: by user and domain, by user and proxy IP, then by user.
     *
     * @param st - server transaction
     * @return found account or null
     */
    public Account getAccount(ServerTransaction st)
    {
        final SipRequest request= st.getInitialRequest();
        final TransportInfo ti= st.getInitialRequestTI();
        final SipURL url= request.getRequestURL();
        String userName= url.getUserName();
        String domain= url.getHost();
        // The source address of the request is compared against the account's proxy addresses in
        // getAccountByUserAndProxyIP.
        String remoteIP= ti.getCurrentRemoteAddress().getAddress().getHostAddress();
        // Lookup order runs from most to least specific: user plus domain, then user plus source
        // IP of a proxy, then user alone. The first match wins.
        Account account= getAccountByUserAndDomain(userName, domain);
        if (account == null)
            account= getAccountByUserAndProxyIP(userName, remoteIP);
        if (account == null) account= getAccountByUser(userName);
        return account;
    }

    private static String normalizeDomain(String domain)
    {
        // Removes a port and then parameters. For example, "example.org:5060;transport=udp"
        // becomes "example.org". Brackets around IPv6 literals are not handled, so an IPv6 host is
        // cut at its first colon.
        int ix= domain.indexOf(':');
        if (ix != -1)
            domain= domain.substring(0, ix);
        ix= domain.indexOf(';');
        return ix != -1 ? domain.substring(0, ix) : domain;
    }

    /**
     * Searches account by user name and domain.
     *
     * @param searchUser   user name
     * @param searchDomain domain name
     * @return found account or null
     */
    public Account getAccountByUserAndDomain(String searchUser, String searchDomain)
    {
        if (searchUser == null || searchDomain == null)
            return null;
        searchDomain= normalizeDomain(searchDomain);
        synchronized (accounts)
        {
            for (final Account account : accounts)
            {
                String accUser= account.getUserName();
                String accDomain= account.getDomain();
                if (accDomain != null) {
                    accDomain= normalizeDomain(accDomain);
                    if (searchUser.equalsIgnoreCase(accUser) && searchDomain.equalsIgnoreCase(accDomain))
                        return account;
                }
            }
            return null;
        }
    }

    /**
     * Searches account by user name and proxy host.
     *
     * @param searchUser user name
     * @param searchHost source IP address
     * @return found account or null
     */
    public Account getAccountByUserAndProxyIP(String searchUser, String searchHost)
    {
        if (searchUser == null || searchHost == null)
            return null;
        synchronized (accounts)
        {
            for (final Account account : accounts)
            {
                String accUser= account.getUserName();
                try {
                    for (TransportHostPort thp : account.getTI().getRemoteAddresses()) {
                        final String accHost= thp.getAddress().getHostAddress();
                        if (searchUser.equalsIgnoreCase(accUser) && searchHost.equalsIgnoreCase(accHost)) {
                            return account;
                        }
                    }
                }
                catch (Throwable e) {
                    Log.e(TAG, "cannot get proxy ti", e);
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Searches account by user name.
     *
     * @param searchUser user name
     * @return found account or null
     */
    public Account getAccountByUser(String searchUser)
    {
        if (searchUser == null)
            return null;
        synchronized (accounts)
        {
            for (final Account account : accounts)
            {
                String accUser= account.getUserName();
                if (searchUser.equalsIgnoreCase(accUser))
                    return account;
            }
            return null;
        }
    }

    /**
     * Checks if common codec(s) are detected between INVITE offer and supported codecs
     *
     * @param invite    just received INVITE method
     * @param acc account
     * @return one of SDP_CHECK_* codes
     * @throws com.oblezo.sdp.SDPException error parsing body as SDP
     */
    private int checkCommonCodecs(SipRequest invite, Account acc) throws SDPException
    {
        SDP offerSDP;
        byte[] offerSDPBytes;
        if ((offerSDPBytes= invite.getBodyAsBytes()) == null) {
            return SDP_CHECK_INVITE_WITHOUT_SDP;
        }
        offerSDP= new SDP();
        offerSDP.read(offerSDPBytes);
        SDP answerSDP;
        List<UsingCodec> usingAudioCodecs= new ArrayList<UsingCodec>();
        List<UsingCodec> usingDtmfCodecs= new ArrayList<UsingCodec>();
        List<UsingCodec> usingVideoCodecs= new ArrayList<UsingCodec>();
        String rtpLocalHost= IPv6Utils.toString(getLocalRtpHost());

        // A trial answer built only to test compatibility. The fixed ports and session numbers are
        // placeholders and are never sent. A null answer means no common codec.
        answerSDP= OfferAnswerUtil.buildAnswerSdp(offerSDP, rtpLocalHost,
                supportedAudioCodecs, supportedDtmfCodecs, 10000, null, supportedVideoCodecs, 10002,
                null,
                usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs, 12345, 54321, false);
        if (answerSDP != null)
        {
            for (int i= 0, cnt= usingAudioCodecs.size(); i < cnt; i++)
            {
                UsingCodec uc= usingAudioCodecs.get(i);
                // A using codec whose remote host equals the local host is treated as the phone
                // calling itself, which is rejected with 488.
                if (uc.getRemoteHost().equals(uc.getLocalHost())) {
                    Log.d(TAG, "detected: call itself - according using audio codec:" + uc);
                    return SDP_CHECK_CALL_ITSELF;
                }
            }
            for (int i= 0, cnt= usingVideoCodecs.size(); i < cnt; i++)
            {
                UsingCodec uc= usingVideoCodecs.get(i);
                if (uc.getRemoteHost().equals(uc.getLocalHost())) {
                    Log.d(TAG, "detected: call itself - according using video codec:" + uc);
                    return SDP_CHECK_CALL_ITSELF;
                }
            }
            return SDP_CHECK_EXIST_COMMON_CODEC;
        }
        return SDP_CHECK_NO_COMMON_CODEC;
    }

    /**
     * Checks whether the incoming INVITE is a loop of an existing call
     *
     * @param sit - incoming SIP transaction
     * @return true if loop is detected
     * @throws SipException
     */
    boolean isLoopDetected(ServerInviteTransaction sit) throws SipException
    {
        return isTransactionLoopDetected(sit) || isDialogLoopDetected(sit);
    }

    /**
     * Checks the loop against server transactions table
     *
     * @return true if loop is detected
     * @throws SipException
     */
    private boolean isTransactionLoopDetected(ServerInviteTransaction incomingSit) throws SipException
    {
        final SipRequest inv1= incomingSit.getInitialRequest();
        synchronized (TransactionManager.serverTransactionsTable)
        {
            for (Iterator it= TransactionManager.serverTransactionsTable.values().iterator(); it.hasNext(); )
            {
                Transaction trn= (Transaction)it.next();
                // The incoming transaction is itself in the table, so it is skipped. Otherwise
                // every INVITE would match itself.
                if (!(trn instanceof ServerInviteTransaction))
                    continue;
                ServerInviteTransaction sit= (ServerInviteTransaction)trn;
                if (sit == incomingSit)
                    continue;
                SipRequest inv2= sit.getInitialRequest();
                if (isTheSameCall(inv1, inv2)) {
                    Log.d(TAG, "transaction-table check - loop detected\n" +
                            "incoming invite:" + inv1.toString() +
                            "existed transaction:" + inv2.toString());
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isTheSameCall(SipRequest r1, SipRequest r2)
            throws SipException
    {
        boolean same= false;
        // Two INVITEs count as the same call only when from-tag, Call-ID and CSeq number all
        // match. Null from-tags match each other.
        final String fTag1= r1.getFrom().getTag(), fTag2= r2.getFrom().getTag();
        if (strEquals(fTag1, fTag2)) {
            final String ci1= r1.getCallId();
            final String ci2= r2.getCallId();
            if (ci1.equals(ci2)) {
                final long cs1= r1.getCSeq().getSequenceNumber();
                final long cs2= r2.getCSeq().getSequenceNumber();
                if (cs1 == cs2) {
                    same= true;
                }
            }
        }
        return same;
    }

    private boolean strEquals(String s1, String s2)
    {
        return s1 != null ? s1.equals(s2) : s2 == null;
    }

    /**
     * Checks the loop against dialogs table
     *
     * @return true if loop is detected
     * @throws SipException
     */
    private boolean isDialogLoopDetected(ServerInviteTransaction incomingSit) throws SipException
    {
        final SipRequest inv1= incomingSit.getInitialRequest();
        synchronized (DialogManager.dialogsTable)
        {
            for (Iterator it= DialogManager.dialogsTable.values().iterator(); it.hasNext(); )
            {
                final AbstractDialog adlg= (AbstractDialog)it.next();
                if (!(adlg instanceof Dialog))
                    continue;
                final Dialog dlg= (Dialog)adlg;
                // Only server-side dialogs are compared. Outgoing calls reuse no incoming Call-ID,
                // so they cannot be loops of an incoming call.
                if (dlg.isOpenAsClient()) // incoming only
                    continue;
                // Relies on every server dialog having been opened by a ServerInviteTransaction.
                // Any other transaction type would throw ClassCastException here.
                final ServerInviteTransaction sit= (ServerInviteTransaction)dlg.getInitialTransaction();
                if (sit == incomingSit)
                    continue;
                final SipRequest inv2= sit.getInitialRequest();
                if (isTheSameCall(inv1, inv2)) {
                    Log.d(TAG, "dialog-table check - loop detected\n" +
                            "incoming invite:" + inv1.toString() +
                            "existed dialog:" + inv2.toString());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns {@code new Session(account)} or {@code null} if there is no free SipSession.
     *
     * @param account account
     * @return new session for account or null
     */
    public synchronized Session allocateSession(Account account)
    {
        // Capacity is judged by the session list size, while the free index comes from
        // sessionsMap. Both are only changed together here, in freeSession and in
        // clearAllSessions, under this object's lock.
        if (sessions.size() < maxOpenSessions)
        {
            int sessionIndex= -1;
            for (int i= 0; i < maxOpenSessions; i++) {
                // Round-robin scan starting after the last handed-out index, so a freed index is
                // not reused at once. With maxOpenSessions=2 and lastAllocatedIndex=0, index 1 is
                // tried first, then 0.
                lastAllocatedIndex= (lastAllocatedIndex + 1) % maxOpenSessions;
                if (!sessionsMap.get(lastAllocatedIndex)) {
                    sessionsMap.set(lastAllocatedIndex);
                    sessionIndex= lastAllocatedIndex;
                    break;
                }
            }
            // Not reached while sessions.size() < maxOpenSessions and every listed session holds
            // exactly one set bit. It is reached if setMaxOpenSessions shrank the limit while
            // sessions were open.
            if (sessionIndex == -1) // just in case
                throw new IllegalStateException("developing error, can't get sessionIndex");

            Session session= new Session(sessionIndex, account);
            sessions.add(session);
            return session;
        }
        Log.d(TAG, "Too many sessions");
        return null;
    }

    /**
     * Frees sip session and its index. <br>
     *
     * @param session session
     */
    public synchronized void freeSession(Session session)
    {
        sessions.remove(session);
        // Clears the session's index bit so allocateSession can reuse the slot. Freeing a session
        // that was never allocated clears a bit that another session may own.
        sessionsMap.clear(session.sessionIndex);
    }

    /**
     * Removes all sessions
     */
    public synchronized void clearAllSessions()
    {
        sessions.clear();
        sessionsMap.clear();
    }

    /**
     * Returns phone answer timeout in sec. If call did not answer then send 'Temporary Unavailable'.
     *
     * @see #setUserNoAnswerTimeout(int)
     */
    public int getUserNoAnswerTimeout()
    {
        return userNoAnswerTimeoutSec;
    }

    public void incomingTransactionOPTIONS(ServerTransaction st)
    {
        try {
            final SipRequest options= st.getInitialRequest();
            st.setCallbacks(sitErrorCallbacks);
            final Account account= getAccount(st);
            if (account == null)
            {
                SipResponse response404= SipUtil.createResponse(options, 404, "User Not Found", null);
                st.sendResponse(response404);
                return;
            }
            SipResponse ok= SipUtil.createResponse(options, 200, "OK", null);
            ok.setRecordRoutes(options.getRecordRoutes());
            this.addAllow(ok);
            this.addSupported(ok);
            // The OPTIONS answer advertises capabilities with Contact parameters and a sample SDP
            // offer that uses rtpFirstPort. Video is not offered here.
            final Contact contact= account.createLocalContact(account.getTI());
            contact.getNameAddress().setDisplayName("");
            // capabilities as Contact header parameters
            for (RcsCapability c : account.getRcsCapabilities()) {
                contact.setParameter(c.getName(), c.getValue());
            }
            ok.setHeader(contact);
            byte[] offerSDPBody;
            SDP offerSDP= OfferAnswerUtil.buildOfferSdp(IPv6Utils.toString(getLocalRtpHost()),
                    supportedAudioCodecs, supportedDtmfCodecs, rtpFirstPort, null, null, 0, null, 12345, 54321, false);
            offerSDPBody= offerSDP.write();
            ok.setBody(offerSDPBody, "application/sdp");
            st.sendResponse(ok);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't build OPTIONS response\n", e);
        }
    }

    public void incomingTransactionREGISTER(ServerTransaction st)
    {
        try {
            final SipRequest register= st.getInitialRequest();
            st.setCallbacks(sitErrorCallbacks);
            String toTag= MiniphoneUtils.generateTag();
            SipResponse ok= SipUtil.createResponse(register, 200, "OK", toTag);
            // Every REGISTER received is answered 200 with this fixed Contact. No binding is
            // stored.
            SipHeader contact= new SipHeader("Contact", "<sip:5550100@203.0.113.10:0;transport=udp>;expires=120;q=0.5");
            ok.setHeader(contact);
            st.sendResponse(ok);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't build REGISTER response\n", e);
        }
    }

    /**
     * Handles incoming NOTIFY: dispatches it to the event server or answers MWI notifications.
     *
     * @see #setMWICallback(MWICallback)
     */
    public void incomingTransactionNOTIFY(ServerTransaction st)
    {
        try {
            TransactionServerInterface tsi= null;
            final SipRequest notify= st.getInitialRequest();
            final Event eventHeader= notify.getEvent(true);
            String eventName= "";
            if (eventHeader != null) {
                eventName= eventHeader.getBody();
                // Event servers are keyed by lower-case name, so the lookup ignores case. The
                // built-in presence and message-summary branches below compare case-sensitively.
                tsi= notifyEventMap.get(eventName.toLowerCase());
            }
            st.setCallbacks(sitErrorCallbacks);
            // A registered event server takes priority over the built-in handling, including for
            // presence and message-summary.
            if (tsi != null) {
                tsi.incomingTransaction(st);
            }
            else if ("presence".equals(eventName)) {
                SipResponse response= SipUtil.createResponse(notify, 481, null, null);
                st.sendResponse(response);
                Log.w(TAG, "incoming presence NOTIFY to non-exist dialog");
            }
            else if ("message-summary".equals(eventName) && mwiCallback != null)
            {
                // 200 is sent only when an account matches. The MWI callback runs after the
                // response, and only when the body parses.
                Account account= getAccount(st); // MUST be found to send answer 200
                int code= account != null ? 200 : 404;
                SipResponse response= SipUtil.createResponse(notify, code, null, null);
                st.sendResponse(response);
                if (account != null) {
                    MWIParser mwiParser= null;
                    try {
                        mwiParser= new MWIParser(notify.getBodyAsBytes());
                    }
                    catch (Throwable e) {
                        Log.e(TAG, "MWI parser error", e);
                    }
                    if (mwiParser != null) {
                        mwiCallback.mwiNotification(account, mwiParser);
                    }
                }
            }
            else {
                StringBuilder events= new StringBuilder();
                boolean isFirst= true;
                // Allow-Events lists only the registered event servers. With none registered, the
                // header value is empty.
                for (String supportedEvent : notifyEventMap.keySet()) {
                    if (!isFirst)
                        events.append(',');
                    events.append(supportedEvent);
                    isFirst= false;
                }
                SipResponse response= SipUtil.createResponse(notify, 489, "Bad event", null);
                response.setHeader(new SipHeader("Allow-Events", events.toString()));
                st.sendResponse(response);
                Log.w(TAG, "incoming NOTIFY has unknown event: " + eventName);
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "incoming NOTIFY check error", e);
        }
    }


    public void incomingTransactionMESSAGE(ServerTransaction st)
    {
        try {
            final SipRequest message= st.getInitialRequest();
            st.setCallbacks(sitErrorCallbacks);
            String toTag= MiniphoneUtils.generateTag();
            Account account= getAccount(st);
            // The response goes out before the application sees the message. The callback is also
            // invoked when account is null, that is after a 404.
            SipResponse response= SipUtil.createResponse(message, account != null ? 200 : 404, null, toTag);
            st.sendResponse(response);
            IncomingMessageCallback imc= Phone.instance().getIncomingMessageCallback();
            if (imc != null)
                imc.incomingMessage(account, message);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't build MESSAGE response\n", e);
        }
    }

    /**
     * Sets listen point, current listen points are cleared first; if host is null no new listen point is added.
     * TLS listens on port + 1.
     *
     * @param host common UDP/TCP/TLS host
     * @param port common UDP/TCP/TLS port, 0 to choose a free one
     * @param udp  flag to use UDP
     * @param tcp  flag to use TCP
     * @param tls  flag to use TLS
     * @throws SipException some error, e.g., bad port
     */
    public void setListenPoint(InetAddress host, int port, boolean udp, boolean tcp, boolean tls) throws SipException
    {
        // All existing listen points and TCP/TLS connections are dropped before new ones are
        // added. A failure below leaves the phone with no listen point and localHost null.
        UdpTransport.removeAllListenPoints();
        TcpTransport.removeAllListenPoints();
        TlsTransport.removeAllListenPoints();
        TcpTransport.clear();
        TlsTransport.clear();
        localHost= null;
        if (host != null) {
            if (port == 0) {
                // Port 0 picks a free port from the 5060–5080 range for all chosen transports. The
                // chosen port is returned and stored.
                sipPort= TransportManager.addListenPointUdpTcpTls(host, udp, tcp, tls, 5060, 5080, 0);
            }
            else {
                if (udp) {
                    TransportManager.addListenPoint(Transport.UDP, host, port);
                }
                if (tcp) {
                    TransportManager.addListenPoint(Transport.TCP, host, port);
                }
                if (tls) {
                    // TLS uses the port after the common one. For example, port 5060 means TLS
                    // listens on 5061.
                    TransportManager.addListenPoint(Transport.TLS, host, port + 1);
                }
                sipPort= port;
            }
            // localHost is set only after every listen point has been added. makeCall, login and
            // logout use it as the test that a listen point exists.
            localHost= host;
            Log.d(TAG, "added listen point:" + localHost + ":" + sipPort);
        }
    }

    /**
     * See {@link #setListenPoint(InetAddress, int, boolean, boolean, boolean)}
     *
     * @param host      common UDP/TCP/TLS host
     * @param port      common UDP/TCP/TLS port
     * @param transport preferred transport
     * @throws SipException some error, e.g., bad port, unknown transport
     * @see Transport
     */
    public void setListenPoint(InetAddress host, int port, Transport transport) throws SipException
    {
        setListenPoint(host, port, transport == Transport.UDP, transport == Transport.TCP, transport == Transport.TLS);
    }

    /**
     * Initializes {@link SipUserAgent} and adds this phone as transaction server for incoming INVITE, OPTIONS,
     * NOTIFY and MESSAGE. Repeated calls do nothing.
     *
     * @throws SipException problems to initialize stack or bad parameters
     */
    public void init() throws SipException
    {
        // Guarded by a flag, so repeated calls do nothing. SUBSCRIBE and REGISTER are not
        // registered here. SUBSCRIBE is added by presenceInit.
        if (!isInitialized) {
            // Create SipUserAgent and initialize Phone
            SipUserAgent.initialize();
            // Add server transaction to process incoming INVITE
            SipUserAgent.addTransactionServer("INVITE", this);
            SipUserAgent.addTransactionServer("OPTIONS", this);
            SipUserAgent.addTransactionServer("NOTIFY", this); // message-summary
            SipUserAgent.addTransactionServer("MESSAGE", this);
            Transaction.setUseAlwaisContentLength(true);
            isInitialized= true;
        }
    }

    /**
     * Executes STUN requests for audio and/or video RTP ports and waits for the results
     *
     * @param audio  flag to execute STUN server request for audio
     * @param video  flag to execute STUN server request for video
     * @param session session
     * @return result of the STUN callback, or true if it is not set
     */
    boolean getStunMappedAddress(boolean audio, boolean video, Session session, STUNSessionType type)
    {
        final long time= System.currentTimeMillis();
        // One awaited response per requested medium. audio+video gives 2, each successful response
        // lowers it by 1, and any failure drops it straight to 0.
        int waitCounter= (audio ? 1 : 0) + (video ? 1 : 0);
        if (waitCounter == 0) {
            Log.e(TAG, "getStunMappedAddress(audio=false, video=false). So nothing to do.");
            return true; // just pass, but that shall be an error
        }
        final Account account= session.getAccount();
        final InetSocketAddress stunServer= account.getStunServerAddress();
        final MySTUNClientCallback callback= new MySTUNClientCallback(session, waitCounter, time);
        boolean problems= false;
        // problems is always false here, so the audio request is always attempted when audio is
        // true.
        if (!problems && audio)
        {
            try {
                Log.d(TAG, "sending STUN request (audio)");
                STUNClient client= new STUNClient(Phone.instance().getLocalRtpHost(), session.getLocalRtpPort(true),
                        stunServer.getAddress(), stunServer.getPort(), callback, account.getStunResponseTimeoutMs(), true);
                client.sendBindRequest(false);
            }
            catch (Throwable e) {
                problems= true;
                Log.e(TAG, "STUN client error (audio)", e);
                synchronized (callback)
                {
                    // Forces the waiter to stop, with -3 marking that the STUN client could not be
                    // created or could not send.
                    callback.counter= 0;
                    callback.resultCode= STUNCallback.CANNOT_SEND_REQUEST;
                    callback.notifyAll();
                }
            }
        }
        // If the audio request failed to start, video is skipped. resultCode -3 is already set, so
        // the wait below returns at once.
        if (!problems && video)
        {
            try {
                Log.d(TAG, "sending STUN request (video)");
                STUNClient client= new STUNClient(Phone.instance().getLocalRtpHost(), session.getLocalRtpPort(false),
                        stunServer.getAddress(), stunServer.getPort(), callback, account.getStunResponseTimeoutMs(), false);
                client.sendBindRequest(false);
            }
            catch (Throwable e) {
                Log.e(TAG, "STUN client error (video)", e);
                synchronized (callback)
                {
                    callback.counter= 0;
                    callback.resultCode= STUNCallback.CANNOT_SEND_REQUEST;
                    callback.notifyAll();
                }
            }
        }
        // Waits until every STUN request has answered, or until a failure or timeout sets counter
        // to 0. Results that arrived before this point have already lowered counter, so the loop
        // does not wait for them again.
        synchronized (callback)
        {
            // results may already be in before waiting starts
            while (callback.counter > 0)
            {
                try {
                    callback.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        // The callback's verdict decides whether makeCall continues. resultCode is 0 on success,
        // -1 on timeout, -2 when no mapped address came back, and -3 on a client error. Without a
        // callback every outcome counts as success.
        if (stunCallback != null) // may be not set on mobile
            return stunCallback.stunResponse(session, type, callback.resultCode);
        return true;
    }


    /**
     * See {@link #makeCall(Account, String, boolean)}, video call is set to true.
     */
    public Session makeCall(Account account, String callTo) throws SipException
    {
        return makeCall(account, callTo, true);
    }

    /**
     * See {@link #makeCall(Account, String, String, Map, boolean)}.
     */
    public Session makeCall(Account account, String callTo, boolean withVideo) throws SipException
    {
        return makeCall(account, callTo, null, null, withVideo);
    }

    /**
     * See {@link #makeCall(Account, String, String, Map, Map, boolean, boolean)}.
     * Video call is set to true.
     *
     * @param account - account
     * @param callToUser user & domain
     * @param callToDisplayName display name
     * @throws SipException some problem
     * @return started session
     */
    public Session makeCall(Account account, String callToUser, String callToDisplayName) throws SipException
    {
        return makeCall(account, callToUser, callToDisplayName, null, true);
    }

    /**
     * See {@link #makeCall(Account, String, String, Map, Map, boolean, boolean)}.
     * @param account - account
     * @param callToUser user & domain
     * @param callToDisplayName display name
     * @param withVideo true if video call is needed
     * @throws SipException some problem
     * @return started session
     */
    public Session makeCall(Account account, String callToUser, String callToDisplayName, boolean withVideo) throws SipException
    {
        return makeCall(account, callToUser, callToDisplayName, null, withVideo);
    }

    public Session makeCall(Account account, String callToUser, String callToDisplayName,
                            Map<String, List<SipHeader>> sessionAdditionalHeaders, boolean withVideo) throws SipException
    {
        return makeCall(account, callToUser, callToDisplayName, sessionAdditionalHeaders, null, withVideo, true);
    }

    /**
     * Initiates outgoing INVITE to peer with SDP offer built by SDP callbacks.<br>
     * If account has set STUN server address, the STUN server is executed to get mapped RTP addresses
     * before the call.<br>
     * Phone listener and listen point must be set.
     *
     * @param account              account, where the call is placed.
     * @param callToUser           address of record, encoded.
     * @param callToDisplayName    display name
     * @param sessionAdditionalHeaders additional headers by method to insert for the session messages
     * @param inviteAdditionalHeaders additional headers to insert for INVITE message
     * @param withVideo            if the flag is set video call is allowed, else video call is disabled
     * @param startCall whether to initiate call (sending INVITE)
     * @return session
     * @throws SipException some error
     */
    public Session makeCall(Account account, String callToUser, String callToDisplayName,
                            Map<String, List<SipHeader>> sessionAdditionalHeaders,
                            Map<String, List<SipHeader>> inviteAdditionalHeaders,
                            boolean withVideo, boolean startCall)
            throws SipException
    {
        Session session;

        if (phoneListener == null)
            throw new SipException("phone listener must be set");
        if (localHost == null)
            throw new SipException("listen point must be set");
        // In state 0 through a proxy, outgoing calls need the account's makeCallIfNotRegistered
        // flag.
        if (account.isUseProxy() && (account.getState() == 0) && !account.isMakeCallIfNotRegistered())
            throw new SipException("please set flag 'makeCallIfNotRegistered' to make call in the state");

        SipRequest invite= buildInvite(account, callToUser, callToDisplayName);
        // The transport info returned here is reused for the outbound proxy, the local Contact and
        // filling the dialog, so all three use the same route.
        TransportInfo lastAccountTI= account.usePreconfRoutes(invite);

        // create and start call
        session= allocateSession(account);
        if (session == null)
            throw new SipException("No free session for make call");

        // execute stun
        if (account.getStunServerAddress() != null && account.useStunForRtp())
        {
            // A refused or failed STUN lookup frees the session before throwing, so no slot leaks.
            if (!getStunMappedAddress(true, withVideo, session, STUNSessionType.OUTGOING_INVITE))
            {
                Log.d(TAG, "terminate makeCall after STUN communication");
                freeSession(session);
                throw new SipException("closed after STUN communication");
            }
        }
        try {
        account.insertAdditionalHeadersToMessage("INVITE", invite);
        if (sessionAdditionalHeaders != null) {
            for (Iterator<String> itr= sessionAdditionalHeaders.keySet().iterator(); itr.hasNext(); ) {
                String method= itr.next();
                List<SipHeader> list= sessionAdditionalHeaders.get(method);
                session.setAdditionalHeaders(method, list);
            }
        }
        // Session-level INVITE headers are added before the INVITE-only headers. The keys of
        // inviteAdditionalHeaders are ignored, and every list is added to this INVITE.
        session.addHeaders("INVITE", invite);

        if (inviteAdditionalHeaders != null) {
            for (Iterator<String> itr= inviteAdditionalHeaders.keySet().iterator(); itr.hasNext(); ) {
                String method= itr.next();
                List<SipHeader> list= inviteAdditionalHeaders.get(method);
                MiniphoneUtils.addHeaders(invite, list);
            }
        }


        session.setUseVideoCodecs(withVideo);
        session.setAudioSendReceiveMode(true, true);
        session.setVideoSendReceiveMode(true, true);
        byte[] offerSDP= null;
        try {
            offerSDP= getSdpCallbacks().buildOffer(session, 1, true);
        }
        catch (SDPException e) {
            Log.e(TAG, "makeCall: can't build offer sdp", e);
        }
        invite.setBody(offerSDP, "application/sdp");

        final Dialog dialog= Dialog.createDialog();
        if (account.isUseOutboundProxy()) // set route headers by default rules
            dialog.setOutboundProxy(lastAccountTI);
        if (account.hasMappedSipAddress()) {
            dialog.setLocalTarget(account.createLocalContact(lastAccountTI));
        }
        dialog.fillClientDialog(invite, lastAccountTI, null, session, false);
        // set dialog to session
        session.setDialog(dialog);
        // set callbacks to dialog
        dialog.setClientAuthenticationCallbacks(session); // handle call client authentication
        dialog.setClientDialogCallbacks(session);
        dialog.setOpenDialogCallbacks(session);
        dialog.setDialogStateChangedCallback(session);
        if (hasTransferCallbacks()) {
            dialog.setClientReferCallbacks(session); // for client REFER
            dialog.setServerReferCallbacks(session);
        }
        // With startCall false the session and dialog are fully prepared, but no INVITE is sent
        // until startCalling is called.
        if (startCall) {
            session.startCalling();
        }
        }
        catch (SipException e) {
            freeSession(session);
            throw e;
        }
        return session;
    }

    SipRequest buildInvite(Account account, String callToUser, String callToDisplayName) throws SipException {
        if (account == null)
            throw new SipException("makeCall: account must be set");

        //Set To URL
        NameAddress toNameAddress= MiniphoneUtils.getCallAddressNA(callToUser, account);
        toNameAddress.unlock();
        if (callToDisplayName != null)
            toNameAddress.setDisplayName(callToDisplayName);

        // SIP protocol
        SipRequest invite= new SipRequest();

        SipURL requestURL= toNameAddress.getAddress();
        To to= new To(toNameAddress);
        String hostPort= account.getDomain();
        String displayName= account.getDisplayName();
        if (displayName != null && displayName.trim().length() == 0) // optional
            displayName= null;

        SipURL fromURL= new SipURL();
        fromURL.setProtocol("sip");
        // From uses the account domain as host, including any port or parameters it contains. The
        // tag is freshly generated for each call.
        fromURL.setHost(hostPort);
        fromURL.setUserName(account.getUserName());

        NameAddress fromNameAddress= new NameAddress(displayName, fromURL);
        From from= new From(fromNameAddress);
        from.setTag(MiniphoneUtils.generateTag());

        invite.setMethod("INVITE");
        invite.setRequestURL(requestURL);
        invite.setFrom(from);
        invite.setTo(to);
        invite.setCallId(MiniphoneUtils.generateCallId());
        invite.setCSeq(new CSeq(MiniphoneUtils.generateCSeq(), "INVITE"));
        invite.setUserAgent(getUserAgent());
        addAllow(invite);
        addSupported(invite);
        return invite;
    }

    static class NoAnswerTimerTask implements Runnable
    {
        static final String TAG= "NoAnswerTask";

        final Session session;

        NoAnswerTimerTask(Session session)
        {
            this.session= session;
        }

        public void run()
        {
            Log.d(TAG, "No answer timeout - task, session id is " + session);

            final DialogState sessionState= session.getState();
            // Only unanswered calls are acted on. Answered, cancelled or closed sessions are left
            // alone.
            if (sessionState == DialogState.OPENING || sessionState == DialogState.EARLY)
            {
                final Account account= session.getAccount();
                if (account.getCallRedirectionOnNoAnswer() != null)
                {
                    String redirectTo= account.getCallRedirectionOnNoAnswer();
                    Log.d(TAG, "No answer timeout, redirect to " + redirectTo);
                    try {
                        session.redirect(redirectTo, "no-answer");
                    }
                    catch (SipException e) {
                        Log.d(TAG, "Can't redirect on answer timeout", e);
                    }
                }
                else {
                    try {
                        // The no-answer rejection uses 480, Temporarily Unavailable.
                        session.reject(480);
                    }
                    catch (SipException e) {
                        Log.e(TAG, "Can't reject on answer timeout", e);
                    }
                }
            }
        }
    }


    /**
     * Sets no answer timeout. If there is no answer for period of timeout, the incoming call is
     * rejected with temporarily unavailable response or redirected.
     *
     * @param seconds seconds
     * @see #getUserNoAnswerTimeout()
     */
    public void setUserNoAnswerTimeout(int seconds)
    {
        userNoAnswerTimeoutSec= seconds;
    }

    /**
     * Sets zero host hold mode of offer/answer
     */
    public void setZeroHostHold(boolean use)
    {
        OfferAnswerUtil.setZeroHostHold(use);
    }

    /**
     * Sets zero port hold mode of offer/answer
     */
    public void setZeroPortHold(boolean use)
    {
        OfferAnswerUtil.setZeroPortHold(use);
    }

    /**
     * Sets default allowing of UPDATE method for dialogs.
     *
     * @param set true to allow UPDATE
     */
    public void setAllowUpdate(boolean set)
    {
        Dialog.setDefaultAllowUpdate(set);
    }

    /**
     * Sets redirect by response mode.
     *
     * @param use true to use redirect
     */
    public void setModeRedirectByResponse(boolean use)
    {
        useRedirect= use;
    }

    /**
     * Set session timer.
     *
     * @param supported                     set supported flag
     * @param forceUseSE                    set force use session expires
     * @param se                            value if forceUseSE is set to true
     * @param forceUseMinSE                 set force use min session expires
     * @param minSE                         min session expires value
     * @param clientUseRefresherParameterUAC set as client reguest refresher=uac parameter
     * @param serverPreferRefresherParameterUAS set server prefer as refresher=uas
     */
    public void setModeSessionTimer(boolean supported, boolean forceUseSE, int se,
                                    boolean forceUseMinSE, int minSE, boolean clientUseRefresherParameterUAC, boolean serverPreferRefresherParameterUAS)
    {
        Dialog.setDefaultSupportedSessionTimer(supported);
        // 0 stores the meaning "not forced", so se is ignored when forceUseSE is false.
        Dialog.setDefaultPreferredSessionExpires(forceUseSE ? se : 0);
        Dialog.setDefaultClientUseMinSE(forceUseMinSE);
        Dialog.setDefaultSupportedMinSE(minSE);
        Dialog.setDefaultClientUseRefresherUAC(clientUseRefresherParameterUAC);
        Dialog.setDefaultServerPreferRefresherUAS(serverPreferRefresherParameterUAS);
    }

    public void setSupported100Rel(boolean set)
    {
        Dialog.setDefaultSupported100Rel(set);
    }

    // -----------------------------------------------------------------------------------------------
    // login / logout
    // -----------------------------------------------------------------------------------------------

    public int login(Account account, boolean login)
    {
        Log.d(TAG, "Phone " + (login ? "login" : "logout"));

        // Return codes: -1 means a registration is already running, -2 means no listen point is
        // set, and 0 means the work was started asynchronously.
        if (login && account.isRegistrationInProgress()) {
            Log.e(TAG, "Phone, registration in progress, account=" + account);
            return -1; // additional login when current registration in progress
        }
        if (localHost == null) {
            Log.e(TAG, "Phone - listen point is not set");
            return -2; // not set listen point
        }
        if (login)
            accountLogin(account);
        else
            accountLogout(account, true);
        return 0;
    }

    /**
     * {@link Phone} logout with specific timeout.
     *
     * @param timeout timeout in ms
     * @param done    runnable will be executed when over
     * @return error code: 0 - OK, -2: listen point is not set
     */
    public int logout(Account account, int timeout, Runnable done)
    {
        Log.d(TAG, "Phone logout with timeout=" + timeout);
        if (localHost == null) {
            Log.e(TAG, "Phone - listen point is not set");
            return -2; // not set listen point
        }
        accountLogout(account, timeout, done);
        return 0;
    }

    /**
     * Checks if at least one codec exist.
     *
     * @return true if at least one codec exist
     */
    public boolean hasSupportedAudioCodecs()
    {
        return supportedAudioCodecs.size() > 0;
    }

    // -----------------------------------------------------------------------------------------------
    // message client
    // -----------------------------------------------------------------------------------------------

    /**
     * Sends message on a request URI = to URI.
     *
     * @see MessageClient#MessageClient(Account, String, byte[], String, Object, MessageClient.MessageClientCallback)
     */
    public int sendMessage(Account account, String sendToUser, byte[] body,
                           String contentType, Object userData, MessageClient.MessageClientCallback callback) throws SipException
    {
        new MessageClient(account, sendToUser, body, contentType, userData, callback);
        return 0;
    }

    /**
     * Sends message with additional headers.
     */
    public int sendMessage(Account account, String sendToUser, byte[] body,
                           String contentType, Object userData,
                           List<SipHeader> headers, MessageClient.MessageClientCallback callback) throws SipException
    {
        SipRequest request= MessageClient.createMessage(account, "MESSAGE", sendToUser, body, contentType);
        if (headers != null) {
            for (SipHeader header : headers) {
                request.addHeader(header, false);
            }
        }
        new MessageClient(account, request, userData, callback);
        return 0;
    }


    // -----------------------------------------------------------------------------------------------
    // subscribe
    // -----------------------------------------------------------------------------------------------

    /**
     * Send subscription
     *
     * @param account       account
     * @param event         event
     * @param timeout       requested timeout
     * @param subsCallbacks user callbacks
     * @return integer
     * @throws com.oblezo.sip.stack.SipException
     */
    public int subscribe(Account account, String event, int timeout, SubscriptionCallbacks subsCallbacks) throws SipException
    {
        return subscribe(account, event, null, timeout, subsCallbacks);
    }

    /**
     * Starts subscription given 'event' to account
     *
     * @param event         event
     * @param accept        accept or null
     * @param timeout       timeout
     * @param subsCallbacks callbacks
     * @return integer
     * @throws com.oblezo.sip.stack.SipException
     */
    public int subscribe(Account account, String event, String accept, int timeout, SubscriptionCallbacks subsCallbacks)
            throws SipException
    {
        if (account == null)
            throw new IllegalArgumentException("account must be set");
        SubscriptionClient client;
        synchronized (account.subscriptionClients) {
            client= account.subscriptionClients.get(event);
            // An open client for the same event is reused. timeout 0 never creates a client and
            // only unsubscribes an existing one.
            if ((client == null || client.isClosed()) && timeout != 0) {
                client= new SubscriptionClient(subsCallbacks, event, account, null, timeout, accept);
                account.subscriptionClients.put(event, client);
            }
        }
        if (client != null) {
            client.subscribe(timeout != 0);
        }
        return 0;
    }

    /**
     * Removes and closes subscription given 'event' from account
     *
     * @param account account
     * @param event   event to be unsubscribed from
     * @return integer
     */
    public int unsubscribe(Account account, String event)
    {
        SubscriptionClient client;
        synchronized (account.subscriptionClients) {
            client= account.subscriptionClients.remove(event);
        }
        if (client != null && !client.isClosed()) {
            try {
                client.subscribe(false);
            }
            catch (Throwable e) {
                Log.e(TAG, "cannot unsubscribe " + event, e);
            }
        }
        return 0;
    }

    // -----------------------------------------------------------------------------------------------
    // MWI
    // -----------------------------------------------------------------------------------------------

    /**
     * Starts subscription to message waiting notification (MWI), notifications are delivered to the MWI callback.
     *
     * @see #setMWICallback(MWICallback)
     * @see #unsubscribeMWI(Account)
     */
    public int subscribeMWI(Account account, int timeout) throws SipException
    {
        if (mwiCallback == null) {
            Log.e(TAG, "Cannot subscribeMWI, because mwiCallback is not set");
            return -1;
        }
        MWISubscriptionCallbacks mwiSC= new MWISubscriptionCallbacks(account);
        return subscribe(account, "message-summary", "application/simple-message-summary", timeout, mwiSC);
    }

    /**
     * Removes MWI subscription
     * @param account account
     * @see #subscribeMWI(Account, int)
     */
    public int unsubscribeMWI(Account account)
    {
        return unsubscribe(account, "message-summary");
    }

    /**
     * Sets callback to receive MWI notifications
     *
     * @param mwiCallback MWI callback
     */
    public void setMWICallback(MWICallback mwiCallback)
    {
        this.mwiCallback= mwiCallback;
    }

    /**
     * Returns MWI callback or null
     *
     * @see #setMWICallback(MWICallback)
     */
    public MWICallback getMWICallback()
    {
        return mwiCallback;
    }

    // -----------------------------------------------------------------------------------------------
    // presence
    // -----------------------------------------------------------------------------------------------
    /**
     * Sets {@link PresenceCallbacks} to {@link Phone} and adds SUBSCRIBE transaction server
     *
     * @param callbacks callbacks
     * @throws com.oblezo.sip.stack.SipException error processing callbacks
     */
    public void presenceInit(PresenceCallbacks callbacks) throws SipException
    {
        // Only the first call takes effect. A second call with other callbacks is ignored until
        // presenceDeinit clears them.
        if (presenceCallbacks == null) {
            presenceCallbacks= callbacks;
            SipUserAgent.addTransactionServer("SUBSCRIBE", this);
            for (Account account : accounts) // open presence
                account.setPresenceStatus(new PresenceStatus(PresenceStatus.PresenceValue.open));
        }
    }

    /**
     * Removes all presence subscribers and presence clients from all accounts
     *
     * @param send notify when presence clients/servers broadcasting
     */
    public void presenceDeinit(boolean send)
    {
        for (Account account : accounts) {
            removeAllPresenceClients(account, send);
            removeAllPresenceServers(account, send, new PresenceStatus(PresenceStatus.PresenceValue.closed));
        }
        SipUserAgent.removeTransactionServer("SUBSCRIBE");
        presenceCallbacks= null;
    }

    /**
     * Returns the list of accepted content types: application/pidf+xml
     */
    public String[] getPresenceAccept()
    {
        return presenceAccept;
    }

    /**
     * Sets expiration to presence subscriptions - default is 900 sec.
     *
     * @param expires time in seconds
     * @see #addPresenceClient(Account, String)
     */
    public void setPresenceSubscribeExpires(int expires)
    {
        presenceSubscribeExpires= expires;
    }

    /**
     * @return presence client expires in seconds
     */
    public int getPresenceSubscribeExpires()
    {
        return presenceSubscribeExpires;
    }

    /**
     * Adds presence client to account.
     *
     * @param account account
     * @param userId  userId = user@domain.org
     * @throws com.oblezo.sip.stack.SipException sip error
     */
    public void addPresenceClient(Account account, String userId) throws SipException
    {
        account.addPresenceClient(userId);
    }

    /**
     * Removes presence client
     *
     * @param account account
     * @param userId  userId = user@domain.org
     */
    public void removePresenceClient(Account account, String userId) throws SipException
    {
        account.removePresenceClient(userId);
    }

    /**
     * Removes all presence clients from the account.
     *
     * @param account       account
     * @param sendUnsubscribe if it is true, then send the 'unsubscribe' for all clients
     */
    public void removeAllPresenceClients(Account account, boolean sendUnsubscribe)
    {
        account.removeAllPresenceClients(sendUnsubscribe);
    }

    /**
     * Returns true if presence client is found by userId
     *
     * @param account account
     * @param userId  userId = user@domain.org
     * @return true if presence client is found by userId
     */
    public boolean hasPresenceClient(Account account, String userId)
    {
        return account.hasPresenceClient(userId);
    }

    /**
     * Fetches presence of the user
     */
    public void fetchPresenceClient(Account account, String userId)
    {
        account.fetchPresenceClient(userId);
    }

    /**
     * Adds all presence clients to the list.
     *
     * @param userIds - list of userIds = user@domain.org
     */
    public void fillPresenceClientList(Account account, List<String> userIds)
    {
        account.fillPresenceClientList(userIds);
    }

    /**
     * Sets preferred presence status
     *
     * @param account account
     * @param status  preferred status
     */
    public void setPresenceStatus(Account account, PresenceStatus status)
    {
        account.setPresenceStatus(status);
    }

    /**
     * Removes presence server
     *
     * @param account account
     * @param userId  userId = user@domain.org
     */
    public void removePresenceServer(Account account, String userId)
    {
        account.removePresenceServer(userId);
    }

    /**
     * Removes all presence servers, optionally sending notification with the given status
     *
     * @param account     account
     * @param sendNotify  send notify
     * @param closeStatus typical status is PresenceValue.closed
     */
    public void removeAllPresenceServers(Account account, boolean sendNotify, PresenceStatus closeStatus)
    {
        account.removeAllPresenceServers(sendNotify, closeStatus);
    }

    /**
     * Returns true if presence server is found by userId
     *
     * @param account account
     * @param userId  userId = user@domain.org
     * @return true if presence server is found by userId
     */
    public boolean hasPresenceServers(Account account, String userId)
    {
        return account.hasPresenceServer(userId);
    }

    /**
     * Adds all presense servers to the list.
     *
     * @param userIds - list of userIds = user@domain.org
     */
    public void fillPresenceServerList(Account account, List<String> userIds)
    {
        account.fillPresenceServerList(userIds);
    }

    /**
     * Executes blind transfer on active session.
     *
     * @param currentSession - active session to transfer
     * @param callTo         - callTo address
     * @throws com.oblezo.sip.stack.SipException - transactionClient sends REFER (fails)
     */
    public void blindTransfer(Session currentSession, String callTo)
            throws SipException
    {
        if (transferCallbacks == null)
            throw new SipException("transferCallbacks is not set");
        final DialogState curState= currentSession.getState();
        // REFER is sent only on an established dialog, OPEN or MODIFYING.
        if (curState != DialogState.OPEN && curState != DialogState.MODIFYING)
            throw new SipException("transfer  current session wrong state=" + curState.name());

        final Account account= currentSession.getAccount();
        SipRequest refer= new SipRequest();
        refer.setMethod("REFER");
        ReferTo referTo= new ReferTo();
        NameAddress callToNA= MiniphoneUtils.getCallAddressNA(callTo, account);
        referTo.setNameAddress(callToNA);
        refer.setReferTo(referTo);
        // Referred-By is built from the account's user at its domain, not from the dialog's From.
        SipURL proxyURL= new SipURL(account.getDomain());
        proxyURL.setProtocol("sip");
        SipURL userAtProxyURL= (SipURL)proxyURL.clone();
        userAtProxyURL.setUserName(account.getUserName());
        NameAddress localNA= new NameAddress(account.getDisplayName(), userAtProxyURL);
        ReferredBy referredBy= new ReferredBy();
        referredBy.setNameAddress(localNA);
        refer.setReferredBy(referredBy);
        currentSession.getDialog().createReferClientTransaction(refer, true);
    }

    /**
     * Executes attended transfer on two sessions
     *
     * @param currentSession - active session to transfer
     * @param probeSession   - session to replace active one
     * @throws com.oblezo.sip.stack.SipException - transactionClient sends REFER (fails)
     */
    public void attendedTransfer(Session currentSession, Session probeSession)
            throws SipException
    {
        if (transferCallbacks == null)
            throw new SipException("transferCallbacks is not set");
        final DialogState curState= currentSession.getState();
        if (curState != DialogState.OPEN && curState != DialogState.MODIFYING)
            throw new SipException("transfer current session wrong state=" + curState.name());
        final DialogState probeState= probeSession.getState();
        if (probeState != DialogState.OPEN && probeState != DialogState.EARLY)
            throw new SipException("transfer probe session wrong state=" + probeState.name());
        // The probe must have been opened as a client, because the Replaces tag order above
        // depends on it.
        if (!probeSession.getDialog().isOpenAsClient())
            throw new SipException("transfer probe session must open as client");

        final Account account= currentSession.getAccount();
        Dialog probeDialog= probeSession.getDialog();
        DialogId did= probeDialog.getDialogId();
        SipRequest refer= new SipRequest();
        refer.setMethod("REFER");
        ReferTo referTo= new ReferTo();
        referTo.setNameAddress(probeDialog.getRemoteNA());
        // The Replaces from/to values come from the probe dialog, which was opened as a client.
        // Its remote tag is the To tag and its local tag the From tag.
        referTo.setReplacesHeader(did.getCallId(), did.getRemoteTag(), did.getLocalTag());
        refer.setReferTo(referTo);

        SipURL proxyURL= new SipURL(account.getDomain());
        proxyURL.setProtocol("sip");
        SipURL userAtProxyURL= (SipURL)proxyURL.clone();
        userAtProxyURL.setUserName(account.getUserName());
        NameAddress localNA= new NameAddress(account.getDisplayName(), userAtProxyURL);
        ReferredBy referredBy= new ReferredBy();
        referredBy.setNameAddress(localNA);
        refer.setReferredBy(referredBy);

        currentSession.getDialog().createReferClientTransaction(refer, true);
    }

    static class MySTUNClientCallback implements STUNClientCallback
    {
        public int resultCode= STUNCallback.SUCCESS;
        public Session session;
        public int counter;
        long startTime;


        public MySTUNClientCallback(Session session, int counter, long startTime)
        {
            this.session= session;
            this.counter= counter;
            this.startTime= startTime;
        }

        final public void response(STUNMessage response, Object userData)
        {
            // userData is the Boolean passed as the last STUNClient constructor argument. true
            // means the audio RTP port and false means video.
            final boolean audio= (Boolean)userData;
            String strAudio;
            if (audio) {
                strAudio= "(audio)";
            }
            else {
                strAudio= "(video)";
            }
            final long delayMs= System.currentTimeMillis() - startTime;

            final int retCode;
            final InetSocketAddress mapped= response.getMappedAddress();
            if (mapped == null) {
                Log.e(TAG, "STUN server doesn't return mapped " + strAudio + " address" + ", elapsed " + delayMs + " ms");
                retCode= STUNCallback.BAD_RESPONSE;
            }
            else {
                session.setMappedRtpAddress(audio, mapped);
                session.clearMappedExpiration(audio);
                Log.d(TAG, "STUN server mapped " + strAudio + " address=" + mapped + ", elapsed " + delayMs + " ms");
                retCode= STUNCallback.SUCCESS;
            }
            synchronized (this)
            {
                // Only the first error is kept. A later error or a later success never overwrites
                // it, so one failed medium fails the whole lookup.
                if (retCode != STUNCallback.SUCCESS && resultCode == STUNCallback.SUCCESS) {
                    resultCode= retCode;
                }
                // A failed response ends the wait at once instead of waiting for the other medium.
                if (retCode != STUNCallback.SUCCESS)
                    counter= 0;
                else
                    counter--;
                this.notifyAll();
            }
        }

        final public void responseTimeout(Object userData)
        {
            final boolean audio= (Boolean)userData;
            String strAudio;
            if (audio) {
                strAudio= "(audio)";
            }
            else {
                strAudio= "(video)";
            }
            final long delayMs= System.currentTimeMillis() - startTime;
            Log.d(TAG, "STUN server " + strAudio + " response timeout, elapsed " + delayMs + " ms");
            synchronized (this)
            {
                // A timeout after an earlier error keeps that earlier code. Otherwise the result
                // is -1. Either way the wait ends.
                if (resultCode == STUNCallback.SUCCESS) // multiply responses
                    resultCode= STUNCallback.RESPONSE_TIMEOUT;
                counter= 0;
                this.notifyAll();
            }
        }
    }
}
