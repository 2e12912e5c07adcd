/*
 * Holds one SIP account's settings (user name, display name, auth id and password, proxy domain,
 * address, transport and port) together with server-supplied visibility flags for each field.
 * setSipConfiguration fills the object after login: stored preferences win when they hold a user
 * name, otherwise values come from the login result's account block. readFromSharedPreferences and
 * updateSharedPreferences move the same fields to and from Prefs2, and deleteLocalSipSettings
 * blanks them in both places. The transport is kept twice, as text and as a parsed Transport, and
 * setSipProxyTransport keeps the two in step.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SipParams {


    /**
     * Public key string; the private keys below it are not read by any method shown here.
     */
    public static final String SIP_USERNAME = "sip_userName";
    private static final String SIP_DISPLAYNAME = "sip_displayName";

    private static final String SIP_USERID = "sip_userId";
    private static final String SIP_USERPASSWORD = "sip_userPassword";
    private static final String SIP_PROXY_DOMAIN = "sip_proxyDomain";
    private static final String SIP_PROXY_IP = "sip_proxyIp";
    private static final String SIP_PROXY_TRANSPORT = "sip_proxyTransport";
    private static final String SIP_PROXY_PORT = "sip_proxyPort";

    /**
     * Visibility flags stay null until setVisibility or a setter assigns them.
     */
    private DistributionUserCOS.FieldVisibilityStatus sipUserNameVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipDisplayNameVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipUserIdVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipUserPasswordVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyDomainVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyIpVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyTransportVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyPortVisibility;

    private String sipUserName = "";
    private String sipDisplayName = "";
    private String sipUserId = "";
    private String sipUserPassword = "";
    private String sipProxyDomain = "";
    private String sipProxyIp = "";
    private String sipProxyTransport = "";
    /**
     * Parsed form of sipProxyTransport, starting at UDP to match the fallback used whenever
     * parsing fails.
     */
    private Transport sipProxyTransportObject = Transport.UDP;
    /**
     * DEFAULT_PORT is a compile-time constant, so using it here before its declaration further
     * down is legal.
     */
    private int sipProxyPort = DEFAULT_PORT;

    public DistributionUserCOS.FieldVisibilityStatus getSipUserNameVisibility() {
        return sipUserNameVisibility;
    }

    public void setSipUserNameVisibility(DistributionUserCOS.FieldVisibilityStatus sipUserNameVisibility) {
        this.sipUserNameVisibility = sipUserNameVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipDisplayNameVisibility() {
        return sipDisplayNameVisibility;
    }

    public void setSipDisplayNameVisibility(DistributionUserCOS.FieldVisibilityStatus sipDisplayNameVisibility) {
        this.sipDisplayNameVisibility = sipDisplayNameVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipUserIdVisibility() {
        return sipUserIdVisibility;
    }

    public void setSipUserIdVisibility(DistributionUserCOS.FieldVisibilityStatus sipUserIdVisibility) {
        this.sipUserIdVisibility = sipUserIdVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipUserPasswordVisibility() {
        return sipUserPasswordVisibility;
    }

    public void setSipUserPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus sipUserPasswordVisibility) {
        this.sipUserPasswordVisibility = sipUserPasswordVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipProxyDomainVisibility() {
        return sipProxyDomainVisibility;
    }

    public void setSipProxyDomainVisibility(DistributionUserCOS.FieldVisibilityStatus sipProxyDomainVisibility) {
        this.sipProxyDomainVisibility = sipProxyDomainVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipProxyIpVisibility() {
        return sipProxyIpVisibility;
    }

    public void setSipProxyIpVisibility(DistributionUserCOS.FieldVisibilityStatus sipProxyIpVisibility) {
        this.sipProxyIpVisibility = sipProxyIpVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipProxyTransportVisibility() {
        return sipProxyTransportVisibility;
    }

    public void setSipProxyTransportVisibility(DistributionUserCOS.FieldVisibilityStatus sipProxyTransportVisibility) {
        this.sipProxyTransportVisibility = sipProxyTransportVisibility;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipProxyPortVisibility() {
        return sipProxyPortVisibility;
    }

    public void setSipProxyPortVisibility(DistributionUserCOS.FieldVisibilityStatus sipProxyPortVisibility) {
        this.sipProxyPortVisibility = sipProxyPortVisibility;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public void setSipDisplayName(String sipDisplayName) {
        this.sipDisplayName = sipDisplayName;
    }

    public void setSipUserId(String sipUserId) {
        this.sipUserId = sipUserId;
    }

    public void setSipUserPassword(String sipUserPassword) {
        this.sipUserPassword = sipUserPassword;
    }

    public void setSipProxyDomain(String sipProxyDomain) {
        this.sipProxyDomain = sipProxyDomain;
    }

    public void setSipProxyIp(String sipProxyIp) {
        this.sipProxyIp = sipProxyIp;
    }

    /**
     * Stores the raw text and derives the Transport from it by enum name, so the name must match a
     * constant exactly, including case. Text that matches nothing falls back to UDP instead of
     * throwing: for example " " from cleanSip can never be a constant name because identifiers
     * contain no spaces, and null makes valueOf throw, so both end up as UDP.
     */
    public void setSipProxyTransport(String sipProxyTransport) {
        this.sipProxyTransport = sipProxyTransport;
        try {
            setSipProxyTransportObject(Transport.valueOf(sipProxyTransport));
        } catch (Exception e) {
            setSipProxyTransportObject(Transport.UDP);
        }
    }

    /**
     * Sets only the parsed value and leaves the text field alone, so the two can differ after a
     * direct call.
     */
    public void setSipProxyTransportObject(Transport sipProxyTransportObject) {
        this.sipProxyTransportObject = sipProxyTransportObject;
    }

    public void setSipProxyPort(int sipProxyPort) {
        this.sipProxyPort = sipProxyPort;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public String getSipDisplayName() {
        return sipDisplayName;
    }

    public String getSipUserId() {
        return sipUserId;
    }

    public String getSipUserPassword() {
        return sipUserPassword;
    }

    public String getSipProxyDomain() {
        return sipProxyDomain;
    }

    public String getSipProxyIp() {
        return sipProxyIp;
    }

    public String getSipProxyTransport() {
        return sipProxyTransport;
    }

    public Transport getSipProxyTransportObject() {
        return sipProxyTransportObject;
    }

    public int getSipProxyPort() {
        return sipProxyPort;
    }

    /**
     * Runs after login to decide where the SIP settings come from. With no account block in the
     * result, only stored preferences are used. With one, visibility flags are always taken from
     * the server, but the other values come from the server only when preferences hold no user
     * name. So values saved on the device take precedence over fresh server values. The method's
     * only return statement returns false.
     */
    public boolean setSipConfiguration(BCombinedLoginResultWrapper combinedLoginResult) {
        if (combinedLoginResult == null) {
            BasePicoStart.closeApplication(true, true);
        }
        if (combinedLoginResult.getAcc() == null) {//no sip account in the login result, read it from shared preferences
            readFromSharedPreferences();
        } else {//update sipParams with the sip configuration from the login result
            BConfigurationVisibility visibility = combinedLoginResult.getAcc().getFv();
            setVisibility(visibility);
            // A false result here means no stored user name was found; readFromSharedPreferences
            // has then set only sipUserName to " ", and the assignments below overwrite it.
            if (!readFromSharedPreferences()) {
                BSipConfiguration sipConfiguration = combinedLoginResult.getAcc().getSc();
                setSipProxyIp(sipConfiguration.getSsa());
                setSipProxyPort(sipConfiguration.getSsp());
                setSipUserName(sipConfiguration.getUn());
                setSipUserId(sipConfiguration.getAn());
                setSipUserPassword(sipConfiguration.getAp());
                setSipProxyDomain(sipConfiguration.getDn());
                // The display name comes from the CMS attribute singleton rather than from the SIP
                // configuration block.
                setSipDisplayName(CmsAttributeWrapper.getInstance().getSipPhoneNumber());
                // Runs before the transport is chosen, so any blank transport it fills is replaced
                // by the switch below.
                cleanSip();
                // Maps the server's TransportType to a name that Transport.valueOf accepts; a null
                // or unlisted type becomes UDP, keeping the same default as the field.
                TransportType sipProxyTransportType = sipConfiguration.getSst();
                if (sipProxyTransportType == null) {
                    setSipProxyTransport("UDP");
                } else {
                    switch (sipProxyTransportType) {
                        case UDP:
                            setSipProxyTransport("UDP");
                            break;
                        case TCP:
                            setSipProxyTransport("TCP");
                            break;
                        case TLS:
                            setSipProxyTransport("TLS");
                            break;
                        default:
                            setSipProxyTransport("UDP");
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies seven of the eight flags; sipDisplayNameVisibility is not assigned here and keeps
     * whatever value it already had.
     */
    private void setVisibility(BConfigurationVisibility visibility) {
        sipUserNameVisibility = visibility.getUv();
        sipUserIdVisibility = visibility.getAnv();
        sipUserPasswordVisibility = visibility.getApv();
        sipProxyDomainVisibility = visibility.getDnv();
        sipProxyIpVisibility = visibility.getSsav();
        sipProxyPortVisibility = visibility.getSspv();
        sipProxyTransportVisibility = visibility.getSstv();
    }


    /**
     * Reports proxy and user fields but leaves out the password and all visibility flags.
     */
    @Override
    public String toString() {
        return "SipParams{" +
                "sipProxyPort=" + sipProxyPort +
                ", sipProxyTransport='" + sipProxyTransport + '\'' +
                ", sipProxyIp='" + sipProxyIp + '\'' +
                ", sipProxyDomain='" + sipProxyDomain + '\'' +
                ", sipUserId='" + sipUserId + '\'' +
                ", sipDisplayName='" + sipDisplayName + '\'' +
                ", sipUserName='" + sipUserName + '\'' +
                '}';
    }

    /**
     * 5060 is the standard SIP port for UDP and TCP, used both as the initial value and after
     * deleteLocalSipSettings.
     */
    private static final int DEFAULT_PORT = 5060;
    public static final String spKeySipUserName = "spKeySipUserName";
    public static final String spKeySipDisplayName = "spKeySipDisplayName";
    public static final String spKeySipUserId = "spKeySipUserId";
    public static final String spKeySipUserPassword = "spKeySipUserPassword";
    public static final String spKeySipProxyDomain = "spKeySipProxyDomain";
    public static final String spKeySipProxyIp = "spKeySipProxyIp";
    public static final String spKeySipProxyTransport = "spKeySipProxyTransport";
    public static final String spKeySipProxyPort = "spKeySipProxyPort";

    /**
     * A stored user name acts as the marker that settings exist. If it is null or empty, only
     * sipUserName is changed (to " ") and every other field keeps its current value. If it is
     * present, every field is loaded and true is returned.
     */
    public boolean readFromSharedPreferences() {
        sipUserName = Prefs2.getString(Prefs2.PF.SIP_USERNAME);
        if (sipUserName == null || sipUserName.equals("")) {
            sipUserName = " ";
            return false;
        }
        sipDisplayName = Prefs2.getString(Prefs2.PF.SIP_DISPLAYNAME);
        sipUserId = Prefs2.getString(Prefs2.PF.SIP_USER_ID);
        sipUserPassword = Prefs2.getString(Prefs2.PF.SIP_USER_PASS);
        sipProxyDomain = Prefs2.getString(Prefs2.PF.SIP_PROXY_DOMAIN);
        sipProxyIp = Prefs2.getString(Prefs2.PF.SIP_PROXY_IP);
        setSipProxyTransport(Prefs2.getString(Prefs2.PF.SIP_PROXY_TRANSPORT));
        // The transport is set through setSipProxyTransport(), so the parsed Transport follows the
        // stored text.
        sipProxyPort = Prefs2.getInt(Prefs2.PF.SIP_PROXY_PORT);
        return true;
    }

    /**
     * Writes the transport as text, not as the parsed object, so reading it back reparses the
     * name. Empty strings are written as they are, which is what makes a later
     * readFromSharedPreferences report no stored settings.
     */
    public void updateSharedPreferences() {
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, sipUserName);
        Prefs2.setString(Prefs2.PF.SIP_DISPLAYNAME, sipDisplayName);
        Prefs2.setString(Prefs2.PF.SIP_USER_ID, sipUserId);
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, sipUserPassword);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_DOMAIN, sipProxyDomain);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, sipProxyIp);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_TRANSPORT, sipProxyTransport);
        Prefs2.setInt(Prefs2.PF.SIP_PROXY_PORT, sipProxyPort);
    }

    /**
     * Blanks the fields in memory and in preferences, so the next setSipConfiguration with an
     * account block takes its values from the server again.
     */
    public void deleteLocalSipSettings() {
        sipUserName = "";
        sipDisplayName = "";
        sipUserId = "";
        sipUserPassword = "";
        sipProxyDomain = "";
        sipProxyIp = "";
        sipProxyTransport = "";
        sipProxyPort = DEFAULT_PORT;
        updateSharedPreferences();
    }

    /**
     * Replaces null or empty values with a single space. The effect carries into isSipParamsValid:
     * for example, a server user id of "" becomes " ", which counts as present there. The port is
     * not checked because it is a primitive int.
     */
    private void cleanSip() {
        if (sipUserName == null || sipUserName.equals("")) {
            setSipUserName(" ");
        }
        if (sipDisplayName == null || sipDisplayName.equals("")) {
            setSipDisplayName(" ");
        }
        if (sipUserId == null || sipUserId.equals("")) {
            setSipUserId(" ");
        }
        if (sipUserPassword == null || sipUserPassword.equals("")) {
            setSipUserPassword(" ");
        }
        if (sipProxyDomain == null || sipProxyDomain.equals("")) {
            setSipProxyDomain(" ");
        }
        if (sipProxyIp == null || sipProxyIp.equals("")) {
            setSipProxyIp(" ");
        }
        if (sipProxyTransport == null || sipProxyTransport.equals("")) {
            setSipProxyTransport(" ");
        }
    }

    /**
     * True only when user name, user id, password, proxy domain, proxy address and transport text
     * are all non-null and non-empty. Display name and port are not checked, and whitespace such
     * as " " passes.
     */
    public boolean isSipParamsValid() {
        return !(sipUserName == null || sipUserName.equals("")) && !(sipUserId == null ||
                sipUserId.equals("")) && !(sipUserPassword == null || sipUserPassword.equals("")) && !
                (sipProxyDomain == null || sipProxyDomain.equals("")) && !
                (sipProxyIp == null || sipProxyIp.equals("")) && !(sipProxyTransport == null || sipProxyTransport.equals(""));
    }
}
