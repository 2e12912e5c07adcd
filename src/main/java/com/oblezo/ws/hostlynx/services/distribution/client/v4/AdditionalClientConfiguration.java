/*
 * Base additional configuration whose constructor, after the base one runs, puts fresh
 * SipConfiguration and ConfigurationVisibility objects of this package into two inherited fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;

public class AdditionalClientConfiguration extends BAdditionalClientConfiguration {

    public AdditionalClientConfiguration() {
        super();

        this.sc = new SipConfiguration();
        this.fv = new ConfigurationVisibility();

    }
}
