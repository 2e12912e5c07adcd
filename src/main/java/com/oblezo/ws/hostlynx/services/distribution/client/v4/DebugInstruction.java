/*
 * Package-level subclass of the base debug instruction, adding no members.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

public class DebugInstruction extends BDebugInstruction {


}
