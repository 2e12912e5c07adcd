/*
 * Empty subclass of the base codec type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

@SuppressWarnings({"UnusedDeclaration"})
public class Codec extends BCodec
{
}
