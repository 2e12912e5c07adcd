/*
 * Declares the operations a CMS REST manager offers on top of ManagerInterface. It is configured
 * through setBaseUrl and setUseBase64Headers, then driven through authentication, activation,
 * service lifecycle, push token and registrar calls, each returning its own result wrapper. Only
 * getCallInfo takes an Android Context, and only getClientLanguageResource takes a base URL as a
 * parameter of the call.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.ManagerInterface;

/**
 * The CMS REST managers (v5-JSON and v7): the common manager calls plus authentication,
 * activation, the integration service calls, push token, static registrar and call info.
 */
public interface CmsRestIntegrationInterfaceV7 extends ManagerInterface {

    void setBaseUrl(String baseUrl);

    /**
     * Takes a password; secondAuthenticate, below, identifies the user by name and domain only.
     */
    AuthenticateResultWrapper firstAuthenticate(String userName, String password, String domainName);

    AuthenticateResultWrapper secondAuthenticate(String userName, String domainName);

    /**
     * Unlike firstAuthenticate, also takes a customerId, the same parameter that
     * deactivateService, reactivateService and resetService receive.
     */
    ActivateResultWrapperV2 activateV2(String userName, String password, String domainName, String customerId);

    UninstallServiceResultWrapper uninstallServiceForDevice();

    DeactivateServiceResultWrapper deactivateService(String customerId);

    ReactivateServiceResultWrapper reactivateService(String customerId);

    /**
     * Shares its result type with reactivateService, so callers read both outcomes through the
     * same wrapper.
     */
    ReactivateServiceResultWrapper resetService(String customerId);

    AvailableDomainsResultWrapperV2 getAvailableDomains();

    /**
     * The baseUrl here is an argument of this call, separate from the value setBaseUrl sets on the
     * manager.
     */
    ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode,
        String platform, String version, String filePath);

    LogoutResultWrapper logout();

    UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName);

    /**
     * addUserToStaticRegistrar and deleteUserFromStaticRegistrar take the same user and domain
     * pair and share StaticRegistrarResultWrapper.
     */
    StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName);

    StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName);

    CallInfoResultWrapper getCallInfo(Context context, String pushToken, String userName);

    /**
     * Set on the manager rather than passed per call; no other method here takes a header-encoding
     * choice.
     */
    void setUseBase64Headers(boolean useBase64Headers);
}
