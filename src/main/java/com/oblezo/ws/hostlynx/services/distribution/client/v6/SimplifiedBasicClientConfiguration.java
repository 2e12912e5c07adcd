/*
 * Gives the simplified basic client configuration a v6 type; everything comes from its base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

public class SimplifiedBasicClientConfiguration extends BSimplifiedBasicClientConfiguration {

}
