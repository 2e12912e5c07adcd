/*
 * Empty subclass of the base SMS result, used as the return type of sendSms.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class SmsResultWrapper extends BSmsResultWrapper
{
}
