/*
 * Package-level subclass of the base prefix manipulator, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;

public class PrefixManipulator extends BPrefixManipulator {
}
