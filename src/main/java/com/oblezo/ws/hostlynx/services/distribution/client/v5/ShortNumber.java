/*
 * Empty subclass of the base short number type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

@SuppressWarnings({"UnusedDeclaration"})
public class ShortNumber extends BShortNumber
{
}
