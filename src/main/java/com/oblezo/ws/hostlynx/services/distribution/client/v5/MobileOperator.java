/*
 * Empty subclass of the base mobile operator type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;

@SuppressWarnings({"UnusedDeclaration"})
public class MobileOperator extends BMobileOperator
{
}
