/*
 * Empty subclass of the base client message, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientMessage extends BClientMessage
{
}
