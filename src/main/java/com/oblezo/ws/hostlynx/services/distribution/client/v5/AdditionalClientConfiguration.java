/*
 * The default constructor fills two inherited fields with new v5 SipConfiguration and
 * ConfigurationVisibility objects, so neither starts out null.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;

@SuppressWarnings({"UnusedDeclaration"})
public class AdditionalClientConfiguration extends BAdditionalClientConfiguration
{

    public AdditionalClientConfiguration() {
        sc = new SipConfiguration();
        fv  = new ConfigurationVisibility();
    }
}
