/*
 * Gives callback results a v6 type, returned by triggerCallback; all members are inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;

public class TriggerCallbackResultWrapper extends BTriggerCallbackResultWrapper {
}
