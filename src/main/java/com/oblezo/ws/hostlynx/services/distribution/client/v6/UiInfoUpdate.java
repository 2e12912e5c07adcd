/*
 * Gives UI info updates a v6 type with no members of its own.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;

public class UiInfoUpdate extends BUiInfoUpdate {
}
