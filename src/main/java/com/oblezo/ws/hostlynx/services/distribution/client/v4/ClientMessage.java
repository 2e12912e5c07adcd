/*
 * Package-level subclass of the base client message, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;

public class ClientMessage extends BClientMessage {
}
