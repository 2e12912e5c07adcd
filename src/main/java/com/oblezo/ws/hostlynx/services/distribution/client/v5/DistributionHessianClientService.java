/*
 * Declares ten v5 client operations, each returning a v5 result wrapper and each able to throw
 * HessianServiceException. Nine of them take a MobileDeviceRequestParams. It comes first in every
 * case except signup, where it follows a hardware-based uid string. Three entry points return the
 * login result, and they differ in how UI info is supplied: not at all, as a separate UiInfo, or
 * inside MobileDeviceRequestParamsWithUiInfo.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.caucho.hessian.io.HessianServiceException;

@SuppressWarnings({"UnusedDeclaration"})
public interface DistributionHessianClientService
{
    SignupResultWrapper signup(String hardwareBasedUid, MobileDeviceRequestParams params) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams params) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams mobileDeviceRequestParams,
                                             UiInfo uiInfo) throws HessianServiceException;

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo mobileDeviceRequestParamsWithUiInfo
    ) throws HessianServiceException;

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams params) throws HessianServiceException;

    // useCachedAddressBook is a plain flag passed alongside the request, while the address book
    // entries themselves travel in ApplicationUsersQueryRequest.
    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams params,
                                                             ApplicationUsersQueryRequest queryRequest,
                                                             boolean useCachedAddressBook) throws HessianServiceException;

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams params,
                                                 String destinationNumber) throws HessianServiceException;

    BillingResultWrapper checkBalance(MobileDeviceRequestParams params) throws HessianServiceException;

    // message comes before destinationNumber. Both are plain strings, so swapping them still
    // compiles.
    SmsResultWrapper sendSms(MobileDeviceRequestParams params,
                             String message,
                             String destinationNumber) throws HessianServiceException;

    // providerCode and numberToRecharge are both strings, so the compiler does not check their
    // order.
    BillingResultWrapper rechargeAccount(MobileDeviceRequestParams params,
                                         String providerCode,
                                         String numberToRecharge) throws HessianServiceException;

}
