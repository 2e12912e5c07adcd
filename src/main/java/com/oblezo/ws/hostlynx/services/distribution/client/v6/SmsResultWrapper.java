/*
 * Gives SMS results a v6 type, returned by sendSms; it adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

public class SmsResultWrapper extends BSmsResultWrapper {
}
