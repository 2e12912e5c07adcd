/*
 * Request parameters taken by most v5 service calls. Its only member forwards a uid string to the
 * base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

@SuppressWarnings({"UnusedDeclaration"})
public class MobileDeviceRequestParams extends BMobileDeviceRequestParams
{

    public MobileDeviceRequestParams(String uid) {
        super(uid);
    }

}
