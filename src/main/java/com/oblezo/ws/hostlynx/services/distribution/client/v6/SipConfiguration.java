/*
 * Gives SIP configuration a v6 type, which the AdditionalClientConfiguration constructor creates.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

public class SipConfiguration extends BSipConfiguration {
}
