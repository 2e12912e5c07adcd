/*
 * Empty subclass of the base UI info update type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;

@SuppressWarnings({"UnusedDeclaration"})
public class UiInfoUpdate extends BUiInfoUpdate
{
}
