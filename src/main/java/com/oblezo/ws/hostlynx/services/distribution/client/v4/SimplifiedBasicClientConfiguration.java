/*
 * Basic configuration type held by ConfigurationResultWrapper, adding nothing to its base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

public class SimplifiedBasicClientConfiguration extends BSimplifiedBasicClientConfiguration {
}
