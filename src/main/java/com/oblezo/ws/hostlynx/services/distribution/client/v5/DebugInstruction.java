/*
 * Empty subclass of the base debug instruction, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

@SuppressWarnings({"UnusedDeclaration"})
public class DebugInstruction extends BDebugInstruction
{
}
