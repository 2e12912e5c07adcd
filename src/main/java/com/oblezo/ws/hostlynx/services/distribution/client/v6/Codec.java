/*
 * Gives codecs a v6 type; everything it holds comes from BCodec.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

public class Codec extends BCodec {
}
