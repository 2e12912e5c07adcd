/*
 * Empty subclass of the base prefix manipulator, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;

@SuppressWarnings({"UnusedDeclaration"})
public class PrefixManipulator extends BPrefixManipulator
{
}
