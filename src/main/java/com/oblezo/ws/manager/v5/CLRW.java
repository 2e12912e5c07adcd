/*
 * Maps flat setter calls onto the nested v5 login result. SIP values go into a SipConfiguration
 * and visibilities into a ConfigurationVisibility, both held by an AdditionalClientConfiguration.
 * The private acc, sc and fv helpers create any missing level the first time it is touched, so the
 * setters work in any order on a bare result. The display name stays outside that tree as an
 * attribute, and getClrw returns the same object that was wrapped, so every change lands on it.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.AdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SipConfiguration;

/**
 * v5 combined login result wrapper (the counterpart of SRW for signup): fills the SIP account
 * of a CombinedLoginResultWrapper (acc.sc) and the visibility of its fields (acc.fv), creating
 * them on first use.
 */
public class CLRW {

    /** The attribute CmsAttributeWrapper reads the SIP display name from. */
    private static final String DISPLAY_NAME_ATTRIBUTE = "com.upc.user.display.name";

    /**
     * The wrapped result is the only state, and every setter changes it in place. It must not be
     * null, because the first acc() call would then throw a NullPointerException.
     */
    private final CombinedLoginResultWrapper clrw;

    public CLRW(CombinedLoginResultWrapper clrw) {
        this.clrw = clrw;
    }

    public BCombinedLoginResultWrapper getClrw() {
        return clrw;
    }

    private BAdditionalClientConfiguration acc() {
        // The configuration is created only when missing, so repeated calls return the same object
        // and never replace values set earlier.
        if (clrw.getAcc() == null) {
            clrw.setAcc(new AdditionalClientConfiguration());
        }
        return clrw.getAcc();
    }

    private BSipConfiguration sc() {
        // sc() goes through acc(), so setting the first SIP value on a bare result creates both
        // levels. An existing SipConfiguration is kept as it is.
        if (acc().getSc() == null) {
            acc().setSc(new SipConfiguration());
        }
        return acc().getSc();
    }

    private BConfigurationVisibility fv() {
        // fv() creates the visibility object inside the same AdditionalClientConfiguration that
        // sc() uses, so SIP values and visibilities always share one parent.
        if (acc().getFv() == null) {
            acc().setFv(new ConfigurationVisibility());
        }
        return acc().getFv();
    }

    /**
     * user@domain: the part before '@' is the SIP user name, the part after it the domain.
     */
    public void setSipUrl(String sipUrl) {
        // The string is split at the first '@' only. For example, "u@d" sets user name "u" and
        // domain "d", while "a@b@c" gives domain "b@c". Without an '@' only the user name is set
        // and any earlier domain stays, and a null sipUrl throws.
        int at = sipUrl.indexOf('@');
        if (at < 0) {
            setSipUsername(sipUrl);
        } else {
            setSipUsername(sipUrl.substring(0, at));
            setSipDomainName(sipUrl.substring(at + 1));
        }
    }

    public void setSipUsername(String username) {
        sc().setUn(username);
    }

    public void setSipUsernameVisibility(FieldVisibilityStatus visibility) {
        fv().setUv(visibility);
    }

    public void setSipDomainName(String domainName) {
        sc().setDn(domainName);
    }

    public void setSipDomainNameVisibility(FieldVisibilityStatus visibility) {
        fv().setDnv(visibility);
    }

    public void setSipAuthorizationName(String authorizationName) {
        sc().setAn(authorizationName);
    }

    public void setSipAuthorizationNameVisibility(FieldVisibilityStatus visibility) {
        fv().setAnv(visibility);
    }

    public void setSipAuthorizationPassword(String authorizationPassword) {
        sc().setAp(authorizationPassword);
    }

    public void setSipAuthorizationPasswordVisibility(FieldVisibilityStatus visibility) {
        fv().setApv(visibility);
    }

    public void setSipSoftSwitchAddress(String address) {
        sc().setSsa(address);
    }

    public void setSipSoftSwitchAddressVisibility(FieldVisibilityStatus visibility) {
        fv().setSsav(visibility);
    }

    public void setSipSoftSwitchPort(int port) {
        sc().setSsp(port);
    }

    public void setSipSoftSwitchPortVisibility(FieldVisibilityStatus visibility) {
        fv().setSspv(visibility);
    }

    public void setSipSoftSwitchTransport(TransportType transport) {
        sc().setSst(transport);
    }

    public void setSipSoftSwitchTransportVisibility(FieldVisibilityStatus visibility) {
        fv().setSstv(visibility);
    }

    /**
     * The display name travels as the CMS attribute the app reads it from.
     */
    public void setSipDisplayName(String displayName) {
        // The display name is stored as an attribute on the result itself, so this setter never
        // creates the configuration tree.
        clrw.setAttribute(DISPLAY_NAME_ATTRIBUTE, displayName);
    }
}
