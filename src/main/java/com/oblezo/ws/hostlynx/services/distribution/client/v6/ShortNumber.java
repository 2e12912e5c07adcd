/*
 * Gives short numbers a v6 type; all members are inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

public class ShortNumber extends BShortNumber {
}
