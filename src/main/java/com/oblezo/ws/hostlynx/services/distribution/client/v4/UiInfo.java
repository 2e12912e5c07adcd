/*
 * UI information passed as a separate argument to one combinedLogin overload.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

public class UiInfo extends BUiInfo {

}
