/*
 * Argument type of combinedLoginWithUiInfo, adding no members to its base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;

public class MobileDeviceRequestParamsWithUiInfo extends BMobileDeviceRequestParamsWithUiInfo {


}
