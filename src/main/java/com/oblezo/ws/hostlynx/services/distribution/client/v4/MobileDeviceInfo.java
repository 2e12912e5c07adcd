/*
 * Package-level subclass of the base mobile device info, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceInfo;

public class MobileDeviceInfo extends BMobileDeviceInfo {
}
