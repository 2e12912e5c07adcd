/*
 * Empty subclass of the base keep-alive result, used as the return type of keepAlive.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class KeepAliveResultWrapper extends BKeepAliveResultWrapper
{
}
