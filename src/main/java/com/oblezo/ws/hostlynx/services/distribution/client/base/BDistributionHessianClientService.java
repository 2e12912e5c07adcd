package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.caucho.hessian.io.HessianServiceException;

/**
 * Distribution Service definition for the Hessian API.
 */
public interface BDistributionHessianClientService {

    /**
     * Combined login with UI information.
     *
     * @param params Mobile Handset parameters.
     * @param uiInfo UI information.
     * @return Result of the login.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BCombinedLoginResultWrapper combinedLogin(BMobileDeviceRequestParams params, BUiInfo uiInfo)
            throws HessianServiceException;

    /**
     * Combined login with request parameters that carry UI information.
     *
     * @param params Mobile Handset parameters with UI information.
     * @return Result of the login.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BCombinedLoginResultWrapper combinedLoginWithUiInfo(
            BMobileDeviceRequestParamsWithUiInfo params)
            throws HessianServiceException;

    /**
     * Combined login, without UI information.
     *
     * @param params Mobile Handset parameters.
     * @return Result of the login.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BCombinedLoginResultWrapper combinedLogin(BMobileDeviceRequestParams params)
            throws HessianServiceException;

    /**
     * Checks the user's balance.
     *
     * @param params Mobile Handset parameters.
     * @return Billing result.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BBillingResultWrapper checkBalance(BMobileDeviceRequestParams params)
            throws HessianServiceException;

    /**
     * Signs up the user.
     *
     * @param phone  Phone number of the user
     * @param params Mobile Handset parameters.
     * @return Signup result.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BSignupResultWrapper signup(String phone, BMobileDeviceRequestParams params)
            throws HessianServiceException;

    /**
     * Sends an SMS to the destination number.
     *
     * @param params        Mobile Handset parameters.
     * @param destination   Phone number to which the SMS will be sent to.
     * @param messageToSend Message that the SMS will contain.
     * @return SMS result.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BSmsResultWrapper sendSms(BMobileDeviceRequestParams params, String destination, String messageToSend)
            throws HessianServiceException;

    /**
     * Triggers a callback.
     *
     * @param params       Mobile Handset parameters.
     * @param callbackType Callback type.
     * @return Callback result.
     * @throws HessianServiceException An exception occurred in the Hessian API
     *                                 service.
     */
    BTriggerCallbackResultWrapper triggerCallback(BMobileDeviceRequestParams params, String callbackType)
            throws HessianServiceException;

    /**
     * Queries users of the application for the given request; getDetails asks for detail in the
     * result. It throws HessianServiceException like every other call in this interface.
     */
    BApplicationUsersQueryResultWrapper queryApplicationUsers(BMobileDeviceRequestParams params, BApplicationUsersQueryRequest applicationUsersQueryRequest, boolean getDetails)
            throws HessianServiceException;

    /**
     * Recharges the named account with a recharge code, and the result comes back as a single
     * BClientAttribute rather than a result wrapper.
     */
    BClientAttribute rechargeAccount(BMobileDeviceRequestParams params, String accountToRecharge, String rechargeCode)
            throws HessianServiceException;


    /**
     * Sends a keep alive to the server.
     * @param params Information of the mobile handset.
     * @return Keep alive result.
     */
    BKeepAliveResultWrapper keepAlive(BMobileDeviceRequestParams params)
            throws HessianServiceException;
}
