/*
 * Package-level subclass of the base short number type, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

public class ShortNumber extends BShortNumber {


}
