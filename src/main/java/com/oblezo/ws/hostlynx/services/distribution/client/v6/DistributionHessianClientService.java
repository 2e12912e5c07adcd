/*
 * Declares the v6 remote operations that a mobile client calls: keep-alive, login, signup, balance
 * check and recharge, SMS, callback and lookup of application users. Each method returns a v6
 * result wrapper and declares HessianServiceException. Each method takes a
 * MobileDeviceRequestParams except combinedLoginWithUiInfo, which carries the UI info inside its
 * single parameter instead.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.caucho.hessian.io.HessianServiceException;

public interface DistributionHessianClientService {

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params)
            throws HessianServiceException;

    /**
     * This overload sends UI info as a separate argument, while combinedLoginWithUiInfo returns
     * the same result type with the UI info bundled into its params object.
     */
    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params,
            UiInfo uiInfo) throws HessianServiceException;

    /**
     * Salt comes before params here, unlike the other methods, so check the argument order when
     * adding callers.
     */
    SignupResultWrapper signup(String salt, MobileDeviceRequestParams params)
            throws HessianServiceException;

    BillingResultWrapper rechargeAccount(MobileDeviceRequestParams params,
            String voucherNumber, String voucherPin) throws HessianServiceException;

    BillingResultWrapper checkBalance(MobileDeviceRequestParams params) throws HessianServiceException;

    SmsResultWrapper sendSms(MobileDeviceRequestParams params, String phoneNumber,
            String messageContent) throws HessianServiceException;

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params,
            String phoneNumber) throws HessianServiceException;

    ApplicationUsersQueryResultWrapper queryApplicationUsers(
            MobileDeviceRequestParams params, ApplicationUsersQueryRequest request,
            boolean syncLegacyHostlynxServer) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLoginWithUiInfo(
            MobileDeviceRequestParamsWithUiInfo params) throws HessianServiceException;
}
