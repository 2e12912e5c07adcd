/*
 * Gives keep-alive results a v6 type, returned by keepAlive; all members are inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {
}
