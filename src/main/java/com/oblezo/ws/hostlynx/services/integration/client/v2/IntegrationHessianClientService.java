/*
 * Declares four client operations, and each one takes a MobileDeviceRequestParams alongside its
 * own arguments. firstAuthenticate and secondAuthenticate return the same
 * AuthenticateResultWrapper type; the second takes an answer, a question code and an authorization
 * token in place of a user name, password and domain name.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

public interface IntegrationHessianClientService {


    public AuthenticateResultWrapper firstAuthenticate(final String userName, final String password, final String domainName, final MobileDeviceRequestParams mobileDeviceRequestParams);

    public AuthenticateResultWrapper secondAuthenticate(final String answer, final String questionCode, final String authorizationToken, MobileDeviceRequestParams mobileDeviceRequestParams);

    public ActivateResultWrapperV2 activateV2(String authorizationToken, String serverToken, String upcMobileWsUrl, String upcOpenSERUrl, final MobileDeviceRequestParams mobileDeviceRequestParams);

    public AvailableDomainsResultWrapperV2 getAvailableDomainsV2(final MobileDeviceRequestParams mobileDeviceRequestParams);

}
