/*
 * Empty subclass of the base billing result, returned by both checkBalance and rechargeAccount.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BBillingResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class BillingResultWrapper extends BBillingResultWrapper
{
}
