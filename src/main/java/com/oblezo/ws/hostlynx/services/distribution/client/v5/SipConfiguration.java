/*
 * Empty subclass of the base SIP configuration. AdditionalClientConfiguration creates one by
 * default.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

@SuppressWarnings({"UnusedDeclaration"})
public class SipConfiguration extends BSipConfiguration
{

}
