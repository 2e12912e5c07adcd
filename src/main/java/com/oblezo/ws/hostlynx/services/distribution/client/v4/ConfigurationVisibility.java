/*
 * Package-level subclass of the base visibility type; AdditionalClientConfiguration instantiates
 * it.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

public class ConfigurationVisibility extends BConfigurationVisibility {
}
