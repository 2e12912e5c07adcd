/*
 * Lazily created singleton that turns the named string attributes of the current combined login
 * result into typed settings. Every getter asks LoginManager for the login result again and caches
 * nothing, so values follow the latest login, and before a login they fall back to defaults. The
 * private helpers carry the conversion rules: null for strings, false for booleans, -1 for ints
 * and null for int arrays whenever the result or the attribute is missing or cannot be parsed.
 * Derived getters such as the SRTP, call-quality and CMPNS address ones combine several
 * attributes.
 */
package com.oblezo.ws.manager;

import android.util.Log;

import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;

/**
 * Holds no fields besides the static instance, so the shared object carries no per-caller state.
 */
public class CmsAttributeWrapper {

    private static final String TAG = "CmsAttributeWrapper";
    private static CmsAttributeWrapper instance;

    /**
     * Attribute keys as they appear in the login result; a caller may also pass them directly to
     * the login result's getAttribute.
     */
    public static final String PUSH_SIP_DOMAIN = "push.sip.domain";
    public static final String PUSH_SIP_PORT = "push.sip.port";
    public static final String CMS_SIP_PHONE_NUMBER = "com.upc.user.display.name";
    public static final String SIP_SRC_PORT = "sip.src.port";
    public static final String CMS_VOICE_MAIL_NUMBER = "com.upc.voicemail.number";
    public static final String SMS_ENABLE = "SMS.send.mode";
    public static final String CMS_CMPNS_PRIMARY_IP = "com.upc.pcs.primary.ip";
    public static final String CMS_CMPNS_PRIMARY_PORT = "com.upc.pcs.primary.port";
    public static final String CMS_CMPNS_SECONDARY_IP = "com.upc.pcs.secondary.ip";
    public static final String CMS_CMPNS_SECONDARY_PORT = "com.upc.pcs.secondary.port";
    public static final String CMS_SIP_UREGISTER_TIMEOUT = "com.upc.pcs.sip_unregister_timeout";
    public static final String CMS_OFFLINE_MODE_COUNTER_LIMIT = "com.upc.pcs.offline.mode.counter.limit";
    public static final String CMS_REGISTRATION_FAILOVER_DELAY = "com.upc.pcs.registration.failover.delay";
    public static final String CMS_SUPPORT_EMAIL = "com.upc.pcs.support.email";
    public static final String CMS_ENABLE_REMOTE_PTIME = "com.upc.pcs.sip.enable.remote.ptime";
    public static final String CALL_INTERCEPTION_ENABLED = "call.interception.enabled";
    public static final String CMS_SIP_ALG_RTP_TIMEOUT = "com.upc.pcs.sip.alg.rtp.timeout";
    public static final String CMS_SIP_ALG_INVITE_TIMEOUT = "com.upc.pcs.sip.alg.invite.timeout";
    public static final String APP_RATING_SECONDARY_MESSAGE_INTERVAL = "app.rating.secondary.message.interval";
    public static final String APP_RATING_INITIAL_MESSAGE_INTERVAL = "app.rating.initial.message.interval";
    public static final String CMS_KEEP_ALIVE_RESUBMIT_INTERVAL = "cms.keep.alive.resubmit.interval";
    public static final String SRTP_LEVEL = "com.oblezo.srtp";
    public static final String SRTP_ENABLED = "srtp.enabled";
    public static final String CMS_ENABLE_SDP_PTIME = "com.upc.pcs.sip.sdp.ptime";
    public static final String CMS_MIN_MISSED_CALL_DURATION_GAP = "com.upc.pcs.min_missed_call_duration_gap";
    public static final String CLIP_HEADER_ENABLED = "clip.header.enabled";
    public static final String STATIC_REGISTRATION_ENABLED = "static.registration.enabled";
    public static final String STATIC_FO_ENABLED = "static.call.info.enabled";
    public static final String CMS_SIP_ERRORS = "com.upc.pcs.show.sip.errors";
    public static final String VIDEO_SETTING = "video.setting";

    public static final String CUSTOM_RINGTONE_ENABLED = "custom_ringtone_enabled";

    public static final String XMPP_DOMAIN = "com.oblezo.xmpp.domain";
    public static final String XMPP_JID = "com.oblezo.xmpp.jid";
    public static final String XMPP_HOST = "com.oblezo.xmpp.host";
    public static final String XMPP_PASSWORD = "com.oblezo.xmpp.password";
    public static final String XMPP_PORT = "com.oblezo.xmpp.port";
    public static final String XMPP_PRESENCE_PRIORITY = "com.oblezo.xmpp.presence.priority.android";
    public static final String XMPP_TLS_ENALBE = "com.oblezo.xmpp.tls.enabled";

    public static final String LOG_LEVEL = "com.oblezo.apploglevel.maximum";

    public static final String LOGIN_BOOT_INTERVAL = "LOGIN_BOOT_INTERVAL";

    public static final String NUMBER_MANIPULATION_SETTING = "number.manipulation.setting";

    public static final String CONN_POLICY_DEFAULT_SETTNGS = "conn.policy.default.setting";

    public static final String STUN_HOST = "stun_host";
    public static final String STUN_PORT = "stun_port";
    public static final String STUN_RTP = "stun_rtp";
    public static final String STUN_SIP = "stun_sip";
    public static final String STUN_TIMEOUT = "stun_timeout";
    public static final String STUN_SETTING = "stun_setting";
    public static final String HOME_AND_GO_ENABLED = "home.and.go.enabled";
    public static final String HOME_AND_GO_MAC_ADDRESS = "home.and.go.mac.address";

    public static final String HOME_COUNTRY_MCC = "home.country.mcc";

    public static final String CALL_QUALITY_ENABLED = "call.quality.enabled";
    public static final String CALL_QUALITY_INTERVAL = "call.quality.interval";
    public static final String CALL_QUALITY_TRESHOLD = "call.quality.treshold";
    public static final String CALL_QUALITY_MSG_INTERVAL = "call.quality.msg.interval";
    public static final String CALL_QUALITY_PACKT_LOSS_LEVEL = "call.quality.packet.loss.level";

    public static final String REMOTE_SIP_ACCOUNT_CLIENT = "remote.sip.account.client";
    public static final String REMOTE_SIP_ACCOUNT_SERVER = "remote.sip.account.server";

    /**
     * Declared in the order of the codes "0", "1" and "2" that getSrtpLevel maps.
     */
    public enum SrtpOptions {NO_SRTP, ONLY_SRTP, SRTP_OUTGOING};

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CmsAttributeWrapper getInstance() {
        if (instance == null) {
            instance = new CmsAttributeWrapper();
        }
        return instance;
    }

    /**
     * Returns null when no login result is present, and otherwise whatever getAttribute returns
     * for the name.
     */
    private String getString(String name)
    {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            return clrw.getAttribute(name);
        }
        return null;
    }

    /**
     * With nullable false, a missing attribute gives false rather than null, so the boolean
     * getters can unbox it safely.
     */
    private Boolean getBoolean(String name)
    {
        return getBoolean(name, false);
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case and false for anything else, null
     * included. With nullable set, a missing attribute instead gives null so callers can tell
     * unset from false. Without a login result the answer is false, even when nullable is set.
     */
    private Boolean getBoolean(String name, boolean nullable)
    {
        Boolean result = false;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            try {
                if (clrw.getAttribute(name) == null && nullable) {
                    result = null;
                } else {
                    result = Boolean.valueOf(clrw.getAttribute(name));
                }
            } catch (Exception ex) {
                Log.e(TAG, "CMS Atribute " + name + " doesn't exist");
            }
        }
        return result;
    }

    /**
     * Integer.valueOf throws on null or on text that is not a number, so a missing attribute,
     * "abc", or no login result all give -1 (the first two also log an error). For example, "42"
     * gives 42. A stored "-1" cannot be told apart from a missing value.
     */
    private int getInt(String name)
    {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            try {
                return Integer.valueOf(clrw.getAttribute(name));
            } catch (Exception ex) {
                Log.e(TAG, "CMS Atribute " + name + " doesn't exist");
            }
        }
        return -1;
    }

    /**
     * Splits on commas and parses each piece, so "10,20,30" gives {10, 20, 30}. A single bad
     * piece, such as " 20" with a leading space, or a null attribute (split then throws) makes the
     * whole result null. Without a login result the answer is also null.
     */
    private int[] getIntArray(String name)
    {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        try {
            if (clrw != null) {
                String[] strArray = clrw.getAttribute(name).split(",");
                int[] intArray = new int[strArray.length];

                for (int i = 0; i < strArray.length; i++) {
                    intArray[i] = Integer.parseInt(strArray[i]);
                }

                return intArray;
            }
        } catch (Exception ex) {
            Log.e(TAG, "CMS Atribute " + name + " doesn't exist");
        }

        return null;
    }

    /* Attribute Getters */

    public String getHomeCountryMcc()
    {
        return getString(HOME_COUNTRY_MCC);
    }

    public int getConnPolicyDefaultSetting()
    {
        // -1 from getInt means missing or unparsable, and it is replaced by the default policy 0.
        int tmp = getInt(CONN_POLICY_DEFAULT_SETTNGS);
        if (tmp == -1) {
            tmp = 0;//default
        }
        Log.d("BBB", "Conn policy is: " + tmp);
        return tmp;
    }

    public boolean isSmsEnabled()
    {
        return getBoolean(SMS_ENABLE);
    }

    public boolean getHomeAndGoEnabled()
    {
        return getBoolean(HOME_AND_GO_ENABLED);
    }

    public int getLoglevel()
    {
        return getInt(LOG_LEVEL);
    }

    public boolean isXMPPTls()
    {
        return getBoolean(XMPP_TLS_ENALBE);
    }

    public String getXMPPJid()
    {
        return getString(XMPP_JID);
    }

    public String getXMPPDomain()
    {
        return getString(XMPP_DOMAIN);
    }

    public String getXMPPPassword()
    {
        return getString(XMPP_PASSWORD);
    }

    public int getXMPPPort()
    {
        return getInt(XMPP_PORT);
    }

    public String getXMPPHost()
    {
        return getString(XMPP_HOST);
    }

    public int getXMPPPriority()
    {
        return getInt(XMPP_PRESENCE_PRIORITY);
    }

    public String getVoiceMailNumber()
    {
        return getString(CMS_VOICE_MAIL_NUMBER);
    }

    public String getSipPhoneNumber()
    {
        return getString(CMS_SIP_PHONE_NUMBER);
    }

    public String getSipSrcPort()
    {
        return getString(SIP_SRC_PORT);
    }

    public String getSupportEmail()
    {
        return getString(CMS_SUPPORT_EMAIL);
    }

    public int getOfflineModeCounterLimit()
    {
        return getInt(CMS_OFFLINE_MODE_COUNTER_LIMIT);
    }

    public int getSipAlgRtpTimeout()
    {
        return getInt(CMS_SIP_ALG_RTP_TIMEOUT);
    }

    public int getSipAlgInviteTimeout()
    {
        return getInt(CMS_SIP_ALG_INVITE_TIMEOUT);
    }

    public boolean getEnablePTimeForSDP()
    {
        return getBoolean(CMS_ENABLE_SDP_PTIME);
    }

    public boolean getEnableRemotePTime()
    {
        return getBoolean(CMS_ENABLE_REMOTE_PTIME);
    }

    public int getMinMissedCallDurationGap()
    {
        return getInt(CMS_MIN_MISSED_CALL_DURATION_GAP);
    }

    public int getSipUnregisterTimeout()
    {
        return getInt(CMS_SIP_UREGISTER_TIMEOUT);
    }

    public int getRegistrationFailoverDelay()
    {
        return getInt(CMS_REGISTRATION_FAILOVER_DELAY);
    }

    public boolean isCallInterceptionEnabled()
    {
        return getBoolean(CALL_INTERCEPTION_ENABLED);
    }

    public boolean isClipHeaderEnabled()
    {
        return getBoolean(CLIP_HEADER_ENABLED);
    }

    public boolean isStaticRegistrationEnabled()
    {
        return getBoolean(STATIC_REGISTRATION_ENABLED);
    }

    public boolean isStaticCallInfoEnabled()
    {
        return getBoolean(STATIC_FO_ENABLED);
    }

    public boolean isCustomRingtoneEnabled()
    {
        return getBoolean(CUSTOM_RINGTONE_ENABLED);
    }

    public int getAppRatingInitialMessageInterval()
    {
        return getInt(APP_RATING_INITIAL_MESSAGE_INTERVAL);
    }

    public int getAppRatingSecondaryMessageInterval()
    {
        return getInt(APP_RATING_SECONDARY_MESSAGE_INTERVAL);
    }

    public int getCmsKeepAliveResubmitInterval()
    {
        return getInt(CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
    }

    /**
     * Starts from the nullable boolean, so an unset flag comes back as null rather than false. A
     * null or false flag is overridden to true when the SRTP level is ONLY_SRTP or SRTP_OUTGOING.
     * The result can therefore still be null when the flag is unset and the level is missing or
     * "0", and callers that unbox it must allow for that.
     */
    public Boolean isSRTPEnabled()
    {
        Boolean result = getBoolean(SRTP_ENABLED, true);
        if (result == null || !result) {
            SrtpOptions opts = getSrtpLevel();
            if (opts != null && opts != SrtpOptions.NO_SRTP) {
                result = true;
            }
        }
        return result;
    }

    public int getLoginBootInterval() {
        return getInt(LOGIN_BOOT_INTERVAL);
    }

    /**
     * Accepts only "0", "1" or "2". Any other text, or a missing attribute, gives null rather than
     * NO_SRTP.
     */
    public SrtpOptions getSrtpLevel()
    {
        SrtpOptions srtpOpt = null;
        String srtp = getString(SRTP_LEVEL);
        Log.d("BBB", "srtp = " + srtp);

        if (srtp != null) {
            if (srtp.equals("0")) {
                srtpOpt = SrtpOptions.NO_SRTP;
            } else if (srtp.equals("1")) {
                srtpOpt = SrtpOptions.ONLY_SRTP;
            } else if (srtp.equals("2")) {
                srtpOpt = SrtpOptions.SRTP_OUTGOING;
            }
        }
        return srtpOpt;
    }

    public String getPushSipDomain()
    {
        return getString(PUSH_SIP_DOMAIN);
    }

    public int getPushSipPort()
    {
        return getInt(PUSH_SIP_PORT);
    }

    public String getStunHost()
    {
        return getString(STUN_HOST);
    }

    public int getStunPort()
    {
        return getInt(STUN_PORT);
    }

    public int getStunTimeout()
    {
        return getInt(STUN_TIMEOUT);
    }

    public int getStunSetting()
    {
        return getInt(STUN_SETTING);
    }

    public Boolean isStunSipEnabled()
    {
        // Passing false here behaves the same as the one-argument getBoolean: a missing value
        // gives false, not null.
        return getBoolean(STUN_SIP, false);
    }

    public Boolean isStunRtpEnabled()
    {
        return getBoolean(STUN_RTP, false);
    }
    
    public String getRemoteSipAccountClient()
    {
    	return getString(REMOTE_SIP_ACCOUNT_CLIENT);
    }
    
    public String getRemoteSipAccountServer()
    {
    	return getString(REMOTE_SIP_ACCOUNT_SERVER);
    }

    public int getNumberManipulationSetting()
    {
        return getInt(NUMBER_MANIPULATION_SETTING);
    }

    public int getVideoSetting()
    {
        return getInt(VIDEO_SETTING);
    }

    /**
     * Each helper already catches its own errors, so missing parts arrive here as false, -1 or a
     * null array instead of throwing. The catch only covers failures from the CallQualitySettings
     * object itself, and in that case the whole result is null.
     */
    public CallQualitySettings getCallQualitySettings()
    {
        CallQualitySettings tmp;
        try {
            tmp = new CallQualitySettings();

            // The non-nullable getBoolean never returns null, so unboxing it here is safe.
            tmp.setEnableCallQualitySettings(getBoolean(CALL_QUALITY_ENABLED));
            tmp.setQosIntervalSec(getInt(CALL_QUALITY_INTERVAL));
            tmp.setTreshold(getInt(CALL_QUALITY_TRESHOLD));
            tmp.setMessageIntervalSec(getInt(CALL_QUALITY_MSG_INTERVAL));
            tmp.setPacketLossLevels(getIntArray(CALL_QUALITY_PACKT_LOSS_LEVEL));
        } catch (Exception ex) {
            Log.e(TAG, "CMS Atribute CallQualitySettings doesn't exist");
            tmp = null;
        }
        return tmp;
    }

    /**
     * An address is built only when both the IP and the port attributes are present; if either is
     * missing, null is returned. Both values are passed on as strings, without any parsing.
     */
    public CmpnsAddress getCmpnsPrimaryAddress()
    {
        CmpnsAddress result = null;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        String primaryIP = null;
        String primaryPort = null;
        if (clrw != null) {
            primaryIP = clrw.getAttribute(CMS_CMPNS_PRIMARY_IP);
            primaryPort = clrw.getAttribute(CMS_CMPNS_PRIMARY_PORT);
        }
        if (primaryIP != null && primaryPort != null) {
            result = new CmpnsAddress(primaryIP, primaryPort);
        }
        return result;
    }

    /**
     * Same rule as the primary address, using the secondary keys.
     */
    public CmpnsAddress getCmpnsSecondaryAddress()
    {
        CmpnsAddress result = null;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        String secondaryIP = null;
        String secondaryPort = null;
        if (clrw != null) {
            secondaryIP = clrw.getAttribute(CMS_CMPNS_SECONDARY_IP);
            secondaryPort = clrw.getAttribute(CMS_CMPNS_SECONDARY_PORT);
        }
        if (secondaryIP != null && secondaryPort != null) {
            result = new CmpnsAddress(secondaryIP, secondaryPort);
        }
        return result;
    }

    public boolean isShowSipToast()
    {
        // Unlike getBoolean, this compares case-sensitively, so "TRUE" gives false here.
        String showSipErrors = getString(CMS_SIP_ERRORS);
        return "true".equals(showSipErrors);
    }

    public String getHomeAndGoMacAddress() {
        return getString(HOME_AND_GO_MAC_ADDRESS);
    }
}
