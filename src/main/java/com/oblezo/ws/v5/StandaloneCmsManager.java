/*
 * Answers the v5 management calls locally with fixed tokens and a SIP account read from string
 * resources, keeping no server connection. The four-argument init stores the Context that
 * combinedLogin later uses for every resource lookup, so it must run before combinedLogin. signup
 * and combinedLogin build success results with placeholder tokens and, when a handled exception
 * occurs, store a message in lastExceptionMessage and return null; getLastErrorFromCMS turns that
 * message into a BCmsError. Keep-alive, SMS, callback, token and login-method calls throw
 * UnsupportedOperationException, while queryApplicationUsers returns a new wrapper.
 */
package com.oblezo.ws.v5;

import android.content.Context;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneCmsManager implements CmsManagerInterface {

    private static final String TAG = "SA_CMS";
    /**
     * Returned by getUniqueUserIdentifier and set on every signup result.
     */
    private static final String DUMMY_UNIQUE_USER_IDENTIFIER = "DUMMY_UNIQUE_USER_IDENTIFIER";
    /**
     * Null until the four-argument init runs; combinedLogin dereferences it, and its catch handles
     * only IllegalArgumentException.
     */
    private Context context = null;
    /**
     * Last failure text from signup or combinedLogin; nothing clears it, so a later success leaves
     * the old message in place.
     */
    private String lastExceptionMessage = null;

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context amContext, String osIdentifier) {
        // Only this init overload keeps its Context; the URLs and OS identifier are ignored.
        context = amContext;
    }

    @Override
    public SRW signup(String msisdn) {
        // Native v5 result marked successful with no failure reason, carrying placeholder
        // authorization and server tokens.
        SignupResultWrapper srwNative = new SignupResultWrapper();
        srwNative.setAt("dummy_SRW_authorization_token");
        srwNative.setFr(OperationFailureReasons.NONE);
        srwNative.setOr(true);
        srwNative.setSt("dummy_SRW_server_token");

        SRW srw = null;
        try {
            // SRW wraps the native result; XSI is switched off and the unique id fixed, and the
            // msisdn argument is not used.
            srw = new SRW(srwNative);
            srw.setXsiUsername(null);
            srw.setXsiUrl(null);
            srw.setXsiEnabled(false);
            srw.setCmsUniqueId(DUMMY_UNIQUE_USER_IDENTIFIER);
        } catch (Exception e) {
            // On any exception the message is kept for getLastErrorFromCMS and null is returned.
            lastExceptionMessage = "Exception in signup: " + e.getMessage();
            srw = null;
        }
        return srw;
    }

    @Override
    public TokenResultWrapper getToken() {
        // Token, keep-alive, SMS, callback and login-method calls all throw, so callers must not
        // reach them with this manager.
        throw new UnsupportedOperationException("getToken is not supported");
    }


    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        // Delegates with a fresh v5 UiInfo; the overload below never reads it.
        UiInfo uiInfo = new UiInfo();
        return combinedLogin(uiInfo);
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        // Same placeholder success pattern as signup, with its own dummy tokens.
        CombinedLoginResultWrapper clrwNative = new CombinedLoginResultWrapper();
        clrwNative.setAt("dummy_CLRW_authorization_token");
        clrwNative.setFr(OperationFailureReasons.NONE);
        clrwNative.setOr(true);
        clrwNative.setSt("dummy_CLRW_server_token");

        BCombinedLoginResultWrapper clrw = null;
        try {
            CLRW res = new CLRW(clrwNative);
            // The SIP URL joins user name and domain with @, so name and domain give name@domain.
            String sipUrl = context.getString(R.string.sip_user_name) + "@" + context.getString(R.string.sip_proxy_domain);
            res.setSipUrl(sipUrl);
            // Each visibility resource must name a FieldVisibilityStatus constant exactly, or
            // valueOf throws IllegalArgumentException, which the catch below records.
            res.setSipUsernameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.usernameVisibility)));
            res.setSipDomainNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.domainNameVisibility)));
            String sip_user_id = context.getString(R.string.sip_user_id);
            res.setSipAuthorizationName(sip_user_id);
            res.setSipAuthorizationNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationNameVisibility)));
            String sip_password = context.getString(R.string.sip_password);
            res.setSipAuthorizationPassword(sip_password);
            res.setSipAuthorizationPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationPasswordVisibility)));
            String sip_proxy_ip = context.getString(R.string.sip_proxy_ip);
            res.setSipSoftSwitchAddress(sip_proxy_ip);
            res.setSipSoftSwitchAddressVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchAddressVisibility)));
            // NumberFormatException from a non-numeric port is an IllegalArgumentException, so it
            // is caught too; text 5060 yields 5060.
            int sip_proxy_port = Integer.valueOf(context.getString(R.string.sip_proxy_port));
            res.setSipSoftSwitchPort(sip_proxy_port);
            res.setSipSoftSwitchPortVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchPortVisibility)));
            // Upper-casing lets lower-case resource text match an upper-case TransportType
            // constant name; an unknown name still throws IllegalArgumentException.
            String sip_proxy_transport = context.getString(R.string.sip_proxy_transport).toUpperCase();
            TransportType transportType = TransportType.valueOf(sip_proxy_transport);
            res.setSipSoftSwitchTransport(transportType);
            res.setSipSoftSwitchTransportVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchTransportVisibility)));
            String sipDisplayName = context.getString(R.string.sip_display_Name);
            res.setSipDisplayName(sipDisplayName);
            // The base-type result comes from getClrw, matching the interface's return type.
            clrw = res.getClrw();
        } catch (IllegalArgumentException e) {
            // On a bad resource value the message is kept and null returned; other exception types
            // propagate to the caller.
            lastExceptionMessage = "Exception in combinedLogin: " + e.getMessage();
        }
        return clrw;
    }

    @Override
    public KeepAliveResultWrapper keepAlive() {
        throw new UnsupportedOperationException("keepAlive is not supported");
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        throw new UnsupportedOperationException("getKeepAliveSecondsInterval is not supported");
    }

    @Override
    public SmsResultWrapper sendSms(String smsContent, String destinationNumber) {
        throw new UnsupportedOperationException("sendSms is not supported");
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        throw new UnsupportedOperationException("triggerCallback is not supported");
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> bNativeAddressBookEntryList, boolean triggerViralDistribution) {
        // A new wrapper with nothing taken from the arguments, which are ignored.
        return new ApplicationUsersQueryResultWrapper();
    }

    @Override
    public int getLoginMethod() {
        throw new UnsupportedOperationException("getLoginMethod is not supported");
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        // Built from lastExceptionMessage; before any failure, string concatenation turns the null
        // into the text null, giving Error in stand alone version: null.
        return new BCmsError("Error in stand alone version: " + lastExceptionMessage);
    }

    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        // does nothing, always uses DUMMY_UNIQUE_USER_IDENTIFIER which is pre-defined in the StandaloneCmsManager class
    }

    @Override
    public String getUniqueUserIdentifier() {
        // Always the fixed identifier, whatever setUniqueUserIdentifier was given.
        return DUMMY_UNIQUE_USER_IDENTIFIER;
    }

    /**
     * These extended init overloads do not store the Context, so only the four-argument init
     * prepares combinedLogin.
     */
    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        // do nothing
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        // do nothing
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
        // do nothing
    }

}
