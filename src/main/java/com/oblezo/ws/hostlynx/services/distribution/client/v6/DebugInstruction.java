/*
 * Gives debug instructions a v6 type; all state comes from the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

public class DebugInstruction extends BDebugInstruction {
}
