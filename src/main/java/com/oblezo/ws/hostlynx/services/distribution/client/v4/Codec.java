/*
 * Package-level subclass of the base codec type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

public class Codec extends BCodec {
}
