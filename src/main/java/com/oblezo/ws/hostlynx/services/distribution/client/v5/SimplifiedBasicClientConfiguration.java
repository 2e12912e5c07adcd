/*
 * Empty subclass of the base simplified configuration type, inheriting everything and adding no
 * members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

@SuppressWarnings({"UnusedDeclaration"})
public class SimplifiedBasicClientConfiguration extends BSimplifiedBasicClientConfiguration
{
}
