/*
 * Empty subclass of the base combined type, used as the sole argument of combinedLoginWithUiInfo.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;

@SuppressWarnings({"UnusedDeclaration"})
public class MobileDeviceRequestParamsWithUiInfo extends BMobileDeviceRequestParamsWithUiInfo
{
}
