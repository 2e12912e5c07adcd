/*
 * Empty subclass of the base callback result, used as the return type of triggerCallback.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class TriggerCallbackResultWrapper extends BTriggerCallbackResultWrapper
{
}
