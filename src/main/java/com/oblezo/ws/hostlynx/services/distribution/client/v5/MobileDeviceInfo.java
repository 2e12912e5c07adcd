/*
 * Empty subclass of the base device info type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceInfo;

@SuppressWarnings({"UnusedDeclaration"})
public class MobileDeviceInfo extends BMobileDeviceInfo
{
}
