/*
 * Package-level subclass of the base billing result, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BBillingResultWrapper;

public class BillingResultWrapper extends BBillingResultWrapper {
}
