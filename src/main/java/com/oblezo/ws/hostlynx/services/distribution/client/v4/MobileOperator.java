/*
 * Package-level subclass of the base mobile operator, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;

public class MobileOperator extends BMobileOperator {
}
