/*
 * Builds a v6 client configuration whose constructor fills two inherited fields with v6 types.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;

public class AdditionalClientConfiguration extends BAdditionalClientConfiguration {
    /**
     * Runs after the base constructor, so these assignments replace whatever the base set for sc
     * and fv, and each instance gets its own new pair.
     */
    public AdditionalClientConfiguration() {
		sc = new SipConfiguration();
		fv = new ConfigurationVisibility();
	}
}
