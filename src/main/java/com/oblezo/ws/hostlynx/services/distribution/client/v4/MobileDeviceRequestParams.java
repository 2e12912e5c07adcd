/*
 * Device request parameters passed to most service calls; the constructor forwards a uid string to
 * the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

public class MobileDeviceRequestParams extends BMobileDeviceRequestParams {


    public MobileDeviceRequestParams(String uid) {
        super(uid);
    }
}
