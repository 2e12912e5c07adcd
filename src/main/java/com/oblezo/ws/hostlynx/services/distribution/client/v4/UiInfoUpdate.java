/*
 * Optional update carried in ClientLoginResultWrapper, adding nothing to its base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;

public class UiInfoUpdate extends BUiInfoUpdate {
}
