/*
 * Serializable parameter holder that pairs the v6 mobile device parameters with a user name. Both
 * fields are plain mutable properties with no checks. The no-argument constructor leaves them
 * null, and the two-argument constructor stores the given references as they are, without copying.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

import java.io.Serializable;

public class CallInfoRequestParams implements Serializable {

    private MobileDeviceRequestParams mobileDeviceRequestParams;
    private String userName;

    public CallInfoRequestParams() {
    }

    public CallInfoRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams, String userName) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
        this.userName = userName;
    }

    public MobileDeviceRequestParams getMobileDeviceRequestParams() {
        return mobileDeviceRequestParams;
    }

    public void setMobileDeviceRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
