/*
 * Result of sendSms in the service interface, adding nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

public class SmsResultWrapper extends BSmsResultWrapper {
}
