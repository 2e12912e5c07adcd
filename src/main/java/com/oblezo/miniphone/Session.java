package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.ClientReferCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogStateChangedCallback;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.dialog.ServerReferCallbacks;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.ReferredBy;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Session describes the media content of call.
 */
public class Session implements ServerDialogCallbacks,
    OpenDialogCallbacks, ServerDialogPRACKCallbacks, ClientAuthenticationCallbacks, ClientDialogCallbacks,
    DialogStateChangedCallback, ClientReferCallbacks, ServerReferCallbacks {

    /**
     * Logging tag used by every Log call in this class.
     */
    static final String TAG = "MVSession";

    // ------------------------- Session properties ------------------------------------------------

    /** Session index */
    int sessionIndex;
    /** Account used in the call */
    Account account;
    /** Media-specific object */
    Object media;
    /** Parent phone */
    Phone phone;
    /** Simple property-value map */
    final Map<String,Object> properties = Collections.synchronizedMap(new HashMap<String,Object>());
    /** Associated dialog */
    Dialog dialog;

    /** The time when this call was initiated */
    long startTime;
    /**The media states after the last offer/answer negotiation */
    public List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
    /**
     * The prev* lists hold the codecs from the negotiation before the last one. isSwitched and
     * areCodecsChanged compare them with the using* lists to detect a change.
     */
    public List<UsingCodec> prevUsingAudioCodecs = new ArrayList<UsingCodec>();
    public List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
    public List<UsingCodec> prevUsingDtmfCodecs = new ArrayList<UsingCodec>();
    public List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
    public List<UsingCodec> prevUsingVideoCodecs = new ArrayList<UsingCodec>();

    /** List of audio codecs that are supported by this call */
    public List<SupportedCodec> supportedAudioCodecs = new ArrayList<SupportedCodec>();
    /** List of DTMF codecs that are supported by this call */
    public List<SupportedCodec> supportedDtmfCodecs = new ArrayList<SupportedCodec>();
    /** List of video codecs that are supported by this call */
    public List<SupportedCodec> supportedVideoCodecs = new ArrayList<SupportedCodec>();

    // local SDP session and version id
    public long localSdpSession;
    /**
     * Incremented by the offer builder on each new local SDP; the session id stays fixed for the
     * life of the session.
     */
    public long localSdpVersion;
    // remote SDP session version
    public long remoteSdpVersion;
    /**
     * Set when the remote SDP carries a version different from remoteSdpVersion.
     */
    public boolean remoteSdpVersionChanged;
    /**
     * Video is offered only while this is true and supportedVideoCodecs is non-empty (see
     * isActiveInOffer). accept(boolean) overwrites it.
     */
    public boolean useVideoCodecs = true;

    /** Mapped RTP address */
    InetSocketAddress mappedAudioRtpAddress;
    /** Mapped RTP address */
    InetSocketAddress mappedVideoRtpAddress;
    /** Time when mapped audio RTP address expired */
    long mappedAudioExpiration;
    /** Time when mapped video RTP address expired */
    long mappedVideoExpiration;

    /**
     * One-shot callback. reinviteOkResponse and reinviteFail read it, clear it, and only then call
     * it, so it fires at most once per reINVITE.
     */
    ReinviteDoneCallback reinviteDoneCallback;

    /**
     * The last reINVITE client transaction. waitReinviteResult cancels it when the dialog is still
     * MODIFYING after the timeout.
     */
    ClientInviteTransaction holdClientTransaction;
    /**
     * True while the local side holds the call. isActiveInOffer then treats both audio and video
     * as inactive.
     */
    boolean hold;

    /** Media send-receive mode for audio stream. */
    public String audioSendReceiveMode;
    /** Media send-receive mode for video stream. */
    public String videoSendReceiveMode;

    /**
     * The transaction callbacks are stateless and shared by all sessions. Each transaction passes
     * the session as its own context argument.
     */
    final static ClientTransactionCallbackForPRACK clientCallbackForPRACK = new ClientTransactionCallbackForPRACK();
    final static ClientTransactionCallbackForINFO clientCallbackForINFO = new ClientTransactionCallbackForINFO();

    /**
     * Shared by every server transaction this class creates for in-dialog OPTIONS, bad requests
     * and REFER.
     */
    final static ServerTransactionCallbacksImpl serverTransactionCallbacksImpl = 
        new ServerTransactionCallbacksImpl(); 

    /**
     * Keyed by method name, such as "INVITE", "REINVITE" or "REINVITE-RESPONSE". It is filled only
     * through setAdditionalHeaders.
     */
    final Map<String,List<SipHeader>> additionalHeaders = new HashMap<String,List<SipHeader>>();

    /** User data of this session */
    Object userData;
    /**
     * A second user slot, independent of userData. The session never reads either one.
     */
    Object userData2;

    // --------------------------------- creation ---------------------------------------

    public Session(int sessionIndex, Account account) {
        // The index also selects the RTP port block in getLocalRtpPort, so two live sessions must
        // not share an index.
        this.sessionIndex = sessionIndex;
        this.account = account;
        phone = Phone.instance();

        // initialize local SDP session and version id
        localSdpSession = MiniphoneUtils.generateLocalSdpSession();
        // A random session and version per session keep SDP origin lines of concurrent calls
        // distinct.
        localSdpVersion = MiniphoneUtils.generateLocalSdpVersion();

        // copy supported codecs
        synchronized (phone.supportedAudioCodecs) {
            // Deep copies, so per-session changes (SRTP keys, negotiation state) never touch the
            // phone-wide lists. Each phone list is locked while it is copied.
            for (SupportedCodec c: phone.supportedAudioCodecs) {
                supportedAudioCodecs.add(new SupportedCodec(c));
            }
        }

        // The same per-session copy is made for the DTMF codecs.
        synchronized (phone.supportedDtmfCodecs) {
            for (SupportedCodec c: phone.supportedDtmfCodecs) {
                supportedDtmfCodecs.add(new SupportedCodec(c));
            }
        }

        // The same per-session copy is made for the video codecs.
        synchronized(phone.supportedVideoCodecs) {
            for (SupportedCodec c: phone.supportedVideoCodecs) {
                supportedVideoCodecs.add(new SupportedCodec(c));
            }
        }

        // generate secret for key-mgmt SRTP
        generateSRTPKeys();
    }

    // --------------------------------------- property (map) -------------------------

    /** Returns true if property is set */
    public boolean hasProperty(String name) {
        // Backed by a synchronized map, so single property calls may come from any thread.
        return properties.containsKey(name);
    }

    /** Gets property value for name */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** Sets property */
    public Object setProperty(String name, Object value) {
        return properties.put(name, value);
    }

    /** Removes property */
    public Object removeProperty(String name) {
        return properties.remove(name);
    }

    // --------------------------------------- SRTP ------------------------------------
    /** Generate SRTP secret keys for crypto codecs (one key for audio and DTMF, one for video). */
    private void generateSRTPKeys() {
        // Keys are generated lazily. If no codec uses crypto, no key is generated, and the key
        // stays null for that media type.
        String audioKey = null;
        String videoKey = null;
        for (SupportedCodec c: supportedAudioCodecs) {
            if (c.isCrypto()) {
                if (audioKey == null) audioKey = MiniphoneUtils.generateSrtpKey();
                c.updateCryptoKey(audioKey);
            }
        }
        // DTMF travels on the audio stream, so it reuses the audio key. A key is generated here
        // only when no audio codec uses crypto.
        for (SupportedCodec c: supportedDtmfCodecs) {
            if (c.isCrypto()) {
                if (audioKey == null) audioKey = MiniphoneUtils.generateSrtpKey();
                c.updateCryptoKey(audioKey);
            }
        }
        // Video gets its own key, separate from the audio/DTMF key.
        for (SupportedCodec c: supportedVideoCodecs) {
            if (c.isCrypto()) {
                if (videoKey == null) videoKey = MiniphoneUtils.generateSrtpKey();
                c.updateCryptoKey(videoKey);
            }
        }
    }

    // --------------------------------------- hold -------------------------------------

    /** Set hold flag - it mark the user side holds the call */
    public void setHoldFlag(boolean v) {
        // Only records the state. Sending the reINVITE is done by hold(...).
        hold = v;
    }

    /** Gets hold flag - it indicate the user side holds the call */
    public boolean isHoldFlag() {
        return hold;
    }

    // ----------------------------------------- RTP ------------------------------------------

    /** Returns RTP host for audio or video: mapped address, if session use STUN, or local address. */
    public InetAddress getRtpHost(boolean audio) {
        // The STUN-mapped address wins when one is stored. Otherwise the phone's local RTP host is
        // used.
        InetSocketAddress mappedAddress = getMappedRtpAddress(audio);
        return (mappedAddress != null) ? mappedAddress.getAddress() : phone.getLocalRtpHost();
    }

    /** Returns RTP port for audio or video: mapped address, if session use STUN, or local port. */
    public int getRtpPort(boolean audio) {
        InetSocketAddress mappedAddress = getMappedRtpAddress(audio);
        // The port follows the same rule: the mapped port if one exists, else the local port from
        // this session's block.
        return (mappedAddress != null) ? mappedAddress.getPort() : getLocalRtpPort(audio);
    }

    /**
     * Returns null when no mapping has been stored for this media type.
     */
    public InetSocketAddress getMappedRtpAddress(boolean audio) {
        return audio ? mappedAudioRtpAddress : mappedVideoRtpAddress;
    }

    /**
     * Passing null clears the mapping, which makes isMappedRtpAddressValid return false.
     */
    public void setMappedRtpAddress(boolean audio, InetSocketAddress mappedAddress) {
        if (audio) {
            mappedAudioRtpAddress = mappedAddress;
        } else {
            mappedVideoRtpAddress = mappedAddress;
        }
    }

    /**
       Returns true, if the address was mapped for this session and
       the lifetime of the mapping was not expire. It also return false,
       if mapped address was not set.
    */
    public boolean isMappedRtpAddressValid(boolean audio) {
        // A mapping with expiration 0 never expires. Only an armed expiration (see
        // armMappedExpiration) can make a stored mapping invalid.
        boolean ret = true; // valid by default
        if (getMappedRtpAddress(audio) == null) {
            ret = false;
            Log.d(TAG, "isMappedRtpAddressValid " + (audio ? "(audio)" : "(video)") + ": No (no saved mappedAddress)");
        } else {
            // expiration is exists
            long expirationTime = getMappedExpiration(audio);
            // An expiration of 0 means the stream is active and the NAT binding is kept alive by
            // RTP traffic.
            if (expirationTime == 0) {
                Log.d(TAG, "isMappedRtpAddressValid " + (audio ? "(audio)" : "(video)") + ": " + "Yes (expiration time is not set)");
            } else {
                long currentTime = System.currentTimeMillis();
                // The check includes the boundary, so the mapping is still valid at exactly
                // expirationTime.
                ret = currentTime <= expirationTime;
                Log.d(TAG, "isMappedRtpAddressValid " + (audio ? "(audio)" : "(video)") + ": " + (ret ? "Yes" : "No") +
                        " (expiration time check)");
            }
        }
        return ret;
    }

    /**
     * Milliseconds since the epoch, or 0 when not armed.
     */
    public long getMappedExpiration(boolean audio) {
        return audio ? mappedAudioExpiration : mappedVideoExpiration;
    }

    /**
     * Called when the stream turns active: RTP traffic keeps the NAT binding alive, so no deadline
     * is needed.
     */
    public void clearMappedExpiration(boolean audio) {
        setMappedExpiration(audio, 0L);
    }

    /**
     * Called when the stream turns inactive. Without traffic the NAT binding is assumed to last
     * only natLiveInterval ms. For example, natLiveInterval 30000 armed at time T expires at
     * T+30000.
     */
    public void armMappedExpiration(boolean audio) {
        setMappedExpiration(audio, System.currentTimeMillis() + phone.natLiveInterval);
    }

    /**
     * Shared setter for both expiration fields. A value of 0 means not armed.
     */
    private void setMappedExpiration(boolean audio, long v) {
        if (audio) {
            mappedAudioExpiration = v;
        } else {
            mappedVideoExpiration = v;
        }
    }

    /**
     * Call only after a negotiation has filled the using* lists and before saveUsingCodecs runs
     * again. It compares the last negotiation with the one before it.
     */
    void updateMappingLiveTime() {
        // Only sessions whose RTP goes through STUN track mapping lifetimes.
        boolean sessionUsesStun = (account.getStunServerAddress() != null) && account.useStunForRtp();
        if (sessionUsesStun) {
            // On and off are exclusive for one negotiation, so at most one branch runs per media
            // type.
            if (isSwitched(true, true)) {
                Log.d(TAG, "audio switched on: clear expiration");
                clearMappedExpiration(true);
            } else if (isSwitched(true, false)) {
                Log.d(TAG, "audio switched off: set expiration");
                armMappedExpiration(true);
            }
            if (isSwitched(false, true)) {
                Log.d(TAG, "video switched on: clear expiration");
                clearMappedExpiration(false);
            } else if (isSwitched(false, false)) {
                Log.d(TAG, "video switched off: set expiration");
                armMappedExpiration(false);
            }
        }
    }

    /**
       Returns true, if the last and prev lists of UsingCodecs are not equal
       and the first codec of one list is active (send and receive) while
       the other is not, in the requested direction.
    */
    boolean isSwitched(boolean audio, boolean lastSwitchedOn) {
        // Only the first codec of each list is compared, as the active codec. An empty list counts
        // as inactive.
        boolean ret = false;
        List<UsingCodec> last = audio ? usingAudioCodecs : usingVideoCodecs;
        List<UsingCodec> prev = audio ? prevUsingAudioCodecs : prevUsingVideoCodecs;
        // Equal lists mean no switch. This also covers two empty lists.
        if (!last.equals(prev)) {
            UsingCodec lastUsingCodec = last.isEmpty() ? null : last.get(0);
            UsingCodec prevUsingCodec = prev.isEmpty() ? null : prev.get(0);
            // Active means the codec both sends and receives. Send-only or receive-only counts as
            // inactive.
            boolean lastActive = lastUsingCodec != null && lastUsingCodec.getSend() && lastUsingCodec.getReceive();
            boolean prevActive = prevUsingCodec != null && prevUsingCodec.getSend() && prevUsingCodec.getReceive();
            if (lastActive != prevActive) {
                // With lastSwitchedOn, true only for an inactive-to-active change; otherwise true
                // only for active-to-inactive.
                ret = lastSwitchedOn ? (!prevActive && lastActive) : (prevActive && !lastActive);
            }
        }
        return ret;
    }

    /**
       Returns true if the local offer makes the stream active: audio is active
       unless the call is on hold; video additionally requires useVideoCodecs
       and a non-empty supportedVideoCodecs list.
    */
    boolean isActiveInOffer(boolean audio) {
        // Used before building a local offer in a reINVITE 200 OK, to decide which STUN mappings
        // must be refreshed first.
        boolean ret = true; // by default, audio is active
        if (hold) {
            ret = false; // on hold, all (audio and video) are unactive
        } else if (!audio) {
            ret = useVideoCodecs && !supportedVideoCodecs.isEmpty();
        }
        return ret;
    }

    /** Returns local RTP port for audio or video. */
    public int getLocalRtpPort(boolean audio) {
        // Each session owns a block of rtpPortStep ports starting at rtpFirstPort. Audio uses the
        // block's first port and video the first port + 2, which leaves odd ports for RTCP. For
        // example, first port 10000, step 4, index 3 gives audio 10012 and video 10014.
        int first = (phone.rtpFirstPort + sessionIndex * phone.rtpPortStep);
        return first + (audio ? 0 : 2);
    }

    // ------------------------------------------ other ----------------------------------------

    /** Gets session index. */
    public int getIndex() {
        return sessionIndex;
    }

    /** Gets account used in the call */
    public Account getAccount() {
        return account;
    }

    /** Set additional headers into the session */
    public void setAdditionalHeaders(String method, List<SipHeader> headers) {
        additionalHeaders.put(method, headers);
    }

    /** Gets additional headers from the session */
    public Map<String,List<SipHeader>> getAdditionalHeaders() {
        return additionalHeaders;
    }

    /** Insert additional headers into SIP request */
    public int addHeaders(String method, SipMessage m) throws SipException {
        // Returns the count of headers inserted. reinviteRequest uses 0 to fall back to the
        // "INVITE-RESPONSE" headers.
        return MiniphoneUtils.addHeaders(m, (additionalHeaders != null) ? additionalHeaders.get(method) : null);
    }

    /** Gets the time when this call was initiated */
    public long getStartTime() {
        return startTime;
    }

    /** Sets the time when this call was initiated */
    protected void setStartTime(long time) {
        startTime = time;
    }

    /** Gets user data of this session */
    public Object getUserData() {
        return userData;
    }

    /** Sets user data of this session */
    public void setUserData(Object v) {
        userData = v;
    }

    /** Gets user data of this session */
    public Object getUserData2() {
        return userData2;
    }

    /** Sets user data of this session */
    public void setUserData2(Object v) {
        userData2 = v;
    }

    /** Get dialog of this */
    public Dialog getDialog() {
        return dialog;
    }

    /** Set dialog of this */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /** Gets media-specific object of this */
    public Object getMedia() {
        return media;
    }

    /** Sets media-specific object of this */
    public void setMedia(Object media) {
        this.media = media;
    }

    /**
     * Used in log lines. It prints only the dialog.
     */
    public String toString() {
        return "Session " + dialog;
    }

    @Override
    public void PRACKTimeout(Dialog dialog) {
        Log.e(TAG, "prack timeout");
        hangup();
    }

    // ----------------------------------- making and closing dialog and stopping --------------------------------------------

    /** Sets close status code that will be used, when Dialog.close is called */
    public void setCloseStatusCode(int code) {
        // The field is copied to a local so a concurrent setDialog cannot null it between the
        // check and the call.
        Dialog cdialog = dialog;
        if (cdialog != null) cdialog.setCloseStatusCode(code);
    }

    public void hangup() {
        // The session hangup callback is requested by default.
        hangup(true);
    }

    public void hangup(boolean callSessionHangupCallback) {
        Log.d(TAG, "SessionUAImpl.hangup");
        // A local copy for the same reason as in setCloseStatusCode.
        Dialog cpyDialog = dialog;
        // BYE
        if (cpyDialog != null) {
            Log.d(TAG, "call Dialog.close");
            // Failing to build the custom BYE must not block the hangup. Dialog.close still runs
            // after any error.
            try {
                SipRequest bye = new SipRequest();
                bye.setMethod("BYE");
                bye.setUserAgent(Phone.getUserAgent());
                cpyDialog.setUserDefinedBYE(bye);
            } catch (Throwable e) {
                Log.e(TAG, "cannot set User-Agent into BYE", e);
            }
            cpyDialog.close(callSessionHangupCallback);
        }
    }

    // ----------------------------------------- SIP INFO ------------------------------------------------------

    /** Gets true if the char is acceptable DTMF symbol */
    private boolean isDtmfKeyInRange(char c) {
        // The accepted range is 0-9, A-D in either case, '#' and '*'.
        return ('0' <= c && c <= '9') ||
               ('a' <= c && c <= 'd') ||
               ('A' <= c && c <= 'D') ||
                   c == '#' || c == '*';
    }

    /** Send SIP INFO with play-DTMF event for the session dialog. */
    public void sendInfoDtmf(int tone, int duration) throws SipException {
        // The tone index maps as 0-9 to digits, 10 to '*', 11 to '#' and 12-15 to A-D. Any other
        // value throws.
        char dtmf;
        switch (tone) {
        case 0: dtmf = '0'; break;
        case 1: dtmf = '1'; break;
        case 2: dtmf = '2'; break;
        case 3: dtmf = '3'; break;
        case 4: dtmf = '4'; break;
        case 5: dtmf = '5'; break;
        case 6: dtmf = '6'; break;
        case 7: dtmf = '7'; break;
        case 8: dtmf = '8'; break;
        case 9: dtmf = '9'; break;
        case 10: dtmf = '*'; break;
        case 11: dtmf = '#'; break;
        case 12: dtmf = 'A'; break;
        case 13: dtmf = 'B'; break;
        case 14: dtmf = 'C'; break;
        case 15: dtmf = 'D'; break;
        default:
            throw new SipException("wrong dtmfIndex=" + tone + " (must be in range 0..15)");
        }
        sendInfoDtmf(dtmf, duration);
    }

    /** Send SIP INFO with play-DTMF event for the session dialog. */
    public void sendInfoDtmf(char dtmf, int duration) throws SipException {
        // The char is validated here as well, so the char overload can also be called directly.
        Log.d(TAG, "sendDtmf use SIP INFO, dtmf=" + dtmf + " duration=" + duration);
        if (!isDtmfKeyInRange(dtmf)) {
            throw new SipException("sendInfoDtmf: wrong dtmf=" + dtmf);
        }

        // sip INFO
        /*
         * From RFC-2976:
         * <blockquote>
         *     A mid-dialog INFO request contains application information that is
         *     LOGICALLY COMMUNICATED end-to-end.  As such, it MUST only be
         *     sent inside a dialog, using the procedures for extensions defined
         *     in RFC3261 section 12.2.
         * </blockquote>
         * From RFC-3261:
         * <blockquote-amp>
         *     12.2 Requests within a Dialog
         *
         *      A request within a dialog is constructed by using many of the
         *      components of the state of the dialog.  This includes the dialog
         *      ID, local sequence number, remote sequence number, remote URI,
         *      local URI, route set, and remote target.  This is called the dialog
         *      state.
         *
         *      The procedures in Section 8.1.2 are followed, which involve
         *      copying the From URI, To URI, Call-ID, and CSeq and choosing a topmost Via.
         *
         *      Requests within a dialog MAY contain Record-Route and Contact header
         *      fields.  However, these requests do not cause the dialog's route set
         *      to be modified, although they may modify the remote target URI.
         *      Specifically, requests that are not target refresh requests do not
         *      modify the dialog's remote target URI, and requests that are target
         *      refresh requests do.  For dialogs that have been established with an
         *      INVITE, the only target refresh request defined is re-INVITE (see
         *      Section 14).  Other extensions may define different target refresh
         *      requests for dialogs established in other ways.

         *      Requests within a dialog MUST contain strictly monotonically
         *      increasing and contiguous CSeq sequence numbers (increasing-by-one)
         *      in each direction (excepting ACK and CANCEL of course, whose numbers
         *      equal the requests being acknowledged or cancelled).  Therefore, if
         *      the local sequence number is not empty, the value of the local
         *      sequence number MUST be incremented by one, and this value MUST be
         *      placed into the CSeq header field.  If the local sequence number is
         *      empty, an initial value MUST be chosen using the guidelines of
         *      Section 8.1.1.5.  The method field in the CSeq header field value
         *      MUST match the method field in the request.
         *
         *      With a length of 32 bits, a client could generate, within a single
         *      call, one request a second for about 136 years before needing to
         *      wrap around.  The initial value of the sequence number is chosen so
         *      that subsequent requests within the same call will not wrap around.
         *      A non-zero 32-bit number is RECOMMENDED for the initial sequence
         *      number.  The sequence number MUST NOT be set to a value higher than
         *      2**31 - 1.
         * </blockquote-amp>
         */

        DialogState state = getState();
        // INFO is sent only inside an existing dialog, and an early dialog counts. In any other
        // state the request is refused rather than sent.
        if (state != DialogState.OPEN && state != DialogState.EARLY) {
                throw new SipException("sendInfoDtmf: dialog state must be OPEN or EARLY, not " + getStateName());
        }

        SipRequest info = new SipRequest();
        info.setMethod("INFO");

        // The body lists signal= and duration= as CRLF-separated lines, ending in a blank line.
        // For example, '5' for 160 ms gives "signal=5\r\nduration=160\r\n\r\n".
        String body = "signal=" + dtmf + "\r\n" +
            "duration=" + duration + "\r\n\r\n";
        info.setBody(body, "application/dtmf-relay");

        // The dialog fills the in-dialog fields such as Call-ID, tags, CSeq and route set, and
        // returns the transport to use.
        Dialog currentDialog = getDialog();

        TransportInfo ti = currentDialog.fillClientTransactionRequest(info);

        // The transaction is given this session as context, so the shared INFO callback can tell
        // which call it belongs to.
        ClientTransaction ct = ClientTransaction.create(info, ti,
                                                        clientCallbackForINFO, false, this);
        ct.startInitialRequestTransmission();
    }

    /** Send SIP INFO with body for the session dialog. */
    public void sendInfo(String contentType, String body) throws SipException {
        // Content type and body are each optional. A null leaves that part of the request unset.
        Log.d(TAG, "sendInfo ");

        // The same state rule as sendInfoDtmf applies.
        DialogState state = getState();
        if (state != DialogState.OPEN && state != DialogState.EARLY) {
                throw new SipException("sendInfo: dialog state must be OPEN or EARLY, not " + getStateName());
        }

        SipRequest info = new SipRequest();
        info.setMethod("INFO");

        if (contentType != null) {
            info.setContentType(new ContentType(contentType));
        }
        if (body != null) {
            info.setBody(body);
        }

        Dialog currentDialog = getDialog();

        TransportInfo ti = currentDialog.fillClientTransactionRequest(info);

        ClientTransaction ct = ClientTransaction.create(info, ti,
                                                        clientCallbackForINFO, false, this);
        ct.startInitialRequestTransmission();
    }

    // --------------------------------------- accept, ring, progress, redirect -----------------

    /** Answer to incoming call, if answer isn't sent yet. */
    public boolean accept() throws SipException, SDPException {
        // Answers with audio only.
        return accept(false);
    }

    /** Answer to incoming call, if answer isn't sent yet. */
    public boolean accept(boolean withVideo) throws SipException, SDPException {
        // This must be set before any SDP is built, because isActiveInOffer and the answer builder
        // read it.
        setUseVideoCodecs(withVideo);
        SipRequest invite = getInitialRequest();
        boolean inviteHasVideo = false;
        try {
            // A parse failure counts as no video, and answering still continues.
            inviteHasVideo = SDPUtil.hasActiveVideo(invite.getBodyAsBytes(), supportedVideoCodecs);
        } catch (SDPException e) {
            Log.e(TAG, "cannot check if incoming INVITE has active video");
        }
        // Video needs both sides: the offer has active video and the caller asked for it.
        boolean useVideo = inviteHasVideo && withVideo;
        boolean sessionUsesStun = (account.getStunServerAddress() != null) && account.useStunForRtp();
        if (sessionUsesStun) {
            // The mapping must exist before the answer SDP is built, because that SDP carries the
            // mapped address. On failure the call gets 480, the session is freed and the listener
            // is told with reason 6.
            if (!phone.getStunMappedAddress(true, useVideo, this, STUNSessionType.INCOMING_INVITE)) {
                // STUN error: reject call
                Log.d(TAG, "STUN error, reject call");
                SipResponse response480 = SipUtil.createResponse(invite, 480, "Temporary Not Available", null);
                response480.setWarning(new Warning(399, "ObleZo phone", "STUN server error"));
                dialog.sendResponse(response480);
                phone.freeSession(this);
                phone.phoneListener.terminated(this, 6, invite);
                return false; // accept fail
            }
        }
        // Reuse a local tag that a provisional response has already sent, so the 200 OK matches
        // the early dialog.
        String toTag = getDialog().getDialogId().getLocalTag();
        if (toTag == null) {
            toTag = MiniphoneUtils.generateTag();
        }
        SipResponse ok = SipUtil.createResponse(invite, 200, "OK", toTag);
        phone.addAllow(ok);
        phone.addSupported(ok);
        TransportInfo ti = getInitialTI();
        Contact contact = account.createLocalContact(ti);
        ok.setContact(contact);
        byte[] okSdp;
        boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
        // INVITE with SDP: the 200 OK carries the answer. Without SDP, the 200 OK carries an offer
        // and the answer comes in the ACK (see ack).
        if (inviteHasBody) {
            okSdp = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, invite.getBodyAsBytes(), 5, true);
            // A null answer means no common codecs. The call gets 488, the session is freed and
            // the listener is told with reason 7.
            if (okSdp == null) {
                SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
                response488.setWarning(new Warning(399, "ObleZo phone", "No common media formats"));
                dialog.sendResponse(response488);
                phone.freeSession(this);
                phone.phoneListener.terminated(this, 7, invite);
                return false; // accept fail
            }
        } else {
            okSdp = Phone.getSdpCallbacks().buildOffer(this, 2, true);
        }
        ok.setBody(okSdp, "application/sdp");
        dialog.sendResponse(ok);
        // changedRTP is reported only when this OK completed a negotiation. An offer in the OK
        // waits for the ACK.
        if (inviteHasBody && areCodecsChanged()) {
            updateMappingLiveTime();
            phone.phoneListener.changedRTP(this, 5, true);
        }
        return true;
    }

    /** Gets initial session request */
    public SipRequest getInitialRequest() {
        // This assumes a dialog exists. It throws NullPointerException before setDialog.
        return dialog.getInitialTransaction().getInitialRequest();
    }

    /** Gets reinvite request */
    public SipRequest getReinviteRequest(boolean isReinvite) {
        // Returns the pending reINVITE when isReinvite is true, and the pending UPDATE otherwise.
        return dialog.getReinviteOrUpdateRequest(isReinvite);
    }

    private TransportInfo getInitialTI() {
        return dialog.getInitialTransaction().getInitialRequestTI();
    }

    /**
       Returns true if properties alwaysCallChangedRTP is true
       or if usingXxxCodecs are not equals to prevUsingXxxCodecs.
    */
    boolean areCodecsChanged() {
        // true is the default. Only the last branch, where every list matches, sets it to false.
        boolean ret = true;
        if (Phone.instance().isAlwaysCallChangedRTP()) {
            Log.d(TAG, "areCodecChanged=true, because alwaysCallChangedRTP");
        } else if (!usingAudioCodecs.equals(prevUsingAudioCodecs)) {
            Log.d(TAG, "areCodecChanged=true, because using audio codecs not equals to prev");
        } else if (!usingDtmfCodecs.equals(prevUsingDtmfCodecs)) {
            Log.d(TAG, "areCodecChanged=true, because using dtmf codecs not equals to prev");
        } else if (!usingVideoCodecs.equals(prevUsingVideoCodecs)) {
            Log.d(TAG, "areCodecChanged=true, because using video codecs not equals to prev");
        } else {
            Log.d(TAG, "areCodecChanged=false, all are equals");
            ret = false;
        }
        return ret;
    }

    // ------------------------------ ServerDialogCallbacks ---------------------------------------

    /** Callback that is received on ACK; negotiates SDP if the INVITE had no SDP */
    public void ack(Dialog dialog, SipRequest ack, TransportInfo ti) {
        Log.d(TAG, "ServerDialogCallbacks.ack");
        try {
            // The initial transaction here is the server INVITE transaction that created this
            // dialog.
            SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
            boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
            // SDP negotiation (if INVITE has empty body)
            if (!inviteHasBody) {
                // An ACK without SDP after an offer in the OK leaves the negotiation incomplete.
                // Nothing is done in that case.
                if (MiniphoneUtils.hasSDPBody(ack)) {
                    ServerInviteTransaction sit = (ServerInviteTransaction)dialog.getInitialTransaction();
                    SipResponse ok = sit.getFinalResponse();
                    // The local offer went in the 200 OK and the answer came in the ACK. The
                    // number 9 is the same negotiation-point code later passed to changedRTP.
                    boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(this, ok.getBodyAsBytes(), ack.getBodyAsBytes(), 9, true);
                    if (!negotiationSuccess) {
                        Log.e(TAG, "No common codec in OK/ACK negotiation");
                        // With no common codec the call cannot carry media, so it is hung up.
                        hangup();
                    } else {
                        phone.phoneListener.changedRTP(this, 9, true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ServerDialogCallbacks.ack", e);
        }
    }

    /**
     * Must run before each new negotiation fills the using* lists. Fresh lists are made so the
     * prev* lists keep the old contents.
     */
    public void saveUsingCodecs() {
        Log.d(TAG, "save prev using codecs");
        prevUsingAudioCodecs = usingAudioCodecs;
        prevUsingDtmfCodecs = usingDtmfCodecs;
        prevUsingVideoCodecs = usingVideoCodecs;
        usingAudioCodecs = new ArrayList<UsingCodec>();
        usingDtmfCodecs = new ArrayList<UsingCodec>();
        usingVideoCodecs = new ArrayList<UsingCodec>();
    }

    /**
     * Undoes a trial negotiation. Afterwards using* and prev* are the same list objects, until the
     * next saveUsingCodecs.
     */
    public void restoreUsingCodecs() {
        Log.d(TAG, "restore using codecs");
        usingAudioCodecs = prevUsingAudioCodecs;
        usingDtmfCodecs = prevUsingDtmfCodecs;
        usingVideoCodecs = prevUsingVideoCodecs;
    }

    /** Clears prev*Codecs lists (audio, dtmf, video) */
    public void clearPrevUsingCodecs() {
        Log.d(TAG, "clear prev using codecs");
        // Clears in place. Right after restoreUsingCodecs this also empties the using* lists,
        // because they are the same objects.
        if (prevUsingAudioCodecs != null) prevUsingAudioCodecs.clear();
        if (prevUsingDtmfCodecs != null) prevUsingDtmfCodecs.clear();
        if (prevUsingVideoCodecs != null) prevUsingVideoCodecs.clear();
    }

    /** Puts call on or off hold */
    public void hold(boolean on) throws SipException {
        hold(on, null);
    }

    /** Puts call on or off hold */
    public void hold(boolean on, ReinviteDoneCallback cb) throws SipException {
        // This overload also records the local hold flag. The three-argument form does not.
        setHoldFlag(on);
        hold(on, null, cb);
    }

    /** Puts call on or off hold */
    public void hold(Boolean local, Boolean video, ReinviteDoneCallback cb) throws SipException {
        // The callback is stored before the reINVITE goes out, so a fast response still finds it.
        reinviteDoneCallback = cb;
        boolean isInactiveHoldMode = phone.isInactiveHoldMode();
        boolean sessionUsesStun = (account.getStunServerAddress() != null) && account.useStunForRtp();
        boolean changeAudioMapping = false;
        boolean changeVideoMapping = false;
        // A null local or video leaves that stream's mode unchanged. true means hold and false
        // means resume.
        if (local != null) {
            if (local) {
                // On hold the stream stops receiving. It still sends unless the phone is in
                // inactive hold mode, which gives sendonly or inactive.
                setAudioSendReceiveMode(false, !isInactiveHoldMode);
            } else {
                setAudioSendReceiveMode(true, true);
                // Resuming needs a live NAT mapping. An expired or missing one is refreshed before
                // the offer is built.
                if (sessionUsesStun && !isMappedRtpAddressValid(true)) {
                    changeAudioMapping = true;
                }
            }
        }
        if (video != null) {
            if (video) {
                setVideoSendReceiveMode(false, !isInactiveHoldMode);
            } else {
                setVideoSendReceiveMode(true, true);
                if (sessionUsesStun && !isMappedRtpAddressValid(false)) {
                    changeVideoMapping = true;
                }
            }
        }
        if (changeAudioMapping || changeVideoMapping) {
            // A failed STUN refresh is only logged. The reINVITE still goes out, possibly with a
            // stale address.
            if (!phone.getStunMappedAddress(changeAudioMapping, changeVideoMapping, this, STUNSessionType.OUTGOING_REINVITE)) {
                Log.e(TAG, "Cannot update RTP address STUN mapping before send reINVITE");
            }
        }
        reinvite(true);
    }

    /**
     * Active means the dialog exists, is not TERMINATED, and is not closing.
     */
    public boolean isActive() {
        DialogState state = getState();
        return (state != DialogState.TERMINATED) && (dialog != null) && (!dialog.isCloseCalled());
    }

    public void setAudioSendReceiveMode(boolean receive, boolean send) {
        audioSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send);
    }

    public void setVideoSendReceiveMode(boolean receive, boolean send) {
        videoSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send);
    }

    public void setUseVideoCodecs(boolean value) {
        useVideoCodecs = value;
    }

    public boolean getUseVideoCodecs() {
        return useVideoCodecs;
    }

    public void reinvite(boolean audioActive, boolean videoActive) throws SipException {
        // Audio off counts as local hold.
        setHoldFlag(!audioActive);
        setAudioSendReceiveMode(audioActive, audioActive);
        setVideoSendReceiveMode(videoActive, videoActive);
        reinvite(true);
    }

    /**
     * false sends a reINVITE with no SDP, so the remote side makes the offer in its 200 OK.
     */
    public void reinvite(boolean enable) throws SipException {
        byte[] offerSDPBody = null;
        if (enable) {
            try {
                // With new keys, the offer's crypto attributes change on each reINVITE.
                if (phone.getUseNewKeysForEachReinvite()) { // change secret keys
                    generateSRTPKeys();
                }
                offerSDPBody = Phone.getSdpCallbacks().buildOffer(this, 1, false);
            } catch (SDPException e) {
                // SDP errors are wrapped so that callers see only SipException.
                throw new SipException("can't build offer sdp", e);
            }
        }
        reinvite(offerSDPBody);
    }

    /**
     * Blocks the calling thread. It must not be called from the thread that delivers dialog
     * callbacks, or the state change can never arrive.
     */
    public boolean waitReinviteResult(int timeoutMs) {
        long stopTime = System.currentTimeMillis() + timeoutMs;
        // The callback wakes this wait on each state change.
        dialog.setDialogStateChangedCallback(this);
        // The loop re-checks both conditions, so spurious wakeups and notifies from unrelated
        // state changes are harmless. The state is checked again under the monitor that the
        // notify takes, so a change between the loop's check and wait() is not lost.
        while (dialog.getState() == DialogState.MODIFYING && (System.currentTimeMillis() < stopTime)) {
            try {
                synchronized (this) {
                    if (dialog.getState() == DialogState.MODIFYING) wait(timeoutMs);
                }
            } catch (InterruptedException e) {}
        }
        // Unregister, so later state changes do not go to this session's wait.
        dialog.setDialogStateChangedCallback(null);
        if (dialog.getState() == DialogState.MODIFYING) { // invitation was not completed
            try {
                // The deadline passed with the reINVITE still pending. It is cancelled and the
                // dialog is forced back to OPEN.
                holdClientTransaction.sendCancel();
                dialog.setState(DialogState.OPEN, DialogSubstate.REINV_RESPONSE_TIMEOUT);
            } catch (SipException e) {
                Log.e(TAG, "send CANCEL error", e);
            }
            return false;
        }
        return true;
    }

    @Override
    public void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState state, DialogSubstate reason) {
        Log.d(TAG, "dialog state changed: " + oldState + " --> " + state + " reason:" + reason);
        synchronized (this) {
            // Wakes waitReinviteResult. It locks the same monitor as that wait.
            notify();
        }
        phone.phoneListener.sessionStateChanged(this, oldState, state);
    }

    // ------------------------------------------- ClientAuthenticationCallbacks --------------------------

    @Override
    public SecurityTriad getSecurityTriad(String realm) {
        // Credentials come from the account, per realm.
        return account.getSecurityTriad(realm);
    }

    /** Return using audio codecs. If last is true, return last, o/w return prev */
    public List<UsingCodec> getUsingAudioCodecs(boolean last) {
        // last=false returns the list from the negotiation before the last one.
        return last ? usingAudioCodecs: prevUsingAudioCodecs;
    }

    /** Return using dtmf codecs. If last is true, return last, o/w return prev */
    public List<UsingCodec> getUsingDtmfCodecs(boolean last) {
        return last ? usingDtmfCodecs : prevUsingDtmfCodecs;
    }

    /** Return using video codecs. If last is true, return last, o/w return prev */
    public List<UsingCodec> getUsingVideoCodecs(boolean last) {
        return last ? usingVideoCodecs : prevUsingVideoCodecs;
    }

    // ----------------------------------------- ClientDialogCallbacks

    @Override
    public void incomingMessage(Dialog dialog, SipMessage within, TransportInfo ti) {
        // Requests are answered. Responses inside the dialog are only logged.
        if (within.isRequest()) {
            SipRequest request = (SipRequest)within;
            incomingRequest(dialog, request, ti);
        } else {
            Log.d(TAG, "incoming within dialog response: " + within);
        }
    }

    // ------------------------------------ ServerDialogCallbacks ---------------------------------------

    public void incomingRequest(Dialog dialog, SipRequest request, TransportInfo ti) {
        String method = request.getMethod();
        // OPTIONS is the only in-dialog request handled here. Every other request gets 400.
        if ("OPTIONS".equals(method)) {
            incomingOPTIONS(dialog, request, ti);
        } else {
            Log.d(TAG, "incoming within dialog request: " + request);
            incomingBadRequest(dialog, request, ti);
        }
    }

    /** Callback that is received when OPTIONS within the dialog is coming */
    public void incomingOPTIONS(Dialog dialog, SipRequest options, TransportInfo ti) {
        try {
            ServerTransaction st = new ServerTransaction(options, ti, serverTransactionCallbacksImpl);
            // A non-null result means this transaction is already known, so the request is a
            // retransmission. The stored transaction replays its response.
            Transaction existedTrn = TransactionManager.addTransaction(st);
            if (existedTrn != null) { // this is retransmission
                existedTrn.incomingMessage(options, ti);
            } else {
                st.setCallbacks(serverTransactionCallbacksImpl);
                SipResponse ok = SipUtil.createResponse(options, 200, "OK", null);
                phone.addAllow(ok);
                phone.addSupported(ok);
                // The 200 OK to OPTIONS carries a current SDP offer that describes this session's
                // media. The number 3 is the negotiation-point code for OPTIONS.
                byte[] offerSDPBody = Phone.getSdpCallbacks().buildOffer(this, 3, false);
                ok.setBody(offerSDPBody, "application/sdp");
                st.sendResponse(ok);
            }
        } catch (Exception e) {
            Log.e(TAG, "incomingOPTIONS ", e);
        }
    }

    private void incomingBadRequest(Dialog dialog, SipRequest request, TransportInfo ti) {
        try {
            // The same retransmission check as incomingOPTIONS.
            ServerTransaction st = new ServerTransaction(request, ti, serverTransactionCallbacksImpl);
            Transaction existedTrn = TransactionManager.addTransaction(st);
            if (existedTrn != null) { // this is retransmission
                existedTrn.incomingMessage(request, ti);
            } else {
                st.setCallbacks(serverTransactionCallbacksImpl);
                // Allow and Supported are added so the peer can see which methods are accepted.
                SipResponse badRequest = SipUtil.createResponse(request, 400, null, null);
                phone.addSupported(badRequest);
                phone.addAllow(badRequest);
                st.sendResponse(badRequest);
            }
        } catch (SipException e) {
            Log.e(TAG, "bad request", e);
        }
    }

    public void incomingPRACK(Dialog dialog, ServerTransaction prackTransaction, SipResponse ok) {
        // Only reported. The PRACK itself is answered with the given 200 OK by the dialog.
        phone.phoneListener.incomingPRACK(this, prackTransaction.getInitialRequest(), ok);
    }

    @Override
    public void okResponse(Dialog dialog, SipResponse okResponse, TransportInfo ti) {
        try {
            // The initial transaction here is the client INVITE this session sent.
            SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
            boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
            boolean okResponseHasBody = true;

            byte[] ackBody = null;
            // Three cases. An OK without SDP skips negotiation. An INVITE with SDP gets its answer
            // checked here. An INVITE without SDP takes the OK's offer, and the answer goes in the
            // ACK.
            if (!MiniphoneUtils.hasSDPBody(okResponse)) { // OK/ACK
                okResponseHasBody = false;
                Log.w(TAG, "sdp negotiation: OK without SDP body");
            } else if (inviteHasBody) { // INVITE (with body)/OK (with body)/ACK
                boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(
                        this, invite.getBodyAsBytes(), okResponse.getBodyAsBytes(),
                        8, true);
                if (!negotiationSuccess) {
                    Log.e(TAG, "sdp negotiation: INVITE/OK: no common codecs");
                    // With no common codecs the call is ended without sending the ACK.
                    hangup();
                    return;
                }
            } else { // INVITE (empty body)/OK (with body)/ACK
                ackBody = Phone.getSdpCallbacks().receivedOffer_buildAnswer(
                        this, okResponse.getBodyAsBytes(), 6, true);
                if (ackBody == null) {
                    Log.e(TAG, "sdp negotiation: OK/ACK: no common codecs");
                    hangup();
                    return;
                }
            }
            // The ACK is always sent once negotiation did not fail. ackBody is null except in the
            // offer-in-OK case.
            dialog.sendACK(ackBody, "application/sdp");
            int statusCode = okResponse.getStatusCode();
            // When this session is the new leg of a transfer, the referrer (side1) gets a final
            // NOTIFY and the transfer ends.
            if (phone.getTransferSide3() == this) {
                Session side1 = phone.getTransferSide1();
                if (side1 != null) side1.sendReferNotify(statusCode, okResponse.getReasonPhrase());
                phone.clearTransfer();
            }
            if (okResponseHasBody && areCodecsChanged()) {
                updateMappingLiveTime();
                // The negotiation point is 8 for an answer in the OK and 6 for an offer in the OK.
                phone.phoneListener.changedRTP(this, (inviteHasBody ? 8 : 6), true);
            }
            phone.phoneListener.callProgress(this, statusCode, okResponse);
        } catch (Exception e) {
            Log.e(TAG, "okResponse processing error", e);
            // Any failure while handling the OK ends the call.
            hangup();
        }
    }

    @Override
    public void provisionalResponse(Dialog dialog, SipResponse provisionalResponse, TransportInfo ti) {
        int statusCode = provisionalResponse.getStatusCode();
        // While this session is the transfer target leg, each provisional response is relayed to
        // side1 as an "active" NOTIFY.
        if (phone.getTransferSide3() == this) {
            Session side1 = phone.getTransferSide1();
            if (side1 != null) side1.sendReferNotify(statusCode, provisionalResponse.getReasonPhrase());
        }

        phone.phoneListener.callProgress(this, statusCode, provisionalResponse);

        // 100 Trying is hop-by-hop and carries no SDP or 100rel, so it is skipped.
        if (statusCode != 100) { // All 1xx excepting 100 Trying
            try {
                // A PRACK is sent only when both sides support 100rel, and only once per reliable
                // response.
                if (phone.getSupported100Rel() && PrackUtil.hasRequire100rel(provisionalResponse)) {
                    Log.d(TAG, "18x require: 100 rel ----->  sendPRACK");
                    if (!PrackUtil.doesPrackSend(dialog, provisionalResponse)) {
                        SipRequest prack = PrackUtil.buildPRACK(provisionalResponse);
                        // Lets later requests in this dialog, such as the PRACK, reuse
                        // authentication.
                        dialog.enableUpdateAuthentication(); // enable update in ClientAuthenticationManager
                        dialog.createClientTransaction(prack, clientCallbackForPRACK, this);
                    }
                }
                // Early media: an SDP answer in a 18x is applied only when the INVITE carried the
                // offer.
                if (MiniphoneUtils.hasSDPBody(provisionalResponse)) {
                    SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
                    if (!MiniphoneUtils.hasSDPBody(invite)) {
                        Log.w(TAG, "Ignore SDP: INVITE without SDP, and received provisional response with SDP");
                    } else {
                        boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(
                                this, invite.getBodyAsBytes(), provisionalResponse.getBodyAsBytes(),
                                7, true);
                        if (!negotiationSuccess) {
                            // The exception sends control to the catch below, which ends the call.
                            throw new SipException("Received provisional response with wrong SDP");
                        } else if (areCodecsChanged()) {
                            updateMappingLiveTime();
                            phone.phoneListener.changedRTP(this, 7, true);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "provisionalResponse processing", e);
                hangup();
            }
        }
    }

    // ----------------------------------------------  other

    public void reinvite(byte[] offerSDPBody) throws SipException {
        // The transaction is kept so waitReinviteResult can cancel it.
        holdClientTransaction = dialog.sendReinviteRequest(offerSDPBody, "application/sdp", false);
        SipRequest reinv = holdClientTransaction.getInitialRequest();
        // The account's "REINVITE" headers win when configured. Otherwise its "INVITE" headers are
        // reused. The session headers follow the same rule below.
        if (account.getAdditionalHeaders().get("REINVITE") != null) {
            account.insertAdditionalHeadersToMessage("REINVITE", reinv);
        } else {
            account.insertAdditionalHeadersToMessage("INVITE", reinv);
        }
        if (getAdditionalHeaders().get("REINVITE") != null) {
            addHeaders("REINVITE", reinv);
        } else {
            addHeaders("INVITE", reinv);
        }

        reinv.setUserAgent(Phone.getUserAgent());

        // Headers must be added before transmission starts. The request is sent only here.
        holdClientTransaction.startInitialRequestTransmission();
    }

    // ----------------------------------------- OpenDialogCallbacks --------------------------

    public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti) {
        Log.d(TAG, "OpenDialogCallbacks.incoming reinvite ACK");
        try {
            SipRequest reinvite = dialog.getReinviteTransaction().getInitialRequest();
            boolean inviteHasBody = MiniphoneUtils.hasSDPBody(reinvite);
            // reinvite (no sdp offer) / OK (sdp offer) / ACK (sdp answer)
            if (!inviteHasBody) {
                if (MiniphoneUtils.hasSDPBody(ack)) {
                    ServerInviteTransaction sit = (ServerInviteTransaction)dialog.getReinviteTransaction();
                    SipResponse ok = sit.getFinalResponse();
                    // Its last argument, false, marks a mid-dialog negotiation. The initial-call
                    // paths pass true.
                    boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(this, ok.getBodyAsBytes(), ack.getBodyAsBytes(), 9, false);
                    if (!negotiationSuccess) {
                        throw new SipException("No common codec in OK/ACK negotiation");
                    } else if (areCodecsChanged()) {
                        updateMappingLiveTime();
                        phone.phoneListener.changedRTP(this, 9, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reinviteAck", e);
        }
    }

    @Override
    public void reinviteFail(Dialog dialog, boolean isReinvite, ReinviteFail fail, SipMessage failMessage, TransportInfo ti) {
        Log.d(TAG, "OpenDialogCallbacks.reinvite fail " + fail);
        int reason;
        switch (fail) {
        // A cancelled reINVITE, such as one from waitReinviteResult, is not reported as a failure.
        case CANCELED: return; /* not reported to phoneListener */
        // The codes passed to reinviteFail are 1 for authorization, 2 for any timeout, 3 for a
        // non-2xx response, 4 for a transport error and 0 for anything else.
        case AUTHORIZATION:       reason = 1; break;
        case PROCEEDING_TIMEOUT:
        case RESPONSE_TIMEOUT:    reason = 2; break;
        case TRANSPORT_ERROR:     reason = 4; break;
        case RECEIVE_NON_OK:      reason = 3; break;
        default:                  reason = 0; break;
        }
        SipResponse response = null;
        // failMessage is passed on only when it is a response. A request or null gives null.
        if (failMessage != null && failMessage instanceof SipResponse) {
            response = (SipResponse)failMessage;
        }
        phone.phoneListener.reinviteFail(this, isReinvite, reason, response);
        // The callback is read and cleared before it is called, so it cannot fire twice.
        ReinviteDoneCallback rdc = reinviteDoneCallback;
        reinviteDoneCallback = null;
        if (rdc != null) rdc.reinviteDone(this);
    }

    /** Callback that is received after receive provisional response on reinvite */
    public void reinviteProvisionalResponse(Dialog dialog, boolean isReinvite, SipResponse statusResponse, TransportInfo ti) {
        // Errors here are logged only. A bad 1xx on a reINVITE never ends the call.
        try {
            // provisional 1xx
            if (MiniphoneUtils.hasSDPBody(statusResponse)) {
                SipRequest invite = dialog.getReinviteTransaction().getInitialRequest();
                // SDP in a 1xx is applied only when the reINVITE carried our offer.
                if (MiniphoneUtils.hasSDPBody(invite)) {
                    boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(this, invite.getBodyAsBytes(), statusResponse.getBodyAsBytes(), 7, false);
                    if (!negotiationSuccess) {
                        Log.e(TAG, "receive reinvite 1xx - no common codecs");
                    } else if (areCodecsChanged()) {
                        updateMappingLiveTime();
                        phone.phoneListener.changedRTP(this, 7, false);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "checking reinvite 1xx response", e);
        }
    }

    /** Callback that is received after receive final response on reinvite */
    public void reinviteOkResponse(Dialog dialog, boolean isReinvite, SipResponse okResponse, TransportInfo ti) {
        Log.d(TAG, "OpenDialogCallbacks.reinviteOkResponse");
        try {
            byte[] ackBody = null;
            boolean okResponseHasBody = MiniphoneUtils.hasSDPBody(okResponse);
            SipRequest invite = dialog.getReinviteTransaction().getInitialRequest();
            boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
            // Unlike the initial call, a failed reINVITE negotiation is only logged. The ACK still
            // goes out and the call stays up.
            if (inviteHasBody && okResponseHasBody) { // Re-INVITE/OK/ACK
                boolean negotiationSuccess = Phone.getSdpCallbacks().ourOffer_recevedAnswer(this, invite.getBodyAsBytes(), okResponse.getBodyAsBytes(), 8, false);
                if (!negotiationSuccess) {
                    Log.e(TAG, "received OK with wrong SDP (no common codecs)");
                }
            } else if (okResponseHasBody) { // Re-INVITE (empty body)/OK (with body)/ACK
                ackBody = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, okResponse.getBodyAsBytes(), 6, false);
                if (ackBody == null) {
                    Log.e(TAG, "sdp negotiation: okResponse/ACK: no common codecs");
                }
            } else { // Re-INVITE/OK (empty body)/ACK
                Log.e(TAG, "received reinvite OK without body");
            }
            // An ACK is sent in every case, otherwise the peer keeps retransmitting its 200 OK.
            dialog.sendReinviteACK(ackBody, "application/sdp");
            if (areCodecsChanged()) {
                updateMappingLiveTime();
                phone.phoneListener.changedRTP(this, (inviteHasBody ? 8 : 6), false);
            }
            // Read and cleared before the call, as in reinviteFail.
            ReinviteDoneCallback rdc = reinviteDoneCallback;
            reinviteDoneCallback = null;
            if (rdc != null) rdc.reinviteDone(this);
        } catch (Exception e) {
            Log.e(TAG, "reinvite ok response", e);
        }
    }

    /** Callback that is received when reINVITE within the dialog is coming */
    public void reinviteRequest(Dialog dialog, boolean isReinvite, SipRequest request, TransportInfo ti) {
        Log.d(TAG, "OpenDialogCallbacks.incoming reINVITE");
        // New keys must exist before the answer or offer SDP below is built.
        if (phone.getUseNewKeysForEachReinvite()) { // change secret keys
            generateSRTPKeys();
        }
        // The listener is told before the response is built, so it can still change session state
        // such as modes and the hold flag.
        phone.phoneListener.incomingReinvite(this, isReinvite);
        try {
            SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
            // A return of 0 means no "REINVITE-RESPONSE" headers were configured, so the
            // "INVITE-RESPONSE" headers are used instead.
            if (account.insertAdditionalHeadersToMessage("REINVITE-RESPONSE", ok) == 0) {
                account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", ok);
            }
            if (addHeaders("REINVITE-RESPONSE", ok) == 0) {
                addHeaders("INVITE-RESPONSE", ok);
            }
            byte[] okSdp = null;
            boolean hasBody = MiniphoneUtils.hasSDPBody(request);
            if (hasBody) {
                byte[] reinvSdp = request.getBodyAsBytes();
                boolean sessionUsesStun = (account.getStunServerAddress() != null) && account.useStunForRtp();
                if (sessionUsesStun) {
                    boolean changeAudioMapping = false;
                    boolean changeVideoMapping = false;
                    // trial negotiation to find streams that switch on; using codecs are restored afterwards
                    if (Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, reinvSdp, 5, false) != null) { // if codecs are found
                        if (isSwitched(true, true) && !isMappedRtpAddressValid(true)) {
                            changeAudioMapping = true;
                        }
                        if (isSwitched(false, true) && !isMappedRtpAddressValid(false)) {
                            changeVideoMapping = true;
                        }
                    }
                    // Undo the trial so the real negotiation below compares against the same
                    // previous state.
                    restoreUsingCodecs();
                    if (changeAudioMapping || changeVideoMapping) {
                        // A failed STUN refresh is only logged, and the answer is still built.
                        if (!phone.getStunMappedAddress(changeAudioMapping, changeVideoMapping, this, STUNSessionType.OUTGOING_REINVITE)) {
                            Log.e(TAG, "Cannot update RTP address STUN mapping before send reINVITE response");
                        }
                    }
                }
                // The real negotiation. A null result means no common codecs, and the request is
                // rejected with 488.
                okSdp = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, reinvSdp, 5, false);
                if (okSdp == null) {
                    SipResponse response488 = SipUtil.createResponse(request, 488, "Not Acceptable Here", null);
                    response488.setWarning(new Warning(399, "ObleZo PUA", "No common media formats"));
                    // The same handler serves reINVITE and UPDATE. The response goes through the
                    // matching dialog method.
                    if (isReinvite) {
                        dialog.sendReinviteResponse(response488);
                    } else {
                        dialog.sendUpdateResponse(response488);
                    }
                    return;
                }
            } else if (isReinvite) {
                boolean sessionUsesStun = (account.getStunServerAddress() != null) && account.useStunForRtp();
                if (sessionUsesStun) {
                    boolean changeAudioMapping = false;
                    boolean changeVideoMapping = false;
                    // Refresh the mapping only for streams the offer will make active.
                    if (isActiveInOffer(true) && !isMappedRtpAddressValid(true)) {
                        changeAudioMapping = true;
                    }
                    if (isActiveInOffer(false) && !isMappedRtpAddressValid(false)) {
                        changeVideoMapping = true;
                    }
                    if (changeAudioMapping || changeVideoMapping) {
                        if (!phone.getStunMappedAddress(changeAudioMapping, changeVideoMapping, this, STUNSessionType.OUTGOING_REINVITE)) {
                            Log.e(TAG, "Cannot update RTP address STUN mapping before send offer in reINVITE response");
                        }
                    }
                }
                okSdp = Phone.getSdpCallbacks().buildOffer(this, 2, false);
            }
            if (okSdp != null) {
                ok.setBody(okSdp, "application/sdp");
            }
            if (isReinvite) {
                dialog.sendReinviteResponse(ok);
            } else {
                dialog.sendUpdateResponse(ok);
            }
            // Only an answer completes a negotiation. An offer in the 200 OK is finished in
            // reinviteAck.
            if (hasBody && areCodecsChanged()) {
                updateMappingLiveTime();
                phone.phoneListener.changedRTP(this, 5, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "reinviteRequest() callback", e);
        }
    }

    /** Rejects incoming call with 486 Busy status code */
    public void reject() throws SipException {
        reject(486);
    }

    /** Rejects incoming call with the status code, or redirects it if redirection on busy is set */
    public void reject(int code) throws SipException {
        // When busy redirection is configured, every reject becomes a 302 with Diversion reason
        // "user-busy", and the code argument is ignored.
        if (account.getCallRedirectionOnBusy() != null) {
            // redirect incoming call to account.getCallRedirectionOnBusy()
            redirect(account.getCallRedirectionOnBusy(), "user-busy");
        } else {
            dialog.setCloseStatusCode(code);
            // The close status code becomes the final response sent to the INVITE.
            dialog.close(true);
        }
    }

    public void redirect(String callTo, String diversionReason) throws SipException {
        SipRequest invite = dialog.getInitialTransaction().getInitialRequest();
        // The redirect target becomes the Contact of the 302.
        SipResponse response302 = SipUtil.createResponse(invite, 302, "Moved Temporarily", null);
        NameAddress callToNA = MiniphoneUtils.getCallAddressNA(callTo, getAccount());
        Contact contact = new Contact(callToNA);
        response302.setContact(contact);
        if (diversionReason != null) {
            // The Diversion header records the original Request-URI and the reason.
            Diversion diversion = new Diversion(invite.getRequestURL(), diversionReason);
            response302.addHeader(diversion, true);
        }
        dialog.sendResponse(response302);
        // The session is closed locally as if a non-OK had been sent, which reports reason 6.
        terminated(dialog, DialogSubstate.SEND_NON_OK, null, null);
    }

    // ------------------------------------- process all session quits (BYE, CANCEL, non-OK reponses, non-OK timeouts) ------------------------

    /** Callback that is received when the dialog is terminated. */
    @Override
    public void terminated(Dialog dialog, DialogSubstate reason, SipMessage with, TransportInfo ti) {
        boolean isResponse = (with != null && with.isResponse());
        // On a 3xx, the listener picks one of the Contacts, and a -1 falls through to normal
        // termination. The index is used unchecked, so it must be -1 or within the contact count.
        if (isResponse && ((SipResponse)with).isStatusCode3xx()) {
            try {
                Contact[] contacts = with.getContacts();
                String[] selections = new String[contacts.length];
                for (int i=0; i<contacts.length; i++) {
                    selections[i] = contacts[i].getBody();
                }
                int chose = phone.phoneListener.redirectConfirmation(this, selections);
                if (chose != -1) {
                    Diversion[] diversions = with.getDiversions();
                    // Diversions from the 3xx are copied into the new INVITE. The session lives on
                    // with a new dialog and is not freed.
                    recall(selections[chose], diversions);
                    return;
                }
            } catch (SipException e) {
                Log.e(TAG, "error during redirection", e);
            }
        }
        // The proceeding timer expired after a provisional response, so the pending INVITE is
        // cancelled.
        if (reason == DialogSubstate.PROCEEDING_TIMEOUT) { // cancel the proceeding call
            try {
                ClientInviteTransaction cit = (ClientInviteTransaction)dialog.getInitialTransaction();
                cit.sendCancel();
            } catch (Exception e) {
                Log.e(TAG, "Can't send CANCEL on response timeout", e);
            }
        }
        Log.d(TAG, "OpenDialogCallbacks.terminated " + reason);
        // Any end of either transfer leg ends the whole transfer.
        if (phone.hasTransfer()) {
            if (phone.getTransferSide1() == this) {
                Log.d(TAG, "stop sending transfer NOTIFY because line side1-side2 is closed");
            } else if (phone.getTransferSide3() == this) {
                Log.d(TAG, "transfer line side2-side3 is closed");
                // 408 is reported to the referrer when the target leg ended without a response.
                int code = 408;
                String reasonPhrase = null;
                if (with != null && with.isResponse()) {
                    SipResponse response = (SipResponse)with;
                    code = response.getStatusCode();
                    reasonPhrase = response.getReasonPhrase();
                }
                Session side1 = phone.getTransferSide1();
                if (side1 != null) side1.sendReferNotify(code, reasonPhrase);
            }
            phone.clearTransfer();
        }
        // The session is freed before the listener is told, so the listener sees it already
        // released.
        phone.freeSession(this);

        // The terminated reason codes are 1 for response timeout, 2 for proceeding timeout, 3 for
        // a non-OK response, 4 for BYE or CANCEL, 5 for any other cause and 6 for a non-OK this
        // side sent.
        if (reason == DialogSubstate.PROCEEDING_TIMEOUT) {
            phone.phoneListener.terminated(this, 2, null);

        } else if (reason == DialogSubstate.RESPONSE_TIMEOUT) {
            phone.phoneListener.terminated(this, 1, null);

        } else if (reason == DialogSubstate.SEND_NON_OK) {
            phone.phoneListener.terminated(this, 6, null);

        } else if (isResponse) { // non-OK final response
            phone.phoneListener.terminated(this, 3, with);

        } else if (with != null && with.isRequest() &&
                ("BYE".equals(((SipRequest)with).getMethod())
                    || "CANCEL".equals(((SipRequest)with).getMethod())
                )) {  // BYE or CANCEL
            phone.phoneListener.terminated(this, 4, with);

        } else {
            // outgoing call still opening: stop the INVITE transaction
            if (dialog != null && dialog.isOpenAsClient() && dialog.getState() == DialogState.OPENING) {
                // When the dialog is torn down locally while still opening, the INVITE
                // retransmissions are stopped so the request does not keep going out.
                ClientInviteTransaction cit = (ClientInviteTransaction)dialog.getInitialTransaction();
                if (cit != null) {
                    cit.stopTransmissionJob(); // make sure that the INVITE is not resending anymore
                    cit.stopRoundTransportInfo();
                }
            }
            phone.phoneListener.terminated(this, 5, null);
        }
    }

    /**
     * Used for 3xx redirects. It reuses this session, including index, codecs and keys, with a new
     * outgoing dialog.
     */
    public void recall(String callTo, Diversion[] diversions) throws SipException {
        // close previous dialog
        Dialog d = getDialog();
        // false: the old dialog closes without the session hangup callback, because the session
        // continues.
        if (d != null) d.close(false);

        // create new (recall) dialog
        SipRequest invite = phone.buildInvite(account, callTo, null);
        if (diversions != null) {
            invite.setDiversions(diversions);
        }
        TransportInfo ti = account.usePreconfRoutes(invite);
        byte[] offerSDP = null;
        try {
            // A failed offer is only logged. The INVITE then goes out with a null body.
            offerSDP = Phone.getSdpCallbacks().buildOffer(this, 1, true);
        } catch (SDPException e) {
            Log.e(TAG, "makeCall: can't build offer sdp", e);
        }
        invite.setBody(offerSDP, "application/sdp");

        // This session is installed as every callback before the dialog starts, so no early event
        // is missed.
        d = Dialog.createClientDialog(invite, ti, null, this, false);
        if (account.isUseOutboundProxy()) {
            d.setOutboundProxy(ti);
        }
        setDialog(d);

        d.setClientAuthenticationCallbacks(this);
        d.setClientDialogCallbacks(this);
        d.setOpenDialogCallbacks(this);
        // REFER callbacks are set only when the phone has transfer callbacks.
        if (phone.hasTransferCallbacks()) {
            d.setClientReferCallbacks(this);
            d.setServerReferCallbacks(this);
        }
        d.startClientDialog();
    }

    /** Sets timeouts (in seconds) for the outgoing INVITE */
    public void setCallTimeouts(int responseTimeout, int proceedingTimeout, int rspAlertTimeout) {
        // Works only for an outgoing call with a client INVITE transaction. It throws otherwise.
        if (dialog == null) {
            throw new IllegalStateException("cannot set call timeouts - dialog is null");
        }
        Transaction trn = dialog.getInitialTransaction();
        if (trn == null || !trn.isClientTransaction() || !trn.isInviteTransaction()) {
            throw new IllegalStateException("cannot set call timeouts - no client transaction");
        }
        ClientInviteTransaction cit = (ClientInviteTransaction)trn;
        // Inputs are in seconds and the transaction takes milliseconds. A value <= 0 leaves that
        // timer unchanged.
        if (responseTimeout > 0) cit.setResponseTimeoutInterval(responseTimeout*1000);
        if (proceedingTimeout > 0) cit.setResponseTimeoutAfterTrying(proceedingTimeout*1000);
        if (rspAlertTimeout > 0) cit.setResponseTimeoutAfterRinging(rspAlertTimeout*1000);
    }

    /** Assumes that the dialog for calling is already exists. */
    public void startCalling() throws SipException {
        // The start time is recorded only after the dialog has started without throwing.
        dialog.startClientDialog();
        setStartTime(System.currentTimeMillis());
    }

    /** Gets the state of session dialog */
    public DialogState getState() {
        // No dialog yet counts as CREATED.
        return (dialog != null) ? dialog.getState() : DialogState.CREATED;
    }

    /** Gets the state name of session dialog */
    public String getStateName() {
        return (dialog != null) ? dialog.getState().name() : "CREATED";
    }

    /**
     *  Sends "180 Ringing" response without SDP.
     *  @return true
     */
    public boolean ringing() throws SipException {
        return ringing(180, null, false);
    }

    /**
     *  Sends a provisional response with the given code and optional SDP.
     *  If the dialog is OPENING or EARLY, the response is sent to the initial INVITE
     *  (reliably, with Require: 100rel, if requested and supported by both sides);
     *  otherwise it is sent to the reINVITE.
     *  @return true
     */
    public boolean ringing(int code, byte[] ringSdp, boolean reliable200Rel) throws SipException {
        DialogState state = getState();
        Log.d(TAG, "ringing code=" + code + " state=" + state + (ringSdp != null ? " with sdp" : "") + (reliable200Rel ? " reliable" : ""));
        // OPENING or EARLY responds to the initial INVITE. Any other state assumes a pending
        // reINVITE.
        if (state == DialogState.OPENING || state == DialogState.EARLY) {
            return openingRinging(code, ringSdp, reliable200Rel);
        } else { // open state
            return reinviteRinging(code, ringSdp);
        }
    }

    private boolean openingRinging(int code, byte[] sdpOffer, boolean reliable200Rel) throws SipException {
        SipRequest invite = getInitialRequest();
        String toTag = getDialog().getDialogId().getLocalTag(); // null/not null;
        // add a To tag to the provisional response if the phone is configured so
        if (toTag == null && phone.isAddToTagInRinging()) {
            toTag = MiniphoneUtils.generateTag();
        }
        SipResponse response = SipUtil.createResponse(invite, code, null, toTag);
        if (sdpOffer != null) {
            response.setBody(sdpOffer, "application/sdp");
        }

        // 100rel support - add Require: 100rel to the provisional response
        if (reliable200Rel) {
            // Require: 100rel is added only when the dialog supports it and the INVITE requires or
            // supports it. Otherwise the response is sent unreliably, without error.
            if (dialog.getSupported100Rel() &&
                (Require.hasOption(invite.getRequires(), "100rel") ||
                 Supported.hasOption(invite.getSupported(), "100rel"))) {
                Require require = new Require("100rel");
                response.addHeader(require, false);
            }
        }

        account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", response);

        dialog.sendResponse(response);
        return true;
    }

    private boolean reinviteRinging(int code, byte[] sdpOffer) throws SipException {
        // A provisional response to the pending reINVITE. No To tag is added, because the dialog
        // already has one.
        SipResponse response = SipUtil.createResponse(getReinviteRequest(true), code, null);
        if (sdpOffer != null) {
            response.setBody(sdpOffer, "application/sdp");
        }
        account.insertAdditionalHeadersToMessage("REINVITE-RESPONSE", response);
        dialog.sendReinviteResponse(response);
        return true;
    }

    /**
       Sends "183 call progress" response for the initial INVITE.
       If the INVITE has SDP, the answer SDP is added to the response;
       if no common media formats are found, 488 is sent and the session is freed.
       @return true if 183 was sent, false if the call was rejected with 488
    */
    public boolean callProgress() throws SipException, SDPException {
            // success is never changed. A failure returns false directly.
            boolean success = true;
            SipRequest invite = getInitialRequest();

            // A tag is always set here, so later responses, including the 200 OK from accept, use
            // this one.
            String toTag = getDialog().getDialogId().getLocalTag(); // null/not null;
            if (toTag == null) {
                toTag = MiniphoneUtils.generateTag();
            }

            // send 183
            SipResponse resp183 = SipUtil.createResponse(invite, 183, "call progress", toTag);
            phone.addAllow(resp183);
            phone.addSupported(resp183);

            account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", resp183);

            boolean inviteHasBody = MiniphoneUtils.hasSDPBody(invite);
            if (inviteHasBody) {
                // Early media answer. If this succeeds, accept later produces the same answer
                // again for the 200 OK.
                byte[] answerSDP = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, invite.getBodyAsBytes(), 4, true);
                if (answerSDP == null) {
                    SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
                    response488.setWarning(new Warning(399, "ObleZo", "No common media formats"));
                    dialog.sendResponse(response488);
                    phone.freeSession(this);
                    // The listener is told with reason 5 and the INVITE.
                    phone.phoneListener.terminated(this, 5, invite);
                    return false; // accept fail
                }
                resp183.setBody(answerSDP, "application/sdp");
            }
            TransportInfo ti = getInitialTI();
            Contact contact = account.createLocalContact(ti);
            resp183.setContact(contact);
            dialog.sendResponse(resp183);
            // The order of the tests doesn't matter here: areCodecsChanged only logs.
            if (areCodecsChanged() && inviteHasBody) {
                updateMappingLiveTime();
                phone.phoneListener.changedRTP(this, 4, true);
            }
            return success;
    }

    public String toFullString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Session ").append(dialog);
        sb.append('\n');
        sb.append("Audio:").append(usingAudioCodecs).append('\n');
        sb.append("Dtmf:").append(usingDtmfCodecs).append('\n');
        return sb.toString();
    }

    // ----------------------------- Refer support --------------------

    /**
       Sends refer NOTIFY with the status line of the transfer call:
       "active" for provisional codes, "terminated" otherwise.
    */
    public void sendReferNotify(int code, String reason) {
        // A null reason takes the standard phrase for the code.
        if (reason == null) reason = SipResponse.getReasonPhrase(code);
        String responseString = "SIP/2.0 " + Integer.toString(code) + " " + reason;
        try {
            // A code below 200 keeps the subscription active. Any final code terminates it with
            // reason noresource.
            dialog.sendNotify(null, (code < 200) ? "active" : "terminated;reason=noresource", responseString);
        } catch (Throwable e) {
            Log.e(TAG, "cannot send refer NOTIFY", e);
        }
    }

    @Override
    public void referFailResponse(Dialog dialog, String method, SipResponse response, TransportInfo ti) {
        TransferCallbacks tc = phone.getTransferCallbacks();
        if (tc == null) {
            Log.e(TAG, "transfer callbacks is not set");
        } else {
            // A missing response is reported as 408. false marks a REFER response, not a NOTIFY.
            tc.transferFailedCallback(this, (response != null) ? response.getStatusCode() : 408, false, response);
        }
    }

    @Override
    public void referOkResponse(Dialog dialog, String method, SipResponse response, TransportInfo ti) {
        TransferCallbacks tc = phone.getTransferCallbacks();
        if (tc == null) {
            Log.e(TAG, "transfer callbacks is not set");
        } else {
            tc.transferProgressCallback(this, response.getStatusCode(), false, response);
        }
    }

    @Override
    public void referIncomingNotify(Dialog dialog, String event, ServerTransaction st) {
        SipRequest notify = st.getInitialRequest();
        try {
            // Every NOTIFY is answered 200 before its body is parsed, even a malformed one.
            SipResponse ok = SipUtil.createResponse(notify, 200);
            st.sendResponse(ok);
        } catch (SipException e) {
            Log.e(TAG, "Can't send OK to refer NOTIFY", e);
        }
        String body = notify.getBodyAsString();
        if (body == null) {
            Log.w(TAG, "refer NOTIFY without body");
        } else {
            // The body is a sipfrag status line, for example "SIP/2.0 180 Ringing" gives code 180.
            StringTokenizer stkn = new StringTokenizer(body);
            if (stkn.countTokens() < 2) {
                Log.w(TAG, "wrong format of NOTIFY body: " + body);
            } else {
                stkn.nextToken(); // skip SIP version
                String strCode = stkn.nextToken();
                int code = 0;
                try {
                    code = Integer.parseInt(strCode);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Wrong status code format in NOTIFY body: " + strCode);
                    return;
                }
                TransferCallbacks tc = phone.getTransferCallbacks();
                if (tc == null) {
                    Log.e(TAG, "transfer callbacks is not set");
                } else if (code < 200) {
                    tc.transferProgressCallback(this, code, true, notify);
                } else if (code < 300) {
                    tc.transferSuccessCallback(this, notify);
                } else {
                    tc.transferFailedCallback(this, code, true, notify);
                }
            }
        }
    }

    @Override
    public void referIncomingTransaction(Dialog dialog, String method, ServerTransaction st) {
        SipRequest refer = st.getInitialRequest();
        ReferTo referTo = null;
        ReferredBy referredBy = null;
        try {
            // A header parse error leaves referTo null, which leads to a 400.
            referTo = refer.getReferTo(true);
            referredBy = refer.getReferredBy();
        } catch (Exception e) {
            Log.e(TAG, "error during getting REFER headers", e);
        }
        boolean isOK = false;
        TransferCallbacks tc = phone.getTransferCallbacks();
        try {
            st.setCallbacks(serverTransactionCallbacksImpl);
            SipResponse response;
            // The checks run in order: 405 with no transfer callbacks, 400 with a bad Refer-To,
            // 480 while a transfer is still running. Only then does the REFER get 200.
            if (tc == null) {
                Log.w(TAG, "incoming REFER, but phone transfer callbacks is not set");
                response = SipUtil.createResponse(refer, 405);
                phone.addAllow(response);
            } else if (referTo == null) {
                Log.w(TAG, "incoming REFER with wrong Refer-To");
                response = SipUtil.createResponse(refer, 400);
            } else if (phone.hasTransfer()) {
                Log.w(TAG, "incoming REFER, but not finished previous transfer");
                response = SipUtil.createResponse(refer, 480);
            } else {
                Log.d(TAG, "send OK to incoming REFER");
                isOK = true;
                response = SipUtil.createResponse(refer, 200);
            }
            st.sendResponse(response);
        } catch (SipException e) {
            Log.e(TAG, "Cannot send REFER response");
        }
        // The referred call starts only after the 200 is sent. It is skipped if sending the 200
        // threw.
        if (isOK) { // pass refer-to to the transfer callbacks
            try {
                NameAddress callToNA = referTo.getNameAddress();
                String callTo = callToNA.getAddress().toString();
                String callToDisplayName = callToNA.getDisplayName();
                Replaces replaces = null;

                // Handle the Replace header
                if (referTo.hasReplaces()) {
                    String callId = referTo.getReplacesCallId();
                    String toTag = referTo.getReplacesToTag();
                    String fromTag = referTo.getReplacesFromTag();
                    boolean earlyOnly = referTo.hasReplacesEarlyOnly();
                    replaces = new Replaces(callId, toTag, fromTag, earlyOnly);
                }
                Map<String, List<SipHeader>> headers = new HashMap<String, List<SipHeader>>();
                if (referredBy != null) {
                    headers.put("Referred-By", Arrays.asList(new SipHeader[] { referredBy }));
                }
                if (replaces != null) {
                    headers.put("Replaces", Arrays.asList(new SipHeader[] { replaces }));
                }
                tc.transferIncomingREFERCallback(this, callTo, callToDisplayName, headers, refer);
            } catch (Exception e) {
                Log.e(TAG, "exception during transfer calling", e);
                // A failure when starting the transfer call clears the transfer, so later REFERs
                // are not refused with 480.
                phone.clearTransfer();
            }
        }
    }

    @Override
    public void referStopToSendNotify(Dialog dialog, String method, String reason, SipMessage notify, TransportInfo ti) {
        Log.d(TAG, "received SUBSCRIBE that stop sending refer Notifies");
        // The peer stopped the refer subscription, so the transfer state is cleared.
        phone.clearTransfer();
    }
}
