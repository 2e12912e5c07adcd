/*
 * Gives billing results a v6 type; all fields and behavior are inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BBillingResultWrapper;

public class BillingResultWrapper extends BBillingResultWrapper {
}
