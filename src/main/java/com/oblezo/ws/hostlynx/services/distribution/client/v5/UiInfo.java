/*
 * Empty subclass of the base UI info, passed to one combinedLogin overload.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

@SuppressWarnings({"UnusedDeclaration"})
public class UiInfo extends BUiInfo
{
}
