/*
 * Remote interface for the client service, built on Hessian. Most of its methods take a
 * MobileDeviceRequestParams describing the calling device, and each returns a result type from
 * this package. Login comes in several forms: login alone, or combined login with the device
 * parameters, with those parameters plus a separate UiInfo, or with one object that bundles both.
 * Every method except getInfo declares HessianServiceException.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.caucho.hessian.io.HessianServiceException;

public interface DistributionHessianClientService {

    public CombinedLoginResultWrapper combinedLogin(
            MobileDeviceRequestParams requestParams
    ) throws HessianServiceException;

    /**
     * Overload of combinedLogin that takes UiInfo as a separate argument rather than inside a
     * MobileDeviceRequestParamsWithUiInfo.
     */
    public CombinedLoginResultWrapper combinedLogin(
            MobileDeviceRequestParams requestParams,
            UiInfo uiInfo
    ) throws HessianServiceException;

    public CombinedLoginResultWrapper combinedLoginWithUiInfo(
            MobileDeviceRequestParamsWithUiInfo requestParamsWithUiInfo
    ) throws HessianServiceException;

    public ClientLoginResultWrapper login(
            MobileDeviceRequestParams requestParams
    ) throws HessianServiceException;

    public ConfigurationResultWrapper getConfiguration(MobileDeviceRequestParams requestParams) throws HessianServiceException;

    public ClientInfoResultWrapper getInfo(MobileDeviceRequestParams requestParams);

    public KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams requestParams) throws HessianServiceException;

    public SmsResultWrapper sendSms(MobileDeviceRequestParams requestParams, String destination, String text) throws HessianServiceException;

    public TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams requestParams, String destination) throws HessianServiceException;

    public ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams requestParams, ApplicationUsersQueryRequest queryData, boolean ignoreTestDevice) throws HessianServiceException;


}
