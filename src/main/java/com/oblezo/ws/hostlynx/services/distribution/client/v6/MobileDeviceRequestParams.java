/*
 * Holds v6 request parameters built from a device ID, which is passed straight to the base; every
 * service method except combinedLoginWithUiInfo takes one.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

public class MobileDeviceRequestParams extends BMobileDeviceRequestParams {
	public MobileDeviceRequestParams(String deviceId) {
		super(deviceId);
	}
}
