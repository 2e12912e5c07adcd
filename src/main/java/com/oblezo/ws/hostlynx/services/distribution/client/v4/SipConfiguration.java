/*
 * SIP configuration type that the AdditionalClientConfiguration constructor instantiates, with no
 * added members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

public class SipConfiguration extends BSipConfiguration {

}
