/*
 * Gives mobile operators a v6 type; all members are inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;

public class MobileOperator extends BMobileOperator {
}
