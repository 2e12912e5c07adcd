/*
 * Empty subclass of the base visibility type. AdditionalClientConfiguration creates one in its
 * constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

@SuppressWarnings({"UnusedDeclaration"})
public class ConfigurationVisibility extends BConfigurationVisibility
{

}
