/*
 * Gives UI info a v6 type, passed as the second argument of one combinedLogin overload.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

public class UiInfo extends BUiInfo {
}
